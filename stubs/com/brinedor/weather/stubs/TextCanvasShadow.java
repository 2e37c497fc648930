/*
 * Stand-in for the renderer's text: Robolectric's legacy Canvas keeps no trace of drawn text in its
 * bitmap; this one writes the text into the bitmap's description, so that the launcher stand-in
 * can show the temperature that the widget draws as a picture.
 */
package com.brinedor.weather.stubs;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

@Implements(Canvas.class)
public class TextCanvasShadow extends ShadowLegacyCanvas {

    @Override
    @Implementation
    protected void drawText(String text, float x, float y, Paint paint) {
        super.drawText(text, x, y, paint);
        // Later text is appended, not painted over earlier text as on Android.
        appendDescription(text);
    }
}
