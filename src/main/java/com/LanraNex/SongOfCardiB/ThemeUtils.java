/*
 * Reads values from Android themes: the resource id an attribute points to, a colour, or a derived
 * theme that lays an extra style over a copy of the context's theme. Every colour lookup goes
 * through getColor, which reads one attribute through a TypedArray and falls back to a given value
 * when the theme has none.
 */
package com.LanraNex.SongOfCardiB;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id the theme attribute points to (a style, colour, ...), 0 when unresolved.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows references, so an attribute that points at another attribute
        // resolves to the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * A copy of the context's theme with the given style applied over it.
     */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying first means applyStyle changes only the new theme and never the context's own.
        theme.setTo(context.getTheme());
        // With force set to true, the style's values replace ones the copied theme already
        // defines.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    public static int getPrimaryTextColor(Resources.Theme theme) {
        // Black when the theme defines no primary text colour.
        return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    public static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The theme's colour for attr (a colour state list gives its default colour), 0 when unresolved.
     */
    public static int resolveColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        // recycle returns the array to the framework's pool and must come after the last read from
        // it.
        a.recycle();
        return color;
    }
}
