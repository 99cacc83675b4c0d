/*
 * TextView counterpart of PorscheNextEditText: each constructor maps the style of the typeface set
 * from attributes to the matching GTKApp.Fonts face, with no key handling.
 */
package de.garvatia.gtk.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import de.garvatia.gtk.GTKApp;

/**
 * Custom TextView element that automatically sets, depending on the original Typeface, the correct custom font face.
 */
public class PorscheNextTextView extends AppCompatTextView {

    public PorscheNextTextView(Context context) {
        super(context);
        applyTypeface();
    }

    public PorscheNextTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public PorscheNextTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface();
    }

    private void applyTypeface() {
        // In the layout editor preview nothing is replaced, so the view keeps the typeface from
        // its attributes.
        if (!isInEditMode()) {
            Typeface textViewTypeface=null;
            if (getTypeface() != null) {
                // NORMAL, BOLD and ITALIC pick a face and reach setTypeface below; BOLD_ITALIC
                // sets its face directly, and any other style returns with the typeface unchanged.
                switch (getTypeface().getStyle()) {
                    case Typeface.NORMAL:
                        textViewTypeface = GTKApp.Fonts.regularTypeface;
                        break;
                    case Typeface.BOLD:
                        textViewTypeface = GTKApp.Fonts.boldTypeface;
                        break;
                    case Typeface.ITALIC:
                        textViewTypeface = GTKApp.Fonts.italicTypeface;
                        break;
                    case Typeface.BOLD_ITALIC:
                        setTypeface(GTKApp.Fonts.boldItalicTypeface);
                        return;
                    default:
                        return;
                }
                setTypeface(textViewTypeface);
            } else {
                textViewTypeface = GTKApp.Fonts.regularTypeface;
                setTypeface(textViewTypeface);
            }
        }
    }
}
