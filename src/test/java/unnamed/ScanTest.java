/*
 * End-to-end scans. CardFrames draws camera frames of a card's front or back, and ScanScreen
 * launches the activity and feeds it those frames until it finishes. Each test then checks the
 * result intent: number, expiry, type and CVV; the card image as a PNG; the manual-entry result
 * after a refused licence. A last test checks the focus requests, colours, texts and template
 * drawing as a card enters and leaves the template.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.zenvalia.infocard.CreditCardInfo;
import com.zenvalia.infocard.CreditCardType;
import com.zenvalia.infocard.InfoCardActivity;
import com.zenvalia.infocard.InfoCardOptions;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Camera frames of a card, shown to a launched scan screen, end it with that card's values. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	@Test
	public void frontScanReturnsTheCardsNumberExpiryAndType() throws InterruptedException {
		// a Visa number has 16 digits, an Amex number 15 and its expiry reads are kept apart
		String[][] cards = { { "4556737586899855", "0927" }, { "378282246310005", "1130" } };
		CreditCardType[] types = { CreditCardType.CreditCardTypeVisa, CreditCardType.CreditCardTypeAmex };
		for (int i = 0; i < cards.length; i++) {
			InfoCardActivity activity = ScanScreen.launchLicensed(new InfoCardOptions());
			ScanScreen.scan(activity, CardFrames.front(cards[i][0], cards[i][1]));

			CreditCardInfo result = ScanScreen.result(activity);
			assertEquals(cards[i][0], result.getCardNumber());
			assertEquals(cards[i][1].substring(0, 2), result.getExpiryMonth());
			assertEquals(cards[i][1].substring(2), result.getExpiryYear());
			assertEquals(types[i], result.getCardType());
			assertFalse(result.isManualEntrySelected());
			// Only the Amex card, whose number starts with 3, fills amexFrames, which keeps its
			// expiry reads apart from the Visa ones.
			assertEquals(i == 0, activity.mHelper.amexFrames.isEmpty());
			// No image option is set, so no image extra comes back.
			assertNull(shadowOf(activity).getResultIntent().getByteArrayExtra(InfoCardActivity.INFOCARD_BLURRED_CARD_IMAGE));
		}
	}

	@Test
	public void backScanReturnsTheCvv() throws InterruptedException {
		InfoCardOptions options = new InfoCardOptions();
		options.setScanFrontSide(false);
		InfoCardActivity activity = ScanScreen.launchLicensed(options);
		ScanScreen.scan(activity, CardFrames.back("417"));

		CreditCardInfo result = ScanScreen.result(activity);
		assertEquals("417", result.getCvv());
		assertNull(result.getCardNumber());
		// No number is read on the back, so the type stays Unknown.
		assertEquals(CreditCardType.CreditCardTypeUnknown, result.getCardType());
	}

	@Test
	public void cardImageComesAsPngOfTheCardArea() throws InterruptedException {
		InfoCardOptions options = new InfoCardOptions();
		options.setReturnFullSizeCardImage(true);
		InfoCardActivity activity = ScanScreen.launchLicensed(options);
		ScanScreen.scan(activity, CardFrames.front("5105105105105100", "0128"));
		Bitmap fullSize = image(activity);
		// Elements 2 and 3 of the card area are the width and height that the full-size image must
		// have.
		int[] area = ScanController.cardArea(CardFrames.WIDTH, CardFrames.HEIGHT);
		assertEquals(area[2], fullSize.getWidth());
		assertEquals(area[3], fullSize.getHeight());

		options.setReturnFullSizeCardImage(false);
		options.setBlurCardArea(true);
		activity = ScanScreen.launchLicensed(options);
		ScanScreen.scan(activity, CardFrames.front("5105105105105100", "0128"));
		Bitmap blurred = image(activity);
		// Without the full-size option, the blurred image is 428 by 270 pixels rather than the
		// card area's size.
		assertEquals(428, blurred.getWidth());
		assertEquals(270, blurred.getHeight());
	}

	@Test
	public void refusedLicenceEndsTheScanWithTheManualEntryResult() throws InterruptedException {
		// Launched without forcing the licence. The request is refused by the proxy that
		// LicenseServerStandIn runs, so the check ends with licenseValid false and an empty
		// message.
		InfoCardActivity activity = ScanScreen.launch(new InfoCardOptions(), false).get();
		ScanScreen.awaitLicenceCheck(activity);
		assertFalse(activity.mHelper.licenseValid);
		assertEquals("", activity.mHelper.licenseMessage);

		ScanScreen.scan(activity, CardFrames.front("4556737586899855", "0927"));
		CreditCardInfo result = ScanScreen.result(activity);
		// Although a valid card was shown, the result is the manual-entry one, with every field
		// null and the type Unknown.
		assertTrue(result.isManualEntrySelected());
		assertNull(result.getCardNumber());
		assertNull(result.getExpiryMonth());
		assertNull(result.getExpiryYear());
		assertNull(result.getCvv());
		assertEquals(CreditCardType.CreditCardTypeUnknown, result.getCardType());
	}

	@Test
	public void feedbackFollowsTheCardInAndOutOfTheTemplate() throws InterruptedException {
		InfoCardOptions options = new InfoCardOptions();
		// With this option off, mainText is hidden once the card is in focus, as the check on its
		// visibility below shows.
		options.setShowGuideMessageWhenFocused(false);
		InfoCardActivity activity = ScanScreen.launch(options, false).get();
		ScanController scanner = activity.mHelper;
		byte[] card = CardFrames.front("4556737586899855", "0927");

		// until a card is seen, the focus is adjusted to the template again and again
		Camera camera = scanner.focusController.camera;
		// cancelAutoFocus clears the shadow's record of a focus request, so the check after the
		// idle sees only a request made in that interval.
		camera.cancelAutoFocus();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CameraController.INITIAL_FOCUS_INTERVAL_MS));
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());

		ScanScreen.showFrame(activity, card);
		// Green at alpha 180 marks a card in the template; the yellow checked later marks one out
		// of it.
		assertEquals(Color.argb(180, 0, 255, 0), scanner.statusText.getCurrentTextColor());
		assertTrue(scanner.overlayView.focused);
		Canvas canvas = new Canvas(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
		scanner.overlayView.draw(canvas);
		// The focused overlay draws two rectangles, the last one green.
		assertEquals(2, shadowOf(canvas).getRectPaintHistoryCount());
		assertEquals(Color.GREEN, shadowOf(canvas).getLastDrawnRect().paint.getColor());
		// focusCoords take the card area of a WIDTH by HEIGHT frame.
		assertTrue(Arrays.equals(ScanController.cardArea(CardFrames.WIDTH, CardFrames.HEIGHT), scanner.focusCoords));
		assertEquals(View.INVISIBLE, scanner.mainText.getVisibility());
		// Secondary text shows the number read so far and the expiry as MM/YY.
		assertEquals("1", scanner.statusText.getText().toString());
		assertEquals("4556737586899855 09/27", scanner.secondaryText.getText().toString());
		// coordinates refilled in place by a caller are drawn once it posts them
		int[] coords = scanner.visibilityUpdateRunnable.lastValues;
		coords[0] += 8;
		// Clearing the flag first lets wasInvalidated prove that this run redrew the overlay. run
		// then copies the changed values into focusCoords.
		shadowOf(scanner.overlayView).clearWasInvalidated();
		scanner.visibilityUpdateRunnable.run();
		assertTrue(shadowOf(scanner.overlayView).wasInvalidated());
		assertEquals(coords[0], scanner.focusCoords[0]);
		// then it is on the card, once
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		camera.cancelAutoFocus();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * CameraController.INITIAL_FOCUS_INTERVAL_MS));
		// In twice the interval no further request is made; the focus on the card happens once.
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());

		// A blank frame of the same size holds no card, so the feedback turns yellow, unfocused,
		// and mainText shows again.
		ScanScreen.showFrame(activity, new byte[card.length]);
		assertEquals(Color.argb(180, 255, 255, 0), scanner.statusText.getCurrentTextColor());
		assertFalse(scanner.overlayView.focused);
		assertEquals(View.VISIBLE, scanner.mainText.getVisibility());
	}

	private static Bitmap image(InfoCardActivity activity) {
		byte[] png = shadowOf(activity).getResultIntent().getByteArrayExtra(InfoCardActivity.INFOCARD_BLURRED_CARD_IMAGE);
		// 0x89 followed by 'P' begins the PNG signature.
		assertEquals((byte) 0x89, png[0]);
		assertEquals('P', png[1]);
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}
}
