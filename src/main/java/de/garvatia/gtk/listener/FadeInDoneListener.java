package de.garvatia.gtk.listener;

/**
 * Told when the opener animation of a FadeInView has ended or was skipped.
 */
public interface FadeInDoneListener {
	/**
	 * Both an opener that ran to its end and a skipped one end here.
	 */
	void onFadeInDone();
}
