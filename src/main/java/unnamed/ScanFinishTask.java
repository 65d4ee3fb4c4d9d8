/*
 * Finishes a scan and returns its result to the calling activity with RESULT_OK. It cancels the
 * timeout, sets resultReady under frameSemaphore, then blocks on resultSemaphore until the stored
 * frames are ready. On the back side it votes per position over three-position frames to build a
 * CVV. On the front side it builds the card number from cardDigits, picks the card type from the
 * first digit, and reads expiry month and year from the most frequent four-digit group among that
 * type's frames. A failed license check or an interrupted semaphore wait ends the activity with an
 * empty manual-entry result instead, and a blurred card image, when present, is attached as PNG
 * bytes.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Vibrator;

import com.zenvalia.infocard.CreditCardType;
import com.zenvalia.infocard.InfoCardActivity;
import com.zenvalia.infocard.InfoCardActivity.OCRResult;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

final class ScanFinishTask implements Runnable {
    ScanFinishTask(ScanController s) {
        this.scanner = s;
    }
    
    @Override
    public final void run() {
        // Used only in the CVV branch to hold each position's best index from its FocusHistory.
        int currentHistoryIndex = -1;
        
        // Cancelled before any blocking wait, so the timeout cannot fire while this task is
        // waiting.
        scanner.handler.removeCallbacks(scanner.timeoutRunnable);
        
        // get exclusive access to the frame data
        try {
            scanner.frameSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            
            // Interrupted before exclusive access was gained, so the caller gets an empty
            // manual-entry result and the task stops.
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
            return;
        }
        
        // The flag is set while frameSemaphore is held, and the permit is given back at once so
        // frame processing can continue and finish the result.
        scanner.resultReady = true;
        scanner.frameSemaphore.release();
        
        // wait until the result is ready in the scanResult object
        try {
            scanner.resultSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            
            // Same empty manual-entry result as above, used when the wait for the finished result
            // is interrupted.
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
            return;
        }
    
        Intent result = new Intent();
        
        // When front-side scanning is off, this reads a three-digit CVV; otherwise the else branch
        // reads the card number and expiry.
        if(!scanner.options.isScanFrontSide()) {
       
            while (true) {
                // Polls every 75 ms until licenseLock is free, then releases it at once, so this
                // only waits out the current holder. An interrupt ends the wait early.
                if (!scanner.licenseLock.tryAcquire()) {
                    try {
                        Thread.sleep(75,0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                } else {
                    scanner.licenseLock.release();
                    break;
                }
            }
       
            // On this side licenseValid is always checked, whatever useLicense holds; a false
            // value returns an empty manual-entry result.
            if(!scanner.licenseValid){
                Intent result2 = new Intent();
                scanner.scanResult.setCardNumber(null);
                scanner.scanResult.setExpiryMonth(null);
                scanner.scanResult.setExpiryYear(null);
                scanner.scanResult.setCvv(null);
                scanner.scanResult.setCardType(CreditCardType.CreditCardTypeUnknown);
                scanner.scanResult.setManualEntrySelected(true);
                    
                result2.putExtra("com.zenvalia.infocard.scanResult", scanner.scanResult);
                    
                scanner.activity.setResult(Activity.RESULT_OK, result2);
                scanner.activity.finish();
                return;
            }
   
            // Each element of cvvFrames is one frame's OCR results, one entry per CVV position.
            int frameCount = scanner.cvvFrames.size();
    
            // try to pick the best scoring numbers for each position
            double[] maxScores = {0, 0, 0};
            int[] maxScoreNumbers = {-1, -1, -1};
            
            // One vote tally per CVV position, indexed 0 to 2.
            FocusHistory[] positionalOCR = new FocusHistory[3];
            
            for(int i=0;i<3;i++) {
                positionalOCR[i] = new FocusHistory();
            }
            
            
            for(int i=0;i<frameCount;i++) {
                Vector <OCRResult> frame = scanner.cvvFrames.elementAt(i);
                
                // the input is used only if all three positions are filled.
                if(frame.size() == 3) {
                    for(int j=0;j<frame.size() && j<3;j++) {
                        // A maxScoreNumber of -1 means the position has no recognised digit, so it
                        // neither scores nor votes; a non-negative value also indexes scoreList
                        // and counts.
                        if(frame.elementAt(j).maxScoreNumber != -1) {
                            if(frame.elementAt(j).scoreList[frame.elementAt(j).maxScoreNumber] > maxScores[j]) {
                                maxScores[j] = frame.elementAt(j).scoreList[frame.elementAt(j).maxScoreNumber];
                                maxScoreNumbers[j] = frame.elementAt(j).maxScoreNumber;
                            }
                            
                            if(frame.elementAt(j).maxScoreNumber >= 0)
                                positionalOCR[j].counts[frame.elementAt(j).maxScoreNumber]++;
                        }
                    }
                }
            }
            
            String outputNumber = "";
    
            // Appends each position's best index as a digit, or "*" when getBestIndex is negative;
            // for best indexes 4, -1 and 7 the CVV becomes "4*7".
            for(int i=0;i<3;i++) {
                if((currentHistoryIndex = positionalOCR[i].getBestIndex()) >= 0)
                    outputNumber += currentHistoryIndex;
                else
                    outputNumber += "*"; 
            }

            // Only the CVV is set here; number and expiry are cleared, and the lines after the
            // else branch apply only to the front side.
            scanner.scanResult.setCardNumber(null);
            scanner.scanResult.setExpiryMonth(null);
            scanner.scanResult.setExpiryYear(null);
            scanner.scanResult.setCvv(outputNumber);
            scanner.scanResult.setCardType(CreditCardType.CreditCardTypeUnknown);
    
        } else {
            
        // Index 0 holds the card number, 1 the expiry month and 2 the expiry year; index 3 is
        // never filled. Elements stay null when useLicense is false.
        String[] outputNumber = new String[4];
        
        if (scanner.useLicense) {
            // Same wait as on the back side, but done only when useLicense is set.
            while (true) {
                if (!scanner.licenseLock.tryAcquire()) {
                    try {
                        Thread.sleep(75,0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                } else {
                    scanner.licenseLock.release();
                    break;
                }
            }
            
            new StringBuilder("License check is ").append(scanner.licenseValid).toString();
            if(!scanner.licenseValid){
                Intent result2 = new Intent();
                scanner.scanResult.setCardNumber(null);
                scanner.scanResult.setExpiryMonth(null);
                scanner.scanResult.setExpiryYear(null);
                scanner.scanResult.setCvv(null);
                scanner.scanResult.setCardType(CreditCardType.CreditCardTypeUnknown);
                scanner.scanResult.setManualEntrySelected(true);
                    
                result2.putExtra("com.zenvalia.infocard.scanResult", scanner.scanResult);
                    
                scanner.activity.setResult(Activity.RESULT_OK, result2);
                scanner.activity.finish();
                return;
            }
            
            new LicenseDecodeTask(scanner.activity).execute("");
    
            outputNumber[0] = "";
    
            // Concatenates at most maxDigits digits. The first digit sets the type: 3 gives Amex,
            // 4 Visa, 5 Mastercard, and anything else Unknown. With no digits, the card type stays
            // as scanResult already held it.
            for (int i = 0; i < scanner.cardDigits.size() && i < scanner.maxDigits; i++) {
                
                outputNumber[0] += scanner.cardDigits.elementAt(i);
                if (i == 0) {
                    if (scanner.cardDigits.elementAt(i) == 3) {
                        scanner.scanResult.setCardType(CreditCardType.CreditCardTypeAmex);
                    } else if (scanner.cardDigits.elementAt(i) == 4) {
                        scanner.scanResult.setCardType(CreditCardType.CreditCardTypeVisa);
                    } else if (scanner.cardDigits.elementAt(i) == 5) {
                        scanner.scanResult.setCardType(CreditCardType.CreditCardTypeMastercard);
                    } else {
                        scanner.scanResult.setCardType(CreditCardType.CreditCardTypeUnknown);
                    }
                }
                
            }
            
            Vector <Vector<OCRResult>> cardFrames = null;
            double maxScore = 0;
            Vector <Double> cardScores = null;
            Vector <Vector<String>> cardResults = null;
            
            // Amex reads the amex frames, scores and results; every other type, Mastercard and
            // Unknown included, reads the visa ones.
            if(scanner.scanResult.getCardType() == CreditCardType.CreditCardTypeAmex) {
                cardFrames = scanner.amexFrames;
                cardScores = scanner.amexScores;
                cardResults = scanner.amexResults;
            } else {
                cardFrames = scanner.visaFrames;
                cardScores = scanner.visaScores;
                cardResults = scanner.visaResults;
            }
            
            int maxHits = -1;
            double maxScoreGroup = 0;
            int maxScoreFrameNumber = -1;
            
            // try a frequent first approach
            Map<String, Integer> sumHits = new HashMap<String, Integer>();
            Map<String, Double> sumScores = new HashMap<String, Double>();
            
            // The loop runs over cardScores while indexing cardFrames with the same i, so
            // cardFrames needs at least as many entries, each holding at least four OCR results.
            for(int i=0;i<cardScores.size();i++) {
                Vector <OCRResult> frame = cardFrames.elementAt(i);
                
                String groupHash = "";
                
                // The key joins the four top digits in order, so digits 0, 9, 2 and 6 give "0926";
                // a -1 for an empty position is joined as "-1".
                for(int j=0;j<4;j++) {
                    groupHash = groupHash + frame.elementAt(j).maxScoreNumber;
                }
                
                // The first frame with a key starts its hit count at 1 and its score sum at that
                // frame's score; later frames add to both.
                if(sumHits.containsKey(groupHash) == false) {
                    sumHits.put(groupHash, 1);
                    sumScores.put(groupHash, cardScores.elementAt(i));
                } else {
                    int hits = sumHits.get(groupHash);
                    hits++;
                    sumHits.put(groupHash, hits);
                    sumScores.put(groupHash, sumScores.get(groupHash)+cardScores.elementAt(i));
                }
                
                if(cardScores.elementAt(i) > maxScore){
                    maxScore = cardScores.elementAt(i);  
                }
                
                // Only a strictly higher count moves the choice. For keys A, B, A the chosen frame
                // is 0, then stays at 0 on B's tie, then becomes 2 when A reaches two hits, so in
                // a tie the key that reached the count first wins.
                if(sumHits.get(groupHash) > maxHits) {
                    maxHits = sumHits.get(groupHash);
                    maxScoreFrameNumber = i;
                }
                
                if(sumScores.get(groupHash) > maxScoreGroup) {
                    maxScoreGroup = sumScores.get(groupHash);
                }
                
            }
      
            // With no frames the index stays -1, so month and year remain null in the result.
            if(maxScoreFrameNumber != -1) {
                
                for(int i=1;i<3;i++) {
                    outputNumber[i] = "";
                }
                
                Vector <OCRResult> frame = cardFrames.elementAt(maxScoreFrameNumber);
                
                // Month comes from the first two positions and year from the last two, so key
                // "0926" yields month "09" and year "26".
                outputNumber[1] += (frame.elementAt(0).maxScoreNumber);
                outputNumber[1] += (frame.elementAt(1).maxScoreNumber);
                outputNumber[2] += frame.elementAt(2).maxScoreNumber;
                outputNumber[2] += frame.elementAt(3).maxScoreNumber;
            }
        
        }
            
        // When useLicense is false, all three values are null here.
        scanner.scanResult.setCardNumber(outputNumber[0]);
        scanner.scanResult.setExpiryMonth(outputNumber[1]);
        scanner.scanResult.setExpiryYear(outputNumber[2]);
        scanner.scanResult.setCvv(null);
        
        // Unlike the waits above, this loop keeps licenseLock once it gets it. An interrupt gives
        // up without it, and the 125 ms vibration still runs.
        if(scanner.useLicense) {
            // the licence lock is kept once acquired
            while (!scanner.licenseLock.tryAcquire()) {
                try {
                    Thread.sleep(75,0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
           
            // Vibrates for 125 ms only when useLicense is set, before the result is returned.
            Vibrator vibrate = (Vibrator)scanner.activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrate.vibrate(125);
        }
        
    }
        
        // Gives back the permit taken from resultSemaphore once scanResult has been filled.
        scanner.resultSemaphore.release();
        result.putExtra(InfoCardActivity.INFOCARD_SCAN_RESULT, scanner.scanResult);
        
        if(scanner.blurredCardImage != null) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect; the bytes go into the
            // result under their own extra key.
            scanner.blurredCardImage.compress(Bitmap.CompressFormat.PNG, 100, os);
            
            result.putExtra(InfoCardActivity.INFOCARD_BLURRED_CARD_IMAGE, os.toByteArray());
        }
        
        // Both sides end here with RESULT_OK, including a back-side result whose CVV holds "*" for
        // unread positions.
        scanner.activity.setResult(Activity.RESULT_OK, result);
        scanner.activity.finish();
    }
    
    final ScanController scanner;
}
