/*
 * Null-tolerant string checks: blank also counts whitespace-only text, while empty means zero
 * length.
 */
package de.garvatia.gtk.util;

public final class StringUtils {

	public static boolean isBlank(String str) {
		return str == null || "".equals(str.trim());
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
