/*
 * Builds one section of a movie list. It keeps the section title and creates one
 * MovieClipGroupView for each chapter, in chapter order and with the same package id.
 */
package de.garvatia.gtk;

import de.garvatia.gtk.data.MovieClipGroup;

import java.io.IOException;

public final class MovieSectionLoader {
	private long instanceId = -1;
	private static long instanceCounter = 0;

    public String title;
	public MovieClipGroupView[] groups;
    
    public MovieSectionLoader(MovieClipGroup movieClipGroup, String packageId) throws IOException {
        // Each loader takes the next counter value as its id, so the first one gets 1.
        instanceCounter++;
        this.instanceId = instanceCounter;
        this.title = movieClipGroup.group;
        this.groups = new MovieClipGroupView[movieClipGroup.chapters.length];
        for(int i = 0 ; i < movieClipGroup.chapters.length ; i++)
        {
        	// An IOException from any group's constructor aborts the whole loader.
        	groups[i] = new MovieClipGroupView(movieClipGroup.chapters[i], packageId);
        }
    }
}
