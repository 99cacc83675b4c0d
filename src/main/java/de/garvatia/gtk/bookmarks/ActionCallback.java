package de.garvatia.gtk.bookmarks;

/**
 * Callback for a panel that is either dismissed or returns the selected item as a string.
 */
public interface ActionCallback
{
	/** Signals that this panel is dismissed. */
	public void onDismiss();

	/**
	 * Signals that an item was selected.
	 * 
	 * @param result
	 *            the selected item.
	 */
	public void onItemSelected(String result);
	
}
