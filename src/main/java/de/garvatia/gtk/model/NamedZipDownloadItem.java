package de.garvatia.gtk.model;

import android.net.Uri;

import java.io.File;

public final class NamedZipDownloadItem extends ZipDownloadItem {

	public String serviceName;
	
	public NamedZipDownloadItem(final String serviceNameCP) {
		super();
		// This constructor leaves title, url, uri and file unset from DownloadItem.
		this.serviceName = serviceNameCP;
	}
	
	/**
	 * @param titleCP the storage item title.
	 * @param serviceNameCP the aditional heading to display in listings for instance.
	 * @param hrefCP the URL to the shared file.
	 * @param targetCP the URI to provide intent for viewing / editing the file.
	 * @param tmpDirCP the file path to the local / temp directory.
	 */
	public NamedZipDownloadItem(final String titleCP, final String serviceNameCP, final String hrefCP, final Uri targetCP, final File tmpDirCP) {
		super(titleCP, hrefCP, targetCP, tmpDirCP);
		this.serviceName = serviceNameCP;
	}
}
