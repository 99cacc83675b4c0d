/*
 * A BaseTabFragment subclass with no added behavior, built through its default constructor.
 */
package de.garvatia.gtk;

public class EmptyFragment extends BaseTabFragment {

    public EmptyFragment() {
        super();
    }
}
