package com.dramedex.spamrep.util;

import java.io.IOException;

/**
 * Base64 encoding of attachment bytes and signatures.
 */
public final class Base64 {
	/**
	 * Option flag selecting the URL- and filename-safe alphabet.
	 */
	public static final int URL_SAFE = 16;

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static String encodeBytes(byte[] source, int options) throws IOException {
		java.util.Base64.Encoder encoder = (options & URL_SAFE) != 0
				? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder();
		return encoder.encodeToString(source);
	}
}
