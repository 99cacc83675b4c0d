package de.garvatia.gtk.model;

/**
 * Bean class to describe an item with a number count and title.
 */
public final class NumberedItem implements Comparable<Object> {

	/** key. */
	public String key;
	
	/** The number count. */
	public String count;
	
	/** The actual title. */
	public String title;
	
	/** Subtitle. */
	public String subtitle;
	
	/**
	 * @param keyCP the key of that item.
	 * @param countCP the number count of that item.
	 * @param titleCP the actual title of that item.
	 * @param subtitleCP the subtitle of the item.
	 */
	public NumberedItem(final String keyCP, final String countCP, final String titleCP, final String subtitleCP) {
		this.key = keyCP;
		this.count = countCP;
		this.title = titleCP;
		this.subtitle = subtitleCP;
	}
	
	/** {@inheritDoc} */
	@Override
	public int compareTo(final Object other) {
		// The argument must be a NumberedItem or the cast throws. Items sort by ascending count.
		return Integer.compare(getCountAsInt(this), getCountAsInt((NumberedItem) other));
	}

	/**
	 * @param item the item to read the count of.
	 * @return the numeric value of count, or 0 if it is not a number.
	 */
	private static int getCountAsInt(final NumberedItem item) {
		int retVal = 0;
		try {
			// A null or non-numeric count lands in the catch and counts as 0.
			retVal = Integer.parseInt(item.count);
		} catch (Exception e) {
			// not a number, keep 0
		}
		return retVal;
	}
}
