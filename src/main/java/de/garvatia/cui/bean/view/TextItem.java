package de.garvatia.cui.bean.view;

/**
 * A question of the user.
 */
public final class TextItem extends ViewItem {
    /**
     * Changed in place by partial speech results while the question is still being spoken.
     */
    public String text;

    public TextItem(String text) {
        this.text = text;
    }
}
