/*
 * Draws over the camera preview, mapping preview-pixel rectangles onto the view's size. Each draw
 * reads the scan state afresh from the activity's ScanController: the preview size from its
 * CameraController, the options and the card area. setFocused and refreshLayout therefore only
 * store a flag and request a redraw.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zenvalia.infocard.InfoCardActivity;

/**
 * Drawn over the camera preview: the card template in white when drawCardTemplate, and the card
 * area (focusCoords) in green while focused on a card.
 */
public final class OverlayView extends View {

	boolean focused;
	private final Paint paint = new Paint();

	public OverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	void setFocused(boolean focused) {
		this.focused = focused;
		invalidate();
	}

	void refreshLayout() {
		requestLayout();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The view's context must be an InfoCardActivity whose mHelper is set; any other context
		// fails this cast.
		ScanController scanner = ((InfoCardActivity) getContext()).mHelper;
		CameraController camera = scanner.focusController;
		// Without a preview size there is no coordinate space yet, and the division in drawArea
		// would be by zero.
		if (camera.previewWidth == 0) {
			return;
		}
		// Three density-independent pixels wide.
		paint.setStrokeWidth(3 * scanner.displayScale);
		if (scanner.options.isDrawCardTemplate()) {
			paint.setColor(Color.WHITE);
			drawArea(canvas, ScanController.cardArea(camera.previewWidth, camera.previewHeight), camera);
		}
		if (focused) {
			paint.setColor(Color.GREEN);
			drawArea(canvas, scanner.focusCoords, camera);
		}
	}

	/** Draws x, y, width, height of the preview, scaled to this view. */
	private void drawArea(Canvas canvas, int[] area, CameraController camera) {
		// Example: on a 1280x960 view over a 640x480 preview sx = sy = 2, so the template (64, 79,
		// 512, 322) is drawn from (128, 158) to (1152, 802).
		float sx = (float) getWidth() / camera.previewWidth;
		float sy = (float) getHeight() / camera.previewHeight;
		canvas.drawRect(area[0] * sx, area[1] * sy, (area[0] + area[2]) * sx, (area[1] + area[3]) * sy, paint);
	}
}
