/*
 * Looks up a screen title by its position in the activity_000_titles string array. When the
 * position is outside the array, it returns the app name instead.
 */
package com.LanraNex.SongOfCardiB;

import android.content.Context;

public final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The title of the screen at index in activity_000_classes, or the app name for an index out
     * of range.
     */
    public static String getActivityTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // With five titles, index 3 returns titles[3], while -1 or 5 falls through to the app
        // name.
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return context.getString(R.string.app_name);
    }
}
