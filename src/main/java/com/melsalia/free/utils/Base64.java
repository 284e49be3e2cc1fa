/*
 * Encodes bytes as standard, padded Base64 text through java.util.Base64.
 */
package com.melsalia.free.utils;

public class Base64 {
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
