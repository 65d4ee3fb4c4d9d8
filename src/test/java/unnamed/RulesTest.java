/*
 * Tests the pieces a scan result is built from, without a camera. Options and card info are
 * written to a Parcel and read back. The finishing step runs directly on votes put straight into a
 * licensed screen's ScanController. The two tie-break helpers are probed by setting their arrays
 * by hand. frame builds the OCRResult reads that stand for one camera frame, and roundTrip writes,
 * rewinds and reads a Parcel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.zenvalia.infocard.CreditCardInfo;
import com.zenvalia.infocard.CreditCardType;
import com.zenvalia.infocard.InfoCardActivity;
import com.zenvalia.infocard.InfoCardActivity.OCRResult;
import com.zenvalia.infocard.InfoCardOptions;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that a scan result rests on, and the caller's Parcelables. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void optionsSurviveAParcelByTheirRules() {
		InfoCardOptions options = new InfoCardOptions();
		options.setScanFrontSide(false);
		options.setGuideMessage(null);
		options.setTimeOutInSecs(-1);
		options.setManualEntryEnabled(false);
		options.setManualEntryBtnText(null);
		options.setShowWarningMessage(true);
		options.setInfocardSDKToken("token");
		options.setReturnFullSizeCardImage(true);
		options.setDrawCardTemplate(false);
		InfoCardOptions read = roundTrip(options, InfoCardOptions.CREATOR);

		// After the parcel, a null guide message and a null button text come back as default
		// texts, and a timeout of -1 comes back as 15, while a null warning message stays null.
		assertFalse(read.isScanFrontSide());
		assertEquals("Please hold your credit card's front side here.", read.getGuideMessage());
		assertEquals(15, read.getTimeOutInSecs());
		assertFalse(read.isManualEntryEnabled());
		assertEquals("Manual Entry", read.getManualEntryBtnText());
		assertTrue(read.isShowWarningMessage());
		assertNull(read.getWarningMessage());
		assertEquals("token", read.getInfocardSDKToken());
		assertTrue(read.isReturnFullSizeCardImage());
		assertFalse(read.isDrawCardTemplate());

		// Zero, unlike -1, is kept as the timeout.
		options.setTimeOutInSecs(0);
		options.setWarningMessage("Keep still");
		read = roundTrip(options, InfoCardOptions.CREATOR);
		assertEquals(0, read.getTimeOutInSecs());
		assertEquals("Keep still", read.getWarningMessage());
	}

	@Test
	public void cardInfoSurvivesAParcel() {
		CreditCardInfo info = new CreditCardInfo();
		info.setCardNumber("4556737586899855");
		info.setExpiryMonth("09");
		info.setExpiryYear("27");
		info.setCardType(CreditCardType.CreditCardTypeVisa);
		info.setManualEntrySelected(true);
		CreditCardInfo read = roundTrip(info, CreditCardInfo.CREATOR);

		assertEquals("4556737586899855", read.getCardNumber());
		assertEquals("09", read.getExpiryMonth());
		assertEquals("27", read.getExpiryYear());
		// The CVV was never set, so it comes back null rather than empty.
		assertNull(read.getCvv());
		assertEquals(CreditCardType.CreditCardTypeVisa, read.getCardType());
		assertTrue(read.isManualEntrySelected());
	}

	@Test
	public void expiryIsTheGroupReadMostOftenAndTheTypeComesFromTheFirstDigit() throws InterruptedException {
		InfoCardActivity activity = licensedScreen(true);
		ScanController scanner = activity.mHelper;
		// Visa-side groups read 11/30 once and 09/27 twice; Amex-side groups read 05/29 and 06/30
		// once each. Each group is one frame of four reads with a frame score of 1.0.
		addExpiry(activity, scanner.visaFrames, scanner.visaScores, 1, 1, 3, 0);
		addExpiry(activity, scanner.visaFrames, scanner.visaScores, 0, 9, 2, 7);
		addExpiry(activity, scanner.visaFrames, scanner.visaScores, 0, 9, 2, 7);
		addExpiry(activity, scanner.amexFrames, scanner.amexScores, 0, 5, 2, 9);
		addExpiry(activity, scanner.amexFrames, scanner.amexScores, 0, 6, 3, 0);
		// With maxDigits 3, only three of the four digits make the number: first digit 5, then 1
		// and 2, gives "512", and the trailing 8 is dropped.
		scanner.maxDigits = 3;
		// First digit 5 gives Mastercard, 4 Visa, 6 Unknown and 3 Amex. Only for 3 is the expiry
		// taken from the Amex groups, where the two groups tie.
		int[] firstDigits = { 5, 4, 6, 3 };
		CreditCardType[] types = { CreditCardType.CreditCardTypeMastercard, CreditCardType.CreditCardTypeVisa,
				CreditCardType.CreditCardTypeUnknown, CreditCardType.CreditCardTypeAmex };
		for (int i = 0; i < firstDigits.length; i++) {
			scanner.cardDigits.clear();
			for (int digit : new int[] { firstDigits[i], 1, 2, 8 }) {
				scanner.cardDigits.add(digit);
			}
			new ScanFinishTask(scanner).run();
			// the finished scan keeps licenseLock; the next run needs it free
			scanner.licenseLock.release();

			CreditCardInfo result = ScanScreen.result(activity);
			assertEquals(firstDigits[i] + "12", result.getCardNumber());
			assertEquals(types[i], result.getCardType());
			// a tie keeps the group read first
			assertEquals(i < 3 ? "09" : "05", result.getExpiryMonth());
			assertEquals(i < 3 ? "27" : "29", result.getExpiryYear());
		}
	}

	@Test
	public void cvvPositionWithoutVotesIsAStar() throws InterruptedException {
		InfoCardActivity activity = licensedScreen(false);
		ScanController scanner = activity.mHelper;
		// Place 0 is read as 4 three times, and place 1 is never read, since -1 writes no score.
		// Place 2 is read as 7 twice and 1 once, which gives "4*7".
		scanner.cvvFrames.add(frame(activity, 4, -1, 7));
		scanner.cvvFrames.add(frame(activity, 4, -1, 1));
		scanner.cvvFrames.add(frame(activity, 4, -1, 7));
		// a frame without exactly three reads casts no vote
		scanner.cvvFrames.add(frame(activity, 9, 9));
		new ScanFinishTask(scanner).run();

		assertEquals("4*7", ScanScreen.result(activity).getCvv());
	}

	@Test
	public void votesTieToTheEarlierDigitOrTheLastOneUsed() {
		FocusVoteCounter counter = new FocusVoteCounter();
		assertEquals(-1, counter.selectBest());
		counter.votes[7] = 3;
		counter.votes[2] = 3;
		// The higher counts[7] does not break the tie on votes; the lower digit 2 wins.
		counter.counts[7] = 5;
		assertEquals(2, counter.selectBest());

		FocusHistory history = new FocusHistory();
		assertEquals(-1, history.getBestIndex());
		history.counts[6] = 2;
		history.counts[1] = 2;
		assertEquals(1, history.getBestIndex());
		// With lastIndex on one of the tied entries, that entry wins instead of the lower index. A
		// strictly higher count, as at index 8, still wins whatever lastIndex is.
		history.lastIndex = 6;
		assertEquals(6, history.getBestIndex());
		history.counts[8] = 3;
		assertEquals(8, history.getBestIndex());
	}

	private static InfoCardActivity licensedScreen(boolean frontSide) throws InterruptedException {
		InfoCardOptions options = new InfoCardOptions();
		options.setScanFrontSide(frontSide);
		return ScanScreen.launchLicensed(options);
	}

	private static void addExpiry(InfoCardActivity activity, Vector<Vector<OCRResult>> frames, Vector<Double> scores,
			int... digits) {
		frames.add(frame(activity, digits));
		scores.add(1.0);
	}

	/** A frame of reads, each digit read with score 0.9; -1 for a place not read. */
	private static Vector<OCRResult> frame(InfoCardActivity activity, int... digits) {
		Vector<OCRResult> frame = new Vector<OCRResult>();
		for (int digit : digits) {
			// OCRResult is an inner class of InfoCardActivity, so each read is made through the
			// activity instance.
			OCRResult read = activity.new OCRResult(10);
			read.maxScoreNumber = digit;
			// A -1 place keeps maxScoreNumber at -1 and writes no score, since -1 cannot index
			// scoreList.
			if (digit >= 0) {
				read.scoreList[digit] = 0.9;
			}
			frame.add(read);
		}
		return frame;
	}

	private static <T extends android.os.Parcelable> T roundTrip(T value, android.os.Parcelable.Creator<?> creator) {
		Parcel parcel = Parcel.obtain();
		value.writeToParcel(parcel, 0);
		// Rewinds the Parcel so the creator reads from the start; otherwise reading would begin
		// after the written data.
		parcel.setDataPosition(0);
		@SuppressWarnings("unchecked")
		T read = (T) creator.createFromParcel(parcel);
		parcel.recycle();
		return read;
	}
}
