/*
 * Launches InfoCardActivity under Robolectric through ScanScreen with given options and checks
 * what create sets up. The checks cover the visible views and texts, the camera's hold across
 * pause and destroy, the manual-entry and timeout endings, the orientation layout and the resource
 * lookup. overlayRects draws the overlay on a bitmap canvas and counts rectangles, which tells
 * whether the template is drawn. The second argument of ScanScreen.launch is true only in the test
 * that expects the logo shown.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenvalia.infocard.CreditCardInfo;
import com.zenvalia.infocard.InfoCardActivity;
import com.zenvalia.infocard.InfoCardOptions;
import com.zenvalia.infocard.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The scan screen as a calling app starts it: what the options show, and how a scan ends. */
@RunWith(RobolectricTestRunner.class)
public class InfoCardActivityTest {

	@Test
	public void launchShowsWhatTheOptionsAskFor() {
		InfoCardOptions options = new InfoCardOptions();
		options.setGuideMessage("Hold the card here");
		options.setShowWarningMessage(true);
		options.setWarningMessage("Keep still");
		options.setShowCounter(false);
		options.setManualEntryBtnText("Type it");
		ActivityController<InfoCardActivity> controller = ScanScreen.launch(options, true);
		ScanController scanner = controller.get().mHelper;

		assertEquals("Hold the card here", scanner.mainText.getText().toString());
		assertEquals("Keep still", scanner.guideText.getText().toString());
		assertEquals(View.VISIBLE, scanner.guideText.getVisibility());
		// setShowCounter(false) makes shown return null, while the view stays in the layout as
		// GONE.
		assertNull(scanner.statusText);
		assertEquals(View.GONE, controller.get().findViewById(R.id.infocard_status_text).getVisibility());
		assertEquals(View.VISIBLE, scanner.secondaryText.getVisibility());
		assertEquals("Type it", scanner.manualEntryButton.getText().toString());
		ImageView logo = controller.get().findViewById(R.id.infocard_logo);
		assertEquals(View.VISIBLE, logo.getVisibility());
		assertEquals(R.drawable.infocard_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
		// One rectangle: the template is drawn and no card is focused yet.
		assertEquals(1, overlayRects(scanner));

		// the camera previews into the frame reader while the screen is in front
		Camera camera = scanner.focusController.camera;
		assertTrue(shadowOf(camera).isPreviewing());
		// pause releases the camera and drops the controller's reference to it.
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
		assertNull(scanner.focusController.camera);
		controller.stop().destroy();
		// destroy sets resultReady under frameSemaphore before freeing the engine.
		assertTrue(scanner.resultReady);
	}

	@Test
	public void defaultOptionsHideWarningAndLogo() {
		InfoCardOptions options = new InfoCardOptions();
		options.setManualEntryEnabled(false);
		options.setDrawCardTemplate(false);
		InfoCardActivity activity = ScanScreen.launch(options, false).get();

		// Options with no guide message set give this default text.
		assertEquals("Please hold your credit card's front side here.", activity.mHelper.mainText.getText().toString());
		assertNull(activity.mHelper.guideText);
		assertEquals(View.GONE, activity.findViewById(R.id.infocard_guide_text).getVisibility());
		assertEquals("0", activity.mHelper.statusText.getText().toString());
		assertNull(activity.mHelper.manualEntryButton);
		assertEquals(View.GONE, activity.findViewById(R.id.infocard_manual_entry).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.infocard_logo).getVisibility());
		// With the template turned off and nothing focused, the overlay draws nothing.
		assertEquals(0, overlayRects(activity.mHelper));
	}

	@Test
	public void manualEntryButtonReturnsTheEmptyResult() {
		InfoCardActivity activity = ScanScreen.launch(new InfoCardOptions(), false).get();
		// Default options enable manual entry, so the button exists.
		activity.mHelper.manualEntryButton.performClick();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		CreditCardInfo result = ScanScreen.result(activity);
		assertTrue(result.isManualEntrySelected());
		// The manual-entry result carries no number and no CVV.
		assertNull(result.getCardNumber());
		assertNull(result.getCvv());
	}

	@Test
	public void timeoutEndsTheScanWithTheManualEntryResult() {
		InfoCardOptions options = new InfoCardOptions();
		options.setTimeOutInSecs(2);
		InfoCardActivity activity = ScanScreen.launch(options, false).get();

		// With a 2 s timeout, the activity still runs at 1900 ms and has finished by 2100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(activity.isFinishing());
		assertTrue(ScanScreen.result(activity).isManualEntrySelected());
	}

	@Test
	public void orientationTurnsAndPlacesTheTextsAndTheButton() {
		InfoCardOptions options = new InfoCardOptions();
		options.setShowWarningMessage(true);
		InfoCardActivity activity = ScanScreen.launch(options, false).get();
		// Lets the OrientationSetupTask posted in create run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		ScanController scanner = activity.mHelper;
		// The expected text size: 19 scaled by density, by 1.6 when the screen is not compact, and
		// by 1.3333.
		float size = 19 * scanner.displayScale * (scanner.compactText ? 1.0f : 1.6f) * 1.3333f;

		// set up for a device held upright: the texts turn by 270 degrees, the button sits bottom right
		assertEquals(270f, scanner.mainText.getRotation(), 0);
		assertEquals(size, scanner.mainText.getTextSize(), 0.1f);
		assertEquals(Gravity.LEFT | Gravity.CENTER_VERTICAL, params(scanner.mainText).gravity);
		FrameLayout.LayoutParams button = params(scanner.manualEntryButton);
		assertEquals(Gravity.BOTTOM | Gravity.RIGHT, button.gravity);
		int margin = (int) (15 * scanner.displayScale * (scanner.compactText ? 1.0f : 1.6f) * 1.3333f);
		// The expected right margin is the scaled margin of 15, less half the button's width, plus
		// half its height.
		assertEquals(margin - scanner.manualEntryButton.getWidth() / 2 + scanner.manualEntryButton.getHeight() / 2,
				button.rightMargin);

		// 180 degrees gives orientation index 2 and turns the texts by 90 degrees.
		scanner.orientationRotator.onOrientationChanged(180);
		assertEquals(90f, scanner.mainText.getRotation(), 0);
		assertEquals(90f, scanner.guideText.getRotation(), 0);
		assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, params(scanner.mainText).gravity);
		assertEquals(2, scanner.orientationIndex);

		// At 270 the texts stand upright at the top, and the guide text becomes INVISIBLE rather
		// than GONE.
		scanner.orientationRotator.onOrientationChanged(270);
		assertEquals(0f, scanner.mainText.getRotation(), 0);
		assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, params(scanner.mainText).gravity);
		assertEquals(View.INVISIBLE, scanner.guideText.getVisibility());
	}

	@Test
	public void getResourceIdByNameFindsAnIdOrGivesZero() {
		// With null options, create falls back to defaults, which the last assertion checks.
		InfoCardActivity activity = ScanScreen.launch(null, false).get();

		assertEquals(R.id.infocard_main_text, activity.getResourceIdByName("com.zenvalia.infocard", "id", "infocard_main_text"));
		// An unknown name or an unknown package both give 0.
		assertEquals(0, activity.getResourceIdByName("com.zenvalia.infocard", "id", "no_such_view"));
		assertEquals(0, activity.getResourceIdByName("no.such.app", "id", "infocard_main_text"));
		assertNotNull(activity.mHelper.options);
	}

	/** How many rectangles the overlay draws: the card template is one. */
	private static int overlayRects(ScanController scanner) {
		// The count comes from the shadow canvas's drawing history, not from pixels, so the
		// bitmap's size does not affect it.
		Canvas canvas = new Canvas(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
		scanner.overlayView.draw(canvas);
		return shadowOf(canvas).getRectPaintHistoryCount();
	}

	private static FrameLayout.LayoutParams params(View view) {
		return (FrameLayout.LayoutParams) view.getLayoutParams();
	}
}
