/*
 * Builds NV21 preview frames for the scan tests. front and back draw dark digits on a 428x270
 * light card, the size ResultHandler scales card images to. frame then scales that card into
 * ScanController.cardArea of a dark 640x480 frame and appends neutral chroma.
 */
package unnamed;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Preview frames (NV21, 640 x 480, the camera's default under Robolectric) showing the synthetic
 * card that the engine stand-in reads (stubs/infocardNative.cpp): the card, light with dark
 * digits, fills the template area on a dark background.
 */
final class CardFrames {
	static final int WIDTH = 640, HEIGHT = 480;

	/** The front of a card: number (15 or 16 digits) and expiry as MMYY. */
	static byte[] front(String number, String expiry) {
		Mat card = blankCard();
		for (int i = 0; i < number.length(); i++) {
			// Digits are 22 px apart, with 12 px more after every group of four: digit 0 at x 24,
			// digit 4 at 24 + 88 + 12 = 124.
			digit(card, number.charAt(i), 24 + 22 * i + 12 * (i / 4), 150);
		}
		// Two expiry digits on each side of the '/' drawn at 244.
		int[] expiryX = { 200, 222, 262, 284 };
		for (int i = 0; i < 4; i++) {
			digit(card, expiry.charAt(i), expiryX[i], 205);
		}
		digit(card, '/', 244, 205);
		return frame(card);
	}

	/** The back of a card with its CVV. */
	static byte[] back(String cvv) {
		Mat card = blankCard();
		for (int i = 0; i < 3; i++) {
			// The CVV digits sit at x 300, 322 and 344.
			digit(card, cvv.charAt(i), 300 + 22 * i, 130);
		}
		return frame(card);
	}

	private static Mat blankCard() {
		// Background 225; digits are drawn at 20.
		return new Mat(270, 428, CvType.CV_8UC1, new Scalar(225));
	}

	private static void digit(Mat card, char digit, int x, int y) {
		Imgproc.putText(card, String.valueOf(digit), new Point(x, y), Imgproc.FONT_HERSHEY_SIMPLEX, 0.9, new Scalar(20), 2);
	}

	/** The card scaled into the template area of a dark frame, as NV21 (grey: chroma 128). */
	private static byte[] frame(Mat card) {
		Mat gray = new Mat(HEIGHT, WIDTH, CvType.CV_8UC1, new Scalar(40));
		int[] area = ScanController.cardArea(WIDTH, HEIGHT);
		// resize writes straight into the submat, so the card lands in the template area: for
		// 640x480, rows 79 to 400 and columns 64 to 575.
		Imgproc.resize(card, gray.submat(area[1], area[1] + area[3], area[0], area[0] + area[2]),
				new org.opencv.core.Size(area[2], area[3]));
		byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
		// The 480 luminance rows fill the first 640*480 = 307200 bytes; the rest is the chroma
		// filled next.
		gray.get(0, 0, nv21);
		java.util.Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 128);
		return nv21;
	}
}
