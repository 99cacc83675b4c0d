package de.garvatia.gtk.data.pib;

import android.support.annotation.Keep;

/**
 *  This class is used to be able to deserialize JSON into an Object
 */
@Keep
public class PibDownloadModel {

	private String tileTitle;

	private String tileVideo;

	/**
	 * Starts as an empty array so getPackages is non-null when "downloads" is missing, provided
	 * deserialization keeps field initializers.
	 */
	private PibDownloadModelPackage[] downloads = new PibDownloadModelPackage[0];

	public PibDownloadModelPackage[] getPackages() {
		return downloads;
	}
}
