package com.garvodor.kidungwahyukolosebomp3;

import android.content.Context;

/**
 * Titles of the activities named in activity_000_classes: each has a string named after it with
 * the suffix "_activity_title".
 */
final class ActivityTitles {

    static String getTitle(Context context, int activityIndex) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex < 0 || activityIndex >= names.length) {
            return "";
        }
        int id = context.getResources().getIdentifier(names[activityIndex] + "_activity_title",
                "string", context.getPackageName());
        return id != 0 ? context.getString(id) : names[activityIndex];
    }
}
