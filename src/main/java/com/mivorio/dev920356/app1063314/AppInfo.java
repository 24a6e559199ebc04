package com.mivorio.dev920356.app1063314;

import android.content.Context;

/**
 * The app's label, which the share text falls back on.
 */
public final class AppInfo {
    public static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static CharSequence getLabel(Context context, int labelResId) {
        return labelResId > 0 ? context.getText(labelResId) : context.getApplicationInfo().loadLabel(context.getPackageManager());
    }
}
