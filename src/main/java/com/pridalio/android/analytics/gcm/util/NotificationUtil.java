/*
 * Builds the push notification from fields that callers assign directly on one shared instance.
 * The expected order is getInstance, inputContentClear, setNotificationIntent, assigning the
 * public fields, then build(). build() runs applyTemplate to fill a fresh static
 * NotificationCompat.Builder and a custom RemoteViews layout. It then runs settingSoundFile to
 * choose the sound, and it may add a big-picture style from a downloaded or bundled image.
 * Resources are looked up by name through ResourceUtil, and a lookup that returns 0 falls back to
 * the package icon or the default sound. Several fields are rewritten while building, so after
 * build() they can differ from the values assigned.
 */
package com.pridalio.android.analytics.gcm.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.pridalio.android.analytics.common.utils.ManifestUtil;
import com.pridalio.android.analytics.common.utils.StringUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.ui.ResourceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public final class NotificationUtil {
    private static final String TAG = "NotificationUtil";
    /**
     * Replaced by every applyTemplate call. settingSoundFile and settingDefaultVibrateAndLed
     * dereference it, so they work only after applyTemplate has created it.
     */
    public static NotificationCompat.Builder mBuilder;
    /**
     * Created by the first getInstance call using the context passed then; contexts passed in
     * later calls are ignored.
     */
    private static NotificationUtil mInstance;
    public RemoteViews mContentView;
    private Intent mNotificationIntent;
    public PendingIntent mPendingIntent;
    public String mSubText;
    public long mWhen;
    public boolean mShowWhen = true;
    public boolean mUseChronometer = false;
    public int customLayout = 0;
    public String mTitleColor = null;
    public String mMessageColor = null;
    public String mLargeIcon_url = null;
    /**
     * Drawable id resolved for the large icon. It doubles as the status-bar icon when no small
     * icon resolves, and it is decoded as the large icon of the big-picture style.
     */
    private int mLargeIconId = 0;
    public String mSmall_icon_label = null;
    public String mSmall_icon_url = null;
    public String mBig_picture_url = null;
    public String mBackgoundColor = null;
    public Context mContext;
    public int mSmallIcon;
    public String mTitle;
    public String mMessage;
    public String mSoundFileNm;
    public int mPackageIcon;

    public NotificationUtil(Context context) {
        this.mContext = context;
        this.mSmallIcon = 0;
        this.mTitle = ManifestUtil.getDefaultAppName(context);
        this.mMessage = "";
        // The launch intent is copied into a new Intent, so extras added later go onto the copy.
        setNotificationIntent(new Intent(this.mContext.getPackageManager().getLaunchIntentForPackage(this.mContext.getPackageName())));
        this.mSoundFileNm = "default";
        // The application icon is the fallback for both the large icon and the status-bar icon.
        this.mPackageIcon = this.mContext.getApplicationInfo().icon;
    }

    /**
     * Every caller gets the same instance, so state set for one push remains until it is
     * overwritten or cleared.
     */
    public static NotificationUtil getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NotificationUtil(context);
        }
        return mInstance;
    }

    /**
     * Rebuilds the builder and the custom layout from the current fields. Each view is looked up
     * by name on every use, and views without content are set to GONE so that the layout
     * collapses.
     */
    public void applyTemplate() {
        mBuilder = new NotificationCompat.Builder(this.mContext);
        // settingSoundFile may later replace these defaults with DEFAULT_SOUND.
        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        // Adds the vibration pattern, the LED and auto-cancel on top of the lights default.
        settingDefaultVibrateAndLed();
        this.mContentView = new RemoteViews(this.mContext.getPackageName(), ResourceUtil.getResourceId("notification_layout", "layout"));
        if (this.mBackgoundColor != null) {
            try {
                // Color.parseColor needs a leading "#", and payload colors may omit it. For
                // example "FF0000" becomes "#FF0000", and the field itself keeps the prefixed
                // form.
                if (!this.mBackgoundColor.startsWith("#")) {
                    this.mBackgoundColor = "#" + this.mBackgoundColor;
                }
                // An unparseable color throws; the empty catch below swallows it, leaving the
                // layout's own background.
                int topbarColorInt = Color.parseColor(this.mBackgoundColor);
                this.mContentView.setInt(ResourceUtil.getResourceId("notification.icon", "id"), "setBackgroundColor", topbarColorInt);
                this.mContentView.setInt(ResourceUtil.getResourceId("notification.background", "id"), "setBackgroundColor", topbarColorInt);
            } catch (Exception e) {
            }
        }
        if (this.mLargeIcon_url != null) {
            // The large-icon value is treated as a drawable resource name and is not fetched. When
            // the name is unknown (id 0), the package icon is used and the name is cleared.
            int drawableID = ResourceUtil.getResourceId(this.mLargeIcon_url, "drawable");
            if (drawableID != 0) {
                this.mContentView.setImageViewResource(ResourceUtil.getResourceId("notification.icon", "id"), drawableID);
                this.mLargeIconId = drawableID;
            } else {
                this.mContentView.setImageViewResource(ResourceUtil.getResourceId("notification.icon", "id"), this.mPackageIcon);
                this.mLargeIconId = this.mPackageIcon;
                this.mLargeIcon_url = null;
            }
        } else {
            this.mLargeIconId = this.mPackageIcon;
            this.mContentView.setImageViewResource(ResourceUtil.getResourceId("notification.icon", "id"), this.mPackageIcon);
        }
        int smallIconImageViewId = ResourceUtil.getResourceId("notification.right_icon", "id");
        // The right-hand view is shown only for a known drawable. Otherwise it is hidden and the
        // status-bar icon reuses the large icon id.
        if (this.mSmall_icon_url != null) {
            int smallIconDrawableID = ResourceUtil.getResourceId(this.mSmall_icon_url, "drawable");
            if (smallIconDrawableID != 0) {
                this.mContentView.setImageViewResource(smallIconImageViewId, smallIconDrawableID);
                this.mContentView.setViewVisibility(smallIconImageViewId, View.VISIBLE);
                mBuilder.setSmallIcon(smallIconDrawableID);
            } else {
                mBuilder.setSmallIcon(this.mLargeIconId);
                this.mContentView.setViewVisibility(smallIconImageViewId, View.GONE);
                this.mSmall_icon_url = null;
            }
        } else {
            mBuilder.setSmallIcon(this.mLargeIconId);
            this.mContentView.setViewVisibility(smallIconImageViewId, View.GONE);
        }
        // Becomes true when a message or a small-icon label is set. At the end it decides whether
        // the third line is shown.
        boolean lineVisibility = false;
        if (this.mTitle != null) {
            mBuilder.setContentTitle(this.mTitle);
            this.mContentView.setTextViewText(ResourceUtil.getResourceId("notification.title", "id"), this.mTitle);
        }
        if (this.mTitleColor != null) {
            if (!this.mTitleColor.startsWith("#")) {
                this.mTitleColor = "#" + this.mTitleColor;
            }
            // Without a payload color, text keeps the layout's color below Lollipop and is set to
            // black on Lollipop and later. The same rule applies to the message text below.
            this.mContentView.setTextColor(ResourceUtil.getResourceId("notification.title", "id"), Color.parseColor(this.mTitleColor));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.mContentView.setTextColor(ResourceUtil.getResourceId("notification.title", "id"), Color.BLACK);
        }
        if (this.mMessage != null) {
            lineVisibility = true;
            mBuilder.setContentText(this.mMessage);
            this.mContentView.setTextViewText(ResourceUtil.getResourceId("notification.text", "id"), this.mMessage);
            // Only logs the byte length when it reaches 48; the text is not shortened.
            if (StringUtil.getTextByteLength(this.mMessage) >= 48) {
                Tracer.debug(TAG, "mMessage length :: " + StringUtil.getTextByteLength(this.mMessage));
            }
        }
        if (this.mMessageColor != null) {
            // As with the background, "#" is added only where the payload color lacks it, and
            // text2 below reuses the prefixed color.
            if (!this.mMessageColor.startsWith("#")) {
                this.mMessageColor = "#" + this.mMessageColor;
            }
            this.mContentView.setTextColor(ResourceUtil.getResourceId("notification.text", "id"), Color.parseColor(this.mMessageColor));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.mContentView.setTextColor(ResourceUtil.getResourceId("notification.text", "id"), Color.BLACK);
        }
        if (this.mSmall_icon_label != null) {
            this.mContentView.setTextViewText(ResourceUtil.getResourceId("notification.info", "id"), this.mSmall_icon_label);
            this.mContentView.setViewVisibility(ResourceUtil.getResourceId("notification.info", "id"), View.VISIBLE);
            lineVisibility = true;
        } else {
            this.mContentView.setViewVisibility(ResourceUtil.getResourceId("notification.info", "id"), View.GONE);
        }
        // When a sub text is set it takes the main text view, and the message moves to the second
        // text line in the message color.
        if (this.mSubText != null) {
            this.mContentView.setTextViewText(ResourceUtil.getResourceId("notification.text", "id"), this.mSubText);
            if (this.mMessage != null) {
                this.mContentView.setTextViewText(ResourceUtil.getResourceId("notification.text2", "id"), this.mMessage);
                this.mContentView.setViewVisibility(ResourceUtil.getResourceId("notification.text2", "id"), View.VISIBLE);
                if (this.mMessageColor != null) {
                    this.mContentView.setTextColor(ResourceUtil.getResourceId("notification.text2", "id"), Color.parseColor(this.mMessageColor));
                }
            } else {
                this.mContentView.setViewVisibility(ResourceUtil.getResourceId("notification.text2", "id"), View.GONE);
            }
        } else {
            this.mContentView.setViewVisibility(ResourceUtil.getResourceId("notification.text2", "id"), View.GONE);
        }
        this.mWhen = System.currentTimeMillis();
        if (this.mWhen == 0 || !this.mShowWhen) {
            this.mContentView.setViewVisibility(ResourceUtil.getResourceId("notification.time", "id"), View.GONE);
        } else if (this.mUseChronometer) {
            this.mContentView.setViewVisibility(ResourceUtil.getResourceId("notification.chronometer", "id"), View.VISIBLE);
            // The chronometer base is on the elapsedRealtime clock, so the wall-clock time is
            // shifted by the gap between the two clocks. Because mWhen was just set to now, the
            // base equals the current elapsedRealtime and the count starts at zero.
            this.mContentView.setLong(ResourceUtil.getResourceId("notification.chronometer", "id"), "setBase", this.mWhen + (SystemClock.elapsedRealtime() - System.currentTimeMillis()));
            this.mContentView.setBoolean(ResourceUtil.getResourceId("notification.chronometer", "id"), "setStarted", true);
        } else {
            this.mContentView.setViewVisibility(ResourceUtil.getResourceId("notification.time", "id"), View.VISIBLE);
            this.mContentView.setLong(ResourceUtil.getResourceId("notification.time", "id"), "setTime", this.mWhen);
        }
        // The third line is hidden only when there is neither a message nor a label.
        this.mContentView.setViewVisibility(ResourceUtil.getResourceId("notification.line3", "id"), !lineVisibility ? View.GONE : View.VISIBLE);
    }

    /**
     * Attaches the custom layout after building, so the posted notification uses it as its
     * collapsed view.
     */
    public Notification build() {
        Notification n = buildResult();
        n.contentView = this.mContentView;
        return n;
    }

    public Notification buildResult() {
        applyTemplate();
        settingSoundFile();
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setContentIntent(this.mPendingIntent);
        // A big picture is tried only when one is set and the small icon resolved. applyTemplate
        // clears mSmall_icon_url whenever its drawable is missing.
        if (this.mBig_picture_url == null || this.mSmall_icon_url == null) {
            return mBuilder.build();
        }
        try {
            this.mBig_picture_url = URLDecoder.decode(this.mBig_picture_url, "UTF-8");
        } catch (Exception e) {
            this.mBig_picture_url = null;
            return mBuilder.build();
        }
        // A value containing an http or https scheme is downloaded on the calling thread; any
        // other value is looked up as a drawable name. If either fails, the notification is built
        // without a picture.
        if (this.mBig_picture_url.contains("http://") || this.mBig_picture_url.contains("https://")) {
            Bitmap bitmap = downloadImgBitmap(this.mBig_picture_url);
            if (bitmap != null) {
                return build(this.mTitle, this.mMessage, bitmap, BitmapFactory.decodeResource(this.mContext.getResources(), this.mLargeIconId), mBuilder);
            }
            return mBuilder.build();
        }
        int drawableID = ResourceUtil.getResourceId(this.mBig_picture_url, "drawable");
        if (drawableID != 0) {
            return build(this.mTitle, this.mMessage, BitmapFactory.decodeResource(this.mContext.getResources(), drawableID), BitmapFactory.decodeResource(this.mContext.getResources(), this.mLargeIconId), mBuilder);
        }
        this.mBig_picture_url = null;
        return mBuilder.build();
    }

    /**
     * The "default" name, in any letter case, selects the system default sound. setDefaults
     * replaces the DEFAULT_LIGHTS flag set in applyTemplate rather than adding to it.
     */
    public void settingSoundFile() {
        if ("default".equalsIgnoreCase(this.mSoundFileNm)) {
            mBuilder.setDefaults(Notification.DEFAULT_SOUND);
            mBuilder.setSound(Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "0"));
            return;
        }
        // Any other name is looked up as a raw resource and played through an android.resource URI
        // built from the package name and the raw id. An unknown name falls back to the default
        // sound.
        int fileNum = ResourceUtil.getResourceId(this.mSoundFileNm, "raw");
        if (fileNum == 0) {
            Tracer.debug(TAG, "no Sound File : " + this.mSoundFileNm + ", fileNum : " + fileNum);
            mBuilder.setDefaults(Notification.DEFAULT_SOUND);
            mBuilder.setSound(Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "0"));
        } else {
            mBuilder.setSound(Uri.parse("android.resource://" + this.mContext.getPackageName() + "/" + fileNum));
        }
        // Resetting to "default" means the next build plays the default sound unless a new name is
        // assigned. The "default" branch returns before this line because the field already holds
        // that value.
        this.mSoundFileNm = "default";
    }

    public void settingDefaultVibrateAndLed() {
        // Pattern: wait 0 ms, vibrate 100 ms, pause 200 ms, vibrate 200 ms.
        mBuilder.setVibrate(new long[]{0, 100, 200, 200});
        // Green, blinking 300 ms on and 1000 ms off.
        mBuilder.setLights(Color.GREEN, 300, 1000);
        mBuilder.setAutoCancel(true);
    }

    /**
     * Wraps the given builder in a BigPictureStyle. The expanded view shows the picture, the title
     * and the description as summary text, with largeIcon as the expanded view's large icon.
     */
    public static Notification build(String title, String desc, Bitmap bigPicture, Bitmap largeIcon, NotificationCompat.Builder builder) {
        return new NotificationCompat.BigPictureStyle(builder).setBigContentTitle(title).bigPicture(bigPicture).bigLargeIcon(largeIcon).setSummaryText(desc).build();
    }

    /**
     * Resets the per-push display fields and the title and sound defaults. mMessage, mSubText and
     * the time settings are left as they were, so callers must set mMessage for each push.
     */
    public void inputContentClear() {
        this.mTitleColor = null;
        this.mMessageColor = null;
        this.mLargeIcon_url = null;
        this.mSmall_icon_label = null;
        this.mSmall_icon_url = null;
        this.mBig_picture_url = null;
        this.mBackgoundColor = null;
        this.mTitle = ManifestUtil.getDefaultAppName(this.mContext);
        this.mSoundFileNm = "default";
    }

    /**
     * Blocking network read of the image. Returns null for a malformed URL or an I/O error, and
     * decodeStream itself returns null for data it cannot decode.
     */
    public Bitmap downloadImgBitmap(String imgUrl) {
        try {
            URL imageURL = new URL(imgUrl);
            InputStream inputStream = (InputStream) imageURL.getContent();
            Bitmap imgBitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            return imgBitmap;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Intent getNotificationIntent() {
        return this.mNotificationIntent;
    }

    public void setNotificationIntent(Intent mNotificationIntent) {
        // Request code 0 with FLAG_UPDATE_CURRENT means that intents matching by filter share one
        // PendingIntent, whose extras are replaced by the latest call.
        this.mPendingIntent = PendingIntent.getActivity(this.mContext, 0, mNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        this.mNotificationIntent = mNotificationIntent;
    }
}
