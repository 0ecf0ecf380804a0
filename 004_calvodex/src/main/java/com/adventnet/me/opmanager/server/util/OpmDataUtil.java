package com.adventnet.me.opmanager.server.util;

import java.util.regex.Matcher;

/**
 * Text helpers for monitor data and alarm messages.
 */
public class OpmDataUtil {

	private static OpmDataUtil opmDataUtil = null;

	private OpmDataUtil() {
	}

	public static synchronized OpmDataUtil getInstance() {
		if (opmDataUtil == null) {
			opmDataUtil = new OpmDataUtil();
		}
		return opmDataUtil;
	}

	/**
	 * Replaces every match of the pattern (e.g. "\\$MONITOR") with the value, taken literally; a null
	 * value is written as "".
	 */
	public String findAndReplaceAll(String source, String pattern, String value) {
		if (source == null) {
			return null;
		}
		return source.replaceAll(pattern, Matcher.quoteReplacement(value == null ? "" : value));
	}
}
