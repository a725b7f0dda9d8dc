/*
 * Small helpers that read resource ids and colors from Android themes; every color goes through
 * one private reader, which falls back to the caller's default when the attribute is unset.
 */
package com.garvodor.kidungwahyukolosebomp3;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

final class ThemeUtils {

    /**
     * The resource id an attribute of the context's theme points at, or 0.
     */
    static int getResourceIdFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed, so resourceId names the final
        // resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the given style applied over it.
     */
    static Resources.Theme resolveTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying into a new theme leaves the context's own theme untouched; force true lets the
        // style override values that are already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    static int getForegroundColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    static int getSecondaryColor(Resources.Theme theme, int defaultColor) {
        return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
    }

    static int getColorFromAttr(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, defaultColor);
        // The TypedArray is recycled right after its one color is read, index 0 being the only
        // attribute requested.
        a.recycle();
        return color;
    }
}
