/*
 * Reads the application's icon resource id and its manifest label through the context's
 * ApplicationInfo.
 */
package com.pridalio.android.analytics.common.utils;

import android.content.Context;

public final class ManifestUtil {
    public static int getApplicationIconId(Context context) {
        // Zero when the manifest sets no icon.
        return context.getApplicationInfo().icon;
    }

    /**
     * The application's label from the manifest.
     */
    public static String getDefaultAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
