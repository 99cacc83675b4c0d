/*
 * Wraps the Android DownloadManager for content packages, their movies and connect-service zips.
 * enqueueDownload builds a file destination under the package's storage directory and records the
 * new id in pendingDownloads. While that map has entries, a background thread broadcasts
 * "DOWNLOAD_INFO_<name>" progress intents every 500 ms. downloadReceiver drops an id from the map
 * on any intent it gets. On a successful completion it finds the package, unzips or hands off to
 * PostProcessZipTask, and broadcasts a ready or failure intent. getInstance must run before
 * getDownloadStatus or the receiver, because only its constructor sets packageRepository.
 */
package de.garvatia.gtk.data;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import de.garvatia.AppApplication;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.PreferenceStore;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;
import de.garvatia.gtk.model.DownloadItem;
import de.garvatia.gtk.model.NamedZipDownloadItem;
import de.garvatia.gtk.model.PathDownloadItem;
import de.garvatia.gtk.util.StorageManager;
import de.garvatia.gtk.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * DownloadHelper class uses the Android DownloadManager to query download state.
 * 
 * In addition it removes downloaded files and stops running downloads.
 */
public final class DownloadHelper {
	
	/**
	 * Each constant's toString is written into the request description ("@@@<Type>@@@<name>") and
	 * into the "dlType" broadcast extra. The switch in getInstance maps those strings back to
	 * constants, so renaming a constant breaks restoring running downloads.
	 */
	public enum DownloadType { ContentPackage, MovieFile, ConnectServicePackage; }

	/**
	 * Static singleton instance of {@link DownloadHelper}.
	 */
	private static DownloadHelper instance;

	/**
	 * The Android DownloadManager
	 */
	private static DownloadManager downloadManager;
	/**
	 * Assigned only in the private constructor, so it stays null until getInstance has been called
	 * once; getDownloadStatus and downloadReceiver dereference it.
	 */
	private static  ContentPackageManager packageRepository;
	
	/**
	 * Set to true just before the checker thread starts and cleared when its loop ends.
	 * enqueueDownload reads it to decide whether a new thread is needed.
	 */
	private static volatile boolean checkerRunning;
	
	/**
	 * Maps a DownloadManager id to {name, DownloadType}. The name is the service name for
	 * connect-service downloads and the package name otherwise, and it becomes the suffix of the
	 * progress broadcast action. enqueueDownload, cancelDownloads, the receiver and the checker
	 * loop use it inside synchronized blocks on the map itself.
	 */
	private static HashMap<Long, Object[]> pendingDownloads = new HashMap<Long, Object[]>();
	
	/**
	 * Private constructor, use {@link #getInstance()}.
	 */
	private DownloadHelper() {
		// The application context must be a GTKApp; its content manager resolves package names to
		// DownloadPackage objects.
		packageRepository = ((GTKApp) AppApplication.getAppContext()).getContentManager();
		getDownloadManager();		
	}

	/**
	 * Returns the current download state percent for the given download id.
	 * 
	 * @param downloadId
	 *            the download Id
	 * @return the progress in percent or 101 in case of the download is completed.
	 * 			Returns 0 in case the given downloadId is null.
	 */
	public static int getDownloadProgress(Long downloadId)  {
		// A package that never got an id of this type reports 0, the same as a download that has
		// not started.
		if (downloadId == null) {
			return 0;
		}
		try {
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId.longValue());
			Cursor c = getDownloadManager().query(query);
			try {
				// No row means the manager no longer knows the id, for example after
				// cancelDownload removed it.
				if (!c.moveToFirst()) {
					return 0;
				}
				if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
					// 101 lets callers tell a finished download apart from a running one that has
					// reached 100 percent.
					return 101;
				}
				// The percent comes from bytes received over total bytes, rounded. For example,
				// 512 of 2048 bytes gives 512 * 100 / 2048 = 25.
				return Math.round(c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) * 100f / c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
			}
			finally { 
				c.close(); 
			}
		} catch(Throwable t) {
			// Any query or cursor failure is reported as 0, so callers cannot tell it apart from
			// "not started".
			t.printStackTrace();
			return 0;
		}
	}

    private static Uri buildDestinationUri(String packageName, String itemName, String extension, String movieSubDir) {
        StorageManager sm = StorageManager.getInstance();
        File pkgBase = sm.getSubDir(packageName);
        Uri rc;
        if (null != movieSubDir) {
            rc = Uri.parse("file://" + pkgBase.getAbsolutePath() + File.separator + movieSubDir + File.separator + itemName + "." + extension);
        } else {
            rc = Uri.parse("file://" + pkgBase.getAbsolutePath() + File.separator + itemName + "." + extension);
        }
        return rc;
    }

	/**
	 * Returns the singleton instance of {@link DownloadHelper}
	 * 
	 * @return the instance
	 */
	public static DownloadHelper getInstance() {
		// The first call creates the instance, which sets packageRepository, and then rebuilds
		// pendingDownloads from the manager.
		if (null != instance) {
			return instance;
		}
		
		instance = new DownloadHelper();
		
		try {
			// fill pending downloads with running downloads to ensure we don't miss receiving progress percents.
			// this can happen in case of the progress checker was stopped due to no pending downloads. 
			
			DownloadManager.Query query = new DownloadManager.Query();

			// The query has no filter, so the cursor walks every download the manager reports for
			// this app. Only rows with STATUS_RUNNING are restored.
			Cursor c = getDownloadManager().query(query);
			try {   
				while (c.moveToNext()) {
					if (DownloadManager.STATUS_RUNNING == c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
						Long downloadId = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));

						String description = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
						// Only descriptions written by enqueueDownload carry the "@@@" marker. For
						// example, "@@@MovieFile@@@pkgA" becomes "MovieFile@@@pkgA" after
						// substring(3) and splits to ["MovieFile", "pkgA"]. Connect-service
						// requests store the bare service name, so they are not restored here.
						if (description.startsWith("@@@")) {
							String[] parts = description.substring(3).split("@@@");
							String dType = parts[0];							
							String itemName = parts[1];
							DownloadType type = null;
							
							// A type string matching no case leaves type null in the restored
							// entry.
							switch (dType) {
								case "ContentPackage": type = DownloadType.ContentPackage; break;
								case "ConnectServicePackage": type = DownloadType.ConnectServicePackage; break;
								case "MovieFile": type = DownloadType.MovieFile; break;
							}
							
							pendingDownloads.put(downloadId, new Object[]{itemName, type});
						}
					}
				}
			}
			finally { 
				c.close(); 
			}

			// The checker is restarted only when at least one running download was restored.
			if (pendingDownloads.size() > 0) {
				startProgressChecker();
			}
		} catch(Throwable t) {
			// A failed scan is only logged; the instance created above is still returned.
			t.printStackTrace();
		}
		
		return instance;
	}

	/**
	 * Returns the manager's STATUS_* value for the package's stored id of the given type. It
	 * returns null when the package is unknown, has no id of that type, the manager has no row for
	 * it, or the query fails.
	 */
	public static Integer getDownloadStatus(String packageName, DownloadType type) {
		try {
			DownloadPackage pkg = packageRepository.getPackageByName(packageName);
			if (null != pkg) {
				DownloadManager.Query query = new DownloadManager.Query();
				
				Long downloadId = null;
				switch(type) {
	            	// Each type reads its own id field on the package: content, video or connect
	            	// service.
	            	case ContentPackage: if (null != pkg.androidDMContentId) { downloadId = pkg.androidDMContentId; } break;
	            	case MovieFile: if (null != pkg.androidDMVideoId) { downloadId = pkg.androidDMVideoId; } break;
	            	case ConnectServicePackage: if (null != pkg.androidDMConnectServiceId) { downloadId = pkg.androidDMConnectServiceId; } break;
				}
				
				if (null != downloadId) {
					query.setFilterById(downloadId.longValue());
					Cursor c = getDownloadManager().query(query);
					try {
						if (c.moveToNext()) {
							return c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
						}
					}
					finally {
						c.close();
					}
				}
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Adds the given download item to the download queue.
	 * 
	 * @param item
	 *           the item to download
	 * @return the download id returned by the Android DownloadManager
	 *            or Long.MIN_VALUE in case of any exceptions.
	 *            
	 */	
	public static Long enqueueDownload(DownloadItem item) {
		// Returns the new manager id, or Long.MIN_VALUE if any step throws. In that case no entry
		// is added and the checker is not started.
		try {
            // The DownloadItem fields are mapped by position, not by name: title holds the package
            // name, url holds the visible title and allowedNetworks holds the allowed network flags.
            String contentPackageName = item.title;
            Uri uri = item.uri;
            String title = item.url;
            int allowedNetworks = item.allowedNetworks;

            DownloadType type;
            Uri destUri;

            // The item's subtype picks both the type and the file name. A PathDownloadItem becomes
            // "movie.<ext>" in the package directory. A NamedZipDownloadItem becomes
            // "<service>.<ext>" under connect/package/<service>. Any other item becomes
            // "<package>.<ext>".
            if (item instanceof PathDownloadItem) {
                type = DownloadType.MovieFile;
                destUri = buildDestinationUri(contentPackageName, "movie", item.extension(), null);
            } else if (item instanceof NamedZipDownloadItem) {
                type = DownloadType.ConnectServicePackage;
                String pgName = ((NamedZipDownloadItem)item).serviceName;
                destUri = buildDestinationUri(contentPackageName, pgName, item.extension(), "connect" + File.separator + "package" + File.separator + pgName);
            } else {
                type = DownloadType.ContentPackage;
                destUri = buildDestinationUri(contentPackageName, contentPackageName, item.extension(), null);
            }

            DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setAllowedNetworkTypes(allowedNetworks);
			// Hidden notifications require the DOWNLOAD_WITHOUT_NOTIFICATION permission on
			// Android, otherwise enqueue throws and Long.MIN_VALUE is returned.
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
			// The description carries data, not display text. getInstance parses the "@@@" form.
			// The receiver reads the bare service name to match a ConnectService.
			request.setDescription(type == DownloadType.ConnectServicePackage ? ((NamedZipDownloadItem)item).serviceName : "@@@" + type.toString() + "@@@" + contentPackageName);
            request.setDestinationUri(destUri);
			request.setTitle(title);
			
			// The allowed network flags are stored per package under "<package>_allowedNetwors".
			// The receiver reads this exact key when the content zip completes and passes the
			// value on to the movie download.
			PreferenceStore.getInstance().putString(contentPackageName + "_allowedNetwors", String.valueOf(allowedNetworks));
			
			long downloadId = getDownloadManager().enqueue(request);
					
			// The stored name decides which "DOWNLOAD_INFO_" action the progress broadcasts use,
			// so connect-service progress is addressed by service name.
			synchronized (pendingDownloads) {
                if (type.equals(DownloadType.ConnectServicePackage)) {
                    pendingDownloads.put(downloadId, new Object[]{((NamedZipDownloadItem)item).serviceName, type});
                } else {
                    pendingDownloads.put(downloadId, new Object[]{contentPackageName, type});
                }
			}
			
			// Starts a checker only when none is flagged as running; a running checker picks up
			// the new entry on its next pass.
			if (!checkerRunning) {
				startProgressChecker();
			}
			
			return downloadId;
		} catch(Throwable t) {
			t.printStackTrace();
			return Long.MIN_VALUE;
		}
	}
	
	/**
	 * Returns the local path of the given package's download of the given type.
	 * @param pkg the download package
	 * @param type the download type
	 * @return the local path, null if unknown or "" in case of any exceptions.
	 */
	public static String getLocalPath(DownloadPackage pkg, DownloadType type) {
		// Returns null when pkg is null, has no id of the type, has no manager row or has no local
		// URI yet. Returns "" only when the lookup throws.
		if (null != pkg) {
			try {
				DownloadManager.Query query = new DownloadManager.Query();
				Long downloadId = null;
				
				switch(type) {
	            	case ContentPackage: if (null != pkg.androidDMContentId) { downloadId = pkg.androidDMContentId; } break;
	            	case MovieFile: if (null != pkg.androidDMVideoId) { downloadId = pkg.androidDMVideoId; } break;
	            	case ConnectServicePackage: if (null != pkg.androidDMConnectServiceId) { downloadId = pkg.androidDMConnectServiceId; } break;
				}
				
				if (null != downloadId) {
					query.setFilterById(downloadId.longValue());
					Cursor c = getDownloadManager().query(query);
					try {
						if (c.moveToNext()) {
							String uriStr = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
							if (null != uriStr) {
								File file = new File(Uri.parse(uriStr).getPath());
								return file.getAbsolutePath();
							}
						}
					}
					finally {
						c.close();
					}
				}
			}
			catch(Throwable t) { 
				t.printStackTrace();
				return "";
			}
		}
		return null;
	}

	/**
	 * Removes all stored data for the given downloadId.
	 * 
	 * @param downloadId
	 */
	public static void cancelDownload(long downloadId) {
		// Only the manager's record is removed. Unlike cancelDownloads, any pendingDownloads entry
		// for the id stays in place.
		try {
			getDownloadManager().remove(downloadId); 
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Removes all stored data for the given downloadIds list.
	 * 
	 * @param downloadIds
	 */
	public static void cancelDownloads(long ...downloadIds) {
		// Removes the ids from the manager when it is available, then from pendingDownloads, so
		// the checker stops broadcasting their progress.
		try {
			DownloadManager dm = getDownloadManager();
			if(null != dm) {
				dm.remove(downloadIds);
			}
			synchronized (pendingDownloads) {
				// Each primitive id is boxed to Long so that map removal matches the Long keys.
				for (Long downloadId : downloadIds) {
					pendingDownloads.remove(downloadId);
				}
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Returns the Android's Download Manager
	 * 
	 * @return the download manager or null if no application context is available
	 */
	private static DownloadManager getDownloadManager() {
		// Created lazily and cached. While no application context exists it returns null, and
		// later calls try again.
		if (downloadManager == null) {
			Context context = AppApplication.getAppContext();
			if (context != null) {
				downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			}
		}
		return downloadManager;
	}

	/**
	 * This thread runs in the background checking the download progress for all pending downloads.
	 * The checker is stopped if there isn't any pending download left.  
	 */
	private static void startProgressChecker() {
		// The flag is raised before the thread starts, so an enqueue arriving meanwhile does not
		// launch a second checker.
		checkerRunning = true;
		Thread downloadProgressChecker = new Thread("DownloadProgressChecker") {
	        public void run() {		        

	        	Context context = AppApplication.getAppContext();	        	
	        	// The loop runs until the map is empty. The lock is held while every id is
	        	// queried, so enqueue, cancel and the receiver wait for the whole pass. After each
	        	// pass the thread sleeps 500 ms.
	        	while (pendingDownloads.size() > 0) {
	        		synchronized(pendingDownloads) {
	        			for (Long downloadId : pendingDownloads.keySet()) {
	        				Object[] entry = pendingDownloads.get(downloadId);
	        				String contentPackageName = (String)entry[0];
	        				DownloadType type = (DownloadType)entry[1];

	        				// The int percent is widened to float for the "dlProgress" extra; 101
	        				// still marks a completed download.
	        				float progress = getDownloadProgress(downloadId);
	        				
	        				Intent intent = new Intent();
	        				intent.setAction("DOWNLOAD_INFO_" + contentPackageName);
	        				intent.putExtra("infoType", "progress");
	        				intent.putExtra("dlType", type.toString());
	        				intent.putExtra("dlProgress", progress);
	        				intent.putExtra("downloadId", downloadId.longValue());
	        				context.sendBroadcast(intent);
	                	}
	        		}
		        		
	        		try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	        	}
	        	// Cleared when the map has emptied, so the next enqueueDownload starts a fresh
	        	// checker.
	        	checkerRunning = false;
	        }
	    };
	    downloadProgressChecker.start();
	}

	public static BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				Log.d("PorscheDownloadManager", "PorscheDownloadManager.onReceive action: " + action);
				
		        // A missing extra yields id 0. The id is dropped from pendingDownloads for any
		        // action, not only completion, which ends its progress broadcasts.
		        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
	    		synchronized(pendingDownloads) {
	    			pendingDownloads.remove(downloadId);
	    		}

	    		// Download has been completed
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					Log.d("PorscheDownloadManager", "Download completed Id: " + downloadId);
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(downloadId);
				
					Cursor c = getDownloadManager().query(query);
					// Only successful completions are handled; a failed download gets no broadcast
					// or state change here.
					if (c.moveToFirst()) {
						int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
						if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
							Log.d("PorscheDownloadManager", "Download status successful id:" + downloadId);
						
				        	// Get the local URI of the downloaded file
					        String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					        String path = null;
					        if (null != uri) {
					        	File file = new File(Uri.parse(uri).getPath());
					        	path = file.getAbsolutePath();
					        }
				            
				            ContentPathInfo info = null;
				            if (null != path) {
				                // When the manager reports no local URI, info stays null. The next
				                // dereference then throws into the outer catch, so nothing is
				                // broadcast.
				                info = new ContentPathInfo(path);
				            }
				            
				            // Extract contentPackageName out of path parameter
				            String contentPackageName = info.folderName;

				            DownloadPackage contentPkg = null;
					            
				            // Get content pkg
				            contentPkg = packageRepository.getPackageByName(contentPackageName);

				        	File localFile = new File(info.path);				            
				            Intent intentInfo = null;
				            
				            switch(info.kind) {
				            	case ContentPackage:
                                    // The content directory is recorded, then the zip is unpacked
                                    // by PostProcessZipTask, which on success enqueues the movie
                                    // with the stored network flags.
                                    contentPkg.androidPathContent = localFile.getParent();

                                    // "2" is used when no flags were stored for the package.
                                    String allowedNetworks = PreferenceStore.getInstance().getString(info.folderName + "_allowedNetwors", "2");
                                    PostProcessZipTask unzipTask = new PostProcessZipTask(contentPkg, Integer.valueOf(allowedNetworks));
                                    unzipTask.execute();

				            		// Send DownLoad completed notification 
				            		intentInfo = new Intent("DOWNLOAD_INFO_" + contentPkg.name);
				            		intentInfo.putExtra("dlType", info.kind.toString());
				            		intentInfo.putExtra("downloadId", downloadId);
				            		intentInfo.putExtra("infoType", "contentReady");
				            		
				            		break;
				            	case MovieFile:
                                    contentPkg.androidPathVideo = localFile.getParent();

                                    // The extension keeps its dot. For example,
                                    // ".../pkgA/movie.zip" gives ".zip".
                                    String extension = info.path.substring(info.path.lastIndexOf("."));

                                    if (extension.equals(".zip")) {
                                        try {
                                            // A zipped movie is unpacked into a "movie" directory
                                            // beside the archive.
                                            ZipUtils.unzip(localFile, new File(localFile.getParentFile().getPath() + "/movie"));
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            // No movie was extracted, so the package is neither
                                            // completed nor reported ready.
                                            return;
                                        }
                                        contentPkg.cancelMovieDownload();
                                    }

                                    // Both zipped and plain movies end here, marking the whole
                                    // package completed and saving that state.
                                    contentPkg.downloadState = DownloadPackage.DownloadState.PGDownloadStateCompleted;
                                    contentPkg.saveState();

				            		// Send DownLoad completed notification 
				            		intentInfo = new Intent("DOWNLOAD_INFO_" + contentPkg.name);
				            		intentInfo.putExtra("dlType", info.kind.toString());
				            		intentInfo.putExtra("downloadId", downloadId);
				            		intentInfo.putExtra("infoType", "movieReady");
				            		break;
				            	case ConnectServicePackage:
	                                // For connect-service downloads the description holds the bare
	                                // service name set by enqueueDownload.
	                                String csPackageName = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));

	                                // The service is matched by name. Its zip is unpacked into its
	                                // own directory and deleted whatever the outcome. Success is
	                                // judged only by whether that directory exists and still holds
	                                // any entry.
	                                for (ConnectService cs : contentPkg.connectServices) {
	                                    if ((null != cs) && (cs.getName().equals(csPackageName))) {
	                                        File targetDir = localFile.getParentFile();
	                                        try {
	                                            ZipUtils.unzip(localFile, targetDir);
	                                        } catch (IOException e) {
	                                            e.printStackTrace();
	                                        } finally {
	                                            localFile.delete(); // deletes zip file!
	                                        }

	                                        if (!targetDir.exists() || targetDir.list().length <= 0) {
	                                            // mark connect service as failed
	                                            cs.resetDownloadState();

	                                            // Post Connect Download failed notification
	                                            intentInfo = new Intent("DOWNLOAD_INFO_" + csPackageName);
	                                            intentInfo.putExtra("dlType", info.kind.toString());
	                                            intentInfo.putExtra("downloadId", downloadId);
	                                            intentInfo.putExtra("infoType", "connectFail");
	                                        } else {
	                                            // mark connect Service as downloaded
	                                            cs.setDownloadFinished();

	                                            // Post Connect Download completed notification
	                                            intentInfo = new Intent("DOWNLOAD_INFO_" + csPackageName);
	                                            intentInfo.putExtra("dlType", info.kind.toString());
	                                            intentInfo.putExtra("downloadId", downloadId);
	                                            intentInfo.putExtra("infoType", "connectReady");
	                                        }
	                                    }
	                                }
		            		
		            		
					            break;
				            }
				            
				            // Sends notification to UI part
				            context.sendBroadcast(intentInfo);
				            // The event is labelled with the package name and is logged after the
				            // broadcast, on every path through the switch.
				            EventLogger.getInstance().logEvent(TrackingConstants.EventType.DOWNLOAD, TrackingConstants.TrackingAction.SuccDL, TrackingConstants.TrackingTarget.CONTENT_PACKAGE, TrackingConstants.EventLabel.PACKAGE_ID, "'\"packageid\":\"" + contentPkg.name + "\"'"); 
				        }
					}				
				}
			}
			catch(Throwable t) {
				// Any failure in the handler is only logged, so the completed download gets no
				// broadcast.
				t.printStackTrace();
			}
	    }
	};
}
