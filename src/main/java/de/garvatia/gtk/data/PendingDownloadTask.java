/*
 * Background task that applies one Action to a DownloadPackage: post-processing a downloaded
 * content zip, cancelling its movie download, or removing its files. The content manager is
 * fetched once into a static field when the first task is constructed. The task must be executed
 * with an Action as its first parameter.
 */
package de.garvatia.gtk.data;

import android.os.AsyncTask;
import android.util.Log;

import de.garvatia.AppApplication;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.PreferenceStore;

/**
 * Runs pending content, movie and delete actions
 */
public final class PendingDownloadTask extends AsyncTask {
    private static ContentPackageManager downloader;
    private DownloadPackage pack = null;

    public PendingDownloadTask(DownloadPackage pack) {
        this.pack = pack;

        if (downloader == null) {
            downloader = ((GTKApp) AppApplication.getAppContext()).getContentManager();
        }

    }

    public enum Action {
        PENDING_CONTENT(1L),
        PENDING_MOVIE(2L),
        PENDING_DELETE(3L);
        private final long id;

        private Action(long id) {
            this.id = id;
        }
    }

    /**
     * Only the first action is used. Errors are logged and the result is always "OK".
     */
    private String runAction(Action... actions) {
        try {
            Log.d("PendingDownloadsTask", "PendingDownloasTaskAsync.doInBackGround: " + actions[0]);
            switch (actions[0]) {

                case PENDING_CONTENT:

                    // The allowed-network setting is stored per package as text and must parse as
                    // an integer; without a stored value "2" is used.
                    final String allowedNetworks = PreferenceStore.getInstance().getString(pack.name + "_allowedNetwors", "2");

                    PostProcessZipTask task = new PostProcessZipTask(pack, Integer.valueOf(allowedNetworks));
                    task.execute();

                    break;

                case PENDING_MOVIE:
                    pack.cancelMovieDownload();
                    break;

                case PENDING_DELETE:
                    pack.removeAllFiles();
                    break;


            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return "OK";
    }

    @Override
    protected final Object doInBackground(final Object[] params) {
        return runAction((Action) params[0]);
    }
}
