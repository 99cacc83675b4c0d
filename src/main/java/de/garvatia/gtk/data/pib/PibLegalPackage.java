package de.garvatia.gtk.data.pib;

import android.support.annotation.Keep;

/**
 *  This class is used to be able to deserialize JSON into an Object
 */
@Keep
public class PibLegalPackage {

	private int version;

	private String packageURL;

	private String sha256;

	/**
	 * Returns the sha256 field value as received, with no checking here.
	 */
	public String getHash() {
		return sha256;
	}

	public String getPackageURL() {
		return packageURL;
	}

	public int getVersion() {
		return version;
	}
}
