package com.melsalia.free.mobile;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the web-service fields and the stored preferences. The cipher is deterministic, so an
 * encrypted preference key can be looked up again. The result is Base64 text on one line.
 */
public class CryptHelper {
	private static final SecretKeySpec REQUEST_KEY = new SecretKeySpec("m3ls4l14-ws4-key".getBytes(StandardCharsets.UTF_8), "AES");
	private static final SecretKeySpec PREFERENCE_KEY = new SecretKeySpec("m3ls4l14-pref-ky".getBytes(StandardCharsets.UTF_8), "AES");

	public static String encryptString(String text) {
		return encrypt(REQUEST_KEY, text);
	}

	public static String decryptString(String text) {
		return decrypt(REQUEST_KEY, text);
	}

	public static String encryptPreference(String text) {
		return encrypt(PREFERENCE_KEY, text);
	}

	public static String decryptPreference(String text) {
		return decrypt(PREFERENCE_KEY, text);
	}

	private static String encrypt(SecretKeySpec key, String text) {
		if (text == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return null;
		}
	}

	/** Text that is not this cipher's output comes back as "". */
	private static String decrypt(SecretKeySpec key, String text) {
		if (text == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}
}
