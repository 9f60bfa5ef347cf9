/*
 * Looks up a screen's title by its position in the activity class array, turning the entry into a
 * string resource name and resolving that name at run time.
 */
package com.calsavia.simi;

import android.content.Context;
import android.content.res.Resources;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the activity at index of R.array.activity_000_classes: the string named
     * "&lt;entry&gt;_activity_title", or "" when there is none.
     */
    static String getTitle(Context context, int index) {
        Resources resources = context.getResources();
        String[] classes = resources.getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        // getIdentifier returns 0 when no string by that name exists, and that case falls back to
        // "" just as an out-of-range index does.
        int id = resources.getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
        return id != 0 ? resources.getString(id) : "";
    }
}
