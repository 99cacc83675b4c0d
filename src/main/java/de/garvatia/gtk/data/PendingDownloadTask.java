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
    private DownloadPackage listener = null;

    public PendingDownloadTask(DownloadPackage listener) {
        this.listener = listener;

        // The content manager is fetched once and shared by all tasks.
        if (downloader == null) {
            downloader = ((GTKApp) AppApplication.getAppContext()).getContentManager();
        }

    }

    /**
     * Only the first action passed to execute() is run.
     */
    public enum Action {
        PENDING_CONTENT(1L),
        PENDING_MOVIE(2L),
        PENDING_DELETE(3L);
        private final long id;

        private Action(long id) {
            this.id = id;
        }
    }

    private String runAction(Action... as) {
        try {
            Log.d("PendingDownloadsTask", "PendingDownloasTaskAsync.doInBackGround: " + as[0]);
            switch (as[0]) {

                case PENDING_CONTENT:

                    // Reads the allowed networks for this package, defaulting to "2"; a value that
                    // is not a number throws and the action is skipped.
                    final String extra = PreferenceStore.getInstance().getString(listener.name + "_allowedNetwors", "2");

                    PostProcessZipTask task = new PostProcessZipTask(listener, Integer.valueOf(extra));
                    task.execute();

                    break;

                case PENDING_MOVIE:
                    listener.cancelMovieDownload();
                    break;

                case PENDING_DELETE:
                    listener.removeAllFiles();
                    break;


            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Always returns "OK", even when the action failed.
        return "OK";
    }

    @Override
    protected final Object doInBackground(final Object[] os) {
        return runAction((Action) os[0]);
    }
}
