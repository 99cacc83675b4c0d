package de.garvatia.gtk.data.manifest;

import android.support.annotation.Keep;

/**
 * Manifest of a content model package
 */
@Keep
public class Manifest {

	private String name;
	private String videoMain;
	private String language;
	private String languageFull;
	private ManifestMovieClip[] movieClipList;
	private ManifestMovieChapter[] movieChapters;

	private ManifestComponent[] components;

	private String wkd;
	private int x3version;
	private String modelName;
	private String displayModel;
	private String modelYear;
	private String packageCode;

	/**
	 * @return Array of components including their chapters
	 */
	public ManifestComponent[] getComponents() {
		return components;
	}

	/**
	 * @return Chapters of the full movie
	 */
	public ManifestMovieChapter[] getMovieChapters() {
		return movieChapters;
	}

	/**
	 * @return Simple list of movies grouped by category
	 */
	public ManifestMovieClip[] getMovieClipList() {
		return movieClipList;
	}

	/**
	 * @return Name of the manifest
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return Manifest version
	 */
	public int getVersion() {
		// Reads x3version; there is no plain "version" field in the manifest.
		return x3version;
	}

	/**
	 * @return Main video of the manifest
	 */
	public String getVideoMain() {
		return videoMain;
	}

	/**
	 * @return If simple movie list is provided by manifest
	 */
	public boolean hasClipList() {
		// Null means the manifest had no clip list; an empty array still counts as provided.
		return (movieClipList != null);
	}

	/**
	 * @return If full chaptered movie list is provided by manifest
	 */
	public boolean hasFullMovie() {
		// Null means the manifest had no chapter list; an empty array still counts as a full
		// movie.
		return (movieChapters != null);
	}
}
