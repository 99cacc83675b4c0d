package de.garvatia.gtk.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Collection helpers. Both methods copy the array into a new list.
 */
public final class CollectionUtils {

	public static <T> ArrayList<T> toList(T[] array) {
		return new ArrayList<T>(Arrays.asList(array));
	}

	public static <T> ArrayList<T> asArrayList(T[] array) {
		return toList(array);
	}
}
