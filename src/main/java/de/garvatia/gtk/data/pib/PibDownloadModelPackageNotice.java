package de.garvatia.gtk.data.pib;

import android.support.annotation.Keep;

/**
 *  This class is used to be able to deserialize JSON into an Object
 */
@Keep
public class PibDownloadModelPackageNotice {

	/**
	 * No accessors; the fields are filled only by deserialization.
	 */
	private String uid;
	private String title;
	private String message;

}
