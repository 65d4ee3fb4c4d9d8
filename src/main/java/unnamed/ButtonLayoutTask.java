/*
 * Posted by OrientationSetupTask once the button text is resized, this pins the manual-entry
 * button to the bottom-right of its FrameLayout with scale-based margins, then forces the root
 * layout to run again.
 */
package unnamed;

import android.view.Gravity;
import android.widget.FrameLayout;

final class ButtonLayoutTask implements Runnable {
    ButtonLayoutTask(OrientationSetupTask p) {
        this.parentTask = p;
    }
    
    @Override
    public final void run() {
        if (parentTask.scanner.manualEntryButton != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)parentTask.scanner.manualEntryButton.getLayoutParams();
            
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            // The base margin is 15 × displayScale × (1.6 unless compactText) × 1.3333. With scale
            // 2, non-compact text, width 200 and height 60, that is (int)63.99 = 63, so right =
            // 63-100+30 = -7 and bottom = 63+100-30 = 133.
            params.setMargins(
                    0, 
                    0, 
                    (int)(15.0f * parentTask.scanner.displayScale * (parentTask.scanner.compactText ? 1.0f : 1.6f) * 1.3333f) - 
                    (parentTask.scanner.manualEntryButton.getWidth()/2) + (parentTask.scanner.manualEntryButton.getHeight()/2), 
                    (int)(15.0f * parentTask.scanner.displayScale * (parentTask.scanner.compactText ? 1.0f : 1.6f) * 1.3333f) + 
                    (parentTask.scanner.manualEntryButton.getWidth()/2) - (parentTask.scanner.manualEntryButton.getHeight()/2));
            parentTask.scanner.manualEntryButton.setLayoutParams(params);
            parentTask.scanner.manualEntryButton.invalidate();
        }
        
        parentTask.scanner.rootLayout.forceLayout();
    }
    
    final OrientationSetupTask parentTask;
}
