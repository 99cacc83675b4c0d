/*
 * Background thread that deletes a package's content directory and then each connect service
 * package, logging whether the folder was found and removed.
 */
package de.garvatia.gtk.data;

import android.util.Log;

import de.garvatia.gtk.util.StorageManager;
import de.garvatia.gtk.util.StringUtils;

import java.io.File;

final class PackageFileRemover extends Thread {
	final DownloadPackage owner;
	/**
	 * True when the caller renamed the content directory to its path plus ".delete" before
	 * starting, so that renamed path is deleted instead of the original one.
	 */
	final boolean renamed;
	PackageFileRemover(final DownloadPackage owner, final String name, final boolean renamed) {
		super(name);
		this.owner = owner;
		this.renamed = renamed;
	}
	
	@Override
	public final void run() {
		// Any exception ends the thread silently and skips the log line.
		try {
			boolean isDeletedContentFolder = false;
			
			DownloadPackage pack = this.owner;
			// file path is available
            if (!StringUtils.isBlank(pack.androidPathContent)) {
                File removeFilesHelper = new File(pack.androidPathContent);
                if (this.renamed) {
                	removeFilesHelper = new File(pack.androidPathContent + ".delete");
                }
                if (removeFilesHelper.exists()) {
                    StorageManager.getInstance().deleteRecursively(removeFilesHelper);
                    isDeletedContentFolder = true;
                }
                // Connect service packages are removed only when a content path is set.
                if (pack.connectServices != null) {
                	ConnectService[] services = pack.connectServices;
                	for (ConnectService service: services) {
                		service.deleteServicePackage(true);
                	}
                }
            }

            Log.i("ContentPackage", "Deleted Content Files for Package: " + this.owner.name + " = "
                    + isDeletedContentFolder);
        } catch (Exception e) {
        	// ignored
        }
	}
}
