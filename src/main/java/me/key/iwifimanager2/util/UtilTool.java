/*
 * A single static check that treats null, empty and whitespace-only strings alike.
 */
package me.key.iwifimanager2.util;

public class UtilTool {
	/**
	 * True for null or for text with nothing but blanks.
	 */
	public static boolean isNull(String str) {
		return str == null || str.trim().length() == 0;
	}
}
