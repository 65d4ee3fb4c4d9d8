package unnamed;

import com.zenvalia.infocard.InfoCardActivity;

/**
 * Adjusts the focus point while holding the helper's focus lock
 */
public final class FocusAdjustRunnable implements Runnable {

	private final InfoCardActivity activity;

	public FocusAdjustRunnable(InfoCardActivity infoCardActivity) {
		activity = infoCardActivity;
	}

	@Override
	public final void run() {
		// Synchronizing on focusLock keeps this adjustment from overlapping other code that locks
		// the same object.
		synchronized(activity.mHelper.focusLock)
		{
			activity.mHelper.focusController.adjustFocusPointNew();
		}
		

	}

}
