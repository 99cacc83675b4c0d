package stubs.shadows;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stands for Android's download service behind DownloadManager, which Robolectric's shadow leaves out
 * (it only records requests). Each enqueued request's URI is fetched into its destination file; the
 * request then reports STATUS_SUCCESSFUL (STATUS_FAILED when the server does not answer 200) and its byte
 * counts in query(), and ACTION_DOWNLOAD_COMPLETE goes out with its id, as on a device.
 */
@Implements(DownloadManager.class)
public class ShadowDownloadService extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest shadowRequest = Shadow.extract(request);
        File target = new File(shadowRequest.getDestination().getPath());
        // The fetch runs inside enqueue, so the request is finished and ACTION_DOWNLOAD_COMPLETE
        // is sent before the id is returned. On a device DownloadManager downloads in the
        // background and broadcasts later.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(shadowRequest.getUri().toString()).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                shadowRequest.setStatus(DownloadManager.STATUS_FAILED);
            } else {
                target.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                    long bytes = in.transferTo(out);
                    shadowRequest.setTotalSize(bytes);
                    shadowRequest.setBytesSoFar(bytes);
                }
                shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            }
        } catch (IOException e) {
            shadowRequest.setStatus(DownloadManager.STATUS_FAILED);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return id;
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor rows = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_DESCRIPTION,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
        try (Cursor recorded = super.query(query)) {
            while (recorded.moveToNext()) {
                long id = recorded.getLong(recorded.getColumnIndex(DownloadManager.COLUMN_ID));
                ShadowRequest r = Shadow.extract(getRequest(id));
                rows.addRow(new Object[] {id, r.getStatus(), r.getDestination().toString(), r.getDescription().toString(),
                        r.getTotalSize(), r.getBytesSoFar()});
            }
        }
        return rows;
    }
}
