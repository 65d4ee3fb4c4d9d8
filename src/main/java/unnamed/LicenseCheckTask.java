/*
 * Runs a license check on a background thread while the helper's licenseLock is held. The payload
 * is the SDK token, two random ints and the package name; it is AES-encrypted with a fresh key and
 * iv, and that key and iv are then RSA-encrypted. Everything is posted, and the reply is decrypted
 * and split on colons. A successful reply sets licenseValid and renewalNotice; a failing one sets
 * licenseMessage and licenseTitle. The status string is kept in result.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Base64;

import com.zenvalia.infocard.InfoCardActivity;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * This class checks the license with the license server.
 * On success it stores the license flags in the helper, on failure
 * it stores the message and title sent by the server.
 */
final class LicenseCheckTask extends AsyncTask {
	
	private final InfoCardActivity activity;
	String result = "";
	
	/**
	 * The lock is taken here, on the creating thread, before the task runs, and released only at
	 * the end of doInBackground; an interrupt while waiting is ignored.
	 */
	public LicenseCheckTask(InfoCardActivity activity)
	{
		this.activity = activity;
		
		try {
			activity.mHelper.licenseLock.acquire();
		} catch (InterruptedException e) { }
	}
	
	private String fetchLicenseStatus()
	{
		String status = "Error";
		boolean licenseExpired = false;
		boolean renewalNotice = false;
		
		// Fetch the license information from the server		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("u", "YOUR_LICENSE_USER");
		params.put("p", "YOUR_LICENSE_PASSWORD");
		params.put("t", "ch");
		
		String token 	= activity.mHelper.options.getInfocardSDKToken();
		// Randomize the token 
		int r1 			= CryptoUtils.randomInt();
		int r2 			= CryptoUtils.randomInt();
		// Append the package name as well
		String payload	= token + ":" + r1 + ":" + r2 + ":" + InfoCardActivity.PACKAGE_NAME;
		
		// Generate key and iv and encrypt the token
		byte[] key = CryptoUtils.randomBytes();
		// The reply is decrypted with this same key and iv, so both must stay available until the
		// response is read.
		byte[] iv = CryptoUtils.randomBytes();
		
		String temp = "Key iv " + key + " " + iv;
		
		// Encrypt the string with the generated key and iv
		String encryptedToken 	= CryptoUtils.encryptAes(payload, key, iv);
		// Encrypt the key and iv with the public key
		String encryptedKey 	= CryptoUtils.encryptRsa(key, CryptoUtils.loadPublicKey());
		String encryptedIv 		= CryptoUtils.encryptRsa(iv,  CryptoUtils.loadPublicKey());
		
		// Add these to the parameters
		params.put("x", encryptedToken);
		params.put("y", encryptedKey);
		params.put("z", encryptedIv);
		
		String response = activity.mHelper.sendRequest("https://license.example/ls", params);
		// A response of "-1" skips decryption, leaving status as "Error" and both flags false.
		if (!response.equals("-1"))
		{
			String decryptedPayload = null;
			String plainText = null;
			
			try {
				String base64DecodeString = "Base64 encrypted " + response;
				byte[] base64encryptedData = Base64.decode(response.getBytes("UTF-8"), Base64.DEFAULT);
				
				temp = "Key iv " + key + " " + iv + " base64 decoded data " + base64encryptedData;
				
				decryptedPayload = CryptoUtils.decryptAes(Base64.decode(response, Base64.DEFAULT), key, iv);
				
				if (decryptedPayload != null) {	
					String[] data = decryptedPayload.split(":");
					if (data != null) {
						// With five or more fields, data[0] is the status and data[4] the renewal
						// flag; exactly four fields go to the failure branch below, and fewer
						// fields leave status as "Error".
						if (data.length > 4) {
							status = data[0];
							if (status.equals("1104200")) {
								licenseExpired = true;
								if (data[4].compareTo("1") == 0)
									renewalNotice = true;
							} else {
								plainText = data[3];
								
								int i1 = plainText.indexOf(
										"{message}", 0);
								if (i1 != -1) {
									// "{message}" is nine characters, so adding 10 starts the
									// substring one character after the tag; if the closing tag
									// comes before that start, substring throws and the catch
									// below absorbs it.
									i1 += 10;
									int i2 = plainText
											.indexOf("{/message}");
									if (i2 != -1) {
										activity.mHelper.licenseMessage = plainText.substring(
												i1, i2);
									}
								}
								
								i1 = plainText.indexOf("{title}", 0);
								if (i1 != -1) {
									// Adding 10 past the seven-character "{title}" starts the
									// substring three characters after the tag.
									i1 += 10;
									int i2 = plainText
											.indexOf("{/title}");
									if (i2 != -1) {
										activity.mHelper.licenseTitle = plainText.substring(
												i1, i2);
									}
								}
								
								String logMessage = "License check fail "
										+ data[3];
								
								// Returning here skips the flag writes at the end, so licenseValid
								// and renewalNotice keep their earlier values.
								return "Error " + data[3];
							}
						} else if (data != null && data.length > 3) {
								status = data[0];
								// Get the message and the title
								plainText = data[3];
								
								int i1 = plainText.indexOf("{message}", 0);
								if (i1 != -1) {
									i1 += 10;
									int i2 = plainText.indexOf("{/message}");
									if (i2 != -1) {
										activity.mHelper.licenseMessage = plainText.substring(i1, i2);
									}
								}

								i1 = plainText.indexOf("{title}", 0);
								if (i1 != -1) {
									i1 += 10;
									int i2 = plainText.indexOf("{/title}");
									if (i2 != -1) {
										activity.mHelper.licenseTitle = plainText.substring(i1, i2);
									}
								}

								String logMessage = "License check fail "
										+ data[3];

								return "Error " + status + data[3];
						}
					}
				}
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// licenseValid is true only when the status matched "1104200" in a reply of five or more
		// fields.
		activity.mHelper.licenseValid = licenseExpired;
		activity.mHelper.renewalNotice = renewalNotice;
		
	
		return status;
	}

	@Override
	protected final Object doInBackground(Object... arg0) {
		this.result = fetchLicenseStatus();
		// Released after result is set, so a thread waiting on the lock can read result once it
		// acquires it.
		activity.mHelper.licenseLock.release();
		return null;
	}

    @Override
    protected final void onPreExecute() {
          super.onPreExecute();
    }
    
	@Override
	protected final void onPostExecute(Object result) {
		
	}

}
