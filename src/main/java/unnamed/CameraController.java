/*
 * Owns the android.hardware.Camera of the scan screen and the surface it previews into. open
 * starts the preview with the frame callback. Unless the initial focus was cancelled, open also
 * posts scanner.focusAdjustRunnable on the scanner's handler. adjustFocusPointNew focuses on the
 * card template and posts that runnable again after INITIAL_FOCUS_INTERVAL_MS, until release or
 * cancelInitialAdjustFocusPointNew removes it. The surface callback and open can arrive in either
 * order, so whichever comes second attaches the preview display. previewWidth and previewHeight,
 * set in open, are the coordinate space of every area used here and by OverlayView.
 */
package unnamed;

import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Collections;

/**
 * The camera of the scan screen: opens it with its preview and preview callback, releases it, and
 * points its focus at the card template until a card is seen, then at the card.
 */
final class CameraController implements SurfaceHolder.Callback {

	/** Pause between the initial focus adjustments, made until a card is seen. */
	static final int INITIAL_FOCUS_INTERVAL_MS = 2000;

	private final ScanController scanner;
	Camera camera;
	/**
	 * Size of the preview frames, set by open; it stays 0 until then, which OverlayView takes as
	 * nothing to draw.
	 */
	int previewWidth, previewHeight;
	private SurfaceHolder surface;
	/**
	 * Once set, a later open (after pause and resume) no longer restarts the template focus loop.
	 */
	private boolean initialFocusCancelled;

	CameraController(ScanController scanner) {
		this.scanner = scanner;
	}

	void open(Camera.PreviewCallback callback) {
		try {
			camera = Camera.open();
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			camera.setPreviewCallback(callback);
			// The surface is null when it has not been created yet; surfaceCreated attaches it
			// later in that case.
			if (surface != null) {
				camera.setPreviewDisplay(surface);
			}
			// frames reach the callback once the preview has a surface
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			Log.e("InfoCard", "Can not open the camera: " + e);
			// release also removes any queued focus adjustment and leaves camera null, so focusOn
			// and a later release do nothing with the failed camera.
			release();
			return;
		}
		if (!initialFocusCancelled) {
			scanner.handler.post(scanner.focusAdjustRunnable);
		}
	}

	void release() {
		// Runs even when no camera was opened, so a pending focus adjustment never outlives the
		// camera.
		scanner.handler.removeCallbacks(scanner.focusAdjustRunnable);
		if (camera != null) {
			// The callback is cleared before stopping, so no further frames reach ResultHandler.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** Focuses on the card template, again every INITIAL_FOCUS_INTERVAL_MS until cancelled. */
	void adjustFocusPointNew() {
		focusOn(ScanController.cardArea(previewWidth, previewHeight));
		scanner.handler.postDelayed(scanner.focusAdjustRunnable, INITIAL_FOCUS_INTERVAL_MS);
	}

	void cancelInitialAdjustFocusPointNew() {
		initialFocusCancelled = true;
		scanner.handler.removeCallbacks(scanner.focusAdjustRunnable);
	}

	void adjustFocusPointAfterCard() {
		focusOn(scanner.focusCoords);
	}

	/** Sets the focus area to x, y, width, height of the preview, then focuses. */
	private void focusOn(int[] area) {
		if (camera == null) {
			return;
		}
		try {
			Camera.Parameters parameters = camera.getParameters();
			if (parameters.getMaxNumFocusAreas() > 0) {
				// focus areas run from -1000 to 1000 across the preview
				Rect rect = new Rect(area[0] * 2000 / previewWidth - 1000, area[1] * 2000 / previewHeight - 1000,
						(area[0] + area[2]) * 2000 / previewWidth - 1000,
						(area[1] + area[3]) * 2000 / previewHeight - 1000);
				// Weight 1000 is the highest a Camera.Area takes; with a single area the weight
				// does not compete with anything.
				parameters.setFocusAreas(Collections.singletonList(new Camera.Area(rect, 1000)));
				camera.setParameters(parameters);
			}
			// Autofocus runs even when the camera takes no focus areas, with no callback for its
			// outcome.
			camera.autoFocus(null);
		} catch (RuntimeException e) {
			// A camera that rejects the parameters or the autofocus only logs here; the preview
			// and frame reading go on.
			Log.w("InfoCard", "Can not focus: " + e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surface = holder;
		if (camera != null) {
			try {
				camera.setPreviewDisplay(holder);
			} catch (IOException e) {
				Log.e("InfoCard", "Can not show the preview: " + e);
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera keeps the display it already has; only a later open runs without one until a
		// new surface is created.
		surface = null;
	}
}
