/*
 * Describes one downloadable service, whose fields are filled from JSON by Gson and whose
 * transient fields Gson skips. init binds it to a car package, restores the persisted finished
 * flag and starts loading the cover. The cover is read from disk, or downloaded in the background,
 * stored and announced by broadcast. Package download, deletion and completion checks share one
 * folder layout under the car's sub directory and one preference key, so init must run before any
 * of them.
 */
package de.garvatia.gtk.data;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import de.garvatia.AppApplication;
import de.garvatia.gtk.PreferenceStore;
import de.garvatia.gtk.model.NamedZipDownloadItem;
import de.garvatia.gtk.util.StorageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class   ConnectService implements Comparable<ConnectService> {

    /**
     * Downloads target the connect folder; unpacked services and cover images live below
     * connect/package.
     */
    public static final String CONNECT_SERVICE_SUBFOLDER = File.separator + "connect" + File.separator;
    public static final String CONNECT_SERVICE_PACKAGE_SUBFOLDER = CONNECT_SERVICE_SUBFOLDER + "package" + File.separator;

    /**
     * The cover-loaded broadcast uses this prefix as its full action and carries the service name
     * in a "serviceName" extra, not in the EXTRA constant below.
     */
    public static final String CONNECT_SERVICE_COVER_IMAGE_FINISHED_LOADED_PREFIX = "gtk.CONNECT_SERVICE_COVER_IMAGE_FINISHED_LOADED_PREFIX_";
    public static final String CONNECT_SERVICE_COVER_IMAGE_FINISHED_LOADED_EXTRA = "gtk.CONNECT_SERVICE_COVER_IMAGE_FINISHED_LOADED_EXTRA";
    public static final String CONNECT_SERVICE_PACKAGE_DELETED = "gtk.CONNECT_SERVICE_PACKAGE_DELETED";
    public static final String CONNECT_SERVICE_PACKAGE_DELETED_NAME_EXTRA = "gtk.CONNECT_SERVICE_PACKAGE_DELETED_NAME_EXTRA";

    @SerializedName("name")
    private
    String name;
    @SerializedName("priorityOrder")
    private
    int priorityOrder;
    @SerializedName("title")
    private
    String title;
    @SerializedName("cover")
    private
    String coverUrl;
    @SerializedName("package")
    private
    String packageUrl;
    @SerializedName("video")
    private
    String videoUrl;
    @SerializedName("videoCover")
    private
    String videoCoverUrl;
    @SerializedName("videoDuration")
    private
    int videoDuration;
    @SerializedName("autoDownload")
    private
    boolean autoDownload;
    /**
     * Boxed, so it stays null when the JSON omits it.
     */
    @SerializedName("lastModified")
    private
    Long lastModified;

    /**
     * Not read from JSON; set by init and used in every folder path and preference key.
     */
    private String carPackage;

    private transient Bitmap coverBitmap;

    private boolean downloadFinished;
    private boolean downloadStarted;
    private transient BroadcastReceiver imageDownloadReceiver;
    private JSONArray packageToc = new JSONArray();
    /**
     * Stops a second cover load from starting while one runs; it is cleared when the disk copy is
     * decoded or when the background task ends.
     */
    private boolean mCoverLoadTriggered = false;


    public void init(String carPackage) {
        this.carPackage = carPackage;
        // The flag is persisted under "<carPackage>_<name>", the same key that setDownloadFinished
        // and resetDownloadState write.
        this.downloadFinished = PreferenceStore.getInstance().getBoolean(carPackage + "_" + getName(), false);

        loadCover();
    }

    private void loadCover() {
        if (mCoverLoadTriggered) {
            return;
        }
        mCoverLoadTriggered = true;
        try {
            File coverFile;
            File dir = new File(StorageManager.getInstance().getSubDir(carPackage) + CONNECT_SERVICE_PACKAGE_SUBFOLDER + "coverimages");
            if (!dir.exists()) {
                dir.mkdirs();

            }

            // Keeps the slash, so a URL ending in /a.jpg gives "/a.jpg". A URL without any "/"
            // makes substring(-1) throw, which the outer catch logs.
            String name = coverUrl.substring(coverUrl.lastIndexOf("/"));
            String fileName = dir + File.separator + name;

            coverFile = new File(fileName);
            // An empty file counts as missing and is downloaded again.
            if (coverFile.exists() && coverFile.length() > 0) {
                coverBitmap = BitmapFactory.decodeFile(fileName);
                mCoverLoadTriggered = false;
                return;
            }

            // Runs off the calling thread; until it ends, getCoverBitmap returns null and callers
            // learn of the result from the broadcast.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    FileOutputStream fos = null;
                    try {
                        if (coverFile.exists()) {
                            coverFile.delete();
                        }
                        // Recreating leaves an empty file, which the length check above ignores if
                        // writing never happens.
                        coverFile.createNewFile();

                        if (!coverFile.canWrite()) {
                            Log.d("ConnectService", "Could not write to file: '" + coverFile +"'");
                            return;
                        }

                        // decodeStream returns null for data it can't decode; then nothing is
                        // written, coverBitmap stays null and the broadcast is still sent.
                        Bitmap b = BitmapFactory.decodeStream(new URL(coverUrl).openStream());
                        fos = new FileOutputStream(coverFile);

                        if (b != null) {
                            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        }
                        coverBitmap = b;



                        Intent intent = new Intent();
                        intent.setAction(CONNECT_SERVICE_COVER_IMAGE_FINISHED_LOADED_PREFIX);
                        intent.putExtra("serviceName", getName());
                        AppApplication.getAppContext().sendBroadcast(intent);
                        mCoverLoadTriggered = false;


                    } catch (Throwable exception) {
                        exception.printStackTrace();
                        try {
                            try {
                                fos.flush();
                            } catch (IOException e) {
                                //NOP
                            }
                            try {
                                fos.close();
                            } catch (IOException e) {
                                //NOP
                            }
                            // Removing the partial file makes the next loadCover download again
                            // instead of decoding a broken file.
                            coverFile.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        mCoverLoadTriggered = false;
                    } finally {
                        if (fos != null) {
                            try {
                                fos.flush();
                            } catch (IOException e) {
                                //NOP
                            }
                            try {
                                fos.close();
                            } catch (IOException e) {
                                //NOP
                            }
                        }
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Finished downloads sort first, then titles ignoring case: a finished "Zeta" precedes an
     * unfinished "Alpha", and among equals "alpha" precedes "Beta".
     */
    @Override
    public int compareTo(@NonNull ConnectService another) {
        //Downloaded packages are displayed at the top of all services.
        if (this.downloadFinished && !another.isDownloadFinished()) {
            return -1;
        }else if (!this.downloadFinished && another.isDownloadFinished()) {
            return 1;
        }
        // then sort by title
        return this.title.compareToIgnoreCase(another.getTitle());

    }


    public void deleteServicePackage(boolean skipFileRemoval) {
        // With skipFileRemoval true, only the state is reset: no files are removed and no deletion
        // broadcast is sent.
        if (!skipFileRemoval) {
            File serviceFolder = getServiceFolder();

            //delete service folder
            StorageManager.getInstance().deleteRecursively(serviceFolder);

            Intent intent = new Intent();
            intent.setAction(CONNECT_SERVICE_PACKAGE_DELETED);
            intent.putExtra(CONNECT_SERVICE_PACKAGE_DELETED_NAME_EXTRA, name);
            AppApplication.getAppContext().sendBroadcast(intent);
        }

        resetDownloadState();
    }

    /**
     * Returns the id from enqueueDownload, or null when the service has no package.
     */
    public Long downloadServicePackage() {
        if (hasPackage()) {
            File targetDir = new File(StorageManager.getInstance().getSubDir(carPackage) + CONNECT_SERVICE_SUBFOLDER);
            Uri packageUri = Uri.parse(packageUrl);

            NamedZipDownloadItem downloadItem = new NamedZipDownloadItem(carPackage, name, title, packageUri, targetDir);
            DownloadHelper.getInstance();
            return DownloadHelper.enqueueDownload(downloadItem);
        }
        return null;
    }

    public Bitmap getCoverBitmap() {
        // Retries loading lazily, but can still return null while the download runs.
        if (coverBitmap == null) {
            loadCover();
        }

        return coverBitmap;
    }

    public String getName() {
        return name;
    }

    public JSONArray getPackageToc() {

        // Null, not empty, when there is no finished package to read.
        if (!hasPackage() || !isDownloadFinished()) {
            return null;
        }

        // Cached after a read that yields entries; an empty children array or a failed read leaves
        // it empty, so the file is read again on the next call.
        if (packageToc.length() == 0) {

            try {

            FileInputStream stream = new FileInputStream(new File(getServiceFolder() + File.separator + "BAL" + File.separator + "toc.json"));
            Reader reader = new InputStreamReader(stream, "UTF-8");
            // The buffer is sized from available() and filled by a single read.
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();

            JSONObject root = new JSONObject(new String(buffer, "UTF-8"));
            packageToc = root.getJSONArray("children");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return packageToc;
    }

    public String getPackageUrl() {
        return packageUrl;
    }

    public int getPriority() {
        return priorityOrder;
    }

    public File getServiceFolder() {
        // Each service unpacks into a folder named after it, below connect/package of its car.
        return new File(StorageManager.getInstance().getSubDir(carPackage) + CONNECT_SERVICE_PACKAGE_SUBFOLDER, name);
    }

    public String getTitle() {
        return title;
    }



    public int getVideoDuration() {
        return videoDuration;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean hasPackage() {
        return packageUrl != null;
    }

    public boolean hasVideo() {
        return videoUrl != null;
    }

    public boolean isAutoDownload() {
        return autoDownload;
    }

    public boolean isDownloadCompleted() {
        if (hasPackage()){
            // Complete only if the folder exists and holds at least one entry.
            boolean result = getServiceFolder().exists() &&
                    getServiceFolder().list().length > 0;

            if (!result) {
                // Side effect: a missing or empty folder clears the persisted finished flag and
                // both state flags.
                resetDownloadState();
            }

            return result;
        } else {
            // Services without a package need no download, so they count as complete.
            return true;
        }
    }

    public boolean isDownloadFinished() {
        return downloadFinished;
    }

    public boolean isDownloadStarted() {
        return downloadStarted;
    }

    public void resetDownloadState() {
        PreferenceStore.getInstance().putBoolean(carPackage + "_" + getName(), false);
        this.downloadStarted = false;
        this.downloadFinished = false;

    }

    /**
     * Marks the package finished, clears started, and persists the flag so init restores it.
     */
    public void setDownloadFinished() {
        this.downloadFinished = true;
        this.downloadStarted = false;
        PreferenceStore.getInstance().putBoolean(carPackage + "_" + getName(), true);
    }

    public void setDownloadStarted(boolean downloadStarted) {
        this.downloadStarted = downloadStarted;
    }

    public void setPriority(int priority) {
        this.priorityOrder = priority;
    }


}
