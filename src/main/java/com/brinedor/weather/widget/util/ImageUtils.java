/*
 * Bitmap helpers: decode a file, box-blur a bitmap on the CPU, and render a string into a tightly
 * fitted bitmap.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.Arrays;

public class ImageUtils {

    public static Bitmap loadBitmap(String path) {
        // decodeFile returns null for a missing or undecodable file, and blur passes such a null
        // straight back.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * A box blur: each pixel becomes the mean of the (2 * radius + 1)² pixels around it, the
     * window cut at the edges.
     */
    public static Bitmap blur(Bitmap bitmap, int radius) {
        if (bitmap == null) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The whole image is copied into packed ARGB ints, where row y starts at index y * width.
        int[] pixels = new int[width * height];
        int[] blurred = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] sum = new int[4];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Arrays.fill(sum, 0);
                int count = 0;
                // For a radius of 0 or more the window always contains the pixel itself, so count
                // is at least 1. Example, radius 1 at corner (0, 0): rows 0..1 and columns 0..1
                // give a count of 4, while an inner pixel gets 9.
                for (int j = Math.max(0, y - radius); j <= Math.min(height - 1, y + radius); j++) {
                    for (int i = Math.max(0, x - radius); i <= Math.min(width - 1, x + radius); i++) {
                        int pixel = pixels[j * width + i];
                        for (int c = 0; c < 4; c++) {
                            // Extracts each 8-bit channel, blue at shift 0 up to alpha at shift
                            // 24. Alpha is averaged too, so transparent areas bleed into their
                            // neighbours.
                            sum[c] += (pixel >>> (c * 8)) & 0xff;
                        }
                        count++;
                    }
                }
                int mean = 0;
                for (int c = 0; c < 4; c++) {
                    // Integer division rounds each mean down. Example: a channel sum of 1019 over
                    // a count of 4 gives 254.
                    mean |= (sum[c] / count) << (c * 8);
                }
                blurred[y * width + x] = mean;
            }
        }
        return Bitmap.createBitmap(blurred, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * The text on a transparent bitmap just big enough to hold it.
     */
    public static Bitmap drawText(Context context, String text, Typeface typeface, float textSize, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        paint.setColor(color);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        // ascent is negative, so descent - ascent is the full line height. The max(1) keeps
        // createBitmap from receiving a zero size when the text is empty.
        int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Placing the baseline at -ascent puts the top of the tallest glyphs at y 0.
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }
}
