/*
 * Reads the default display's size in pixels through the window service, falling back to (-1, -1)
 * when that service is missing or any step throws.
 */
package de.garvatia.cui.util;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public final class DisplayUtils {

    public static Point getScreenSize(Context context){
        try{
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                return size;
            }
        }catch (Throwable t){
            t.printStackTrace();
        }
        // Callers get this sentinel unchanged, so widths scaled from it come out negative.
        return new Point(-1, -1);
    }
}
