/*
 * Checked exception for failed downloads, built from a message, a cause, or an expected and
 * computed checksum pair.
 */
package de.garvatia.gtk.util;

public final class DownloadException extends Exception {

	public DownloadException(String string) {
		super(string);
	}

	public DownloadException(String expected, String generated) {
		this("Checksum error. Expected: "+expected+", generated: "+generated);
	}

	public DownloadException(Throwable throwable) {
		super(throwable);
	}

}
