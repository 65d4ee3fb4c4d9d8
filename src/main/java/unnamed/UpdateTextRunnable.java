/*
 * Pushes the helper's statusString into the status text view, then redraws the overlay. Before API
 * 11, after a rotation animation has been stored, the text is replaced only when it differs. In
 * that case a new zero-duration RotateAnimation from rotationFrom to rotationTo is started, using
 * the angles the orientation listener saved, so the view keeps its turn.
 */
package unnamed;

import android.os.Build;
import android.view.animation.RotateAnimation;

import com.zenvalia.infocard.InfoCardActivity;

public final class UpdateTextRunnable implements Runnable {
	
	private final InfoCardActivity activity;
	
	public UpdateTextRunnable(InfoCardActivity activity) {
		this.activity = activity;
	}
	
	public final void run() {
        if (activity.mHelper.statusText != null && activity.mHelper.statusString != null) {
            // The saved-rotation path needs statusAnimation to be set, as the orientation listener
            // does on old platforms.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && activity.mHelper.statusAnimation != null) {
                // re-apply the saved rotation after changing the text
                if (activity.mHelper.statusText.getText() != null && !activity.mHelper.statusText.getText().toString().equals(activity.mHelper.statusString)) {
                    // Equal or null current text skips both setText and the new animation, leaving
                    // the existing rotation as it is.
                    activity.mHelper.statusText.setText(activity.mHelper.statusString);
                    RotateAnimation rotateAnimation = new RotateAnimation(
                        activity.mHelper.rotationFrom,
                        activity.mHelper.rotationTo,
                        RotateAnimation.RELATIVE_TO_SELF, 
                        0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 
                        0.5f
                    );
                    // Zero duration with fill-after applies the angle at once and holds it
                    // afterwards.
                    rotateAnimation.setDuration(0);
                    rotateAnimation.setFillAfter(true);
                    activity.mHelper.statusText.startAnimation(rotateAnimation);
                }
            } else {
                // On API 11 and later, or before any rotation animation exists, the text is set
                // unconditionally.
                activity.mHelper.statusText.setText(activity.mHelper.statusString);
            }
        }
        // The redraw happens even when no text was set.
        activity.mHelper.overlayView.invalidate();
	}
}
