package unnamed;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout.LayoutParams;

import com.zenvalia.infocard.InfoCardActivity;

// Handler that listens for orientation changes. When orientation changes, it rotates the InfoCard text display
// and peripheral display objects
final class OrientationRotator extends OrientationEventListener {
	
	private final InfoCardActivity activity;
	
	// whether the text views need their size recomputed; initialized to true, so the first change
	// updates properties both related to orientation and those that aren't
	private boolean needsResize = true;

	/**
	 * SENSOR_DELAY_NORMAL sets the sensor rate. Callbacks arrive only after enable() is called on
	 * this listener.
	 */
	public OrientationRotator(InfoCardActivity activity, Context context) {
		super(context, SensorManager.SENSOR_DELAY_NORMAL);
		this.activity = activity;
	}
	
	@Override
	public final void onOrientationChanged(int orientation) {
		if (orientation == ORIENTATION_UNKNOWN) {
			// Returning here keeps the current layout and orientationIndex unchanged.
			return;
		}
		
		// the new rotation to be applied (to possibly multiple objects)
		int rotation = 0;
		
		// the old rotation (of the primary text field); helpful for using RotateAnimation, which wants
		// a base orientation
		int oldRotation = 0;
		
		// orientationIndex holds the quadrant applied last time, so this maps it back to the
		// degrees used then. Index 1 is 0 degrees, and an out-of-range index leaves 0.
		switch (activity.mHelper.orientationIndex) {
		case 0: oldRotation = 270; break;
		case 1: oldRotation = 0; break;
		case 2: oldRotation = 90; break;
		case 3: oldRotation = 180; break;
		default: break;
		}
		
		// pick the rotation matching the quadrant the new orientation falls in
		if (orientation > 135 && orientation < 225) {
			// The ranges are open, so readings of exactly 45, 135, 225 or 315 match none and take
			// the final 270 branch.
			rotation = 90;
			activity.mHelper.orientationIndex = 2; // field is needed by other objects for proper orientation
		} else if (orientation > 45 && orientation < 135) {
			rotation = 180;
			activity.mHelper.orientationIndex = 3;
		} else if (orientation > 225 && orientation < 315) {
			// rotation stays 0 for readings 226 to 314.
			activity.mHelper.orientationIndex = 1;
		} else {
			// Covers 0 to 45, 315 to 359 and the exact boundary readings.
			rotation = 270;
			activity.mHelper.orientationIndex = 0;
		}
		
		// if the current text size differs from the expected one (within a small tolerance),
		// the text views need to be resized
		
		float screenFactor = activity.mHelper.compactText ? 1.0f : 1.6f;
		
		// Example: displayScale 2.0, not compact: 19 × 2.0 × 1.6 × 1.3333 ≈ 81.07 px; compact
		// gives ≈ 50.67 px. Only mainText is checked, and every setTextSize below repeats this
		// product, so change them together.
		float currentTextSize = activity.mHelper.mainText.getTextSize();
		float expectedTextSize = InfoCardActivity.mFontSize * activity.mHelper.displayScale * screenFactor * 1.3333f;
        // A ±0.1 px band instead of == absorbs float rounding in the size product.
        if (currentTextSize >= expectedTextSize - 0.1f && currentTextSize <= expectedTextSize + 0.1f) {
            // Both branches overwrite needsResize before it is read, so its starting value never
            // decides the outcome of a call.
            needsResize = false;
        } else {
            needsResize = true;
        }
        
        // if the orientation hasn't changed, and we don't need to resize the text, don't do anything
        if (oldRotation == rotation && !needsResize) {
            // Same quadrant and correct size: only refresh the overlay, and skip even that while
            // pendingResult is set.
            if (activity.mHelper.pendingResult == null) {
                // just make sure all is well in terms of view layout
                activity.mHelper.overlayView.refreshLayout();
            }
            return;
        }
        
        // change the dimensions of the text fields based on recomputed values
        if (needsResize) {
            // mainText is assumed non-null here and below; the other four views are optional.
            if (activity.mHelper.statusText != null) {
        		activity.mHelper.statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, InfoCardActivity.mFontSize * activity.mHelper.displayScale * screenFactor * 1.3333f);
        		activity.mHelper.statusText.invalidate();
        	}
        	activity.mHelper.mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, InfoCardActivity.mFontSize * activity.mHelper.displayScale * screenFactor * 1.3333f);
        	if (activity.mHelper.secondaryText != null) {
        		activity.mHelper.secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, InfoCardActivity.mFontSize * activity.mHelper.displayScale * screenFactor * 1.3333f);
        		activity.mHelper.secondaryText.invalidate();
        	}
        	if (activity.mHelper.gestureText != null) {
        		activity.mHelper.gestureText.setTextSize(TypedValue.COMPLEX_UNIT_PX, InfoCardActivity.mFontSize * activity.mHelper.displayScale * screenFactor * 1.3333f);
        		activity.mHelper.gestureText.invalidate();
        	}
        	if (activity.mHelper.guideText != null) {
        		// Guide text uses base 17, so it ends up smaller than the other views.
        		activity.mHelper.guideText.setTextSize(TypedValue.COMPLEX_UNIT_PX, InfoCardActivity.mFontSizeWarning * activity.mHelper.displayScale * screenFactor * 1.3333f);
        		activity.mHelper.guideText.invalidate();
        	}
        	
        	activity.mHelper.mainText.invalidate();
        }
        
        // rotate all objects, choosing the appropriate method based on the Android SDK version
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	// before API 11, rotation is applied with zero-duration animations that keep their end state
        	
        	RotateAnimation rotateAnimation = new RotateAnimation(
        		oldRotation,
        		rotation,
        		RotateAnimation.RELATIVE_TO_SELF, 
        		0.5f,
        		RotateAnimation.RELATIVE_TO_SELF, 
        		0.5f
        	);
        	// Duration 0 with fill-after applies the end rotation at once and keeps it; without
        	// fill-after the view would draw unrotated again. Only the drawing turns, while layout
        	// bounds stay unrotated.
        	rotateAnimation.setDuration(0);
        	rotateAnimation.setFillAfter(true);
        	
        	// save variables for possible reuse elsewhere
        	activity.mHelper.rotationFrom = oldRotation;
        	// UpdateTextRunnable starts this same rotation again after it changes the status text.
        	activity.mHelper.rotationTo = rotation;
        	
        	activity.mHelper.mainText.startAnimation(rotateAnimation);
        	
        	if (activity.mHelper.secondaryText != null) {
        		// Each view gets its own RotateAnimation instance.
        		rotateAnimation = new RotateAnimation(
                		oldRotation,
                		rotation,
                		RotateAnimation.RELATIVE_TO_SELF, 
                		0.5f,
                		RotateAnimation.RELATIVE_TO_SELF, 
                		0.5f
                	);
        		rotateAnimation.setDuration(0);
        		rotateAnimation.setFillAfter(true);
        		activity.mHelper.secondaryText.startAnimation(rotateAnimation);
        	}
        	
        	if (activity.mHelper.statusText != null) {
        		// Kept in mHelper because a non-null statusAnimation is what makes
        		// UpdateTextRunnable re-apply the rotation below API 11.
        		activity.mHelper.statusAnimation = new RotateAnimation(
                		oldRotation,
                		rotation,
                		RotateAnimation.RELATIVE_TO_SELF, 
                		0.5f,
                		RotateAnimation.RELATIVE_TO_SELF, 
                		0.5f
                	);
        		activity.mHelper.statusAnimation.setDuration(0);
				activity.mHelper.statusAnimation.setFillAfter(true);
    			activity.mHelper.statusText.startAnimation(activity.mHelper.statusAnimation);
        	}
        	
        	if (activity.mHelper.gestureText != null) {
        		rotateAnimation = new RotateAnimation(
                		oldRotation,
                		rotation,
                		RotateAnimation.RELATIVE_TO_SELF, 
                		0.5f,
                		RotateAnimation.RELATIVE_TO_SELF, 
                		0.5f
                	);
        		rotateAnimation.setDuration(0);
        		rotateAnimation.setFillAfter(true);
        		activity.mHelper.gestureText.startAnimation(rotateAnimation);
        	}
        	
        	if (activity.mHelper.guideText != null) {
        		rotateAnimation = new RotateAnimation(
                		oldRotation,
                		rotation,
                		RotateAnimation.RELATIVE_TO_SELF, 
                		0.5f,
                		RotateAnimation.RELATIVE_TO_SELF, 
                		0.5f
                	);
        		rotateAnimation.setDuration(0);
        		rotateAnimation.setFillAfter(true);
        		activity.mHelper.guideText.startAnimation(rotateAnimation);
        	}
        } else {
        	// the API provides a simple way to rotate all objects
        	
    		activity.mHelper.mainText.setRotation(rotation);
    		
    		// setRotation takes absolute degrees about the view's pivot, so oldRotation plays no
    		// part on this path.
    		if (activity.mHelper.secondaryText != null) {
    			activity.mHelper.secondaryText.setRotation(rotation);
    		}
    		
    		if (activity.mHelper.statusText != null) {
    			activity.mHelper.statusText.setRotation(rotation);
    		}
    		
    		if (activity.mHelper.gestureText != null) {
    			activity.mHelper.gestureText.setRotation(rotation);
    		}
    		
    		if (activity.mHelper.guideText != null) {
    			activity.mHelper.guideText.setRotation(rotation);
    		}
        }
		
		activity.mHelper.overlayView.refreshLayout();
		
		// the following code positions all the layouts appropriately with their gravity settings,
		// as well as margins for the current orientation
		
		LayoutParams textLayout = (LayoutParams) activity.mHelper.mainText.getLayoutParams();
    	// These casts require FrameLayout.LayoutParams; any other parent layout makes them throw
    	// ClassCastException.
    	LayoutParams secondaryLayout = activity.mHelper.secondaryText != null ? (LayoutParams) activity.mHelper.secondaryText.getLayoutParams() : null; 
    	LayoutParams gestureLayout = activity.mHelper.gestureText != null ? (LayoutParams) activity.mHelper.gestureText.getLayoutParams() : null;
        LayoutParams guideTextLayout = activity.mHelper.guideText != null ? (LayoutParams) activity.mHelper.guideText.getLayoutParams() : null;
		
		// Switches on the index just set above, not on oldRotation.
		switch (activity.mHelper.orientationIndex) {
		
		// fit textLayout approximately in the margin
		// fit the gestureLayout on the side opposite the secondary text layout
		// fit the guideTextLayout in the margin
		case 0: // 270 degrees
			if (guideTextLayout != null) {
				// Guide is shown when the overlay is unfocused, or focused with
				// isShowGuideMessageWhenFocused() true; otherwise its visibility is left as it is.
				if (activity.mHelper.guideText.getVisibility() != View.VISIBLE && (activity.mHelper.options.isShowGuideMessageWhenFocused() && activity.mHelper.overlayView.focused || !activity.mHelper.overlayView.focused)) {
					activity.mHelper.guideText.setVisibility(View.VISIBLE);
				}
				
				// Example: displayScale 2.0, not compact: (int)(-40 × 2 × 1.6 × 1.3333) =
				// (int)(-170.66) = -170, because the cast truncates toward zero.
				guideTextLayout.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
				// shift the guide text layout left with a negative margin
					
				guideTextLayout.setMargins((int) (-40 * activity.mHelper.displayScale * screenFactor * 1.3333f), 0, 0, 0);
			}
			textLayout.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			textLayout.setMargins((int) (20 * activity.mHelper.displayScale * screenFactor * 1.3333f), 0, 0, 0);
			if (secondaryLayout != null) {
				secondaryLayout.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				secondaryLayout.setMargins(0, 0, (int) (120 * activity.mHelper.displayScale * screenFactor * 1.3333f), 0);
			}
			if (gestureLayout != null) {
                gestureLayout.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                // The view is laid out by its unrotated box but drawn turned about its center, so
                // the visible box is offset by (width − height) / 2 on each axis. Example: base
                // 19, width 200, height 40: right = 19 − 100 + 20 = −61, bottom = 19 + 100 − 20 =
                // 99. Before the first layout both sizes are 0 and only the base applies.
                gestureLayout.setMargins(0, 0, (int) (15 * activity.mHelper.displayScale * screenFactor * 1.3333f) - (activity.mHelper.gestureText.getWidth() / 2) + (activity.mHelper.gestureText.getHeight() / 2), (int) (15 * activity.mHelper.displayScale * screenFactor * 1.3333f) + (activity.mHelper.gestureText.getWidth() / 2) - (activity.mHelper.gestureText.getHeight() / 2));
			}
			break;
		
		// fit textLayout approximately in the margin
		// fit the gestureLayout on the side opposite the secondary text layout
		case 1: // 0 degrees
			textLayout.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			textLayout.setMargins(0, (int) (20 * activity.mHelper.displayScale * screenFactor * 1.3333f), 0, 0);
			
			// hide the guide text in this orientation
			if (activity.mHelper.guideText != null && activity.mHelper.guideText.getVisibility() != View.INVISIBLE) {
				// Guide text is hidden at 0 and 180 degrees, and its layout params are left
				// untouched in these cases.
				activity.mHelper.guideText.setVisibility(View.INVISIBLE);
			}
			if (secondaryLayout != null) {
				secondaryLayout.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				secondaryLayout.setMargins(0, 0, 0, (int) (30 * activity.mHelper.displayScale * screenFactor * 1.3333f));
			}
			if (gestureLayout != null) {
                gestureLayout.gravity = Gravity.BOTTOM | Gravity.LEFT;
                gestureLayout.setMargins((int) (15 * activity.mHelper.displayScale * screenFactor * 1.3333f), 0, 0, (int) (15 * activity.mHelper.displayScale * screenFactor * 1.3333f));
			}
			break;
		
		// fit textLayout approximately in the margin
		// fit the gestureLayout on the side opposite the secondary text layout
		// fit the guideTextLayout in the margin
		case 2: // 90 degrees
			if (guideTextLayout != null) {
				if (activity.mHelper.guideText.getVisibility() != View.VISIBLE && (activity.mHelper.options.isShowGuideMessageWhenFocused() && activity.mHelper.overlayView.focused || !activity.mHelper.overlayView.focused)) {
					activity.mHelper.guideText.setVisibility(View.VISIBLE);
				}
				guideTextLayout.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				// shift the guide text layout right with a negative margin
				guideTextLayout.setMargins(0, 0, (int) (-40 * activity.mHelper.displayScale * screenFactor * 1.3333f), 0);
			}
			textLayout.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			textLayout.setMargins(0, 0, (int) (20 * activity.mHelper.displayScale * screenFactor * 1.3333f), 0);
			if (secondaryLayout != null) {
				secondaryLayout.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
				secondaryLayout.setMargins((int) (120 * activity.mHelper.displayScale * screenFactor * 1.3333f), 0, 0, 0);
			}
			if (gestureLayout != null) {
                gestureLayout.gravity = Gravity.TOP | Gravity.LEFT;
                // Mirror of case 0: the same (width − height) / 2 offset, applied to left and top.
                gestureLayout.setMargins((int) (15 * activity.mHelper.displayScale * screenFactor * 1.3333f) - (activity.mHelper.gestureText.getWidth() / 2) + (activity.mHelper.gestureText.getHeight() / 2), (int) (15 * activity.mHelper.displayScale * screenFactor * 1.3333f) + (activity.mHelper.gestureText.getWidth() / 2) - (activity.mHelper.gestureText.getHeight() / 2), 0, 0);
			}
			break;
		
		// fit textLayout approximately in the margin
		// fit the gestureLayout on the side opposite the secondary text layout
		case 3: // 180 degrees
			textLayout.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			textLayout.setMargins(0, 0, 0, (int) (20 * activity.mHelper.displayScale * screenFactor * 1.3333f));
			
			// hide the guide text in this orientation
			if (activity.mHelper.guideText != null && activity.mHelper.guideText.getVisibility() != View.INVISIBLE) {
				activity.mHelper.guideText.setVisibility(View.INVISIBLE);
			}
			if (secondaryLayout != null) {
				secondaryLayout.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				secondaryLayout.setMargins(0, (int) (30 * activity.mHelper.displayScale * screenFactor * 1.3333f), 0, 0);
			}
			if (gestureLayout != null) {
                gestureLayout.gravity = Gravity.TOP | Gravity.RIGHT;
                gestureLayout.setMargins(0, (int) (15 * activity.mHelper.displayScale * screenFactor * 1.3333f), (int) (15 * activity.mHelper.displayScale * screenFactor * 1.3333f), 0);
			}
			break;
		}
		
		// Setting the params again is what makes the edited gravity and margins take effect,
		// because editing the fields alone requests no new layout.
		activity.mHelper.mainText.setLayoutParams(textLayout);
		if (secondaryLayout != null && activity.mHelper.secondaryText != null) {
			activity.mHelper.secondaryText.setLayoutParams(secondaryLayout);
		}
		if (gestureLayout != null && activity.mHelper.gestureText != null) {
			activity.mHelper.gestureText.setLayoutParams(gestureLayout);
		}
		// Guide params are applied only at indices 0 and 2, the only cases that edited them.
		if ((activity.mHelper.orientationIndex == 0 || activity.mHelper.orientationIndex == 2) && guideTextLayout != null && activity.mHelper.guideText != null) {
			activity.mHelper.guideText.setLayoutParams(guideTextLayout);
		}
		
		// Resized views are redrawn once more now that their positions have changed.
		if (needsResize) {
			activity.mHelper.mainText.invalidate();
			if (activity.mHelper.statusText != null) {
				activity.mHelper.statusText.invalidate();
			}
			if (activity.mHelper.secondaryText != null) {
				activity.mHelper.secondaryText.invalidate();
			}
			
			if (activity.mHelper.gestureText != null) {
				activity.mHelper.gestureText.invalidate();
			}
			
			if (activity.mHelper.guideText != null) {
				activity.mHelper.guideText.invalidate();
			}
		}
		
		// no further change needs to happen, since we just updated text size and everything else
		needsResize = false;
		
		return;
	}
}
