package com.selsaria.viewerplus.core.pushNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;

/**
 * Receives the app's push messages and shows each one as a notification. Tapping the
 * notification opens the newsstand with {@link #EXTRA_OPEN_PUSH} set, which the newsstand tracks
 * as an app opening from a push.
 * <p>
 * The message text is read from the extra "message" (or "alert"), the optional title from
 * "title"; a push without text shows no notification.
 */
public class VPGCMBaseIntentService extends GCMBaseIntentService {

    private static final Logger log = LoggerFactory.getLogger(VPGCMBaseIntentService.class);

    /** Boolean extra of the intent that a push notification opens the app with. */
    public static final String EXTRA_OPEN_PUSH = "EXTRA_OPEN_PUSH";

    protected static final String EXTRA_MESSAGE = "message";
    protected static final String EXTRA_ALERT = "alert";
    protected static final String EXTRA_TITLE = "title";

    private static final String CHANNEL_ID = "push_notifications";
    private static final String CHANNEL_NAME = "Notifications";

    public VPGCMBaseIntentService() {
        super();
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            log.warn("push without data");
            return;
        }

        String message = extras.getString(EXTRA_MESSAGE);
        if (message == null) {
            message = extras.getString(EXTRA_ALERT);
        }
        if (message == null || message.isEmpty()) {
            log.warn("push without message: " + extras.keySet());
            return;
        }
        String title = extras.getString(EXTRA_TITLE);
        if (title == null || title.isEmpty()) {
            title = context.getString(R.string.app_name);
        }

        log.info("push received: " + message);
        showNotification(context, title, message);
    }

    /**
     * Posts the notification; each push gets its own, so earlier ones stay visible.
     */
    protected void showNotification(Context context, String title, String message) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        int notificationId = (int) (System.currentTimeMillis() & 0x7fffffff);

        Intent openIntent = new Intent(context, VPApplication.getInstance().getVPClassLoader().getNewsstandActivityClass());
        openIntent.putExtra(EXTRA_OPEN_PUSH, true);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, openIntent, pendingFlags);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                notificationManager.createNotificationChannel(
                        new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
            }
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        notificationManager.notify(notificationId, builder.build());
    }
}
