package de.garvatia.cui.bean.view;

/**
 * An answer text, with a label shown above it when the label is not null.
 */
public final class LabelItem extends ViewItem {
    public String label;
    /**
     * Read aloud when the answer follows a spoken question; null labels show no title.
     */
    public String value;
}
