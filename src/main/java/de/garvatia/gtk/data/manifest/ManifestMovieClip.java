/*
 * One group of the simple clip list: a group label with an array of chapters, each holding its own
 * array of clips with source, target and title. Chapter and Clip are inner, not static, classes,
 * so each instance belongs to an enclosing one.
 */
package de.garvatia.gtk.data.manifest;

import android.support.annotation.Keep;

@Keep
public class ManifestMovieClip {

	@Keep
	public class Chapter {
		@Keep
		public class Clip {
			private String src;
			private String target;
			private String title;

			public String getSrc() {
				return src;
			}

			public String getTarget() {
				return target;
			}

			public String getTitle() {
				return title;
			}
		};

		private Clip[]	clips;
		private String	target;
		private String	title;

		public Clip[] getClips() {
			return clips;
		}

		public String getTarget() {
			return target;
		}

		public String getTitle() {
			return title;
		}
	}

	private String		group;
	private Chapter[]	kaps;

	public String getGroup() {
		return group;
	}

	public Chapter[] getKaps() {
		return kaps;
	}

}
