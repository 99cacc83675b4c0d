package de.garvatia.gtk.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import de.garvatia.AppApplication;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.PreferenceStore;
import de.garvatia.gtk.data.pib.DownloadModelPackage;
import de.garvatia.gtk.data.pib.PibDownloadModelPackage;
import de.garvatia.gtk.model.DownloadItem;
import de.garvatia.gtk.model.NamedZipDownloadItem;
import de.garvatia.gtk.model.PathDownloadItem;
import de.garvatia.gtk.model.ZipDownloadItem;
import de.garvatia.gtk.util.HttpUtils;
import de.garvatia.gtk.util.StorageManager;
import de.garvatia.gtk.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal representation of a package to download.
 * 
 */
public final class DownloadPackage {
    private final String logTag = "ContentPackage";
    private final String connectPibName = "connect.pib";
    private final String marketingClipsName = "marketing_clips.pib";

    /**
     * unique name e.g. 980cks-2012; the part before '-' is the model family.
     */
    public String name;

    /** sub label of the package */
    public String sublabel;

    /**
     * url pattern of the online picture service for a vin
     */
    public String pictureServiceVinPattern;

    /** url to content package */
    String contentUrl;

    /** url to movie package */
    String movieUrl;

    /** wkd code */
    public String wkdCode;

    /**
     * model family, the part of the name before '-'
     */
    public String modelFamily;

    /**
     * model name, initially the model family
     */
    public String modelName;

    /** model year e.g. 2013 */
    public String modelYearText;

    /**
     * model key, the model name with a "_legacy" suffix for older model years
     */
    public String modelKey;

    /** current download state */
    public DownloadState downloadState;

    /**
     * state that is being saved asynchronously, null if no save is pending
     */
    transient DownloadState pendingState = null;

    /** system can handle psa clips on this platform */
    private boolean psaSupport = false;

    /** installed version of the package */
    public int version;

    /** version of the package available online */
    private int availableVersion;

    /** size for diskusage */
    int displaySize;

    /** android specific download service id */
    public Long androidDMContentId = null;

    /** android specific download service id */
    public Long androidDMVideoId = null;

    /** android specific download service id */
    Long androidDMConnectServiceId = null;

    /** path to zipped content directory */
    public String androidPathContent;

    /** separate path to video content */
    String androidPathVideo;

    /** service package definitions from connect service pib */
    public ConnectService[] connectServices = null;

    /** download url for connect service pib */
    String connectUrl;

    /** cached file reference to connect service pib */
    private File connectPibFile = null;

    /** download url for marketing clips pib */
    String marketingClipsUrl;

    /** details of marketing clips or null if none */
    public MarketingClip[] marketingClips = null;

    /** cached file reference to marketing clips pib */
    private File marketingClipsFile = null;

    /**
     * For this package: super type constructor. This will check if the package
     * exists in preferences and initializes the downloadState accordingly.
     * 
     * @param pdmp
     *            package descriptor that holds the important urls
     * @param fromDisk
     *            if true the saved state is loaded asynchronously, otherwise synchronously
     */
    public DownloadPackage(PibDownloadModelPackage pdmp, boolean fromDisk) {
        name = pdmp.getName();
        // The name must contain '-': indexOf returns -1 otherwise and substring throws before any
        // state is loaded. For "980cks-2012" the family is "980cks".
        modelFamily = name.substring(0, name.indexOf("-"));
        int modelYear = pdmp.getModelYear();
        modelName = name.substring(0, name.indexOf("-"));
        modelYearText = String.valueOf(modelYear);
        modelKey = modelName;
        // Only these model families get the "_legacy" key, each below its own cutoff year. For
        // example, "911" with model year 2016 becomes "911_legacy", while 2017 keeps "911".
        if ((modelKey.equals("911") || modelKey.equals("991turbo")) && modelYear < 2017) modelKey = (modelKey + "_legacy");
        else if (modelKey.equals("e2") && modelYear < 2015) modelKey = (modelKey + "_legacy");
        else if (modelKey.equals("g1") && modelYear < 2017) modelKey = (modelKey + "_legacy");
        try {
        	if (fromDisk) {
	        	// This placeholder state tells getState that the real value is still being read in
	        	// the background. Any caller of getState before the task finishes forces a
	        	// synchronous read instead.
	        	downloadState = DownloadState.PGDownloadStateLoadFromDiskAsync;
	        	LoadStateTask t = new LoadStateTask(this);
	    		t.execute();
        	} else {
        		// The synchronous path leaves downloadState set to the stored value before the
        		// constructor returns.
        		loadStateFromDisk();
        	}        	
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Check if the ZIP file containing the package is missing. This can happen
     * in rare cases and needs special handling. The content has already been
     * moved to its destination and so it can only be reloaded.
     * 
     * @return true if ZIP is missing
     */
    public boolean isMovieZipMissing() {
        // The check only applies in states where the content is already unpacked. In those states
        // a missing ZIP means the package can only be downloaded again.
        return (this.downloadState == DownloadState.PGDownloadStateInProgressMovie ||
                this.downloadState == DownloadState.PGDownloadStateCompleted ||
                this.downloadState == DownloadState.PGDownloadStateMoviePaused) && !this.getZipFile().exists();
    }

    /**
     * Check if the movie exists in the video path, either as movie.mp4 or as movie directory.
     * 
     * @return true if the movie exists
     */
    public final boolean movieExists() {
        boolean exists;
        if (!StringUtils.isBlank(this.androidPathVideo)) {
            // movie.mp4 takes precedence. The movie directory is checked only when that file is
            // absent.
            exists = new File(this.androidPathVideo, "movie.mp4").exists();
            if (!exists) {
                return new File(this.androidPathVideo + "/movie").isDirectory();
            }
        } else {
            exists = false;
        }
        return exists;
    }

    /**
     * Determine if the package is already completely finished.
     * 
     * @return true if everything is finished
     */
    public boolean isCompleted() {
        return this.downloadState == DownloadState.PGDownloadStateCompleted;
    }

    /**
     * Get the ZIP file that this package will be installed from.
     * 
     * @return ZIP file
     */
    public File getZipFile() {
        // The ZIP file is named after the package and lives directly inside androidPathContent,
        // for example "<content>/980cks-2012.zip".
        return new File(this.androidPathContent + File.separator + this.name + ".zip");
    }

    /**
     * Check if a faq file exists in the packages directory
     * 
     * @return true if the faq file exists
     */
    public static boolean hasFaq() {
        File downloadPackagesDirectory = StorageManager.getInstance().getPackagesDir();
        try {
            return (new File(downloadPackagesDirectory.getAbsolutePath() + File.separator + "faq.json")).exists();
        } catch (NullPointerException e) {
            Log.e("hasFAQ", e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * @return display size text e.g. 68040 ... "68MB".
     */
    public String getSizeText() {
        // Integer division by 1,000,000 truncates, so 68,040,000 gives "68 MB" and anything below
        // 1,000,000 gives "0 MB". A size of zero or less gives an empty string.
        return this.displaySize > 0 ? this.displaySize / 1000000 + " MB" : "";
    }

    /**
     * @return the download state; loads from preferences store if necessary
     */
    public DownloadState getState() {
        // Only the async placeholder is resolved here. Any other state, including null, is
        // returned as is.
        if (this.downloadState != null && this.downloadState.equals(DownloadState.PGDownloadStateLoadFromDiskAsync)) {
            if (this.pendingState != null) {
                // A save queued before the load finished holds the newer state, so it is preferred
                // over rereading preferences.
                this.downloadState = this.pendingState;
            } else {
                Log.d(logTag, "ReReadState from Disk");
                this.loadStateFromDisk();
            }
        }
        return this.downloadState;
    }

    /**
     * @return reference to pib file or null if the directory was not available
     */
    public File getConnectPibFile() {
        // The file reference is built once and cached. If it stays null because the directory
        // lookup failed, the next call tries again.
        if (this.connectPibFile == null)
            try {
                String settingsDirectory = StorageManager.getInstance().getSubDir(this.name) + File.separator + "connect" + File.separator;
                // settingsDirectory already ends in a separator, so the resulting path contains a
                // doubled separator.
                this.connectPibFile = new File(settingsDirectory + File.separator + this.connectPibName);
            } catch (NullPointerException e) {
                Log.e("getConnectServicePib", e.getLocalizedMessage());
            }
        return this.connectPibFile;
    }

    /**
     * @return reference to marketing clips pib file
     */
    public File getMarketingClipsFile() {
        if (this.marketingClipsFile == null) {
            String settingsDirectory = this.getMarketingDir();
            // The reference is cached after the first call, so it keeps pointing at the directory
            // that was current then.
            this.marketingClipsFile = new File(settingsDirectory + File.separator + this.marketingClipsName);
        }
        return this.marketingClipsFile;
    }

    /**
     * @return marketing clips dir
     */
    private String getMarketingDir() {
        return StorageManager.getInstance().getSubDir(this.name) + File.separator + "marketing" + File.separator;
    }

    /**
     * Collect file paths and start asynchronous removal
     */
    public void removeAllFiles() {
        File removeFiles = null;
        boolean isFileForDeletionPrepared = false;

        if (!StringUtils.isBlank(this.androidPathContent)) {
            removeFiles = new File(this.androidPathContent);
            if (removeFiles.exists()) {
                // Renaming to "<path>.delete" detaches the folder at once. The path can then be
                // reused while the background thread deletes the renamed copy.
                File removeFilesHelper = new File(removeFiles.getAbsolutePath() + ".delete");
                isFileForDeletionPrepared = removeFiles.renameTo(removeFilesHelper);
            }
        }

        // create a background thread to delete files
        PackageFileRemover removeFileThread =
                new PackageFileRemover(this, "RemoveAllFilesFromFS_" + this.name + " [" + this.androidPathContent + "]",
                        isFileForDeletionPrepared);
        removeFileThread.start();

        // Update Model
        this.downloadState = DownloadState.PGDownloadStateAvailable;
        this.androidDMContentId = null;
        this.androidDMVideoId = null;
        this.androidDMConnectServiceId = null;
    }

    /**
     * @return allowed network types for downloads of this package, 2 if not set
     */
    public int getAllowedNetwork() {
        // The key spelling "_allowedNetwors" must stay as is, or stored values are no longer
        // found. A stored non-numeric value throws NumberFormatException.
        return Integer.valueOf(PreferenceStore.getInstance().getString((this.name + "_allowedNetwors"), "2"));
    }

    /**
     * cancel the movie download
     */
    public void cancelMovieDownload() {
        if (this.androidDMVideoId != null) {
            DownloadHelper.getInstance().cancelDownload(this.androidDMVideoId);
        }
    }

    /**
     * @return space necessary in bytes for download and unpacking
     */
    public long getRequiredSpace() {
        //always need displaySize bytes for download
        long requiredSpace = this.displaySize;
        //additional bytes are needed to unpack
        requiredSpace += this.displaySize/2;
        return requiredSpace;
    }

    /**
     * @return path to the expected disclaimer html file
     */
    public String getDisclaimerPath() {
        return StorageManager.getInstance().getSubDir("disclaimer").getAbsolutePath() +
                System.getProperty("file.separator") +
                "legal_" + this.name + ".html";
    }
    public boolean hasDisclaimer() {
        return new File(this.getDisclaimerPath()).exists();
    }
    /**
     * @return true, if the package has a connect service url
     */
    public boolean hasConnectUrl() { return this.connectUrl != null; }

    /**
     * @return true, if the package has marketing url
     */
    public boolean hasMarketingUrl() { return this.marketingClipsUrl != null; }

    public boolean hasPsaSupport() { return this.psaSupport; }

    /**
     * Enqueue the movie download.
     * 
     * @param allowedNetwork
     *            network types allowed for the download
     */
    public final void enqueueMovieDownload(int allowedNetwork) {
        // -1 is passed as the service index because only ConnectServicePackage reads it.
        enqueueDownload(allowedNetwork, DownloadHelper.DownloadType.MovieFile, -1);
    }

    /**
     * Enqueue a download of the given type at the download manager.
     * 
     * @param allowedNetwork
     *            network types allowed for the download
     * @param type
     *            type of the download
     * @param serviceIndex
     *            index of the connect service, only used for connect service packages
     */
    public final void enqueueDownload(int allowedNetwork, DownloadHelper.DownloadType type, int serviceIndex) {
        DownloadItem item = null;
        Uri uri;
        switch (type) {
            case ContentPackage:
                if (this.contentUrl != null) {
                    item = new ZipDownloadItem();
                    uri = Uri.parse(this.contentUrl);
                    if (this.connectUrl != null) {
                        // Connect and marketing data are refreshed alongside the content. Null
                        // context and callbacks mean no receivers are registered.
                        syncAsync(null, null, null);
                    }
                    // The available version is recorded as installed as soon as the download is
                    // enqueued, not when it completes.
                    this.version = this.availableVersion;
                    // Two saves are queued here. The second sets pendingState to the in-progress
                    // state, so the newest state wins in getState.
                    saveState();
                    this.downloadState = DownloadState.PGDownloadStateInProgressContent;
                    saveState();
                    break;
                }
                // With no URL, item stays null and nothing is enqueued. The state is also left
                // unchanged.
                uri = null;
                break;
            case MovieFile:
                if (this.movieUrl != null) {
                    item = new PathDownloadItem();
                    uri = Uri.parse(this.movieUrl);
                    break;
                }
                uri = null;
                break;
            case ConnectServicePackage:
                // serviceIndex must be a valid index into connectServices, and connectServices
                // must be non-null. Otherwise this throws.
                item = new NamedZipDownloadItem(this.connectServices[serviceIndex].getName());
                uri = Uri.parse(this.connectServices[serviceIndex].getPackageUrl());
                break;
            default:
                uri = null;
                break;
        }
        if (item != null) {
            item.allowedNetworks = allowedNetwork;
            item.uri = uri;
            item.url = ((GTKApp) AppApplication.getAppContext()).getContentManager().getModelDisplayName(this.modelFamily);
            item.title = this.name;
            Long downloadId = DownloadHelper.getInstance().enqueueDownload(item);
            // If enqueueing fails (Long.MIN_VALUE), no id is stored and no state is saved. The log
            // line still reports the attempt.
            if (downloadId != Long.MIN_VALUE) {
                switch (type) {
                    case ContentPackage:
                        this.androidDMContentId = downloadId;
                        break;
                    case MovieFile:
                        this.androidDMVideoId = downloadId;
                        break;
                    case ConnectServicePackage:
                        this.androidDMConnectServiceId = downloadId;
                        break;
                    default:
                        break;
                }
                saveState();
            }
            Log.d(logTag, "Package " + this.name + " type: " + type + " has beeen enqueed with DM id: " + downloadId);
        }
    }

    /**
     * Download connect service and marketing clips pibs in a background thread.
     * 
     * @param context
     *            context used to register for connect service notifications
     * @param onFinished
     *            posted to the main thread when finished
     * @param onConnectReady
     *            posted to the main thread when a connect service is ready
     */
    public final void syncAsync(Context context, Runnable onFinished, Runnable onConnectReady) {
        // This returns early when neither a connect URL nor a marketing URL is set, so no thread
        // is started.
        if (!hasConnectUrl() && !hasMarketingUrl()) {
            return;
        }
        // The URLs are copied into the runnable now. Later changes to the fields do not affect a
        // sync that is already running.
        new Thread(new SyncRunnable(context, this.connectUrl, this.marketingClipsUrl, onFinished, onConnectReady)).start();
    }
    
    /**
     * Returns false only when the server returns no text. A write failure is logged and still
     * counts as success.
     */
    static boolean downloadToFile(String url, File local) {
        boolean success = true;

        String text = null;
        if (local.exists()) {
            TimeZone gmt = TimeZone.getTimeZone("GMT");
            // "en_US_POSIX" is not a valid BCP 47 tag for forLanguageTag. English weekday and
            // month names are needed for HTTP dates.
            Locale locale = Locale.forLanguageTag("en_US_POSIX");
            Calendar cal = Calendar.getInstance(gmt, locale);
            // HTTP dates are in GMT; the calendar's zone does not affect format(cal.getTime()).
            SimpleDateFormat rfcFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", locale);
            rfcFormat.setTimeZone(gmt);
            cal.setTimeInMillis(local.lastModified());

            // synchronously update from server
            BasicHeader ifModifiedSinceHeader = new BasicHeader("If-Modified-Since", rfcFormat.format(cal.getTime()));
            // When the file already exists, only newer content is fetched. A null result, taken
            // here as not modified, keeps the local copy.
            text = HttpUtils.fetchString(url, new BasicHeader[] { ifModifiedSinceHeader });
        } else text = HttpUtils.fetchText(url);

        if (text != null) {
            PrintWriter out = null;
            try {
                if (!local.getParentFile().exists()) {
                    local.getParentFile().mkdirs();
                }
                out = new PrintWriter(local);
                out.print(text);
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) out.close();
                if (local != null) {
                    try {
                        // The modification time is set to now, not the server time, so the next
                        // If-Modified-Since sends the time of the last fetch.
                        local.setLastModified(System.currentTimeMillis());
                    } catch (Throwable e) {
                        // failing to update the modification date is ignored
                        e.printStackTrace();
                    }
                }
            }
            Log.i("ContentPackage", "Finished donwload for connect service PIB");
        } else {
            success = false;
        }

        return success;
    }

    // private methods
    /**
	 * Set package model properties from package descriptor. If skipWhileRunning
	 * is true, download related properties are not copied while a download is running.
	 */
	final void applyPackageInfo(PibDownloadModelPackage pdmp, boolean skipWhileRunning) {
        // Descriptors for other packages are ignored. A null name also leaves this package
        // untouched.
        if (pdmp.getName() != null && pdmp.getName().equals(this.name)) {
            boolean isRunningDownload = this.downloadState == DownloadState.PGDownloadStateInProgressContent
						|| this.downloadState == DownloadState.PGDownloadStateUnziping
						|| this.downloadState == DownloadState.PGDownloadStateInProgressMovie
						|| this.downloadState == DownloadState.PGDownloadStateContentPaused
						|| this.downloadState == DownloadState.PGDownloadStateMoviePaused;
        	// With skipWhileRunning set, URLs, ids, paths, size and version are frozen while
        	// content or a movie is downloading or paused. The wkd code and model name are still
        	// updated.
        	if (!skipWhileRunning || !isRunningDownload) {
                // Each field is overwritten only when the descriptor has a non-null value, so a
                // partial descriptor keeps existing values.
                if (pdmp.getContentURL() != null) {
                    this.contentUrl = pdmp.getContentURL();
                }
                if (pdmp.getMovieURL() != null) {
                    this.movieUrl = pdmp.getMovieURL();
                }
                if (pdmp.getConnectURL() != null) {
                    this.connectUrl = pdmp.getConnectURL();
                }
                if (pdmp.getPictureServiceVINPattern() != null) {
                    this.pictureServiceVinPattern = pdmp.getPictureServiceVINPattern();
                }

                // PSA support is always overwritten, unlike the null-guarded fields.
                this.psaSupport = pdmp.hasPsaSupport();
                
                if (pdmp.getMarketingClipsURL() != null) {
                    this.marketingClipsUrl = pdmp.getMarketingClipsURL();
                }
 
                if (pdmp.getSublabel() != null) {
                    this.sublabel = pdmp.getSublabel();
                }

        		// Only descriptors restored from preferences carry download ids and local paths.
        		if (pdmp instanceof DownloadModelPackage) {
        			final DownloadModelPackage dmp = (DownloadModelPackage) pdmp;
        			if (dmp.getAndroidDMContentId() != null) {
                        this.androidDMContentId = dmp.getAndroidDMContentId();
                    }
                    if (dmp.getAndroidDMVideoId() != null) {
                        this.androidDMVideoId = dmp.getAndroidDMVideoId();
                    }
                    if (dmp.getAndroidDMConnectServiceId() != null) {
                        this.androidDMConnectServiceId = dmp.getAndroidDMConnectServiceId();
                    }
                    if (dmp.getAndroidPathContent() != null) {
                        this.androidPathContent = dmp.getAndroidPathContent();
                    }
                    if (dmp.getAndroidPathVideo() != null) {
                        this.androidPathVideo = dmp.getAndroidPathVideo();
                    }
        		}

                if (pdmp.getDisplaySize() != null) {
                    this.displaySize = pdmp.getDisplaySize();
                }
                
                //version of the package available online
                if (pdmp.getVersion() != null) {
                    // When loading from disk this also receives the saved installed version;
                    // loadStateFromDisk restores the version field from it.
                    this.availableVersion = pdmp.getVersion();
                } else if (this.availableVersion == 0) {
                    // versions start with 1
                    this.availableVersion = 1;
                }
            }
            if (pdmp.getWkd() != null) {
                this.wkdCode = pdmp.getWkd();
            }
            if (pdmp.getModelName() != null) {
                this.modelName = pdmp.getModelName();
            }
        }
    }

	/**
	 * Parse the connect service pib and register the updated package.
	 * 
	 * @return the parsed services or null on error
	 */
	public final ConnectService[] parseConnectServices(String json) {
        try {
            Gson gson = new Gson();
	        JSONObject root = new JSONObject(json);
	        JSONArray services = root.getJSONArray("services");
	        
	        this.connectServices = gson.fromJson(services.toString(), ConnectService[].class);
	        
	        // init binds each service to this package name before the package is registered.
	        for (int i=0; i < this.connectServices.length; ++i) {
	        	this.connectServices[i].init(this.name);
	        }
    	    ContentPackageManager downloadController = ((GTKApp) AppApplication.getAppContext()).getContentManager();
	        // This runs on the sync thread and re-registers the package so consumers see the new
	        // services.
	        downloadController.replacePackage(this, this.name);

        } catch (Throwable e) {
        	e.printStackTrace();
        	// On any parse failure this returns null, but connectServices may already hold the new
        	// array.
        	return null;
        }
        return this.connectServices;
	}

    public final void parseMarketingClips(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONArray clips = root.getJSONArray("marketingclips");
            
            // The array length equals the clip count, but entries may stay without a thumbnail. A
            // failed thumbnail download sets an entry to null.
            this.marketingClips = new MarketingClip[clips.length()];
            for (int i=0; i<clips.length(); ++i) {
                JSONObject clipRaw = clips.getJSONObject(i); 
                // Every field is required. A missing key throws JSONException and abandons the
                // remaining clips, leaving the array partly filled.
                this.marketingClips[i] = new MarketingClip(
                        clipRaw.getString("name"),
                        clipRaw.getString("title"),
                        clipRaw.getLong("lastModified"),
                        URI.create(clipRaw.getString("thumb")),
                        URI.create(clipRaw.getString("video")),
                        clipRaw.getInt("videoDuration"));
    
                // This copy of i is effectively final, so the thread below can capture it.
                int clipIndex = i;
                // loading and store image if necessary
                final File thumbFile = new File(this.getMarketingDir()+ this.marketingClips[clipIndex].getTitle() + ".png");
                // Clips whose thumbnail path resolves outside the marketing directory keep no
                // thumbnail file and are skipped.
                if (!isInsideDir(new File(this.getMarketingDir()), thumbFile)) {
                    continue;
                }
                this.marketingClips[clipIndex].setThumbFile(thumbFile);
                if (!thumbFile.exists()) {
                    // The thumbnail downloads on its own thread, so setThumbBitmap may happen
                    // after this method returns.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                try {
                                    Bitmap thumb = HttpUtils.downloadBitmap(marketingClips[clipIndex].getThumbUri().toString(),
                                            thumbFile);
                                    marketingClips[clipIndex].setThumbBitmap(thumb);
                                } catch (IOException e) {
                                    // A partial file is removed so the next parse retries the
                                    // download instead of decoding a broken image.
                                    if (thumbFile.exists()) thumbFile.delete();
                                    marketingClips[clipIndex] = null;
                                    e.printStackTrace();
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    this.marketingClips[clipIndex].setThumbFile(thumbFile);
                    this.marketingClips[clipIndex].setThumbBitmap(BitmapFactory.decodeFile(thumbFile.getAbsolutePath()));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // A trailing separator is enforced so "/a/marketing2" is not counted as inside
            // "/a/marketing".
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Downloads the connect service pib, the marketing clips pib and the faq file.
     */
    private final class SyncRunnable implements Runnable {
        private Context context = null;
        private String connectPibUrl = null;
        private String marketingUrl = null;
        private Runnable onFinished = null;
        private Runnable onConnectReady = null;

        public SyncRunnable(final Context context, final String connect, final String marketing, final Runnable onFinished, final Runnable onConnectReady) {
            super();
            this.context = context;
            this.connectPibUrl = connect;
            this.marketingUrl = marketing;
            this.onFinished = onFinished;
            this.onConnectReady = onConnectReady;
        }
        /**
         * The steps run in order: connect, marketing, FAQ, then onFinished. An exception in any
         * step skips the rest, including onFinished.
         */
        public final void run() {
            try {
                if (this.connectPibUrl != null) {
                    boolean connectPibSuccess = downloadToFile(this.connectPibUrl, getConnectPibFile());
                    if (connectPibSuccess) {
                        // A null result from parseConnectServices makes services.length throw and
                        // aborts the whole run.
                        ConnectService[] services = parseConnectServices(StorageManager.getInstance().readFile(getConnectPibFile()));
                        for (int i = 0; i < services.length; i++) {
                            if (services[i].isAutoDownload())
                            {
                                BroadcastReceiver connectReceiver = null;
                                if (this.context != null && this.onConnectReady != null) {
                                    connectReceiver = new ReadyReceiver(this.onConnectReady);
                                    // Each auto-download service gets its own receiver, keyed by
                                    // the action "DOWNLOAD_INFO_<service name>".
                                    IntentFilter f = new IntentFilter("DOWNLOAD_INFO_" + services[i].getName());
                                    this.context.registerReceiver(connectReceiver, f);
                                }
                                // This runs on the sync thread and also saves state through
                                // enqueueDownload.
                                enqueueDownload(getAllowedNetwork(), DownloadHelper.DownloadType.ConnectServicePackage, i);
                            }

                        }
                    }
                }

                if (this.marketingUrl != null) {
                    boolean hasMarketing = downloadToFile(this.marketingUrl, getMarketingClipsFile());
                    if (hasMarketing) {
                        parseMarketingClips(StorageManager.getInstance().readFile(getMarketingClipsFile()));
                    }
                }

                File downloadPackagesDirectory = StorageManager.getInstance().getPackagesDir();
                File packageFaq = new File(downloadPackagesDirectory.getAbsolutePath() + File.separator + "faq.json");
                // The FAQ is shared by all packages and fetched only when absent. It is never
                // refreshed once stored.
                if (!packageFaq.exists()) {
                    // load the FAQ from the url stored in the preferences
                    String faqUrl = null;
                    PreferenceStore prefs = PreferenceStore.getInstance();
                    faqUrl = prefs.getString("pg.faq.url", null);
                    if (faqUrl != null && !(faqUrl.equals(""))) {
                        String faq = HttpUtils.fetchText(faqUrl);
                        if (faq != null) {
                            PrintWriter out = null;
                            try {
                                // The parent directory is not created here. If the packages
                                // directory is missing, the FileNotFoundException is only logged.
                                out = new PrintWriter(packageFaq);
                                out.print(faq);
                                out.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (out != null) out.close();
                            }
                        }
                    }
                }

                if (this.onFinished != null) {
                    // onFinished always runs on the main thread, after the background work above.
                    new Handler(Looper.getMainLooper()).post(this.onFinished);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Async Task used to load state from package store
     * 
     */
    private static final class LoadStateTask extends AsyncTask {
        private DownloadPackage owner = null;

        public LoadStateTask(DownloadPackage pkg) {
            super();
            owner = pkg;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // This runs on an AsyncTask worker, so downloadState and the fields set by
            // applyPackageInfo change off the main thread.
            owner.loadStateFromDisk();
            return null;
        }
    }

    /**
     * Load State from Preferences Helperfunction for loadState Async Task
     *
     */
    final void loadStateFromDisk() {
        try {
            String stateKey = "pg.dl." + this.name;
            String infoKey = "pg.dlinfo." + this.name;
            PreferenceStore prefs = PreferenceStore.getInstance();
            // A missing key reads as "0", which maps to Invalid and then to Available. A
            // non-numeric value throws, is caught below, and leaves the state unchanged.
            DownloadState dlState = DownloadState.fromCode("" + prefs.getString(stateKey, "0"));

            if (dlState == DownloadState.PGDownloadStateInvalid) {
                dlState = DownloadState.PGDownloadStateAvailable;
            }

            this.downloadState = dlState;

            String info = prefs.getString(infoKey, "");
            if (!StringUtils.isBlank(info)) {
                Gson gson = new Gson();
                DownloadModelPackage dmp = gson.fromJson(info, DownloadModelPackage.class);
                // skipWhileRunning is false, so the stored download ids and paths are always
                // restored.
                applyPackageInfo(dmp, false);
                // The saved version is the installed one (SaveStateTask).
                if (dmp.getVersion() != null) this.version = dmp.getVersion();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Saves the current package state to the preference store asynchronously.
     */
    public final void saveState() {
        try {
        	// pendingState makes this state visible to getState before the background write
        	// completes.
        	this.pendingState = this.downloadState;
        	SaveStateTask s = new SaveStateTask(this);
        	s.execute();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static final class SaveStateTask extends AsyncTask {
        private DownloadPackage owner = null;

        public SaveStateTask(DownloadPackage pkg) {
            super();
            owner = pkg;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // This calls the task's own saveState, not the package method, so there is no
            // recursion.
            saveState();
            return null;
        }

        public final void saveState() {
            try {

                PreferenceStore prefs = PreferenceStore.getInstance();
                String stateKey = "pg.dl." + this.owner.name;
                String infoKey = "pg.dlinfo." + this.owner.name;

                String info = null;
                try {
                    Gson gson = new Gson();
                    DownloadModelPackage dmp = new DownloadModelPackage();
                    dmp.setName(this.owner.name);
                    dmp.setContentURL(this.owner.contentUrl);
                    dmp.setMovieURL(this.owner.movieUrl);
                    dmp.setPictureServiceVINPattern(this.owner.pictureServiceVinPattern);
                    dmp.setMarketingClipsURL(this.owner.marketingClipsUrl);

                    dmp.setAndroidDMContentId(this.owner.androidDMContentId);
                    dmp.setAndroidDMVideoId(this.owner.androidDMVideoId);
                    dmp.setAndroidDMConnectServiceId(this.owner.androidDMConnectServiceId);

                    dmp.setAndroidPathContent(this.owner.androidPathContent);
                    dmp.setAndroidPathVideo(this.owner.androidPathVideo);

                    dmp.setConnectURL(this.owner.connectUrl);
                    dmp.setSublabel(this.owner.sublabel);

                    dmp.setVersion(this.owner.version);
                    dmp.setDisplaySize(this.owner.displaySize);
                    dmp.setModelName(this.owner.modelName);
                    dmp.setWkd(this.owner.wkdCode);
                    dmp.setPsaSupport(this.owner.psaSupport);

                    info = gson.toJson(dmp);
                } catch (Exception e) {
                    // serialization failed, nothing is saved
                }
                if (info != null) {
                    prefs.putString(infoKey, info);
                    // The state is written only together with the info JSON. If serialization
                    // fails, both keys keep their previous values.
                    prefs.putString(stateKey, "" + this.owner.downloadState.code);
                }
            } catch (Throwable e) {
                e.printStackTrace();
        	}
            // This is cleared even on failure. With overlapping saves, an earlier task can clear
            // the pending state of a later one.
            this.owner.pendingState = null;
        }
    }


	/**
	 * Helper class to receive Content Information
	 */
	private static final class ReadyReceiver extends BroadcastReceiver {
		private Runnable onReady = null;
		public ReadyReceiver(final Runnable onReady) {
			super();
            this.onReady = onReady;
		}
		@Override
		public final void onReceive(final Context context, final Intent intent) {
            try {
	            // download info received
	            String type = intent.getStringExtra("dlType");
	            // A broadcast without "dlType" makes type null. The resulting NullPointerException
	            // is caught below.
	            if (type.equals(DownloadHelper.DownloadType.ConnectServicePackage.toString())) {
	            	int infoIndication = ("connectReady").hashCode();
	            	String infoString =  intent.getStringExtra("infoType");
	            	int infoCode = infoString.hashCode();
	            	int infoValue = 0;
		            // The hash comparison is followed by equals, so only the exact string
		            // "connectReady" maps to case 0.
		            if (infoCode == infoIndication && infoString.equals("connectReady")) infoValue = 0;
		            else infoValue = 1;
	            	 switch(infoValue) {
	                 case 0:
	                     if (this.onReady != null) {

	                         new Handler(Looper.getMainLooper()).post(this.onReady);
	                     }
	                     try {
	                    	 // The receiver unregisters after the first ready signal, so onReady
	                    	 // is posted at most once per registration.
	                    	 context.unregisterReceiver(this);
	                     } catch(Exception e) {
	                    	 // the receiver may already be unregistered
	                    	 Log.d("Exception", e.getLocalizedMessage());
	                     }
	                     break;
	                 default:
	                     break;
	            	}
	            }
            } catch (Throwable e) {
                e.printStackTrace();
            }
		}
	}

    /**
     * Type of status of download package.
     */
    public enum DownloadState {
        /** 0 */
        PGDownloadStateInvalid(0),

        /** 1 */
        PGDownloadStateNotAvailable(1),

        /** 2 */
        PGDownloadStateAvailable(2),

        /** 3 */
        PGDownloadStateInProgressContent(3),

        /** 4 */
        PGDownloadStateUnziping(4),

        /** 5 */
        PGDownloadStateInProgressMovie(5),

        /** 6 */
        PGDownloadStateCompleted(6),

        /** 7 */
        PGDownloadStateDeleting(7),

        /** 8 */
        PGDownloadStateWaiting(8),

        /** 9 */
        PGDownloadStateInterruptedContent(9),

        /** 10 */
        PGDownloadStateInterruptedMovie(10),

        /** 11 */
        PGDownloadStateContentPaused(11),

        /** 12 */
        PGDownloadStateMoviePaused(12),

        /** 13 */
        PGDownloadStateContentLost(13),

        /** 14 */
        PGDownloadStateLoadFromDiskAsync(14);

        /**
         * These codes are persisted in preferences, so existing values must not change.
         */
        private final long code;

        private DownloadState(long code) {
            this.code = code;
        }

        /**
         * Initialize from its numeric code.
         * 
         * @param code
         *            to translate to enum. type
         * @return the matching state or null if there is none
         */
        public static DownloadState fromCode(final String code) {
            if (code != null) {
	            for (DownloadState s : DownloadState.values()) {
	                // Integer.valueOf throws NumberFormatException for non-numeric input. An
	                // unknown number returns null.
	                if (Integer.valueOf(code) == s.code) { return s; }
	            }
            }
            return null;
        }
    }
    @Override
    public final String toString() {
        return "Unique name: " + this.name + " - " + this.modelName + "(" + this.modelFamily + ")\n" + "ContentURL: " + this.contentUrl
                + "\nMovieURL: " + this.movieUrl + "\nwkd: " + this.wkdCode + "\nSize:" + this.getSizeText() + "\nModelYear: "
                + this.modelYearText + "\nstate: " + this.downloadState + "\nversionPackage: " + this.version
                + " \navailableVersionPackage: " + this.availableVersion;
    }
}
