/*
 * Wraps obtainStyledAttributes lookups. getColor and getResourceId each read one attribute of the
 * context's theme and recycle their array themselves. getStyle instead returns its array, which
 * getTextColor and getSecondaryTextColor read by index and which the caller must recycle.
 */
package com.calsavia.simi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/** Reads colours and resources from the current theme and from styles. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour the theme gives attr, or 0. */
    static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        // After recycle the array goes back to a pool, so the value is read from it first.
        a.recycle();
        return color;
    }

    /** The resource id the theme gives attr, or 0. */
    static int getResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    /** The primary (index 0) and secondary (index 1) text colours of a style. */
    static TypedArray getStyle(Context context, int styleRes) {
        // The order of this array fixes the indexes read later: primary at 0 and secondary at 1.
        return context.obtainStyledAttributes(styleRes,
                new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
    }

    static int getTextColor(TypedArray style) {
        // If the style gives no primary text colour, this returns black.
        return style.getColor(0, Color.BLACK);
    }

    static int getSecondaryTextColor(TypedArray style, int fallback) {
        return style.getColor(1, fallback);
    }
}
