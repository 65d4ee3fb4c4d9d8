/*
 * Holds one card's scanned values (number, expiry month and year, security code, card type and a
 * manual-entry flag) and carries them through Android Parcels. Both constructors run init, which
 * sets every field to null, CreditCardTypeUnknown or false once, guarded by initialized.
 * writeToParcel and the Parcel constructor handle the fields in the same order, so a field added
 * to one must be added to the other at the same position.
 */
package com.zenvalia.infocard;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.CreditCardInfoCreator;

public class CreditCardInfo implements Parcelable {
	
	/**
	 * Clearing initialized before calling init makes the defaults apply.
	 */
	public CreditCardInfo() {
		initialized = false;
		init();
	}

	private void init() {
		if (!initialized) {
			cardNumber = null;

			expiryMonth = null;

			expiryYear = null;

			cvv = null;

			cardType = CreditCardType.CreditCardTypeUnknown;

			initialized = true;

			this.setManualEntrySelected(false);
		}
	}

	public CreditCardInfo(Parcel in) {
		// Here initialized is still its default false, so init sets the defaults first and the
		// reads below then overwrite each field.
		init();
		this.cardNumber = in.readString();
		this.expiryMonth = in.readString();
		this.expiryYear = in.readString();
		this.cvv = in.readString();
		this.cardType = (CreditCardType) in.readSerializable();
		// The flag travels as an int; 1 reads as true and any other value as false, matching the
		// 1/0 written in writeToParcel.
		this.manualEntrySelected = in.readInt() == 1;
	}

	/* Credit Card Number */
	private String cardNumber;

	/* Expiry Month */
	private String expiryMonth;

	/* Expiry Year */
	private String expiryYear;

	/* Security Code identified as CVC, CSC, CVD etc */
	private String cvv;

	/* Card Type */
	private CreditCardType cardType;

	/* Flag to denote the state of the manualEntrySelected */
	private boolean manualEntrySelected;

	/* Flag to save whether object is initialized or not */
	private boolean initialized;

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getExpiryMonth() {
		return expiryMonth;
	}

	public void setExpiryMonth(String expiryMonth) {
		this.expiryMonth = expiryMonth;
	}

	public String getExpiryYear() {
		return expiryYear;
	}

	public void setExpiryYear(String expiryYear) {
		this.expiryYear = expiryYear;
	}

	public String getCvv() {
		return cvv;
	}

	public void setCvv(String cvv) {
		this.cvv = cvv;
	}

	public CreditCardType getCardType() {
		return cardType;
	}

	public void setCardType(CreditCardType cardType) {
		this.cardType = cardType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.cardNumber);
		dest.writeString(this.expiryMonth);
		dest.writeString(this.expiryYear);
		dest.writeString(this.cvv);
		// Card type goes through Java serialization and is read back with readSerializable and
		// cast in the Parcel constructor.
		dest.writeSerializable(this.cardType);
		dest.writeInt(manualEntrySelected ? 1 : 0);
	}

	public static final Parcelable.Creator<CreditCardInfo> CREATOR = new CreditCardInfoCreator();

	public boolean isManualEntrySelected() {
		return manualEntrySelected;
	}

	public void setManualEntrySelected(boolean manualEntrySelected) {
		this.manualEntrySelected = manualEntrySelected;
	}
}
