/*
 * Holds one manifest chapter of a clip group, with its title, target and raw clips, plus the
 * MovieItems that ContentStore builds from those clips.
 */
package de.garvatia.gtk.data;

import de.garvatia.gtk.data.manifest.ManifestMovieClip;

public final class MovieGroup {
	
	ManifestMovieClip.Chapter.Clip[] clips;
	
	/**
	 * Chapter title
	 */	
	public String title;
    private String root;

	private String target;

	/** Chapter clips */
	public MovieItem items[];

    public MovieGroup(final ManifestMovieClip.Chapter mc, String group) {
        root = group;
        title = mc.getTitle();
        target = mc.getTarget();
        clips = mc.getClips();

    }
}
