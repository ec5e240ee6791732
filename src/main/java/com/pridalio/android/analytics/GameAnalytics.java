package com.pridalio.android.analytics;

import android.content.Intent;

public final class GameAnalytics {
    /**
     * Static, so a registered intent stays in force for the whole process until it is set back to
     * null.
     */
    private static Intent mPushIntent;

    /**
     * The intent that a tap on a push notification opens instead of the app's launch intent, or
     * null when none is registered.
     */
    public static Intent getPushIntent() {
        return mPushIntent;
    }

    public static void setPushIntent(Intent pushIntent) {
        mPushIntent = pushIntent;
    }
}
