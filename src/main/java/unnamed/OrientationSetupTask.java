package unnamed;

import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;

import com.zenvalia.infocard.InfoCardActivity;

/**
 * Starts orientation tracking, sizes the manual-entry button text, then schedules the button
 * placement.
 */
final class OrientationSetupTask implements Runnable {
    OrientationSetupTask(ScanController s) {
        this.scanner = s;
    }
    
    @Override
    public final void run() {
        // Created on the first run only and reused afterwards.
        if (scanner.orientationRotator == null) {
            scanner.orientationRotator = new OrientationRotator(scanner.activity, scanner.activity);
        }
        if (scanner.orientationRotator.canDetectOrientation()) {
            //enable the listener
            scanner.orientationRotator.enable();
        } else {
            // Without orientation detection the listener stays off; the rest of setup still runs.
            Log.w("InfoCard", "Can not detect orientation change: ");
        }
        
        // Size is 19 × density × (1.0 on a phone, else 1.6) × 1.3333 px, e.g. density 2 on a phone
        // gives about 50.7 px.
        if (scanner.manualEntryButton != null) {
            // scale the button text by the screen density
            scanner.manualEntryButton.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX, 
                    InfoCardActivity.mFontSize * scanner.displayScale * (scanner.compactText ? 1.0f : 1.6f) * 1.3333f);
        }
        
        // we assume that orientation always starts at portrait.
        scanner.orientationRotator.onOrientationChanged(0);
        
        // position the button after the layout has been updated
        // The 10 ms delay lets the new text size take effect before the button's width and height
        // are read. new Handler() needs a Looper on the current thread.
        new Handler().postDelayed(new ButtonLayoutTask(this), 10);
    }
    
    final ScanController scanner;    
}
