/*
 * Robolectric tests that drive push messages end to end: each test builds a message from key/value
 * extras, delivers it to the manifest's receiver, runs the intent service the receiver starts, and
 * inspects the notification that service posts. The push helper checks that the wake lock is held
 * while the service is pending and released after it finishes. Assertions read the notification's
 * inflated content view, its tap intent and its extras. Static state a test touches (the
 * registered push intent, the NotificationUtil subtext, the default HTTPS socket factory) is put
 * back afterwards so tests stay independent.
 */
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
import android.graphics.Bitmap;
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
import com.pridalio.android.analytics.gcm.util.NotificationUtil;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {
    /**
     * Application instance Robolectric builds for the test run.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clears the static push intent that registeredPushIntentReplacesTheLaunchIntent sets, so
     * later tests take the launch-intent path again.
     */
    @After
    public void unregisterPushIntent() {
        GameAnalytics.setPushIntent(null);
    }

    /** Plays the host: delivers the message to the manifest's receiver and runs the service it starts. */
    private Notification push(String... extras) {
        // Receive action with the package as category, so a receiver filtering on this action and
        // category gets it.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Extras come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key. All values are strings, read back with getStringExtra.
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        ShadowNotificationManager shade = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Snapshot taken before sending, so only notifications this push adds are returned.
        List<Notification> before = shade.getAllNotifications();
        app.sendBroadcast(message);
        // The broadcast is queued on the main looper; idling it runs the receiver, which asks to
        // start the service.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records the service start; the recorded intent is run by hand below.
        Intent started = shadowOf(app).getNextStartedService();
        // startWakefulService took a wake lock that must still be held until the service
        // completes.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Runs the service's onHandleIntent synchronously on this thread with the recorded intent.
        Robolectric.buildIntentService(GcmIntentService.class, started).handleIntent();
        // Released only if the service called completeWakefulIntent.
        assertFalse("wake lock released", ShadowPowerManager.getLatestWakeLock().isHeld());
        List<Notification> posted = shade.getAllNotifications();
        posted.removeAll(before);
        // Null when the push posted nothing, as for error and deletion messages; otherwise the
        // first new notification.
        return posted.isEmpty() ? null : posted.get(0);
    }

    private View shown(Notification notification) {
        // Inflates the RemoteViews into a throwaway parent so views can be found by id.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private Intent tapIntent(Notification notification) {
        // The intent wrapped by the PendingIntent that a tap fires.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushIsShown() {
        // Besides content and cid, the pexe and psq extras must reach the tap intent unchanged.
        Notification notification = push("content", "Hello", "cid", "c1", "pexe", "x", "psq", "7");
        View view = shown(notification);
        // Without a title extra the title is expected to be "Back end".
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

    @Test
    public void tapOpensTheGame() {
        Notification notification = push("content", "Hi", "cid", "c2");
        // The PendingIntent must start an activity, not a service or broadcast.
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        Intent tap = tapIntent(notification);
        // With no registered push intent, the tap targets GameActivity by component.
        assertEquals(GameActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("c2", tap.getStringExtra("cid"));
    }

    @Test
    public void registeredPushIntentReplacesTheLaunchIntent() {
        // An action-only intent: the tap keeps that action, gains no component, and still carries
        // the push extras.
        GameAnalytics.setPushIntent(new Intent("com.milevo.aflat.OPEN_EVENT"));
        Intent tap = tapIntent(push("content", "Hi", "cid", "c3", "psq", "1"));
        assertEquals("com.milevo.aflat.OPEN_EVENT", tap.getAction());
        assertNull(tap.getComponent());
        assertEquals("c3", tap.getStringExtra("cid"));
        assertEquals("1", tap.getStringExtra("psq"));
    }

    @Test
    public void styledPushShowsItsStyle() {
        // Colors are six hex digits with no leading sign: FF0000 must render as Color.RED, 0000FF
        // as BLUE, 00FF00 as GREEN. Icon and picture values here are drawable names.
        Notification notification = push("content", "Body", "ta_title_text", "Sale", "ta_title_color", "FF0000",
                "ta_body_color", "0000FF", "ta_bg_color", "00FF00", "ta_icon_url", "ic_launcher",
                "ta_mini_icon_url", "ic_launcher", "ta_mini_icon_label", "NEW", "ta_big_picture_url", "ic_launcher");
        View view = shown(notification);
        TextView title = view.findViewById(R.id.notification_title);
        assertEquals("Sale", title.getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals(Color.BLUE, ((TextView) view.findViewById(R.id.notification_text)).getCurrentTextColor());
        assertEquals(Color.GREEN, ((ColorDrawable) view.findViewById(R.id.notification_background).getBackground()).getColor());
        assertEquals("NEW", ((TextView) view.findViewById(R.id.notification_info)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.notification_info).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.notification_right_icon).getVisibility());
        // The big picture lands in the notification extras under the key BigPictureStyle uses.
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));

        // The next plain push is not styled by the previous one.
        view = shown(push("content", "Plain"));
        // A plain push right after a styled one must use the default title and hide the info and
        // right-icon views, so no styling survives between pushes.
        assertEquals("Back end", ((TextView) view.findViewById(R.id.notification_title)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.notification_info).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.notification_right_icon).getVisibility());

        // With a subtext, the message moves to text2 in its color.
        NotificationUtil.getInstance(app).mSubText = "Sub";
        // NotificationUtil is a shared singleton, so the subtext is reset in finally to keep it
        // from affecting later pushes.
        try {
            view = shown(push("content", "Body", "ta_body_color", "0000FF"));
        } finally {
            NotificationUtil.getInstance(app).mSubText = null;
        }
        // With a subtext set, the body color is checked on notification_text2 rather than
        // notification_text.
        assertEquals(Color.BLUE, ((TextView) view.findViewById(R.id.notification_text2)).getCurrentTextColor());
    }

    @Test
    public void unknownDrawableNamesFallBack() {
        // Unknown icon names fall back: the small icon becomes ic_launcher and the right icon is
        // hidden. The big picture is dropped here too, although its name is valid.
        Notification notification = push("content", "Body", "ta_icon_url", "no_such_icon",
                "ta_mini_icon_url", "no_such_icon", "ta_big_picture_url", "ic_launcher");
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals(View.GONE, shown(notification).findViewById(R.id.notification_right_icon).getVisibility());
        assertFalse(notification.extras.containsKey(Notification.EXTRA_PICTURE));

        // Mini icon valid, picture name unknown: still no picture.
        notification = push("content", "Body", "ta_mini_icon_url", "ic_launcher", "ta_big_picture_url", "no_such_picture");
        assertFalse(notification.extras.containsKey(Notification.EXTRA_PICTURE));
    }

    @Test
    public void webBigPictureIsDownloaded() throws Exception {
        // The launcher PNG is served as the remote picture, and the decoded bitmap's width is
        // compared with 48.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
        Path keyStore = Files.createTempDirectory("tls").resolve("loopback.p12");
        new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-keystore", keyStore.toString(), "-storepass", "loopback", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1").inheritIO().start().waitFor();
        KeyStore store = KeyStore.getInstance(keyStore.toFile(), "loopback".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "loopback".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as the trust store, so any client using this context trusts the
        // self-signed certificate.
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        SSLSocketFactory systemSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Every HttpsURLConnection opened after this uses the test context; the previous factory
        // is kept to put back at the end.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 lets the system pick a free port, read back later with getAddress.
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        // One counter shared by both servers: it must read 1 after the plain HTTP run and 2 after
        // HTTPS, so each download made exactly one request.
        AtomicInteger requests = new AtomicInteger();
        // Plain HTTP first, then HTTPS, both with the same handler.
        for (HttpServer server : new HttpServer[]{HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), secure}) {
            server.createContext("/big.png", exchange -> {
                requests.incrementAndGet();
                // The test expects the picture to decode even though the response declares a
                // non-image content type.
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, png.length);
                exchange.getResponseBody().write(png);
                exchange.close();
            });
            server.start();
            try {
                String scheme = server == secure ? "https" : "http";
                // The URL is percent-encoded before it goes into the extra, so the service is
                // expected to decode it before downloading.
                String url = URLEncoder.encode(scheme + "://127.0.0.1:" + server.getAddress().getPort() + "/big.png", "UTF-8");
                Notification notification = push("content", "Body", "ta_mini_icon_url", "ic_launcher", "ta_big_picture_url", url);
                // The scheme is the assertion message, naming which run failed.
                assertEquals(scheme, server == secure ? 2 : 1, requests.get());
                Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
                assertEquals(scheme, 48, picture.getWidth());
            } finally {
                // Stopped even when an assertion fails, so the server's port and thread do not
                // outlive the run.
                server.stop(0);
            }
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(systemSockets);
    }

    @Test
    public void emptyOrUnknownSoundIsTheDefaultSound() {
        // Both an empty name and a name with no matching resource must fall back to the default.
        for (String sound : new String[]{"", "no_such_sound"}) {
            Notification notification = push("content", "Body", "sound", sound);
            assertTrue(sound, (notification.defaults & Notification.DEFAULT_SOUND) != 0);
            // Expected sound: the internal media URI with "0" appended, alongside the
            // DEFAULT_SOUND bit.
            assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "0"), notification.sound);
        }
    }

    @Test
    public void errorAndDeletionMessagesPostNothing() {
        // getMessageType returns these values instead of "gcm", and the service must post nothing
        // for them.
        for (String type : new String[]{"send_error", "deleted_messages"}) {
            assertNull(type, push("message_type", type, "content", "Body"));
        }
    }
}
