/*
 * Always hands back Typeface.DEFAULT, so changing the font means changing only this method.
 */
package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

public class FontUtils {

    /**
     * The typeface of the widget's drawn temperature; the app ships no font, so the system's.
     */
    public static Typeface getTypeface() {
        return Typeface.DEFAULT;
    }
}
