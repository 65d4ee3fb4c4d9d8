/*
 * Handles a tap on the manual-entry button. It cancels the scan timeout and takes frameSemaphore
 * so no frame is processed meanwhile. It then finishes the activity with RESULT_OK and a scan
 * result flagged as manual entry, carrying no card number, expiry or CVV and an unknown card type.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zenvalia.infocard.CreditCardType;
import com.zenvalia.infocard.InfoCardActivity;

final class ManualEntryClickListener implements android.view.View.OnClickListener {
    ManualEntryClickListener(ScanController s) {
        this.scanner = s;
    }
    
    public final void onClick(View button) {
        // Stops the pending timeout callback from running once the user has chosen manual entry.
        scanner.handler.removeCallbacks(scanner.timeoutRunnable);
        // get exclusive access to the frame data
        try {
            scanner.frameSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            
            // If the wait is interrupted, the activity is still finished with the same
            // manual-entry result.
            Intent result = new Intent();
            scanner.scanResult.setCardNumber(null);
            scanner.scanResult.setExpiryMonth(null);
            scanner.scanResult.setExpiryYear(null);
            scanner.scanResult.setCvv(null);
            scanner.scanResult.setCardType(CreditCardType.CreditCardTypeUnknown);
            scanner.scanResult.setManualEntrySelected(true);
            
            result.putExtra(InfoCardActivity.INFOCARD_SCAN_RESULT, scanner.scanResult);
            
            scanner.activity.setResult(Activity.RESULT_OK, result);
            scanner.activity.finish();
    }
        
        // Set while frameSemaphore is held, before the result is built and returned.
        scanner.resultReady = true;
        
        // create the result immediately
        Intent result = new Intent();
        scanner.scanResult.setCardNumber(null);
        scanner.scanResult.setExpiryMonth(null);
        scanner.scanResult.setExpiryYear(null);
        scanner.scanResult.setCvv(null);
        scanner.scanResult.setCardType(CreditCardType.CreditCardTypeUnknown);
        scanner.scanResult.setManualEntrySelected(true);
        
        result.putExtra(InfoCardActivity.INFOCARD_SCAN_RESULT, scanner.scanResult);
        
        scanner.activity.setResult(Activity.RESULT_OK, result);
        scanner.activity.finish();
        
        // Released only after finish() is requested, so frame processing stays blocked until the
        // result has been set.
        scanner.frameSemaphore.release();
    }
    
    final ScanController scanner;    
}
