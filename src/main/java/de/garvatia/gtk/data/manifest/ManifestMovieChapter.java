/*
 * One chapter of the full movie, placed on its timeline by a start value and a duration, with a
 * number, title and target; every shown field is only read.
 */
package de.garvatia.gtk.data.manifest;

import android.support.annotation.Keep;

@Keep
public class ManifestMovieChapter {

	private double duration;
	private String cluster;
	private String cluster2;
	private int number;
	private double start;
	private String target;
	private String title;

	public double getDuration() {
		return duration;
	}

	public int getNumber() {
		return number;
	}

	public double getStart() {
		return start;
	}

	public String getTarget() {
		return target;
	}

	public String getTitle() {
		return title;
	}
}
