/*
 * Builds one MovieClipView2 page for each movie item that the content store lists under the last
 * segment of the path. Every page shares the store's manifest name.
 */
package de.garvatia.gtk.model;

import de.garvatia.gtk.MovieClipView2;
import de.garvatia.gtk.data.ContentStore;
import de.garvatia.gtk.data.MovieItem;

import java.io.IOException;

public final class ContentGroup {
	public String name;
	private String path;
	public MovieClipView2[] pages;
	private long id = -1;
	private static long idCounter = 0;

	public ContentGroup(String name, String path, ContentStore manifest) throws IOException {
		ContentGroup.idCounter++;
		// Ids come from a shared static counter, so the first group gets 1.
		this.id = idCounter;
		this.name = name;
		this.path = path;
		// For "a/b/c.jar" the key is "c.jar".
		String jarName = path.substring(path.lastIndexOf("/") + 1);
		String manifestName = manifest.getManifestName();

		MovieItem[] movies = manifest.getComponentItems(jarName);
		pages = new MovieClipView2[movies.length];
		for (int i = 0; i < movies.length; i++) {
			pages[i] = new MovieClipView2(movies[i], manifestName);
		}
	}

}
