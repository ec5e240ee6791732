package com.pridalio.android.analytics.gcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands them to GcmIntentService, holding a wake lock until the service
 * calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // setClass retargets the received intent itself, so the service gets the same extras while
        // startWakefulService holds the wake lock.
        startWakefulService(context, intent.setClass(context, GcmIntentService.class));
    }
}
