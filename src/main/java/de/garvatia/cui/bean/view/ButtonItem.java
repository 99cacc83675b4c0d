package de.garvatia.cui.bean.view;

import android.view.View;

/**
 * A bubble with a title, a text and options to tap.
 */
public final class ButtonItem extends ViewItem {
    public String title;
    public String subtitle;
    /**
     * Example questions; the intro bubble keeps at most the first three keywords.
     */
    public String[] options;
    /**
     * Transient, so Gson neither stores nor restores it; it must be set again in code.
     */
    public transient View.OnClickListener clickListener;
}
