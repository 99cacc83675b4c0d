package de.garvatia.gtk.data.pib;

import android.support.annotation.Keep;

/**
 *  This class is used to be able to deserialize JSON into an Object
 */
@Keep
public class Pib {

	/**
	 * Every field is null when the key is missing from the JSON.
	 */
	private PibConfiguration configuration;

	private PibLegalPackage legalPackage;

	private PibDownloadModel[] downloads;

	public PibConfiguration getConfiguration() {
		return configuration;
	}

	public PibLegalPackage getLegalPackage() {
		return legalPackage;
	}

	/**
	 * Named getModels but returns the "downloads" array, which may be null.
	 */
	public PibDownloadModel[] getModels() {
		return downloads;
	}
}
