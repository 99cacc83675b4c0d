package de.garvatia.gtk.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Collection helpers.
 */
public final class CollectionUtils {

	/** Copies the array into a new list. */
	public static <T> ArrayList<T> toList(T[] array) {
		// The copy can grow and shrink, unlike the fixed-size list that Arrays.asList returns.
		return new ArrayList<T>(Arrays.asList(array));
	}
}
