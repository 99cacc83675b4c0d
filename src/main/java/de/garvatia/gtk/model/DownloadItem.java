package de.garvatia.gtk.model;

import android.net.Uri;

import java.io.File;

public abstract class DownloadItem {

	public String title;
	public String url;
	public Uri uri;
	private File file;
	public int allowedNetworks;

	public DownloadItem() {
		super();
	}
	
	/**
	 * @param titleCP the storage item title.
	 * @param hrefCP the URL to the shared file.
	 * @param targetCP the URI to provide intent for viewing / editing the file.
	 * @param tmpDirCP the file path to the local / temp directory.
	 */
	public DownloadItem(final String titleCP, final String hrefCP, final Uri targetCP, final File tmpDirCP) {
		super();
		this.title = titleCP;
		this.url = hrefCP;
		this.uri = targetCP;
		this.file = tmpDirCP;
		// New items start with allowedNetworks 3.
		this.allowedNetworks = 3;
	}

	public abstract String extension();
	

}
