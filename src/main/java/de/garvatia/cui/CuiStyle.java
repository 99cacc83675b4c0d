/*
 * Holds process-wide style and timing settings for the conversation UI in static fields, read and
 * changed through static getters and setters.
 */
package de.garvatia.cui;

import android.graphics.Typeface;

public class CuiStyle {

    /**
     * Starts at 1 and can only be lowered to 0.8 through setCompactScale; no method sets it back.
     */
    private static float scale = 1f;
    private static float minWidthRatio;
    private static Typeface typeface = Typeface.DEFAULT;
    /**
     * Null until setBackendUrl is called.
     */
    private static String backendUrl;
    /**
     * Both delays have getters only, so nothing in this class changes them.
     */
    private static int longDelay = 5000;
    private static int shortDelay = 1000;

    public static float getMinWidthRatio() {
        return minWidthRatio;
    }

    /**
     * Clamps the value to the range 0 to 1: 1.5 is stored as 1 and -0.2 as 0.
     */
    public static void setMinWidthRatio(float minWidthRatio) {
        if (minWidthRatio > 1) {
            CuiStyle.minWidthRatio = 1f;
        } else if (minWidthRatio < 0) {
            CuiStyle.minWidthRatio = 0f;
        } else {
            CuiStyle.minWidthRatio = minWidthRatio;
        }
    }

    public static Typeface getTypeface() {
        return typeface;
    }

    public static void setTypeface(Typeface typeface) {
        CuiStyle.typeface = typeface;
    }

    public static String getBackendUrl() {
        return backendUrl;
    }

    public static void setBackendUrl(String backendUrl) {
        CuiStyle.backendUrl = backendUrl;
    }

    public static float getScale() {
        return scale;
    }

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
