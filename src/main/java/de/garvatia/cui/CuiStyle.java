package de.garvatia.cui;

import android.graphics.Typeface;

public class CuiStyle {

    private static float scale = 1f;
    private static float opacity;
    private static Typeface typeface = Typeface.DEFAULT;
    private static String fontName;
    private static int longDelay = 5000;
    private static int shortDelay = 1000;

    public static float getOpacity() {
        return opacity;
    }

    /**
     * Clamps the value to the range 0 to 1; 1.5 is stored as 1 and -0.2 as 0.
     */
    public static void setOpacity(float opacity) {
        if (opacity > 1) {
            CuiStyle.opacity = 1f;
        } else if (opacity < 0) {
            CuiStyle.opacity = 0f;
        } else {
            CuiStyle.opacity = opacity;
        }
    }

    public static Typeface getTypeface() {
        return typeface;
    }

    public static void setTypeface(Typeface typeface) {
        CuiStyle.typeface = typeface;
    }

    public static String getFontName() {
        return fontName;
    }

    public static void setFontName(String fontName) {
        CuiStyle.fontName = fontName;
    }

    public static float getScale() {
        return scale;
    }

    /**
     * Scale only ever moves from 1 to 0.8; no call sets it back.
     */
    public static void setCompactScale() {
        CuiStyle.scale = 0.8f;
    }

    public static int getLongDelay() {
        return longDelay;
    }

    public static int getShortDelay() {
        return shortDelay;
    }
}
