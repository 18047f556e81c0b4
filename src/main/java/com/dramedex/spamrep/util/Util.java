/*
 * Holds library-wide constants, including broadcast action and extra names, and static helpers.
 * The helpers check whether any network is connected, convert between bytes and hex text, and
 * reduce phone numbers to digits.
 */
package com.dramedex.spamrep.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Class to hold util functions and misc definitions.
 */
public class Util {
	public static final String LIB_NAME = "SpamRep";
	public static final String LIB_VERSION = "1.0.0.12";
	public static final int NO_MAX_MESSAGE_SIZE = -1;
	public static final int PROTO_VERSION = 1;

	public static final String DEV_REG_INTENT = "com.dramedex.spamrep.REG_RESPONSE";
	public static final String REG_EXTRA_SUCCESS = "com.dramedex.spamrep.REG_SUCCESS";
	public static final String SPAM_REP_INTENT = "com.dramedex.spamrep.REP_RESPONSE";
	public static final String REP_EXTRA_SUCCESS = "com.dramedex.spamrep.REP_SUCCESS";
	public static final String REP_EXTRA_ID = "com.dramedex.spamrep.REP_ID";

	/**
	 * Check for data network connectivity
	 * @param context
	 * @return true if a data network is connected
	 */
	public static boolean hasConnectivity(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == cm) {
			return false;
		}

		// Get all network interface info and search for a connected interface
		NetworkInfo[] ni = cm.getAllNetworkInfo();
		// Returns true at the first interface in CONNECTED state. A null manager or a null list
		// counts as no connectivity.
		if (null != ni) {
			for (int i = 0; i < ni.length; i++) {
				if (NetworkInfo.State.CONNECTED == ni[i].getState()) {
					return true;
				}
			}

			return false;
		}
		else {
			return false;
		}
	}

	/**
	 * Parses each pair of characters as one base-16 byte, so "0aff" gives 0x0a and (byte) 255,
	 * which is -1. An odd length throws IllegalArgumentException, and a pair that is not hex
	 * throws NumberFormatException.
	 */
	public static byte[] fromHexString(String str) {
		if (str.length() % 2 != 0) {
			throw new IllegalArgumentException(
					"Input string must contain an even number of characters");
		}

		final byte[] result = new byte[str.length() / 2];
		final char[] enc = str.toCharArray();
		for (int i = 0; i < enc.length; i += 2) {
			StringBuilder curr = new StringBuilder(2);
			curr.append(enc[i]).append(enc[i + 1]);
			result[i / 2] = (byte) Integer.parseInt(curr.toString(), 16);
		}

		return result;
	}

	public static String toHexString(byte[] buf) {
		StringBuffer strbuf = new StringBuffer();
		for (int i = 0; i < buf.length; i++) {
			// Masking with 0xFF keeps negative bytes from turning into ffffffff-style text. Single
			// digits get a leading zero, so each byte becomes exactly two lowercase characters: -1
			// gives "ff" and 10 gives "0a".
			String hexChar = Integer.toHexString(buf[i] & 0xFF);
			if (hexChar.length() == 1) {
				strbuf.append('0');
			}
			strbuf.append(hexChar);
		}
		return strbuf.toString();
	}
	
	/**
	 * Keeps only digits and drops every zero before the first nonzero digit. For example, "+1
	 * (020) 300" gives "1020300", "00 44 12" gives "4412", and an all-zero input gives an empty
	 * string.
	 */
	public static String stripPhone(String phoneNumber) {
	    char[] nums = new char[phoneNumber.length()];
	    char ch;
	    boolean includeZeros = false;
	    int len = 0;
	    int i = 0;
	    
	    while (!includeZeros && i < phoneNumber.length()) {
	        ch = phoneNumber.charAt(i++);
	        if (Character.isDigit(ch) && ch != '0') {
	            includeZeros = true;
	            nums[len++] = ch;
	        }
	    }
	    
	    while (i < phoneNumber.length()) {
	        ch = phoneNumber.charAt(i++);
	        if (Character.isDigit(ch)) {
	            nums[len++] = ch;
	        }
	    }
	    
	    return new String(nums, 0, len);
	}
}
