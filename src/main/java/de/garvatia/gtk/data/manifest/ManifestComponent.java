/*
 * Read-only model of one manifest component: a name, an optional title and an array of Chapter
 * entries, each with details, file, target and title. Nothing in these classes assigns the fields,
 * so any getter may return null.
 */
package de.garvatia.gtk.data.manifest;

import android.support.annotation.Keep;

@Keep
public class ManifestComponent {


	@Keep
	public class Chapter {
		private String details;
		private String file;
		private String target;
		private String title;

		public String getDetails() {
			return details;
		}

		public String getFile() {
			return file;
		}

		public String getTarget() {
			return target;
		}

		public String getTitle() {
			return title;
		}

		/**
		 * True only for a non-null, non-empty string; a string of spaces still counts as present,
		 * since isEmpty does not trim.
		 */
		public boolean hasDetails() {
			return (details != null && !details.isEmpty()) ? true : false;
		}

		public boolean hasFile() {
			return (file != null && !file.isEmpty()) ? true : false;
		}

		public boolean hasTitle() {
			return (title != null && !title.isEmpty()) ? true : false;
		}
	}

	private Chapter[] chapters;
	private String name;
	private String title;

	public Chapter[] getChapters() {
		return chapters;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public boolean hasTitle() {
		return (title != null && !title.isEmpty()) ? true : false;
	}

}
