package unnamed;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements utility functions for cryptographic operations
 */
public final class CryptoUtils {
	
	/**
	 * This function generates a random integer
	 * @return a random Integer value
	 */
	public final static int randomInt()
	{
		// Values cover the whole int range, including negatives, so the payload can contain minus
		// signs.
		SecureRandom random = new SecureRandom();
		return random.nextInt();
	}
	
	/**
	 * This function generates a public key from a pre-generated modulus
	 * and a public exponent
	 * @return a valid RSA public key
	 */
	public final static PublicKey loadPublicKey() {
		KeyFactory keyFactory = null;
	    try {
			// If "RSA" is unavailable or the spec is rejected, the exception is only printed.
			keyFactory = KeyFactory.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
	    PublicKey pubKey = null;
	    try {
			// Each call builds a new key object from the modulus and exponent in RsaConstants.
			pubKey 				= keyFactory.generatePublic(new RSAPublicKeySpec(RsaConstants.modulus, RsaConstants.publicExponent));
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		return pubKey;
	}

	/**
	 * This function encrypts data with RSA using the given public key
	 * @return the encrypted data encoded in Base64
	 */
	public static String encryptRsa(byte[] data, PublicKey key) {
		byte[] bytes = null;
		Cipher c = null;
		
		try {
			// Get an instance of RSA
			c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			// Initialize the cipher with the public key
			c.init(Cipher.ENCRYPT_MODE, key);
			bytes = c.doFinal(data);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		
		// Base64.DEFAULT wraps lines at 76 characters and adds a trailing newline, so the request
		// parameters carry those line breaks.
		return new String(Base64.encode(bytes, Base64.DEFAULT));
	}
	
	/**
	 * This function encrypts data with AES in CBC mode using
	 * key and iv as parameters
	 * @param plainText String to be encrypted
	 * @param key AES key
	 * @param iv initialization vector
	 * @return Encrypted data encoded in Base64
	 */
	public static String encryptAes(String plainText, byte[] key, byte[] iv) {
		Cipher c = null;
		byte[] bytes = null;
		
		try {
			// PKCS5 padding rounds the output up to the next 16-byte block. For example, a 40-byte
			// plaintext gives 48 bytes and a 48-byte one gives 64.
			c = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			SecretKey secretKey = new SecretKeySpec(key, "AES");
			AlgorithmParameterSpec spec = new IvParameterSpec(iv);
			c.init(Cipher.ENCRYPT_MODE, secretKey, spec);
			bytes = c.doFinal((plainText.getBytes("UTF-8")));
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		
		return new String(Base64.encode(bytes, Base64.DEFAULT));
	}
	
	/**
	 * This function decrypts AES (CBC) encrypted data
	 * @param encryptedData Encrypted data
	 * @param key AES key
	 * @param iv initialization vector
	 * @return The plain text encoded in UTF-8
	 * @throws UnsupportedEncodingException
	 */
	public static String decryptAes(byte[] encryptedData, byte[] key, byte[]iv) throws UnsupportedEncodingException
	{
		SecretKey secretKey = new SecretKeySpec(key, "AES");
		byte[] decrypted = null;
		
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			c.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
			decrypted = c.doFinal(encryptedData);
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			}
			
			return new String(decrypted, "UTF-8");
	}
	
	/**
	 * This function generates 16 random bytes
	 * @return a random byte array
	 */
	public static byte[] randomBytes()
	{
		// 16 bytes is both the AES-128 key length and the CBC IV length, and both uses depend on
		// this size.
		byte[] data = new byte[16];
		SecureRandom r = new SecureRandom();
		r.nextBytes(data);
		return data;
	}
	
}
