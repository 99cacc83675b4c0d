package de.garvatia.gtk.util;

import android.os.Environment;

import java.util.ArrayList;

/**
 * Mount points of the device's storage volumes: the primary external storage and the paths of the
 * EXTERNAL_STORAGE and SECONDARY_STORAGE variables (colon separated), read once.
 */
final class StorageVolumes {

	static final class Mounts {
		/**
		 * Read once, on the first use of Mounts; later changes to the environment are not seen.
		 */
		static final String[] paths = read();

		private static String[] read() {
			ArrayList<String> list = new ArrayList<String>();
			list.add(Environment.getExternalStorageDirectory().getAbsolutePath());
			for (String name : new String[] { "EXTERNAL_STORAGE", "SECONDARY_STORAGE" }) {
				String value = System.getenv(name);
				if (value != null) {
					for (String path : value.split(":")) {
						// Skips the empty pieces left by a leading, trailing or doubled colon. A
						// path can still appear twice.
						if (path.length() > 0)
							list.add(path);
					}
				}
			}
			return list.toArray(new String[list.size()]);
		}
	}
}
