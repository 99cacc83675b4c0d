package de.garvatia.gtk.model;

import android.net.Uri;

import java.io.File;

public final class NamedZipDownloadItem extends ZipDownloadItem {

	public String title2;
	
	public NamedZipDownloadItem(final String title2CP) {
		super();
		// This constructor leaves title, url, uri and file unset from DownloadItem.
		this.title2 = title2CP;
	}
	
	/**
	 * @param titleCP the storage item title.
	 * @param title2CP the aditional heading to display in listings for instance.
	 * @param hrefCP the URL to the shared file.
	 * @param targetCP the URI to provide intent for viewing / editing the file.
	 * @param tmpDirCP the file path to the local / temp directory.
	 */
	public NamedZipDownloadItem(final String titleCP, final String title2CP, final String hrefCP, final Uri targetCP, final File tmpDirCP) {
		super(titleCP, hrefCP, targetCP, tmpDirCP);
		this.title2 = title2CP;
	}
}
