/*
 * Runs the post-download step for a content package zip as an AsyncTask. onPreExecute marks the
 * package as unzipping and prepares a dialog builder from the current MCPActivity. doInBackground
 * unpacks the package's zip into its own directory and yields "OK" or "FAIL". On "OK",
 * onPostExecute deletes the zip, drops the manager record, marks the movie phase and enqueues the
 * movie. On "FAIL" it broadcasts "BORADCAST_UNZIP_FAILED" and shows a dialog whose button removes
 * all downloads and files, or removes them at once when no dialog can be shown.
 */
package de.garvatia.gtk.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.MCPActivity;
import de.garvatia.gtk.util.ZipUtils;

import java.io.File;
import java.io.IOException;

public final class PostProcessZipTask extends AsyncTask {

	/**
	 * Built on the UI thread in onPreExecute when an activity exists; onPostExecute makes a new
	 * one only if that failed.
	 */
	private AlertDialog.Builder dialogBuilder;
	private DownloadPackage download = null;	
	/**
	 * Integer.MIN_VALUE suppresses the automatic movie download after a successful unzip.
	 */
	private int allowedNetworks;

    public PostProcessZipTask(DownloadPackage pcPackage, int allowedNetworks)
    {	    	
    	this.download = pcPackage;
    	this.allowedNetworks = allowedNetworks;
    }
 
	/**
	 * Any IOException or other throwable leaves the result at "FAIL", so onPostExecute takes the
	 * cleanup path.
	 */
	private String unzipDownload() {
		String status = "FAIL";
		try {
			File sourceFile = download.getZipFile();
			File targetDir = sourceFile.getParentFile();
	
			Log.d("PostProcessZipTaskAsync", "UnzippingFile source File: " + sourceFile.getAbsolutePath() + " uncompress target:" + targetDir.getAbsolutePath());
			try {
	            ZipUtils.unzip(sourceFile, targetDir);
	            status = "OK";
			} catch (IOException e) {
	            e.printStackTrace();
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
		
		return status;
	}

	/**
	 * getInstance is called before each cancel so the helper is initialised. The content, video
	 * and connect-service ids are then cancelled and all package files removed.
	 */
	void removeDownloads() {		
		try {
			if (null != download.androidDMContentId) {
				DownloadHelper.getInstance();
				DownloadHelper.cancelDownloads(download.androidDMContentId);
			}

			if (null != download.androidDMVideoId) {
				DownloadHelper.getInstance();
				DownloadHelper.cancelDownloads(download.androidDMVideoId);
			}

			if (null != download.androidDMConnectServiceId) {
				DownloadHelper.getInstance();
				DownloadHelper.cancelDownloads(download.androidDMConnectServiceId);
			}

			download.removeAllFiles();
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		return unzipDownload();
	}
	
	@Override
	protected void onPostExecute(Object result) {
		try {
			super.onPostExecute(result);
			Log.d("PostProcessZipTaskAsync", "onPostExecute result: " + result);
			
			// The result is the string from unzipDownload, compared by value.
			if (result.equals("OK")) {
			    File zipFile = download.getZipFile();
			    if (zipFile.exists()) { // delete zip file
			        boolean res = zipFile.delete();
			        Log.d("ContentPackage", "deleteSourceFile: " + zipFile.getPath() + " state: " + res);
			    } else {
			        Log.d("ContentPackage", "deleteSourceFile: " + zipFile.getPath() + " doesn't exist.");
			    }

			    // Removing the manager record for the already unpacked content zip keeps it out of
			    // later status and path lookups.
			    if (null != download.androidDMContentId) {
			        DownloadHelper.getInstance();
			        DownloadHelper.cancelDownload(download.androidDMContentId);
			    }
			    this.download.downloadState = DownloadPackage.DownloadState.PGDownloadStateInProgressMovie;
			    this.download.saveState();
			    // The movie is enqueued at once with the same network flags the content download
			    // used.
			    if (Integer.MIN_VALUE != allowedNetworks) {
				    this.download.enqueueMovieDownload(allowedNetworks); // immediately starts loading the movie!
			    }
			}
			else if (result.equals("FAIL")) {
				try {
					Context applicationContext = AppApplication.getAppContext();
					if (null != applicationContext) {
						Intent intent = new Intent("BORADCAST_UNZIP_FAILED");
		        		intent.putExtra("UNZIP_FAILED_CONTENT_PACKAGE", download.name);
		        		applicationContext.sendBroadcast(intent);

		        		Resources res = applicationContext.getResources();

		        		// Falls back to the current activity when onPreExecute had none.
		        		if (null == dialogBuilder) {
		        			MCPActivity activity = MCPActivity.getInstance();
		        			if (null != activity) {
		        				dialogBuilder = new AlertDialog.Builder(activity);
		        			}
		        		}
		        		
		        		if (null != dialogBuilder) {
		        			try {
		        				dialogBuilder.setTitle(res.getString(R.string.download_failure_title))
		        				.setMessage(res.getString(R.string.download_failure_body))
		        				.setCancelable(false)
		        				.setPositiveButton(res.getString(R.string.delete), new DialogInterface.OnClickListener() {
		        					public void onClick(DialogInterface dialog, int id) { removeDownloads(); }
		        				}).create().show();
		        			} catch(Throwable t) {
		        				// removes downloads even in case of show dialog failed.
		        				removeDownloads();
		        				t.printStackTrace();
		        			}
		        		}
		        		else {
		        			// removes downloads even in case of to show a dialog isn't possible.
		        			removeDownloads();
		        		}
					}
					else {
		        		// removes downloads even in case of application context isn't available.
						removeDownloads();
					}					
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}		
	}
	@Override
	protected void onPreExecute() {
		try {
			super.onPreExecute();
		
			// The state is only changed in memory here; it is saved after a successful unzip in
			// onPostExecute.
			download.downloadState = DownloadPackage.DownloadState.PGDownloadStateUnziping;
		
			MCPActivity activity = MCPActivity.getInstance();
			if(null != activity) {
				dialogBuilder = new AlertDialog.Builder(activity);
			}
		
			Log.d("PostProcessZipTaskAsync", "onPreExecute");
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}
  
}
