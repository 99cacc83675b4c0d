package stubs.shadows;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Map;

/**
 * Stands for the media framework behind MediaPlayer where Robolectric's shadow needs every clip
 * registered by hand: a data source that is a readable MP4 file (or resource) gets its duration and
 * picture size from the file itself, so the player prepares, seeks and plays it like a device.
 */
@Implements(MediaPlayer.class)
public class ShadowClipPlayer extends ShadowMediaPlayer {

    private ClipInfo clip;

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) throws IOException {
        describe(DataSource.toDataSource(context, uri), context, uri);
        super.setDataSource(context, uri);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        describe(DataSource.toDataSource(context, uri, headers), context, uri);
        super.setDataSource(context, uri, headers);
    }

    @Implementation
    @Override
    protected int getVideoWidth() {
        // The size is known from setDataSource on. A device answers 0 until the size has been
        // determined.
        return clip != null ? clip.width : super.getVideoWidth();
    }

    @Implementation
    @Override
    protected int getVideoHeight() {
        return clip != null ? clip.height : super.getVideoHeight();
    }

    private void describe(DataSource source, Context context, Uri uri) {
        clip = ClipInfo.read(context, uri);
        if (clip != null && getMediaInfo(source) == null) {
            addMediaInfo(source, new MediaInfo((int) clip.durationMs, 0));
        }
    }
}
