package de.garvatia.gtk.model;

import android.net.Uri;

import java.io.File;

public class ZipDownloadItem extends DownloadItem {

	public ZipDownloadItem() {
		super();
	}
	
	/**
	 * @param titleCP the storage item title.
	 * @param hrefCP the URL to the shared file.
	 * @param targetCP the URI to provide intent for viewing / editing the file.
	 * @param tmpDirCP the file path to the local / temp directory.
	 */
	public ZipDownloadItem(final String titleCP, final String hrefCP, final Uri targetCP, final File tmpDirCP) {
		super(titleCP, hrefCP, targetCP, tmpDirCP);
	}

	@Override
	public final String extension() {
		return "zip";
	}

}
