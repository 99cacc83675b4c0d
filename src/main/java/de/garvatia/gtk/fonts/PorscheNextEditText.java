/*
 * Replaces the typeface an EditText gets from its attributes with one of the app-wide fonts in
 * GTKApp.Fonts, picked by the original style. It also intercepts the Back key before the input
 * method sees it and passes it to an optional listener set through setOnBackKeyPreImeListener.
 * Each constructor calls applyTypeface after the superclass has applied the XML attributes.
 */
package de.garvatia.gtk.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

import de.garvatia.gtk.GTKApp;

/**
 * Custom EditText element that automatically sets, depending on the original Typeface, the correct custom font face.
 */
public class PorscheNextEditText extends AppCompatEditText {

    private OnBackKeyPreImeListener backKeyListener;

    public PorscheNextEditText(Context context) {
        super(context);
        applyTypeface();
    }

    public PorscheNextEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public PorscheNextEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface();
    }

    /**
     * A missing typeface counts as regular; a style outside the four constants leaves the current
     * typeface as it is.
     */
    private void applyTypeface() {
        Typeface inputTypeface=null;
        if (getTypeface() != null) {
            switch (getTypeface().getStyle()) {
                case Typeface.NORMAL:
                    inputTypeface = GTKApp.Fonts.regularTypeface;
                    break;
                case Typeface.BOLD:
                    inputTypeface = GTKApp.Fonts.boldTypeface;
                    break;
                case Typeface.ITALIC:
                    inputTypeface = GTKApp.Fonts.italicTypeface;
                    break;
                case Typeface.BOLD_ITALIC:
                    setTypeface(GTKApp.Fonts.boldItalicTypeface);
                    return;
                default:
                    return;
            }
        } else {
            inputTypeface = GTKApp.Fonts.regularTypeface;
        }
        setTypeface(inputTypeface);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back is reported as handled even with no listener set, so it is never passed on to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backKeyListener != null)
                backKeyListener.onBackKeyPreIme();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnBackKeyPreImeListener(OnBackKeyPreImeListener backKeyListener) {
        this.backKeyListener = backKeyListener;
    }

    public interface OnBackKeyPreImeListener {
        void onBackKeyPreIme();
    }
}
