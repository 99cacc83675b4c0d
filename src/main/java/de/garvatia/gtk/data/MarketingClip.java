/*
 * Holds one marketing clip: its name, title, modification time, thumbnail and video URIs, and its
 * duration in seconds, with a display string computed once in the constructor. The thumbnail file
 * and bitmap are not set there and stay null until their setters run.
 */
package de.garvatia.gtk.data;

import android.graphics.Bitmap;
import android.support.annotation.Keep;

import java.io.File;
import java.net.URI;

@Keep
public class MarketingClip {
    private String name;
    private String title;
    private long lastModified;
    private URI thumbUri;
    private URI videoUri;

    private File thumbFile;
    private Bitmap thumbBitmap;

    private int duration;
    private String convertedDuration;

    public MarketingClip(String name, String title, long lastModified, URI thumbUri, URI videoUri, int duration) {
        this.name = name;
        this.title = title;
        this.lastModified = lastModified;
        this.thumbUri = thumbUri;
        this.videoUri = videoUri;
        this.duration = duration;
        // Minutes and seconds are joined unpadded: 125 seconds gives "2:5", and 600 gives "10:0".
        this.convertedDuration = duration/60 + ":" + duration%60;
    }

    public String getConvertedDuration() {
        return convertedDuration;
    }

    public int getDuration() {
        return duration;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getName() {
        return name;
    }

    public Bitmap getThumbBitmap() {
        return thumbBitmap;
    }

    public void setThumbBitmap(Bitmap thumbBitmap) {
        this.thumbBitmap = thumbBitmap;
    }

    public File getThumbFile() {
        return thumbFile;
    }

    public void setThumbFile(File thumbFile) {
        this.thumbFile = thumbFile;
    }

    public URI getThumbUri() {
        return thumbUri;
    }

    public String getTitle() {
        return title;
    }

    public URI getVideoUri() {
        return videoUri;
    }
}
