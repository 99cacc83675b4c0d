package de.garvatia.gtk.model;

import android.graphics.PointF;

public final class TapRecord {
	/** center position of the interaction are */
	public PointF position;
	/** descriptive label for this record */
	public String label;
	/** descriptive label for this record */
	public String description;
	/** to be set to true, after this tap area was touched once. */
	public boolean pressed;
	/** Timestamp for when the tap occurred */
	public long timestamp;

	public TapRecord(final PointF position, final String label, final String description) {
		super();
		this.position = position;
		this.label = label;
		this.description = description;
		// Timestamp 0 means never pressed; markPressed sets wall-clock milliseconds.
		this.pressed = false;
		this.timestamp = 0;
	}

	/** mark this instance to be pressed and update its timestamp. */
	public void markPressed() {
		this.pressed = true;
		this.timestamp = System.currentTimeMillis();
	}

	@Override
	public String toString() {
		// Throws if position is null.
		return label + ": " + position.toString();
	}
}
