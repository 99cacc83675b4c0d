package stubs.shadows;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Stands for the media framework behind MediaMetadataRetriever, whose Robolectric shadow answers only
 * metadata registered by hand: a readable MP4 file (or resource) reports its own duration and picture
 * size.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowClipRetriever extends ShadowMediaMetadataRetriever {

    @Implementation
    @Override
    protected void setDataSource(String path) {
        describe(DataSource.toDataSource(path), ClipInfo.read(RuntimeEnvironment.getApplication(), Uri.parse(path)));
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        describe(DataSource.toDataSource(context, uri), ClipInfo.read(context, uri));
        super.setDataSource(context, uri);
    }

    /**
     * Only duration, width and height are set. A device also reports other keys, such as rotation
     * and bitrate.
     */
    private static void describe(DataSource source, ClipInfo clip) {
        if (clip != null) {
            addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(clip.durationMs));
            addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(clip.width));
            addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(clip.height));
        }
    }
}
