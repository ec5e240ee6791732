/*
 * Writes debug messages to Android's Log under the given tag.
 */
package com.pridalio.android.analytics.common.utils;

import android.util.Log;

public final class Tracer {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
