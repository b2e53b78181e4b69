/*
 * Hashes a string's UTF-8 bytes with MD5 and writes the 16-byte digest as 32 lowercase hex
 * characters; a null string throws.
 */
package com.belnedor.beta.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a string, as the server expects passwords.
 */
public class MD5Encoder {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	// 32 位小写十六进制
	public static String encode(String string) {
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		char[] hex = new char[hash.length * 2];
		for (int i = 0; i < hash.length; i++) {
			// The mask is needed because bytes are signed: 0xA3 is -93, and -93 >> 4 is -6, whose
			// low four bits still give 'a'; the low nibble gives '3'.
			hex[i * 2] = HEX[(hash[i] >> 4) & 0x0f];
			hex[i * 2 + 1] = HEX[hash[i] & 0x0f];
		}
		return new String(hex);
	}
}
