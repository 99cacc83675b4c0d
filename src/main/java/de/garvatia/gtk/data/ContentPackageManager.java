/*
 * Keeps a single shared catalogue of downloadable content packages, built from the PIB JSON. The
 * PIB is cached in preferences under "pg.dlinfo.allmodels" and refreshed from the server by
 * PibUpdateTask. packageList holds the raw package entries parsed from the PIB, and packagesByName
 * maps each name to a DownloadPackage built from them; initPackages rebuilds that map whenever a
 * lookup misses. A background update parses the new PIB, refills packageList, applies package info
 * and configuration, fetches the legal package when needed, and notifies Observers.
 * refreshDownloadStates compares each package's stored state with files on disk and with the
 * system DownloadManager, then advances, restarts or deletes its downloads.
 */
package de.garvatia.gtk.data;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.cui.CuiStyle;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.PreferenceStore;
import de.garvatia.gtk.cache.BitmapCache;
import de.garvatia.gtk.data.DownloadPackage.DownloadState;
import de.garvatia.gtk.data.PendingDownloadTask.Action;
import de.garvatia.gtk.data.pib.Pib;
import de.garvatia.gtk.data.pib.PibConfiguration;
import de.garvatia.gtk.data.pib.PibDownloadModel;
import de.garvatia.gtk.data.pib.PibDownloadModelPackage;
import de.garvatia.gtk.data.pib.PibLegalPackage;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants.EventType;
import de.garvatia.gtk.logging.TrackingConstants.TrackingAction;
import de.garvatia.gtk.logging.TrackingConstants.TrackingMessageEvent;
import de.garvatia.gtk.logging.TrackingConstants.TrackingTarget;
import de.garvatia.gtk.model.CarSelection;
import de.garvatia.gtk.notification.NotificationManager;
import de.garvatia.gtk.util.DownloadException;
import de.garvatia.gtk.util.HttpUtils;
import de.garvatia.gtk.util.StorageManager;
import de.garvatia.gtk.util.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * Observers are notified after each successful PIB parse in PibUpdateTask. The instance is created
 * lazily by getInstance or up front by init.
 */
public final class ContentPackageManager extends Observable {
	private static ContentPackageManager instance;
	/**
	 * Holds the raw package entries from every model of the PIB and also serves as the lock while
	 * it is cleared and refilled. getPackageList fills it from the cached PIB when it is empty.
	 */
	private List<PibDownloadModelPackage> packageList = new ArrayList<PibDownloadModelPackage>();
    /**
     * When non-null, getPibUrl returns this value instead of building the regional URL.
     */
    public static String customPibUrl;
    /**
     * Maps each model code to its CarSelection; loadModels fills it in the order of modelNames.
     */
    public Map<String, CarSelection> modelInfos;
    public String[] modelNames;
    private Context context;

    /**
     * Maps each package name to its DownloadPackage in PIB order; initPackages replaces the whole
     * map rather than updating it.
     */
    public LinkedHashMap<String, DownloadPackage> packagesByName;

    /**
     * Loads the models from resources and registers DownloadHelper's receiver for DownloadManager
     * completion broadcasts. packagesByName stays empty until initPackages runs.
     */
    private ContentPackageManager(Context context) {
        Log.v("ContentPackageManager", "INIT NEW CONTENT PACKAGE MANAGER");
        this.context = context;
        this.packagesByName = new LinkedHashMap<String, DownloadPackage>();
        this.loadModels();
        this.context.registerReceiver(DownloadHelper.downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

	/**
	 * The first call builds the instance with the application context and sets up packages with
	 * async false.
	 */
	public static ContentPackageManager getInstance() {
		if (instance == null) {
			instance = new ContentPackageManager(AppApplication.getAppContext());
			instance.initPackages(false);
        }
		return instance;
	}

    /**
     * Builds the instance with async package setup. It does nothing when an instance already
     * exists or when context is null; in that case a later getInstance call creates it instead.
     */
    public static void init(Context context) {
        if (instance == null && context != null) {
            instance = new ContentPackageManager(context);
            instance.initPackages(true);
        }
    }

    /**
     * Appends every package of every model to packageList and applies the PIB configuration. It
     * never clears the list, so PibUpdateTask clears it first and getPackageList calls this only
     * when the list is empty. A null pib changes nothing.
     */
    private void loadPib(final Pib pib) {
        if (pib != null) {
            // Konfiguration aktualisieren
            applyConfiguration(pib.getConfiguration());
            // Kopie des Pakets zwischenspeichern!
            final PibDownloadModel[] modelArray = pib.getModels();
            for (PibDownloadModel m : modelArray) {
                final PibDownloadModelPackage[] mps = m.getPackages();
                for (PibDownloadModelPackage pp : mps) {
                    packageList.add(pp);
                }
            }
        }
    }

	/**
	 * Rebuilds packagesByName from a copy of packageList. If a name occurs twice, the later
	 * DownloadPackage wins but keeps the first one's position, because LinkedHashMap keeps
	 * insertion order on re-put. The async flag is passed to each DownloadPackage.
	 */
	private void initPackages(boolean async) {
        Long startTime = System.currentTimeMillis();
        List<PibDownloadModelPackage> list = getPackageList();
        this.packagesByName = new LinkedHashMap<String, DownloadPackage>(list.size());

        for (PibDownloadModelPackage pp : list) {
            DownloadPackage downloadPackage = new DownloadPackage(pp, async);
            this.packagesByName.put(downloadPackage.name, downloadPackage);
        }
        Log.d("ContentPackageManager", "initPackages [async? " + async + "] took: " + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * @return the PIB URL for this region
     */
    public static String getPibUrl() {
        // customPibUrl wins outright. Otherwise the URL joins the locale suffix with the fixed 17,
        // and the suffix "_cn_" selects a separate host, giving a file name ending in
        // pib_cn_17_ios.json. A null suffix yields the empty string.
        String currentConfigString = GTKApp.getLocaleSuffix();
        Log.v("ContentPackageManager", "CURRENT PIB-CONFIGURATION: " + currentConfigString);

        String url = "";
        if(customPibUrl != null){
            return customPibUrl;
        }else {

            if (currentConfigString != null) {
                if (currentConfigString.equals("_cn_")) {
                    url = "https://cn-content.example/p/pib" + currentConfigString + 17 + "_ios.json";
                } else {
                    url = "https://content.example/p/pib" + currentConfigString + 17 + "_ios.json";
                }
            }
        }
        Log.v("ContentPackageManager", "CURRENT PIB URL: ["+currentConfigString+"] "+url);
        return url;
    }

    /**
     * PibUpdateTask calls onFailure and onLegalPackageFailed from its background thread, while
     * onSuccess runs on the main thread from onPostExecute.
     */
    public interface PibUpdateListener {
        void onSuccess();
        void onFailure();
        void onLegalPackageFailed();
    }
	
	/**
	 * Copies server configuration into EventLogger and PreferenceStore. An empty or null backend
	 * URL leaves the previously stored one in place. When the dealer hint is on but its message is
	 * empty, the stored message key is removed rather than left stale.
	 */
	private static void applyConfiguration(PibConfiguration configuration) {
		if(configuration != null){
			EventLogger.getInstance().serverUrl = configuration.getAnalyticsURL();

			PreferenceStore pref = PreferenceStore.getInstance();

            pref.putString("pg.faq.url", configuration.getFaqURL());
            String backendUrl = configuration.getPsaBackendURL();

            if ((backendUrl != null) && (backendUrl.length() > 0)) {
            	pref.putString("pg.psabackend.url", backendUrl);
                CuiStyle.setBackendUrl(backendUrl);
            }

            if (configuration.hasShowDealerSearchHint()) {
                pref.putBoolean("pg.showdealerserachhint", true);
                String dealerSearchMessage = configuration.getDealerSearchInfoMessage();

                if ((dealerSearchMessage != null) && (dealerSearchMessage.length() > 0)) {
                    pref.putString("pg.dealerserachmessage", dealerSearchMessage);
                } else {
                	pref.removeKey("pg.dealerserachmessage");
                }
            } else {
            	pref.putBoolean("pg.showdealerserachhint", false);
            }
		} else {
			Log.e("ContentPackageManager", "initConfiguration -> configuration was NULL!");
		}
	}


	/**
	 * Returns only packages that have a disclaimer. "718" also matches the families "981" and
	 * "c7nf", and "911" also matches "991" and "991turbo"; any other code must equal the family
	 * exactly. For example, model "911" includes a "991turbo" package that has a disclaimer. model
	 * must not be null.
	 */
	public synchronized List<DownloadPackage> getPackagesForModel(String model) {
		List<DownloadPackage> ret = new ArrayList<DownloadPackage>();

        for (DownloadPackage p : this.packagesByName.values()) {

            if (model.equals("718")) {
                if((p.modelFamily.equals("981") || p.modelFamily.equals("c7nf") || p.modelFamily.equals(model)) && p.hasDisclaimer()) {
                    ret.add(p);
                }
            } else if (model.equals("911")) {
                if((p.modelFamily.equals("991") || p.modelFamily.equals("991turbo") || p.modelFamily.equals(model)) && p.hasDisclaimer()) {
                    ret.add(p);
                }
            } else {
                if(p.modelFamily.equals(model) && p.hasDisclaimer()) {
                    ret.add(p);
                }
            }
        }
		
		return ret;
	}

	public List<DownloadPackage> getPackagesByState(
			DownloadState... downloadStates) {
		// Walks the packages in PIB order and keeps those whose current state is one of the given
		// states. A name missing from the map makes getPackageByName rebuild it. Passing no states
		// returns an empty list.
		List<DownloadPackage> ret = new LinkedList<DownloadPackage>();
		List<DownloadState> states = Arrays.asList(downloadStates);
		for (PibDownloadModelPackage mp : getPackageList()) {
			DownloadPackage dp = getPackageByName(mp.getName());
			if (dp != null && states.contains(dp.getState())) {
				ret.add(dp);
			}
		}
		return ret;
	}
	
	public synchronized void replacePackage(DownloadPackage dp, String name){
		// Only an existing entry is swapped; an unknown name is ignored rather than added, so the
		// map keeps matching packageList.
		if(packagesByName.containsKey(name)){
			packagesByName.put(name, dp);
		}
	}

	public void updatePib(PibUpdateListener listener) {
		// Allows at most one update per minute, based on "pg.lastpibupdate". For example, if the
		// last update ran at t, a call at t+30000 ms is only logged and the listener gets no
		// callback at all.
		long minTimeDiff = 1000 /* ms */* 60 /* sec */;
		long lastUpdate = PreferenceStore.getInstance().getLong(
				"pg.lastpibupdate");

		if (lastUpdate + minTimeDiff < System.currentTimeMillis()) {
			new PibUpdateTask(listener).execute();
		} else {
			Log.w("ContentPackageManager",
					"SKIPPING PIB-UPDATE! - last PibUpdate was less then 1 minute ago... ["
							+ new Date(lastUpdate) + "]");
		}
	}

	public synchronized DownloadPackage getPackageByName(final String name) {
        // A null or empty name gives null. A miss rebuilds the whole map from packageList before
        // looking again, so a name absent from the PIB costs a full rebuild on every call.
        if (name == null || name.length() <= 0) {
            return null;
        } else if (this.packagesByName.containsKey(name)) {
            return this.packagesByName.get(name);
        } else {
            // Unknown name: rebuild the package map and look again
            this.initPackages(false);
            return this.packagesByName.get(name);
        }
    }

    public String getModelDisplayName(String modelCode) {
        // Falls back to returning the code itself when no CarSelection exists for it.
        if(this.modelInfos == null) {
            this.loadModels();
        }
        if (this.modelInfos.containsKey(modelCode)) {
            CarSelection selection = modelInfos.get(modelCode);
            return selection.displayName;
        }
        return modelCode;
    }

    public void loadModels() {
        // Each model code needs an array resource named "model_" plus the code, with exactly four
        // entries. Entry 0 becomes the display name, and the resource ids at indexes 2, 1 and 3 go
        // to CarSelection, with -1 when absent. Arrays of any other length are skipped with a
        // warning.
        this.modelNames = context.getResources().getStringArray(R.array.porsche_models);
        this.modelInfos = new LinkedHashMap<String, CarSelection>();

        if (modelNames == null) {
            return;
        }

        for (String modelCode : modelNames) {
            int resourceId = context.getResources().getIdentifier("model_" + modelCode, "array", context.getPackageName());
            String[] stringInfos = context.getResources().getStringArray(resourceId);
            if (stringInfos != null && stringInfos.length == 4) {
                TypedArray typedArray = context.getResources().obtainTypedArray(resourceId);
                this.modelInfos.put(
                    modelCode,
                    new CarSelection(
                        modelCode,
                        stringInfos[0],
                        typedArray.getResourceId(2, -1),
                        typedArray.getResourceId(1, -1),
                        typedArray.getResourceId(3, -1)
                    )
                );
                // A TypedArray must be recycled once it has been read so the framework can reuse
                // it.
                typedArray.recycle();
            } else {
                Log.w("ContentPackageManager", "strings.xml contains invalid info");
            }
        }
    }

	/**
	 * Downloads and applies the PIB off the main thread. onPreExecute resolves downloadUrl on the
	 * main thread before doInBackground reads it. Calling cancel inside doInBackground makes
	 * AsyncTask run onCancelled instead of onPostExecute, so onSuccess is not called after a
	 * failure.
	 */
	class PibUpdateTask extends AsyncTask<Object, Void, Void> {
		private PibUpdateListener listener;
		private String downloadUrl;

		public PibUpdateTask(PibUpdateListener listener) {
			this.listener = listener;
		}

        @Override
		protected Void doInBackground(Object... params) {
			try {
				String currentEncodedPib = HttpUtils.fetchText(this.downloadUrl);
				// A null or empty response reports onFailure and cancels, so nothing cached or
				// stored is touched.
				if (currentEncodedPib == null || currentEncodedPib.length() <= 0) {
					if (this.listener != null) {
						this.listener.onFailure();
					}

                    Log.e(PibUpdateTask.class.toString(), "Failed to receive pib");
					this.cancel(true);
					return null;
				}

				Pib pib = null;
				try {
					pib = new Gson().fromJson(currentEncodedPib, Pib.class);
					// Clearing and reloading under the packageList lock keeps getPackageList from
					// copying a half-filled list.
					synchronized (packageList) {
                        packageList.clear();
                        loadPib(pib);
					}
					// The PIB is cached so that getPackageList can rebuild packageList after the
					// process restarts.
					PreferenceStore.getInstance().putString("pg.dlinfo.allmodels", new Gson().toJson(pib));
					PibDownloadModel[] modelArray = pib.getModels();
					for (PibDownloadModel m : modelArray) {
						final PibDownloadModelPackage[] mps = m.getPackages();
						for (PibDownloadModelPackage pp : mps) {
							boolean hasContentUrl = pp.getContentURL() != null;
							boolean hasWkd = pp.getWkd() != null;
							boolean hasName = pp.getName() != null;
							boolean hasVideoUrl = pp.getMovieURL() != null;

							// Package info is applied only when content URL, wkd, name and movie
							// URL are all present; other packages keep their previous info.
							boolean isValid = hasContentUrl && hasWkd
									&& hasName && hasVideoUrl;
							if (isValid) {
								// packageList was just refilled, so a name new to this PIB
								// triggers a map rebuild here and gets its own DownloadPackage.
								DownloadPackage dp = getPackageByName(pp
										.getName());
								if (dp != null) {
									dp.applyPackageInfo(pp, true);
									dp.saveState();
								}
							}
						}
					}

					try {
						// Das Disclaimer-Paket kopieren!
						PibLegalPackage legalPackage = pib.getLegalPackage();
						if (legalPackage != null) {
							int remoteVersion = legalPackage.getVersion();
							int localVersion = Integer
									.parseInt(PreferenceStore.getInstance()
											.getString(
													"pg.legalPackageVersion",
													"0"));
							// The stored version defaults to "0", so the first PIB with a legal
							// package always triggers a download.
							boolean versionChanged = remoteVersion > localVersion;
							boolean updateFiles = versionChanged;
							// Same version: only update when no disclaimer files exist for the language
							if (!versionChanged) {
								// When the versions match, files are fetched only if the
								// disclaimer folder has no file for the current language. For
								// example, with language "de", a file named legal_de.html counts.
								File dir = StorageManager.getInstance().getSubDir(
										"disclaimer");
								final String code = GTKApp.getLanguageCode();
								int disclaimerFiles = dir.list(
										new FilenameFilter() {
											@Override
											public boolean accept(File dir,
													String name) {
												String n = name.toLowerCase();
												return n.startsWith("legal_")
														&& n.endsWith(code + ".html");
											}
										}).length;
								updateFiles = disclaimerFiles <= 0;
							}

							if (updateFiles) {
								Log.v("ContentPackageManager", "Update disclaimer package..");
								try {
									// Downloads the package, checks it against the PIB hash, and
									// unpacks it into the disclaimer folder.
									HttpUtils.downloadAndVerify(legalPackage.getPackageURL(),
											legalPackage.getHash(),
											StorageManager.getInstance().getSubDir("disclaimer").getAbsolutePath());
								} catch (DownloadException e) {
									if (this.listener != null) {
										this.listener.onLegalPackageFailed();
									}

                                    Log.e(PibUpdateTask.class.toString(), "Failed to get legal package");
									this.cancel(true);
								}
								// A failed download keeps the old version, so the package is fetched again.
								if (!isCancelled()) PreferenceStore
										.getInstance()
										.putString(
												"pg.legalPackageVersion",
												String.valueOf(remoteVersion));
								// Logs whichever version is now stored, which is still the old one
								// after a failed download.
								EventLogger.getInstance().logEvent(
										EventType.SYSTEM,
										TrackingAction.Update,
										TrackingTarget.CONTENT,
										TrackingMessageEvent.DEFAULT,
										"'\"disclaimer\":\""
												+ PreferenceStore
														.getInstance()
														.getString(
																"pg.legalPackageVersion",
																"0")
												+ "\"'");
							}
						} else {
							Log.e("ContentPackageManager", "updateLegalPackages -> pibLegalPackage was NULL!");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						applyConfiguration(pib.getConfiguration());
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						// Observable ignores notifyObservers unless setChanged was called first.
						ContentPackageManager.this.setChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						// Observers are called on this background thread, not on the main thread.
						ContentPackageManager.this.notifyObservers();
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						// The raw PIB text is also handed to the notification manager.
						NotificationManager.getInstance().updateFromDownloads(currentEncodedPib);
					} catch (Exception e) {
						e.printStackTrace();
					}

					PreferenceStore pref = PreferenceStore.getInstance();
					long now = System.currentTimeMillis();
					SharedPreferences.Editor editor = pref.getEditor();
					// A failed legal package cancels the task and leaves the time unset, so a
					// retry is not skipped as too recent.
					if (!isCancelled()) editor.putLong("pg.lastpibupdate", now);
					editor.commit();
				} catch (Exception e) {
					// Any parse or apply failure logs the URL, size and raw text, reports
					// onFailure and cancels the task.
					Log.i("ContentPackageManager", "Exception processing/handling\r\nUrl: '"
									+ this.downloadUrl
									+ "'\r\nSize: "
									+ currentEncodedPib.length()
									+ "\r\nData: "
									+ currentEncodedPib);
					Log.i("ContentPackageManager", "OriginalTrace", e);

					if (pib != null) {
						Log.i("ContentPackageManager", "Pib DATA\r\nModel: '"
								+ pib.getModels()
								+ "'\r\nLegalData: '"
								+ pib.getLegalPackage()
								+ "'\r\nConfig: '"
								+ pib.getConfiguration() + "'");
					}

					if (this.listener != null) {
						this.listener.onFailure();
					}
					this.cancel(true);
				}
			} catch (Throwable ex) {
				// Anything escaping the inner handler, such as an exception thrown while logging,
				// is only printed.
				ex.printStackTrace();
			}
			return null;
		}

        @Override
		protected void onPostExecute(Void result) {
			try {
				super.onPostExecute(result);
				if (this.listener != null) {
					this.listener.onSuccess();
				}
				EventLogger.getInstance().logEvent(
						EventType.SYSTEM,
						TrackingAction.Update,
						TrackingTarget.CONTENT,
						TrackingMessageEvent.DEFAULT,
						"'\"pib\":\"" + this.downloadUrl + "\"'");
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}

        @Override
		protected void onPreExecute() {
			try {
				super.onPreExecute();
				this.downloadUrl = getPibUrl();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * For each PIB package, brings the stored DownloadState in line with disk and DownloadManager.
	 * The state checks run one after another on the same package and reread getState each time, so
	 * one block's change can be handled by a later block in the same pass. For example,
	 * InProgressContent can move to InProgressMovie and then be checked as a movie download.
	 */
	public void refreshDownloadStates() {
        long startTime = System.currentTimeMillis();

        for (PibDownloadModelPackage mp : this.getPackageList()) {
			try {
				DownloadPackage dp = this.getPackageByName(mp.getName());
				if(dp != null) {

                    if (dp.getState() == DownloadState.PGDownloadStateCompleted) {
                        File assetDir = dp.androidPathContent == null ? null : new File(dp.androidPathContent);
                        // Content counts as present only when its path is set, the folder exists
                        // and it holds at least one file.
                        boolean assetDirAvailable = !StringUtils.isBlank(dp.androidPathContent) && assetDir.exists() && assetDir.listFiles().length > 0;

                        if (!assetDirAvailable) {
                            Log.d("ContentPackageManager", mp.getName() + " changes to available");
                            dp.downloadState = DownloadState.PGDownloadStateAvailable;
                            dp.saveState();
                        }
                        // This check runs even after the package was moved back to Available
                        // above.
                        if (!dp.movieExists()) {
                            Log.d("ContentPackageManager", mp.getName() + " fullDelete videoNotFound");
                            dp.removeAllFiles();
                        }
                    }

                    if (dp.getState() == DownloadState.PGDownloadStateDeleting) {
                        Log.d("ContentPackageManager", mp.getName() + " status_deleting");
                        PendingDownloadTask task = new PendingDownloadTask(dp);
                        task.execute(Action.PENDING_DELETE);
                    }

                    if (dp.getState() == DownloadState.PGDownloadStateInProgressContent) {
                        // Check if the archive download is still in progress
                        Integer downloadStatus = DownloadHelper.getInstance().getDownloadStatus(dp.name, DownloadHelper.DownloadType.ContentPackage);

                        // A null status means DownloadManager has no record for this package. The
                        // presence of the zip file then decides between a full delete and moving
                        // on to the movie.
                        if (downloadStatus == null) {
                            // Test if there is a zip file in the content folder
                            boolean assetArchiveExists = !StringUtils.isBlank(dp.androidPathContent) && (new File(dp.androidPathContent, dp.name + ".zip")).exists();
                            if (!assetArchiveExists) {
                                Log.d("ContentPackageManager", mp.getName() + " noContentZipOnDevice --> fullDelete");
                                dp.removeAllFiles();
                            } else {
                                Log.d("ContentPackageManager", mp.getName() + " change state InProgressMovie");
                                dp.downloadState = DownloadState.PGDownloadStateInProgressMovie;
                                dp.saveState();
                            }
                        } else if (downloadStatus == DownloadManager.STATUS_FAILED) {
                            Log.d("ContentPackageManager", mp.getName() + " download failed, startDownload");
                            dp.enqueueDownload(dp.getAllowedNetwork(),DownloadHelper.DownloadType.ContentPackage, -1);
                        } else if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                            // The content folder is taken from the file DownloadManager wrote, and
                            // PendingDownloadTask then does the unzip.
                            String filename = DownloadHelper.getInstance().getLocalPath(dp, DownloadHelper.DownloadType.ContentPackage);
                            File file = new File(filename);
                            dp.androidPathContent = file.getParent();
                            Log.d("ContentPackageManager", mp.getName() + " PendingDownloads pending to unzip content");
                            PendingDownloadTask task = new PendingDownloadTask(dp);
                            task.execute(Action.PENDING_CONTENT);
                        }
                    }

                    if (dp.getState() == DownloadState.PGDownloadStateUnziping) {
                        // The network setting is stored as a string with default "2" and parsed
                        // back to an integer. A non-numeric value throws, and the per-package
                        // catch absorbs it.
                        String allowedNetwork = PreferenceStore.getInstance().getString(dp.name + "_allowedNetwors", "2");
                        PostProcessZipTask task = new PostProcessZipTask(dp, Integer.valueOf(allowedNetwork));
                        task.execute();
                    }

                    if (dp.getState() == DownloadState.PGDownloadStateInProgressMovie) {
                        // Check if the movie file download is still in progress
                        Integer downloadStatus = DownloadHelper.getInstance().getDownloadStatus(dp.name, DownloadHelper.DownloadType.MovieFile);

                        // With no DownloadManager record, the package becomes Completed if the
                        // movie file exists. Otherwise it is fully deleted only when a
                        // DownloadManager video id is stored, and the state is left as it is when
                        // none is.
                        if(downloadStatus == null) {
                            boolean videoMovieExists = dp.movieExists();
                            if(videoMovieExists) {
                                Log.d("ContentPackageManager", mp.getName() + " change stateCompleted");
                                dp.downloadState = DownloadState.PGDownloadStateCompleted;
                                dp.saveState();
                            }
                            else if (dp.androidDMVideoId != null) {
                                Log.d("ContentPackageManager", mp.getName() + " noVideoDevice no AndroidDMVideoId fullDelete");
                                dp.removeAllFiles();
                            }

                        } else if(downloadStatus == DownloadManager.STATUS_FAILED) {
                            Log.d("ContentPackageManager", mp.getName() + " download failed, startLoadingMovie");
                            dp.enqueueMovieDownload(dp.getAllowedNetwork());
                        } else if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                            Log.d("ContentPackageManager", mp.getName() + " PendingDownloadsTask Pending rename movie");
                            String filename = DownloadHelper.getInstance().getLocalPath(dp, DownloadHelper.DownloadType.MovieFile);
                            File file = new File(filename);
                            // The movie folder is taken from the file DownloadManager wrote before
                            // the rename task starts.
                            dp.androidPathVideo = file.getParentFile().getAbsolutePath();
                            PendingDownloadTask task = new PendingDownloadTask(dp);
                            task.execute(Action.PENDING_MOVIE);
                            // The state is set to Completed right after the rename task is
                            // started, without waiting for it to finish.
                            dp.downloadState = DownloadState.PGDownloadStateCompleted;
                            dp.saveState();
                        }
                    }
                }
			} catch (Throwable ex) {
				// An error affects only the current package; the loop goes on with the next one.
				ex.printStackTrace();
			}
		}
        Log.d("ContentPackageManager", "readAllDownloads took: " + (System.currentTimeMillis() - startTime) + "ms");
    }

	public void deletePackage(String downloadPackageName) {

		// Cancels any DownloadManager downloads by their stored ids, then removes the files and
		// persists the state. An unknown name does nothing beyond the map rebuild done by
		// getPackageByName.
		DownloadPackage downloadPackage = this.getPackageByName(downloadPackageName);
		if(downloadPackage != null) {

			// cancel all downloads
			DownloadHelper downloadHelper = DownloadHelper.getInstance();
			if(downloadPackage.androidDMContentId != null) {
				downloadHelper.cancelDownloads(new long[]{downloadPackage.androidDMContentId.longValue()});
			} if(downloadPackage.androidDMVideoId != null) {
				downloadHelper.cancelDownloads(new long[]{downloadPackage.androidDMVideoId.longValue()});
			}

			// remove all files belonging to this package
			downloadPackage.removeAllFiles();
			downloadPackage.saveState();
		}
	}
	
	public Bitmap getBitmap(String bmpName){
		// Checks BitmapCache first, then decodes the drawable of the same name through
		// StorageManager. getIdentifier yields 0 for a name with no drawable.
		Bitmap result = BitmapCache.getInstance().getBitmap(bmpName);
		if(result != null) return result;
		int resId = context.getResources().getIdentifier(bmpName, "drawable", context.getPackageName());
        return StorageManager.getInstance().decodeResource(resId, 1);
	}

	public List<PibDownloadModelPackage> getPackageList() {
        // Fills packageList from the cached PIB JSON when it is empty. Any failure is printed and
        // null is returned.
        try {
            synchronized (this.packageList) {
                if (this.packageList.size() == 0) {
                    String currentEncodedPib = PreferenceStore.getInstance().getString("pg.dlinfo.allmodels", "");
                    loadPib(new Gson().fromJson(currentEncodedPib, Pib.class));

                }
                // A copy, so a catalogue update may clear and refill the list while callers iterate.
                return new ArrayList<PibDownloadModelPackage>(this.packageList);
            }
        } catch(Throwable t){
            t.printStackTrace();
            return null;
        }
	}
}
