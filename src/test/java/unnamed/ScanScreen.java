/*
 * Shared helpers that start InfoCardActivity through Robolectric and drive it. launch builds the
 * Intent and runs the activity to resumed. launchLicensed then waits out the licence check by way
 * of licenseLock and forces licenseValid. scan and showFrame push a frame through the shadow
 * camera's preview callback, and result reads the returned CreditCardInfo.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zenvalia.infocard.CreditCardInfo;
import com.zenvalia.infocard.InfoCardActivity;
import com.zenvalia.infocard.InfoCardOptions;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the scan screen as a calling app does, and drives it as a user and the camera do. */
final class ScanScreen {

	static ActivityController<InfoCardActivity> launch(InfoCardOptions options, boolean customLogo) {
		Intent intent = new Intent();
		// Null options leave the extra out rather than putting a null Parcelable.
		if (options != null) {
			intent.putExtra(InfoCardActivity.INFOCARD_OPTIONS, options);
		}
		intent.putExtra(InfoCardActivity.INFOCARD_OPTION_CUSTOM_LOGO, customLogo);
		// setup() runs the activity through create, start, post-create, resume and visible before
		// the controller is returned.
		return Robolectric.buildActivity(InfoCardActivity.class, intent).setup();
	}

	/** Launches the screen; once the licence check has ended, lets the licence pass. */
	static InfoCardActivity launchLicensed(InfoCardOptions options) throws InterruptedException {
		InfoCardActivity activity = launch(options, false).get();
		awaitLicenceCheck(activity);
		// Set only after the check has ended, so a value the check writes does not later replace
		// it.
		activity.mHelper.licenseValid = true;
		return activity;
	}

	/** Waits until the licence check has ended and let go of licenseLock. */
	static void awaitLicenceCheck(InfoCardActivity activity) throws InterruptedException {
		// Polls every 50 ms for at most 300 tries, about 15 seconds. The permit taken is given
		// straight back so the scan can acquire it later.
		for (int i = 0; i < 300 && !activity.mHelper.licenseLock.tryAcquire(); i++) {
			Thread.sleep(50);
		}
		activity.mHelper.licenseLock.release();
	}

	/** Shows the frame to the camera's preview callback until the activity finishes. */
	static void scan(InfoCardActivity activity, byte[] frame) throws InterruptedException {
		// A 30-second deadline; the assert below reports a scan that never finished.
		long end = System.currentTimeMillis() + 30000;
		while (!activity.isFinishing() && System.currentTimeMillis() < end) {
			showFrame(activity, frame);
		}
		assertTrue("the scan ended", activity.isFinishing());
	}

	/** Shows one frame and waits until it is read and its feedback is on the screen. */
	static void showFrame(InfoCardActivity activity, byte[] frame) throws InterruptedException {
		shadowOf(activity.mHelper.focusController.camera).invokePreviewCallback(frame);
		// Waits while the frame is read off the main thread, then idles the main looper so the
		// feedback it posted is applied.
		while (activity.mHelper.resultHandler.busy.get()) {
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static CreditCardInfo result(InfoCardActivity activity) {
		return shadowOf(activity).getResultIntent().getParcelableExtra(InfoCardActivity.INFOCARD_SCAN_RESULT);
	}
}
