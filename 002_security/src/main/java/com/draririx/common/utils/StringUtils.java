package com.draririx.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * commons-lang3's StringUtils, with encrypt.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

	/**
	 * A stable, opaque text of the input: the hex SHA-256 digest of its UTF-8 bytes. Nothing
	 * decrypts it.
	 */
	public static String encrypt(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
