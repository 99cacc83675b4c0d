package de.garvatia.gtk.data;

import de.garvatia.gtk.data.manifest.ManifestMovieClip;

/**
 * Clip group from the manifest together with its built chapters
 */
public final class MovieClipGroup
{

	/**
	 * Group name
	 */
	public String group;
	
	/**
	 * Chapters of each album
	 */
    public MovieGroup[] chapters;
	
	/**
	 * Manifest chapters of this group
	 */
    ManifestMovieClip.Chapter[] kapChapters;
}
