/*
 * Reads each preview frame on one daemon worker thread, dropping frames that arrive while another
 * is being read. A frame's template area goes to the native engine; the located-or-not state and
 * the texts reach the UI through the scanner's handler, and the first located card posts
 * FocusAdjustTask once. Number digits are voted across frames per position, so each frame's
 * reading reflects all frames so far. When AGREEING_FRAMES identical readings with no '*' arrive,
 * the card image is kept and ScanFinishTask starts on its own thread. frameSemaphore keeps destroy
 * from freeing the engine mid-read; resultSemaphore guards the result vectors.
 */
package unnamed;

import android.graphics.Bitmap;
import android.hardware.Camera;

import com.zenvalia.infocard.Helper;
import com.zenvalia.infocard.HelperTwo;
import com.zenvalia.infocard.InfoCardActivity;
import com.zenvalia.infocard.InfoCardActivity.OCRResult;
import com.zenvalia.infocard.InfoCardOptions;

import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Reads the camera's preview frames (NV21) off the UI thread through the native engine: locates
 * the card in the template area, reads its number and expiry (front) or its CVV (back), and once
 * the reading has agreed over AGREEING_FRAMES frames in a row, starts ScanFinishTask.
 */
final class ResultHandler implements Camera.PreviewCallback {

	/** Frames in a row whose complete reading must agree before the scan ends. */
	static final int AGREEING_FRAMES = 3;
	/** A digit read with at least this score counts as certain. */
	static final double CERTAIN_SCORE = 0.8;
	/** Size of the card image when the full-size image is not asked for. */
	static final Size CARD_IMAGE_SIZE = new Size(428, 270);
	/** Side of the Gaussian kernel that blurs the card image. */
	static final int BLUR_KERNEL = 31;

	final InfoCardActivity activity;
	private final Helper helper = new Helper();
	private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "InfoCard frames");
			thread.setDaemon(true);
			return thread;
		}
	});
	/**
	 * True from when a frame is handed to the worker until its read ends; the finally in the
	 * runnable clears it even when reading throws.
	 */
	final AtomicBoolean busy = new AtomicBoolean();
	/** One vote counter per card number position. */
	private final FocusVoteCounter[] numberVotes = new FocusVoteCounter[16];
	/**
	 * Keeps FocusAdjustTask to a single post for the life of this handler.
	 */
	private boolean cardSeen;
	/**
	 * lastReading and agreeing count identical readings in a row; framesRead counts frames with a
	 * located card and is shown as the status counter.
	 */
	private String lastReading;
	private int agreeing, framesRead;

	ResultHandler(InfoCardActivity activity) {
		this.activity = activity;
		for (int i = 0; i < numberVotes.length; i++) {
			numberVotes[i] = new FocusVoteCounter();
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		// a frame that comes while another is read is dropped
		if (!busy.compareAndSet(false, true)) {
			return;
		}
		// The preview size is taken now, with the frame, instead of when the worker gets to it.
		final CameraController controller = activity.mHelper.focusController;
		final int width = controller.previewWidth, height = controller.previewHeight;
		worker.execute(new Runnable() {
			public void run() {
				try {
					readFrame(data, width, height);
				} finally {
					busy.set(false);
				}
			}
		});
	}

	void shutdown() {
		worker.shutdown();
	}

	void readFrame(byte[] data, int width, int height) {
		ScanController s = activity.mHelper;
		// Held for the whole read. destroy sets resultReady and frees the engine under the same
		// semaphore, so a read either finishes first or sees resultReady and returns.
		s.frameSemaphore.acquireUninterruptibly();
		// NV21 has a full luminance plane followed by half as many rows of interleaved chroma: 480
		// + 240 = 720 rows for a 640x480 preview.
		Mat yuv = new Mat(height + height / 2, width, CvType.CV_8UC1);
		try {
			// Nothing more is read once destroy has run or a ScanFinishTask has been started.
			if (s.resultReady || s.pendingResult != null) {
				return;
			}
			yuv.put(0, 0, data);
			int[] area = ScanController.cardArea(width, height);
			Rect rect = new Rect(area[0], area[1], area[2], area[3]);
			// The template lies within the luminance rows, so this submat is a grayscale crop of
			// the card area.
			Mat gray = yuv.submat(rect);
			int found = helper.nativeOPF(gray.nativeObj, HelperTwo.nativeGA(s.engine, false), true, false,
					new int[1], true);
			gray.release();

			// One shared runnable is overwritten and posted again each frame, so the UI shows the
			// latest state.
			s.visibilityUpdateRunnable.lastState = found == 1;
			s.visibilityUpdateRunnable.lastValues = area;
			s.handler.post(s.visibilityUpdateRunnable);
			// The counter, the votes and the agreement only advance on frames where the card was
			// located.
			if (found != 1) {
				s.handler.post(new SetTextYellowRunnable(this));
				return;
			}
			s.handler.post(new SetTextGreenRunnable(this));
			if (!cardSeen) {
				cardSeen = true;
				s.handler.post(new FocusAdjustTask(this));
			}

			String reading;
			// readFront and readBack add to vectors that ScanFinishTask reads, so they run under
			// resultSemaphore.
			s.resultSemaphore.acquireUninterruptibly();
			try {
				reading = s.options.isScanFrontSide() ? readFront(s) : readBack(s);
			} finally {
				s.resultSemaphore.release();
			}
			framesRead++;
			s.statusString = String.valueOf(framesRead);
			s.secondaryString = reading;
			s.handler.post(s.updateTextRunnable);
			s.handler.post(s.setSecondaryTextRunnable);

			// Example: readings A, A, A give agreeing 1, 2, 3; readings A, B, B reset it to 1 at
			// the first B and reach 2 at the second.
			agreeing = reading.equals(lastReading) ? agreeing + 1 : 1;
			lastReading = reading;
			// Any '*', whether from an unvoted number position, a missing expiry or an unread CVV,
			// keeps the scan going however often the reading repeats.
			if (agreeing >= AGREEING_FRAMES && reading.indexOf('*') < 0) {
				// Taken from this frame's yuv before the finally releases it.
				s.blurredCardImage = cardBitmap(s.options, yuv, rect);
				// Once pendingResult is set, every later frame returns at the check above.
				s.pendingResult = new ScanFinishTask(s);
				new Thread(s.pendingResult, "InfoCard result").start();
			}
		} finally {
			yuv.release();
			s.frameSemaphore.release();
		}
	}

	/**
	 * Reads the card number and the expiry of the engine's card. Returns the reading: the voted
	 * number ('*' where no digit is voted yet), a space, and this frame's expiry as MM/YY.
	 */
	private String readFront(ScanController s) {
		// The last element of cardFrames after this call holds this frame's digit reads; oddness
		// of orientationIndex is passed as a flag, and the default index 1 is odd.
		helper.nativeORD(s.engine, s.cardFrames, s.orientationIndex % 2 == 1);
		Vector<StringBuffer> digits = s.cardFrames.lastElement();
		StringBuilder reading = new StringBuilder();
		// Rebuilt each frame as the leading run of positions that have a best digit. A position
		// without one stops further additions, so best digits 4, none, 1 give cardDigits [4].
		s.cardDigits.clear();
		for (int i = 0; i < digits.size() && i < numberVotes.length; i++) {
			OCRResult read = result(digits.elementAt(i));
			// A decided digit counts once in counts; a certain one, scoring at least
			// CERTAIN_SCORE, also counts in votes.
			if (read.mDecided == 1) {
				numberVotes[i].counts[read.maxScoreNumber]++;
				if (read.mDecisionCertain == 1) {
					numberVotes[i].votes[read.maxScoreNumber]++;
				}
			}
			int best = numberVotes[i].selectBest();
			// A negative selectBest result means no digit for that position yet.
			if (best >= 0 && s.cardDigits.size() == i) {
				s.cardDigits.add(best);
			}
			reading.append(best >= 0 ? String.valueOf(best) : "*");
		}
		// an Amex number has 15 digits
		boolean amex = !s.cardDigits.isEmpty() && s.cardDigits.elementAt(0) == 3;
		s.maxDigits = amex ? 15 : 16;
		reading.setLength(Math.min(reading.length(), s.maxDigits));

		Vector<StringBuffer> expiryReads = new Vector<StringBuffer>();
		Vector<Integer> expiry = new Vector<Integer>();
		if (helper.nativeORFS(s.engine, expiryReads, expiry) < 4) {
			return reading.append(" **/**").toString();
		}
		Vector<OCRResult> group = new Vector<OCRResult>();
		Vector<String> groupDigits = new Vector<String>();
		double groupScore = 0;
		// groupScore sums, over the expiry digits, the score of the digit chosen for each.
		for (StringBuffer expiryRead : expiryReads) {
			OCRResult read = result(expiryRead);
			group.add(read);
			groupDigits.add(String.valueOf(read.maxScoreNumber));
			groupScore += read.scoreList[read.maxScoreNumber];
		}
		(amex ? s.amexFrames : s.visaFrames).add(group);
		(amex ? s.amexScores : s.visaScores).add(groupScore);
		(amex ? s.amexResults : s.visaResults).add(groupDigits);
		// Only the first four expiry digits are used, two on each side of the '/'.
		return reading.append(' ').append(expiry.elementAt(0)).append(expiry.elementAt(1)).append('/')
				.append(expiry.elementAt(2)).append(expiry.elementAt(3)).toString();
	}

	/** Reads the CVV of the engine's card into cvvFrames. Returns it, '*' where unread. */
	private String readBack(ScanController s) {
		StringBuffer cvv = new StringBuffer();
		Vector<StringBuffer> reads = new Vector<StringBuffer>();
		// nativeORAS fills cvv with the reading and reads with the per-digit reads.
		helper.nativeORAS(s.engine, cvv, reads);
		Vector<OCRResult> frame = new Vector<OCRResult>();
		for (StringBuffer read : reads) {
			frame.add(result(read));
		}
		// Every located back frame adds an entry here, whether or not it agrees with the last.
		s.cvvFrames.add(frame);
		return cvv.toString();
	}

	/** One digit read by the engine: "d:s0,...,s9", the digit read (-1 for none) and ten scores. */
	private OCRResult result(StringBuffer read) {
		// Example: '7:0,0,0,0,0,0,0,0.9,0,0' splits into 11 fields, giving digit 7 with scores for
		// 0 to 9 in fields 1 to 10. A read with fewer fields throws.
		String[] fields = read.toString().split("[:,]");
		OCRResult result = activity.new OCRResult(10);
		for (int i = 0; i < 10; i++) {
			result.scoreList[i] = Double.parseDouble(fields[i + 1]);
		}
		result.maxScoreNumber = Integer.parseInt(fields[0]);
		// With -1 the digit is undecided and uncertain; the && keeps scoreList from being indexed
		// at -1.
		result.mDecided = result.maxScoreNumber >= 0 ? 1 : 0;
		// In the example above, 0.9 >= 0.8 makes digit 7 certain; at 0.5 it would be decided but
		// not certain.
		result.mDecisionCertain = result.mDecided == 1 && result.scoreList[result.maxScoreNumber] >= CERTAIN_SCORE
				? 1 : 0;
		return result;
	}

	/**
	 * The card area of the frame when an image is asked for: scaled down unless full size is asked
	 * for, blurred when asked for. Else null.
	 */
	private static Bitmap cardBitmap(InfoCardOptions options, Mat yuv, Rect rect) {
		// With neither option set, no image is made and blurredCardImage becomes null.
		if (!options.isBlurCardArea() && !options.isReturnFullSizeCardImage()) {
			return null;
		}
		Mat frame = new Mat();
		// The whole frame is converted because NV21 chroma lies in rows outside the rect; clone
		// copies the card out before the full frame is freed.
		Imgproc.cvtColor(yuv, frame, Imgproc.COLOR_YUV2RGBA_NV21);
		Mat cardImage = frame.submat(rect).clone();
		frame.release();
		if (!options.isReturnFullSizeCardImage()) {
			// Scaled to 428x270.
			Imgproc.resize(cardImage, cardImage, CARD_IMAGE_SIZE);
		}
		if (options.isBlurCardArea()) {
			// A sigma of 0 lets OpenCV derive it from the kernel size.
			Imgproc.GaussianBlur(cardImage, cardImage, new Size(BLUR_KERNEL, BLUR_KERNEL), 0);
		}
		byte[] rgba = new byte[(int) cardImage.total() * 4];
		cardImage.get(0, 0, rgba);
		int[] pixels = new int[(int) cardImage.total()];
		for (int i = 0; i < pixels.length; i++) {
			// RGBA bytes become opaque ARGB ints and the source alpha byte is ignored: R 0x10, G
			// 0x20, B 0x30 give 0xFF102030.
			pixels[i] = 0xFF000000 | (rgba[4 * i] & 0xFF) << 16 | (rgba[4 * i + 1] & 0xFF) << 8 | (rgba[4 * i + 2] & 0xFF);
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, cardImage.cols(), cardImage.rows(), Bitmap.Config.ARGB_8888);
		cardImage.release();
		return bitmap;
	}
}
