/*
 * Plays a looping video from an app resource on a TextureView surface and sizes the view from the
 * video's own dimensions. setVideoData picks the resource and reads its size. openVideo creates a
 * MediaPlayer and prepares it asynchronously. onPrepared starts looping playback, and
 * releasePlayer tears the player down. playerState follows this cycle: 0 idle or released, 1
 * preparing, 2 then 3 once prepared and started, and -1 after a failed open. CarView reads
 * playerState to decide whether to reopen.
 */
package de.garvatia.gtk.gui.view;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import de.garvatia.AppApplication;

import java.io.IOException;

public class CarSelectionTextureView extends TextureView implements MediaPlayer.OnPreparedListener
{

    MediaPlayer mediaPlayer = null;
    private Context context = null;
    int playerState = 0;
    private Uri videoUri;
    private MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
    private int videoWidth, videoHeight;

    public CarSelectionTextureView(Context context)
    {
        super(context);
        this.context = context;
    }

    public CarSelectionTextureView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    public CarSelectionTextureView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public final void openVideo()
    {
        // The video is already playing, and reopening would restart it, so nothing is done.
        if (playerState == 3)
        {
            return;
        }

        if (videoUri == null)
        {
            // not ready for playback
            Log.d("CarSelectionTextureView", "mUri is NULL");
        }
        else
        {
            // Any earlier player is reset and released first, so only one MediaPlayer holds the
            // surface.
            if (mediaPlayer != null)
            {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                playerState = 0;
            }
            try
            {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setDataSource(context, videoUri, null);
                // If the surface texture is not ready yet, the player keeps its data source but is
                // not prepared, and playerState stays 0. openVideo must then be called again once
                // the texture is available.
                if (isAvailable())
                {
                    mediaPlayer.setSurface(new Surface(getSurfaceTexture()));
                    mediaPlayer.prepareAsync();
                    playerState = 1;
                }
            }
            catch (IOException | IllegalArgumentException exception)
            {
                Log.w("CarSelectionTextureView", "Unable to open content: " + videoUri, exception);
                playerState = -1;
            }
        }

        requestLayout();
        invalidate();
    }

    public final void releasePlayer()
    {
        if (mediaPlayer != null)
        {
            try
            {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            catch (Throwable t)
            {
                t.printStackTrace();
                // stop throws if the player was never prepared. The fallback reset, whose own
                // failure is ignored, still lets release run.
                try
                {
                    mediaPlayer.reset();
                }catch(Throwable ex){}
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        playerState = 0;

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // -1 means setVideoData could not read the video size, so default TextureView measuring
        // applies.
        if(videoWidth == -1)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        // Enlarges one side to match the video's aspect ratio. For example, a 1920x1080 video in a
        // 1000x1000 spec gives width 1920*1000/1080 = 1777 and height 1000.
        if (videoWidth > 0 && videoHeight > 0)
        {
            if (videoWidth * height > videoHeight * width)
            {
                width = videoWidth * height / videoHeight;
            } else if (videoWidth * height < videoHeight * width)
            {
                height = videoHeight * width / videoWidth;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // Looping keeps the video running until releasePlayer. State 3 makes later openVideo calls
        // return early.
        playerState = 2;
        this.mediaPlayer.setLooping(true);
        this.mediaPlayer.start();
        playerState = 3;
    }

    public void setVideoData(int selectedCarId)
    {
        // The int is used as a resource id in an android.resource URI. CarView passes the car's
        // sortOrder here.
        videoUri = Uri.parse("android.resource://" + AppApplication.getAppContext().getPackageName() + "/" + selectedCarId);
        videoWidth = -1;
        videoHeight = -1;
        if (metadataRetriever != null)
        {
            try
            {
                metadataRetriever.setDataSource(context, videoUri);
                // A missing metadata key makes parseInt fail. The exception is printed and the
                // size stays -1, so onMeasure falls back to default measuring.
                videoWidth = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                videoHeight = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
        // A new source only takes effect through a new player, so any active player is released.
        // openVideo must still be called to play the new video.
        if (playerState != 0)
        {
            releasePlayer();
        }
    }
}
