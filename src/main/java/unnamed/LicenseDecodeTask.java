package unnamed;

import android.os.AsyncTask;
import android.util.Base64;

import com.zenvalia.infocard.InfoCardActivity;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * This class sends the SDK token to the license server with the
 * request type "dec" and keeps the returned status.
 */
final class LicenseDecodeTask extends AsyncTask {
	
	private final InfoCardActivity activity;
	
	String result = "";
	
	/**
	 * licenseLock is shared with LicenseCheckTask and is held from construction until
	 * doInBackground ends.
	 */
	public LicenseDecodeTask(InfoCardActivity activity)
	{
		this.activity = activity;
		
		try {
			activity.mHelper.licenseLock.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected final void onPreExecute() {
	      super.onPreExecute();
	  }
	
	private String fetchDecodeStatus()
	{
		String status = "Error";
		
		// Fetch the decode token information from the server		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("u", "YOUR_LICENSE_USER");
		params.put("p", "YOUR_LICENSE_PASSWORD");
		params.put("t", "dec");
		
		String token 	= activity.mHelper.options.getInfocardSDKToken();
		// Randomize the token 
		int r1 			= CryptoUtils.randomInt();
		int r2 			= CryptoUtils.randomInt();
		// Append the package name as well
		String payload	= r1 + ":" + token + ":" + r2 + ":" + InfoCardActivity.PACKAGE_NAME;
		// Generate key and iv and encrypt the token
		byte[] key = CryptoUtils.randomBytes();
		byte[] iv = CryptoUtils.randomBytes();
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
		// "-1" skips decoding and the method returns "Error".
		if (!response.equals("-1"))
		{
			String decryptedPayload = null;
			try {
				decryptedPayload = CryptoUtils.decryptAes(Base64.decode(response, Base64.DEFAULT), key, iv);
				if (decryptedPayload != null) {					
					String[] data = decryptedPayload.split(":");
					// This needs at least two fields. Any status other than "1104200" becomes
					// "Error", so the result is only ever one of those two values.
					if (data != null && data.length > 1) {
						status = data[0];
						if (!status.equals("1104200")) {
							status = "Error";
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

		return status;
	}

	@Override
	protected final Object doInBackground(Object... arg0) {
		this.result = fetchDecodeStatus();
		activity.mHelper.licenseLock.release();
		return null;
	}

	@Override
	protected final void onPostExecute(Object result) {

	}

}
