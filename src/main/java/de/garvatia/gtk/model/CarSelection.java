package de.garvatia.gtk.model;

import android.graphics.Point;

/**
 * Car selection bean class.
 */
public final class CarSelection {
		
	/** Unique name. */
	public String uniqueName;
	
	/** The display name. */
	public String displayName;
	
	/** The resource id of the picture. */
	public int picture;
	
	/** The resource id of the grey picture. */
	public int pictureGray;
	
	/** The sort order. */
	public int sortOrder;
	
	/** absolute position. */
	public Point position;
	
	/** Scale. */
	public float scale;
	
	/**
	 * Initialize the car selection item.
	 * @param uniqueName the unique name.
	 * @param name the general name of the car.
	 * @param pictureCP the id of the new car picture.
	 * @param grayPictureCP the id of the grey car picture.
	 * @param sortOrderCP the sort order.
	 */
	public CarSelection(final String uniqueName, final String name, final int pictureCP, final int grayPictureCP, final int sortOrderCP) {
		// Position and scale are not set here and stay null and 0 until assigned.
		this.uniqueName = uniqueName;
		this.displayName = name;
		this.picture = pictureCP;
		this.pictureGray = grayPictureCP;
		this.sortOrder = sortOrderCP;
	}
	
	@Override
	public String toString() {
		// Position, scale and sortOrder are left out of this text.
		return "CarSelectionBean [uniqueName=" + uniqueName + ", name="
				+ displayName + ", picture=" + picture + ", pictureGray="
				+ pictureGray + "]";
	}
	
}
