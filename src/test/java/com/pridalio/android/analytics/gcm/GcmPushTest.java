package com.pridalio.android.analytics.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.milevo.aflat.GameActivity;
import com.milevo.aflat.R;
import com.pridalio.android.analytics.GameAnalytics;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void unregisterPushIntent() {
        GameAnalytics.setPushIntent(null);
    }

    /** Plays the host: delivers the message to the manifest's receiver and runs the service it starts. */
    private Notification push(String... extras) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Robolectric.buildIntentService(GcmIntentService.class, started).handleIntent();
        assertFalse("wake lock released", ShadowPowerManager.getLatestWakeLock().isHeld());
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(posted.size() - 1);
    }

    private View shown(Notification notification) {
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private Intent tapIntent(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushIsShown() {
        Notification notification = push("content", "Hello", "cid", "c1", "pexe", "x", "psq", "7");
        View view = shown(notification);
        assertEquals("Back end", ((TextView) view.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("Hello", ((TextView) view.findViewById(R.id.notification_text)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.notification_time).getVisibility());
        assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);
        Intent tap = tapIntent(notification);
        assertEquals("c1", tap.getStringExtra("cid"));
        assertEquals("Hello", tap.getStringExtra("content"));
        assertEquals("x", tap.getStringExtra("pexe"));
        assertEquals("7", tap.getStringExtra("psq"));
    }
}
