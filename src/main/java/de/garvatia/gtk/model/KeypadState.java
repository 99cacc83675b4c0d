package de.garvatia.gtk.model;

import android.view.View;

import java.util.Locale;

/**
 * Bean class to define the state of a keypad.
 */
public final class KeypadState {

	/** State: the character is pressed. */
	private boolean pressed = false;
	
	/** State: the keypad is enabled. */
	public boolean enabled = true;
	
	/** The existing state. */
	public int state = KeypadState.OFF;

	/** State: off. */
	public static final int OFF = 4;
	
	/** State: on. */
	public static final int ON = 0;
	
	/** Indicates that this keypad allows for multi taps. */
	public boolean multiTap = false;
	
	/** Indicates the currently selected char. */
	public char currentChar = '\0';
	
	/**
	 * this value stores the original text value, the object was initialized with
	 */
	public String value;

	/**
	 * this value stores the original text value in upper case
	 */
	public String upperValue;

	/** Stores all cell texts.*/
	public String[][] cells;
	
	/** The view for each cell.*/
	public View[] views;
	
	/**
	 * The View that has been focused
	 */
	public View focusView = null;
	
	/**
	 * Create keypad state container.
	 * @param valueCP the current value to enter,
	 */
	public KeypadState(final String valueCP) {
		this.value = valueCP;
		// Upper-casing uses Locale.US so the result does not depend on the device locale; a null
		// valueCP throws here.
		this.upperValue = value.toUpperCase(Locale.US);
	}
	
	/**
	 * Reset the state.
	 */
	public void reset() {
		this.pressed = false;
		// Reset stores a space rather than the initial '\0', and selectChar treats a space as
		// "nothing selected".
		this.currentChar = ' ';
		this.state = KeypadState.OFF;
	}

	/**
	 * Select a character and set this state interpret this.
	 * @param c the selected character.
	 */
	public void selectChar(final char c) {
		// A space means deselect: currentChar is then left unchanged and only pressed and state
		// fall back to OFF.
		if (c != ' ') {
			this.pressed = true;
			this.currentChar = c;
			this.state = KeypadState.ON;
		} else {
			this.pressed = false;
			this.state = KeypadState.OFF;
		}
	}
	
	/**
	 * Change the number of cells.
	 * @param amount the new amount of cells.
	 */
	public void allocate(final int amount) {
		// Each cell row holds exactly two strings; any previous cells and views are discarded.
		this.cells = new String[amount][2];
		this.views = new View[amount];
	}
	
	/**
	 * Return the array with the cells at a given index.
	 * @param index the index of the row.
	 * @return the row with that index.
	 */
	public String[] rowAt(final int index) {
		// Only indexes past the end give null; a negative index still throws.
		if (cells.length > index) {
			return cells[index];
		}
		return null;
	}
	
}
