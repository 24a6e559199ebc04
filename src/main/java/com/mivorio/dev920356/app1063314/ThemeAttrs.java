package com.mivorio.dev920356.app1063314;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours and themes that the player controls take from the current theme.
 */
public final class ThemeAttrs {
    /** The resource id that a theme attribute holds, or 0. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme themeOf(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The colour of text and controls drawn on the theme's background. */
    public static int complementColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, 0xDFFFFFFF);
        } finally {
            a.recycle();
        }
    }

    /** The colour dimmed by the theme's disabled alpha. */
    public static int adaptColor(Resources.Theme theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        try {
            int alpha = Math.round(a.getFloat(0, 0.5f) * (color >>> 24));
            return (alpha << 24) | (color & 0xFFFFFF);
        } finally {
            a.recycle();
        }
    }

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }
}
