package de.garvatia.gtk.bookmarks;

import java.io.Serializable;

/**
 * Bean class item the bookmarks list item.
 */
public final class BookmarkModel implements Serializable {

	/** the filepath related the manifest to scroll to. */
	public String path;
	
	/** the original title. */
	public String originalTitle;
	
	/** the user defined title. */
	public String title;
	
	/** scroll position. */
	public int scrollY;
	
	/**
	 * Create bookmark model.
	 * @param key the unique filepath.
	 * @param titleCP the bookmark title.
	 * @param scrollYCP the scroll position.
	 * 
	 */
	public BookmarkModel(final String key, final String titleCP, final int scrollYCP) {
		this.path = key;
		this.originalTitle = titleCP;
		// Title starts equal to originalTitle and can later be renamed by the user while
		// originalTitle is kept.
		this.title = titleCP;
		this.scrollY = scrollYCP;
	}

	@Override
	public String toString() {
		return "BookmarkModel [path=" + path + ", originalTitle="
				+ originalTitle + ", title=" + title + ", scrollY=" + scrollY
				+ "]";
	}
}
