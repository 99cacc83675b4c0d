package de.garvatia.gtk.model;

public final class PathDownloadItem extends DownloadItem {

	@Override
	public final String extension() {
		// For the path "/docs/file.pdf" this returns "pdf".
		return this.uri.getPath().substring(this.uri.getPath().lastIndexOf(".")).replace(".", "");
	}

}
