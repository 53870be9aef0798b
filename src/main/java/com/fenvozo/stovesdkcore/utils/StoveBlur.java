package com.fenvozo.stovesdkcore.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs by scaling the bitmap down by the radius and back up with filtering.
 */
public class StoveBlur {
    public static Bitmap fastblur(Context context, Bitmap bitmap, int radius) {
        int w = Math.max(1, bitmap.getWidth() / Math.max(1, radius / 4));
        int h = Math.max(1, bitmap.getHeight() / Math.max(1, radius / 4));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }
}
