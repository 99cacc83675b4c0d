/*
 * A playable movie entry, built either from a clip, with its own file per src and a duration read
 * from that file, or from a movie chapter, which shares the full movie file and takes its start
 * and duration from the manifest. ContentStore sets file, owner and next after construction; owner
 * supplies the thumbnail path. The class is Serializable but owner is transient, so a deserialized
 * item has no owner.
 */
package de.garvatia.gtk.data;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import de.garvatia.gtk.data.manifest.ManifestMovieChapter;
import de.garvatia.gtk.data.manifest.ManifestMovieClip;
import de.garvatia.gtk.model.RatedLabel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

public final class MovieItem implements Serializable {
	/**
	 * Chapter number (ordering)
	 */
	public int number;
	
	/**
	 * Physical file home
	 */
	public File file;
	
	/**
	 * Original / user friendly title
	 */
	public String title;
	
	/**
	 * Reference to chapter file which contains dots
	 */
	public String target;
	
	public String src;
	
	public transient ContentStore owner;
	
	public MovieItem next;
	
	public boolean needsDuration;
	
	public float start;
	
	@SuppressWarnings("unused")
	private float end;
	
	private float durationSeconds = 0;
	
	public List<RatedLabel> dots;
	
	public MovieItem(final ManifestMovieClip.Chapter.Clip clip) {
		title = clip.getTitle();
		target = clip.getTarget();
		src = clip.getSrc();
	}
	
	public MovieItem(ManifestMovieChapter mc) {
		title = mc.getTitle();
		target = mc.getTarget();
		number = mc.getNumber();
		
		durationSeconds = (float) mc.getDuration();
		start = (float) mc.getStart();
		
		end = start + durationSeconds;
	}
	
	/**
	 * Only for clip items whose duration is still 0: reads the duration in milliseconds from the
	 * file's metadata and keeps whole seconds, e.g. 95400 ms gives 95. If the data source is
	 * rejected, an error is logged and the duration stays 0, so the next call tries again.
	 */
	public final float getDuration() throws IOException {
		if (this.needsDuration && durationSeconds == 0) {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(file.getPath());
                String time = mediaMetadataRetriever.
                        extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                durationSeconds = Long.parseLong(time) / 1000;
            } catch(IllegalArgumentException e){
                Log.e("ERROR","Videoduration not loaded");
            } finally {
                mediaMetadataRetriever.release();
            }
		}
		return durationSeconds;
	}
	
	/**
	 * Opens the thumbnail chosen by the owner's thumbPath; owner must be set.
	 */
	public final InputStream openStream() throws FileNotFoundException {
		return new FileInputStream(
				new File(owner.thumbPath(this)));
	}

	
	/**
	 * Formats X to XX for single digit chapter numbers
	 */
	public final String getPaddedNumber() {
		return this.number > 9 ? Integer.toString(this.number) : "0" + Integer.toString(this.number);
	}
	
	/**
	 * Example: 125.7 gives " 2:05"; minutes below 10 are padded with a space, seconds below 10
	 * with a zero.
	 */
	public static String formatTime(float time) {
		int secs = (int)(time % 60);
		
		String secsStr = String.valueOf(secs);
		
		if (secs < 10) {
			secsStr = "0" + secs;
		}
		
		int min = (int)(time / 60);
		
		String minStr = String.valueOf(min);
		
		if (min < 10) {
			minStr = " " + min;
		}
		
		return minStr + ":" + secsStr;
	}
}
