/*
 * Through the owner's focus controller, cancels the initial focus-point adjustment and then
 * adjusts the focus point after the card.
 */
package unnamed;

final class FocusAdjustTask implements Runnable {
	
	final ResultHandler owner;
	
	FocusAdjustTask(ResultHandler owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.activity.mHelper.focusController.cancelInitialAdjustFocusPointNew();
		owner.activity.mHelper.focusController.adjustFocusPointAfterCard();
	}
}
