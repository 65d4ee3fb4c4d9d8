package com.zenvalia.infocard;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.InfoCardOptionsCreator;

/**
 * Scanner settings passed through a Parcel. The no-argument constructor sets the defaults that the
 * Parcel constructor falls back to for some fields.
 */
public class InfoCardOptions implements Parcelable {
	public InfoCardOptions() {
		// initial values
		mScanFrontSide = true;
		mGuideMessage = "Please hold your credit card's front side here.";
		mTimeOutInSecs = 15;
		mManualEntryEnabled = true;
		mManualEntryBtnText = "Manual Entry";
		mShowCounter = true;
		mShowCurrentResult = true;
		mShowWarningMessage = false;
		mWarningMessage = null;
		mShowGuideMessageWhenFocused = true;
		mBlurCardArea = false;
		mReturnFullSizeCardImage = false;
		mDrawCardTemplate = true;
		mInfocardSDKToken = null;
	}

	/**
	 * Reads fields in the order writeToParcel writes them. Each nullable string is preceded by a
	 * byte, and 1 means a string follows. Any int other than 1 reads as false.
	 */
	public InfoCardOptions(Parcel in) {
		mScanFrontSide = in.readInt() == 1;

		byte guideMessageNotNull = in.readByte();
		// When the byte is 0, no string was written, so nothing is read and the default guide text
		// is used.
		if (guideMessageNotNull == 1) {
			mGuideMessage = in.readString();
		} else {
			mGuideMessage = "Please hold your credit card's front side here.";
		}

		// A negative timeout becomes 15. Zero and positive values are kept, so -1 becomes 15 and 0
		// stays 0.
		mTimeOutInSecs = in.readInt();
		if (mTimeOutInSecs < 0)
			mTimeOutInSecs = 15;

		mManualEntryEnabled = in.readInt() == 1;

		byte manualEntryBtnTextNotNull = in.readByte();
		if (manualEntryBtnTextNotNull == 1) {
			mManualEntryBtnText = in.readString();
		} else {
			// The field initializer already holds "Manual Entry", so when no text was written the
			// field keeps that text whether or not manual entry is enabled.
			if (mManualEntryEnabled)
				mManualEntryBtnText = "Manual Entry";
		}

		mShowCounter = in.readInt() == 1;

		mShowCurrentResult = in.readInt() == 1;

		mShowWarningMessage = in.readInt() == 1;

		byte warningMessageNotNull = in.readByte();
		// When the byte is 0, mWarningMessage stays null.
		if (warningMessageNotNull == 1) {
			mWarningMessage = in.readString();
		}

		mShowGuideMessageWhenFocused = in.readInt() == 1;

		mBlurCardArea = in.readInt() == 1;

		// The token sits between the blur flag and the two image flags. Moving it on only one side
		// shifts every later field.
		byte infocardSDKTokenNotNull = in.readByte();
		if (infocardSDKTokenNotNull == 1) {
			String mInfocardSDKToken = in.readString();
			this.mInfocardSDKToken = mInfocardSDKToken;
		}

		mReturnFullSizeCardImage = in.readInt() == 1;

		mDrawCardTemplate = in.readInt() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Booleans are written as 1 or 0. Each string gets a presence byte that the Parcel constructor
	 * checks before reading it.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Front Side or Rear Side
		dest.writeInt(mScanFrontSide ? 1 : 0);

		// Guide Message
		if (mGuideMessage != null) {
			dest.writeByte((byte) 1);
			dest.writeString(mGuideMessage);
		} else
			dest.writeByte((byte) 0);

		// TimeOutInSecs
		dest.writeInt(mTimeOutInSecs);

		// Manual Entry Enabled
		dest.writeInt(mManualEntryEnabled ? 1 : 0);

		if (mManualEntryBtnText != null) {
			dest.writeByte((byte) 1);
			dest.writeString(mManualEntryBtnText);
		} else
			dest.writeByte((byte) 0);

		// Show Counter
		dest.writeInt(mShowCounter ? 1 : 0);

		// Show Current Result
		dest.writeInt(mShowCurrentResult ? 1 : 0);

		// Show Warning Message
		dest.writeInt(mShowWarningMessage ? 1 : 0);

		// Warning Message
		if (mWarningMessage != null) {
			dest.writeByte((byte) 1);
			dest.writeString(mWarningMessage);
		} else
			dest.writeByte((byte) 0);

		// ShowGuideMessageWhenFocused
		dest.writeInt(mShowGuideMessageWhenFocused ? 1 : 0);

		dest.writeInt(mBlurCardArea ? 1 : 0);

		// InfocardSDKToken
		if (mInfocardSDKToken != null) {
			dest.writeByte((byte) 1);
			dest.writeString(mInfocardSDKToken);
		} else
			dest.writeByte((byte) 0);

		dest.writeInt(mReturnFullSizeCardImage ? 1 : 0);

		dest.writeInt(mDrawCardTemplate ? 1 : 0);
	}

	public static final Parcelable.Creator<InfoCardOptions> CREATOR = new InfoCardOptionsCreator();

	/* Flag to denote whether manual entry is enabled or not */
	private boolean mManualEntryEnabled;

	public boolean isManualEntryEnabled() {
		return mManualEntryEnabled;
	}

	public void setManualEntryEnabled(boolean mManualEntryEnabled) {
		this.mManualEntryEnabled = mManualEntryEnabled;
	}

	/* Flag to denote whether to show counter or not */
	private boolean mShowCounter;

	public boolean isShowCounter() {
		return mShowCounter;
	}

	public void setShowCounter(boolean mShowCounter) {
		this.mShowCounter = mShowCounter;
	}

	/* Flag to denote to show current result or not */
	private boolean mShowCurrentResult;

	public boolean isShowCurrentResult() {
		return mShowCurrentResult;
	}

	public void setShowCurrentResult(boolean mShowCurrentResult) {
		this.mShowCurrentResult = mShowCurrentResult;
	}

	/* Flag to denote to show warning message or not */
	private boolean mShowWarningMessage;

	public boolean isShowWarningMessage() {
		return mShowWarningMessage;
	}

	public void setShowWarningMessage(boolean mShowWarningMessage) {
		this.mShowWarningMessage = mShowWarningMessage;
	}

	/* Flag to denote to blur the card area */
	private boolean mBlurCardArea;

	public boolean isBlurCardArea() {
		return mBlurCardArea;
	}

	public void setBlurCardArea(boolean mBlurCardArea) {
		this.mBlurCardArea = mBlurCardArea;
	}

	/* Warning message text */
	private String mWarningMessage;

	public String getWarningMessage() {
		return mWarningMessage;
	}

	public void setWarningMessage(String mWarningMessage) {
		this.mWarningMessage = mWarningMessage;
	}

	/* Flag to denote whether to show guide message on focus or not */
	private boolean mShowGuideMessageWhenFocused;

	public boolean isShowGuideMessageWhenFocused() {
		return mShowGuideMessageWhenFocused;
	}

	public void setShowGuideMessageWhenFocused(boolean mShowGuideMessageWhenFocused) {
		this.mShowGuideMessageWhenFocused = mShowGuideMessageWhenFocused;
	}

	/* InfoCard SDK Token */
	private String mInfocardSDKToken;

	public String getInfocardSDKToken() {
		return mInfocardSDKToken;
	}

	public void setInfocardSDKToken(String mInfocardSDKToken) {
		this.mInfocardSDKToken = mInfocardSDKToken;
	}

	/* Timeout in seconds */
	private int mTimeOutInSecs;

	public int getTimeOutInSecs() {
		return mTimeOutInSecs;
	}

	/**
	 * Accepts any value, including negatives. Only the Parcel constructor replaces a negative
	 * value with 15.
	 */
	public void setTimeOutInSecs(int mTimeOutInSecs) {
		this.mTimeOutInSecs = mTimeOutInSecs;
	}

	/* Guide message text */
	private String mGuideMessage;

	public String getGuideMessage() {
		return mGuideMessage;
	}

	public void setGuideMessage(String mGuideMessage) {
		this.mGuideMessage = mGuideMessage;
	}

	/* Manual Entry button text which is shown when flag is set to true */
	private String mManualEntryBtnText = "Manual Entry";

	public String getManualEntryBtnText() {
		return mManualEntryBtnText;
	}

	public void setManualEntryBtnText(String mManualEntryBtnText) {
		this.mManualEntryBtnText = mManualEntryBtnText;
	}

	/* Flag to denote whether to scan card front or not */
	private boolean mScanFrontSide = true;

	public boolean isScanFrontSide() {
		return mScanFrontSide;
	}

	public void setScanFrontSide(boolean mScanFrontSide) {
		this.mScanFrontSide = mScanFrontSide;
	}

	/* Flag to denote whether to return fullsize card image or not */
	private boolean mReturnFullSizeCardImage = false;

	public boolean isReturnFullSizeCardImage() {
		return mReturnFullSizeCardImage;
	}

	public void setReturnFullSizeCardImage(boolean mReturnFullSizeCardImage) {
		this.mReturnFullSizeCardImage = mReturnFullSizeCardImage;
	}

	/* Flag to denote whether to draw card template or not */
	private boolean mDrawCardTemplate = true;

	public boolean isDrawCardTemplate() {
		return mDrawCardTemplate;
	}

	public void setDrawCardTemplate(boolean mDrawCardTemplate) {
		this.mDrawCardTemplate = mDrawCardTemplate;
	}
}
