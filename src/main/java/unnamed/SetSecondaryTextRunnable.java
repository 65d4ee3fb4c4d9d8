/*
 * Copies the helper's secondaryString into the secondary text view when both are present.
 */
package unnamed;

import com.zenvalia.infocard.InfoCardActivity;

public final class SetSecondaryTextRunnable implements Runnable {
	
	private final InfoCardActivity activity;
	
	public SetSecondaryTextRunnable(InfoCardActivity activity) {
		this.activity = activity;
	}
	
	public final void run() {
        // A null string is skipped rather than clearing the view, so the old text stays.
        if (activity.mHelper.secondaryText != null && activity.mHelper.secondaryString != null) {
            activity.mHelper.secondaryText.setText(activity.mHelper.secondaryString);
        }
	}
}
