/*
 * Hosts the card-scanning screen and hands its lifecycle to a ScanController. Loading the class
 * loads the OpenCV libraries, checks OpenCV initialization and then loads infocardNative, so a
 * failure anywhere stops the class from loading. The constructor builds the controller with this
 * activity, three fair one-permit semaphores, a fresh CreditCardInfo, several runnables bound to
 * this activity and a Handler; onCreate, onPause, onResume and onDestroy each call the super
 * method and then the matching controller method. getCardInfo reads the controller's scanResult.
 */
package com.zenvalia.infocard;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.util.concurrent.Semaphore;

import org.opencv.android.OpenCVLoader;

import unnamed.FocusAdjustRunnable;
import unnamed.ScanController;
import unnamed.UpdateTextRunnable;
import unnamed.SetSecondaryTextRunnable;
import unnamed.VisibilityUpdateRunnable;

public class InfoCardActivity extends Activity {

	static final String TAG = "InfoCard";

	static final int DEVICE_ORIENTATION_PORTRAIT = 0;
	static final int DEVICE_ORIENTATION_LANDSCAPE_RIGHT = 1;
	static final int DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN = 2;
	static final int DEVICE_ORIENTATION_LANDSCAPE_LEFT = 3;

	public static final int mFontSize = 19;
	public static final int mFontSizeWarning = 17;

	static final int INFOCARD_STATE_SEARCHING_FOR_CARD = 1;
	private static final int INFOCARD_STATE_WAITING_FOR_FOCUS = 2;
	static final int INFOCARD_STATE_PERFORMING_OCR = 3;

	public static final String INFOCARD_BLURRED_CARD_IMAGE = "com.zenvalia.infocard.blurredCardImage";

	public static final String INFOCARD_OPTIONS = "infocardOptions";

	public static final String INFOCARD_OPTION_CUSTOM_LOGO = "showCustomLogo";

	public static final String INFOCARD_SCAN_RESULT = "com.zenvalia.infocard.scanResult";

	public static String PACKAGE_NAME;

	public CreditCardInfo getCardInfo() {
		return mHelper.scanResult;
	}

	/**
	 * Finds a resource id by reflection: loads packageName + ".R", scans its nested classes,
	 * splits each binary name on '$' and compares the part after it with className, then reads the
	 * static int field fieldName; for example className "layout" matches "pkg.R$layout". A missing
	 * class or field prints the stack trace and gives 0.
	 */
	public int getResourceIdByName(String packageName, String className, String fieldName) {

		int id = 0;
		try {
			Class<?> r = Class.forName(packageName + ".R");
			Class<?>[] classes = r.getClasses();

			for (int i = 0; i < classes.length; i++) {
				String[] classNames = classes[i].getName().split("\\$");
				if (classNames[1].equals(className)) {
					Class<?> desiredClass = classes[i];
					if (desiredClass != null)
						return desiredClass.getField(fieldName).getInt(desiredClass);
					else
						break;
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		// id is never reassigned, so every path that does not return a field value gives 0,
		// including when no nested class matches.
		return id;
	}

	static {
		System.loadLibrary("opencv_core");
		System.loadLibrary("opencv_imgproc");
		System.loadLibrary("opencv_highgui");
		System.loadLibrary("opencv_flann");
		System.loadLibrary("opencv_features2d");

		// Without OpenCV the class fails to load, as a missing library above makes it fail
		if (!OpenCVLoader.initDebug()) {
			Log.e(TAG, "OpenCVLoader.initDebug() failed");
			throw new UnsatisfiedLinkError("OpenCVLoader.initDebug() failed");
		}
		// The native library loads only after OpenCV initialization has succeeded.
		System.loadLibrary("infocardNative");
	}

	/**
	 * Non-static inner class, so each instance needs an enclosing activity; scoreList starts as
	 * size zero-filled doubles.
	 */
	public class OCRResult {
		public int mDecided;
		public int mDecisionCertain;
		public int maxScoreNumber;
		public double[] scoreList;
		public int scoreListSize;

		public OCRResult(int size) {
			maxScoreNumber = 0;
			scoreListSize = size;
			initScoreList(scoreListSize);
			mDecided = 0;
			mDecisionCertain = 0;
		}

		public int getMaxScoreNumber() {
			return maxScoreNumber;
		}

		public void setMaxScoreNumber(int mMaxScoreNumber) {
			this.maxScoreNumber = mMaxScoreNumber;
		}

		public double[] getScoreList() {
			return scoreList;
		}

		/**
		 * Replaces scoreList with a new zero-filled array without changing scoreListSize.
		 */
		public void initScoreList(int size) {
			scoreList = new double[size];
		}
	}

	public ScanController mHelper;

	public InfoCardActivity() {
		// Each semaphore has one permit and grants it in fair FIFO order; the no-argument Handler
		// binds to the Looper of the thread constructing the activity.
		mHelper = new ScanController(this, "", new Object(), new Semaphore(1, true), new Semaphore(
				1, true), "", new CreditCardInfo(), new SetSecondaryTextRunnable(this), "", "",
				new Semaphore(1, true), new VisibilityUpdateRunnable(this), new FocusAdjustRunnable(this),
				new UpdateTextRunnable(this), new Handler());
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHelper.create();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Both branches are empty, so an orientation change does nothing beyond the super call.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// do nothing.
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// do nothing
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mHelper.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mHelper.resume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHelper.destroy();
	}
}
