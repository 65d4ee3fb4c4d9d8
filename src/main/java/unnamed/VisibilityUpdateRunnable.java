/*
 * Applies lastState and lastValues, which callers fill before posting it, to the overlay's focus
 * flag and the helper's focusCoords. When the focus flag differs, it copies the coordinates, sets
 * focus and updates the main and guide text. Unfocusing shows both views. When only the
 * coordinates differ, it copies them and reapplies the same focus flag.
 */
package unnamed;

import android.view.View;

import com.zenvalia.infocard.InfoCardActivity;

public final class VisibilityUpdateRunnable implements Runnable {
	
	private final InfoCardActivity activity;
	/**
	 * Wanted focus state for the overlay; starts false.
	 */
	boolean lastState;
	/**
	 * Four wanted focus coordinates; all start at zero.
	 */
	int[] lastValues;
	
	public VisibilityUpdateRunnable(InfoCardActivity activity) {
		this.activity = activity;
		lastState = false;
		lastValues = new int[4];
	}
	
	public final void run() {
        boolean changedCoords = false;
        // Every slot is compared, so focusCoords must hold at least four entries; for example
        // {0,0,10,10} against {0,0,10,12} differs at index 3.
        for (int i = 0; i <= 3; i++) {
            if (lastValues[i] != activity.mHelper.focusCoords[i]) {
                changedCoords = true;
            }
        }
        
        if (lastState != activity.mHelper.overlayView.focused) {
            // A copy, so that callers refilling lastValues leave focusCoords alone until posted.
            activity.mHelper.focusCoords = lastValues.clone();
            activity.mHelper.overlayView.setFocused(lastState);
            
            // Focusing hides the main and guide text unless guide messages are shown when focused
            // or the main text is already invisible.
            if (lastState) {
                if (activity.mHelper.options.isShowGuideMessageWhenFocused() || activity.mHelper.mainText.getVisibility() == View.INVISIBLE) {

                } else {
                    activity.mHelper.mainText.setVisibility(View.INVISIBLE);
                    if (activity.mHelper.guideText != null) {
                        activity.mHelper.guideText.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                activity.mHelper.mainText.setVisibility(View.VISIBLE);
                if (activity.mHelper.guideText != null) {
                    activity.mHelper.guideText.setVisibility(View.VISIBLE);
                }
            }
        } else if (changedCoords) {
            activity.mHelper.focusCoords = lastValues.clone();
            activity.mHelper.overlayView.setFocused(lastState);
        }
	}
}
