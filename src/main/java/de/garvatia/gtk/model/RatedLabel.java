/*
 * Serializable holder for a score and two texts. The score is a Float, so it may be null.
 */
package de.garvatia.gtk.model;

import java.io.Serializable;

public final class RatedLabel implements Serializable {

	public RatedLabel(Float score, String primary, String secondary) {
		this.score = score;
		this.primary = primary;
		this.secondary = secondary;
	}

	public Float score;
	public String primary;
	public String secondary;
}
