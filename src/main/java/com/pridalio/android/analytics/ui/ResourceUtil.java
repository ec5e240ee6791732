package com.pridalio.android.analytics.ui;

import android.content.Context;

/**
 * Looks up resources by name in the package of the context that it was initialized with.
 */
public final class ResourceUtil {
    /**
     * This must be set by initialize first, or getContext returns null and getResourceId throws
     * NullPointerException.
     */
    private static Context mContext;

    public static void initialize(Context context) {
        mContext = context;
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Returns 0 when the package has no resource of that name and type.
     */
    public static int getResourceId(String name, String type) {
        // The lookup is by name at run time, as in ("ic_launcher", "drawable").
        return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
    }
}
