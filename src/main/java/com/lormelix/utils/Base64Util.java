/*
 * Encodes bytes through BaseUtil and decodes with Java's MIME decoder, which skips line breaks.
 */
package com.lormelix.utils;

import java.util.Base64;

public class Base64Util {

	public static String encode(byte[] raw) {
		return BaseUtil.encode(raw, 0);
	}

	public static byte[] decode(String encoded) {
		return Base64.getMimeDecoder().decode(encoded);
	}
}
