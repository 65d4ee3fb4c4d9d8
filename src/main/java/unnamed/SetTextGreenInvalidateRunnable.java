/*
 * Turns the status text a translucent green if the view exists, then invalidates the overlay.
 */
package unnamed;

import android.graphics.Color;

final class SetTextGreenInvalidateRunnable implements Runnable {
	
	final ResultHandler owner;
	SetTextGreenInvalidateRunnable(ResultHandler owner) {
		this.owner = owner;
	}
	
	public final void run() {
		if (owner.activity.mHelper.statusText != null) {
			owner.activity.mHelper.statusText.setTextColor(Color.argb(180, 0, 255, 0));
		} 
		// This redraw runs whether or not statusText is null.
		owner.activity.mHelper.overlayView.invalidate();
	}
}
