/*
 * Symmetric string encryption keyed by a passphrase. Both methods seed a SHA1PRNG generator with
 * the key bytes and let it drive a 128-bit AES KeyGenerator. getdecrypt relies on that producing
 * the same key from the same passphrase, so that it inverts getencrypt. Ciphertext travels as
 * Base64 text, and failures are printed and rethrown.
 */
package com.melrolia.stbmonitor.utility;

import android.os.Build;
import android.util.Base64;

import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionAES {
	
	private static final String LOG_TAG = "StabilityMonitor";

	public static String getencrypt(String key, String clearText) throws Exception{
		byte[] raw;
		SecureRandom sr;
		String encryptedText;
		encryptedText = "";
		try {
			if(Build.VERSION.SDK_INT>=17){
				// On API 17 and later the generator comes from the "Crypto" provider when
				// installed, else "SUN"; older releases use the default provider.
				sr = SecureRandom.getInstance("SHA1PRNG", Security.getProvider("Crypto") != null ? "Crypto" : "SUN");
			}else
				sr = SecureRandom.getInstance("SHA1PRNG");
			
			// Seeding before any output is drawn is what ties the derived key to the passphrase.
			sr.setSeed(key.getBytes());
			KeyGenerator kg = KeyGenerator.getInstance("AES");
			kg.init(128,sr);
			SecretKey skey = kg.generateKey();
	        raw = skey.getEncoded();
	        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
	        Cipher cipher = Cipher.getInstance("AES");
	        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
	        byte[] encrypted = cipher.doFinal(clearText.getBytes());
	        encryptedText = Base64.encodeToString(encrypted, Base64.DEFAULT);
	        // trim drops the trailing line break that Base64.DEFAULT adds; carriage returns are
	        // stripped, while line breaks inside longer output remain.
	        encryptedText = encryptedText.trim();
	        encryptedText = encryptedText.replaceAll("\r", "");
			
		} catch (Exception e) {
			System.out.println(e);
			throw e;
		}
		return encryptedText;
	}
	
	
	
	public static String getdecrypt(String key, String encryptedClearText) throws Exception
	{
		String res;
		res = "";
		try {
			SecureRandom sr;
			
			if(Build.VERSION.SDK_INT>=17){
				sr = SecureRandom.getInstance("SHA1PRNG", Security.getProvider("Crypto") != null ? "Crypto" : "SUN");
			}else
				sr = SecureRandom.getInstance("SHA1PRNG");
			
			
			sr.setSeed(key.getBytes());
			// Undoes the Base64 step of getencrypt before the cipher runs.
			byte[] encrypted = Base64.decode(encryptedClearText.getBytes(), Base64.DEFAULT);
			KeyGenerator kg = KeyGenerator.getInstance("AES");
			kg.init(128,sr);
			SecretKey skey = kg.generateKey();
			byte[] raw = skey.getEncoded();
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);

			byte[] plain = cipher.doFinal(encrypted);
			// Decodes with the platform default charset, matching getBytes in getencrypt.
			res = new String(plain);
		} catch (Exception e) {
			System.out.println(e);
			throw e;
		}
		return res;
	}
	
}
