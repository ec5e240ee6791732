/*
 * Turns an incoming GCM push into a system notification. onHandleIntent filters intents by message
 * type and passes "gcm" data messages to onNotification. onNotification copies the payload's
 * campaign and display extras into the shared NotificationUtil instance and posts the Notification
 * it builds. The wakeful intent is completed at the end of every call, whichever branch ran.
 */
package com.pridalio.android.analytics.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.common.utils.ManifestUtil;
import com.pridalio.android.analytics.common.utils.StringUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.gcm.util.NotificationUtil;
import com.pridalio.android.analytics.ui.ResourceUtil;

/**
 * As an IntentService it handles intents one at a time on a worker thread, so the blocking image
 * download that NotificationUtil may do runs off the main thread.
 */
public class GcmIntentService extends IntentService {
    static final String TAG = "GcmIntentService";

    /**
     * The name passed to the superclass becomes the worker thread's name.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // getMessageType classifies the intent as "gcm", "send_error" or "deleted_messages", and
        // only "gcm" leads to a notification.
        String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);
        // Only intents with extras are processed; an empty bundle goes straight to completing the
        // wakeful intent.
        if (!extras.isEmpty()) {
            if ("send_error".equals(messageType) || "deleted_messages".equals(messageType)) {
                // error and deletion messages are ignored
            } else if ("gcm".equals(messageType)) {
                Tracer.debug(TAG, "received: " + extras.toString());
                onNotification(getApplicationContext(), intent);
            }
        }
        // Runs on every path, after any notification has been posted, so the wakeful start of this
        // intent is always completed.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Posts one notification per call. The tap target is the app's launch intent unless
     * GameAnalytics supplies a push intent. The campaign extras cid, content, pexe and psq are
     * copied onto that intent so the opened activity can read them.
     */
    protected void onNotification(Context context, Intent intent) {
        Tracer.debug(TAG, "onNotification called");
        // Narrowing the millisecond clock to int keeps only its low 32 bits, so pushes handled in
        // different milliseconds get different ids and do not replace each other.
        int notificationId = (int) System.currentTimeMillis();
        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (GameAnalytics.getPushIntent() != null) {
            notificationIntent = GameAnalytics.getPushIntent();
        }
        String content = intent.getStringExtra("content");
        String campaignId = intent.getStringExtra("cid");
        String pushSeq = intent.getStringExtra("psq");
        String pushExe = intent.getStringExtra("pexe");
        String soundFileName = intent.getStringExtra("sound");
        // A missing or empty sound becomes "default", which NotificationUtil maps to the system
        // default sound.
        if (StringUtil.isEmpty(soundFileName)) {
            soundFileName = "default";
        }
        String title = intent.getStringExtra("ta_title_text");
        String titleColor = intent.getStringExtra("ta_title_color");
        String bodyColor = intent.getStringExtra("ta_body_color");
        String backgroundColor = intent.getStringExtra("ta_bg_color");
        String iconUrl = intent.getStringExtra("ta_icon_url");
        String smallIconLabel = intent.getStringExtra("ta_mini_icon_label");
        String smallIconUrl = intent.getStringExtra("ta_mini_icon_url");
        String bigPictureUrl = intent.getStringExtra("ta_big_picture_url");
        // NotificationUtil resolves layouts, views, drawables and sounds by name through
        // ResourceUtil, so ResourceUtil needs a context before build() runs.
        if (ResourceUtil.getContext() == null) {
            ResourceUtil.initialize(context);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If there is neither a launch intent nor a push intent, nothing is posted.
        if (notificationIntent != null) {
            notificationIntent.putExtra("cid", campaignId);
            notificationIntent.putExtra("content", content);
            notificationIntent.putExtra("pexe", pushExe);
            notificationIntent.putExtra("psq", pushSeq);
            NotificationUtil notificationUtil = NotificationUtil.getInstance(context);
            // The singleton keeps the previous push's fields. Clearing first stops one campaign's
            // colors, icons or picture carrying over to the next. Setting the intent recreates the
            // PendingIntent that build() attaches.
            notificationUtil.inputContentClear();
            notificationUtil.setNotificationIntent(notificationIntent);
            notificationUtil.mMessage = content;
            // Only non-empty payload values replace the values restored by inputContentClear, so
            // absent keys fall back to the app name as title, the "default" sound, and no custom
            // colors or icons.
            if (!StringUtil.isEmpty(soundFileName)) {
                notificationUtil.mSoundFileNm = soundFileName;
            }
            if (!StringUtil.isEmpty(title)) {
                notificationUtil.mTitle = title;
            }
            if (!StringUtil.isEmpty(titleColor)) {
                notificationUtil.mTitleColor = titleColor;
            }
            if (!StringUtil.isEmpty(bodyColor)) {
                notificationUtil.mMessageColor = bodyColor;
            }
            if (!StringUtil.isEmpty(backgroundColor)) {
                notificationUtil.mBackgoundColor = backgroundColor;
            }
            if (!StringUtil.isEmpty(iconUrl)) {
                notificationUtil.mLargeIcon_url = iconUrl;
            }
            if (!StringUtil.isEmpty(smallIconLabel)) {
                notificationUtil.mSmall_icon_label = smallIconLabel;
            }
            if (!StringUtil.isEmpty(smallIconUrl)) {
                notificationUtil.mSmall_icon_url = smallIconUrl;
            }
            if (!StringUtil.isEmpty(bigPictureUrl)) {
                notificationUtil.mBig_picture_url = bigPictureUrl;
            }
            notificationManager.cancel(notificationId);
            notificationManager.notify(notificationId, notificationUtil.build());
        }
    }

    /**
     * Posts a plain notification: app icon, the message as text, no title, a 500 ms vibration, and
     * auto-cancel on tap.
     */
    private void sendNotification(String cid, String message, String pExe, String pSeq) {
        int notificationId = (int) System.currentTimeMillis();
        int style = 0;
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (GameAnalytics.getPushIntent() != null) {
            intent = GameAnalytics.getPushIntent();
        }
        intent.putExtra("cid", cid);
        intent.putExtra("content", message);
        intent.putExtra("pexe", pExe);
        intent.putExtra("psq", pSeq);
        // The notification id is used as the request code, so each notification keeps its own
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = null;
        if (style == 0) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(ManifestUtil.getApplicationIconId(getApplicationContext())).setContentText(message).setAutoCancel(true).setContentIntent(contentIntent);
            note = mBuilder.setVibrate(new long[]{0, 500}).build();
        }
        mNotificationManager.notify(notificationId, note);
    }
}
