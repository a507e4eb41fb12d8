/*
 * Turns incoming push messages into system notifications on one fixed channel. It returns at once
 * when notification permission is missing. Title and body come from the notification payload
 * first, then from the data payload, then from fixed defaults. The "route" and "notification_id"
 * data values are passed to MainActivity through the tap intent. The notification_id also serves
 * as the notification ID and as the PendingIntent request code.
 */
package com.evberen.agent.push;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.evberen.agent.MainActivity;
import com.evberen.agent.R;

import java.util.Map;

public final class NotificationHelper {
    public static final String CHANNEL_ID = "xpay_agent_messages";
    private static final String CHANNEL_NAME = "X Money";

    private NotificationHelper() {
    }

    /**
     * Re-creating a channel with an existing ID does not reset the importance the user chose. This
     * is why it can run before every post.
     */
    public static void ensureChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
        );
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    public static void showRemoteMessage(Context context, RemoteMessage message) {
        // Without permission, the message is dropped silently and no channel is created.
        if (!isNotificationAllowed(context)) {
            return;
        }
        ensureChannel(context);
        Map<String, String> data = message.getData();
        String title = data.get("title");
        String body = data.get("body");
        // Values from the notification payload override data values only when they are not blank.
        // The data values remain the fallback.
        RemoteMessage.Notification notification = message.getNotification();
        if (notification != null) {
            title = firstNonBlank(notification.getTitle(), title);
            body = firstNonBlank(notification.getBody(), body);
        }
        String safeTitle = firstNonBlank(title, CHANNEL_NAME);
        String safeBody = firstNonBlank(body, "你有一条新消息");

        Intent intent = new Intent(context, MainActivity.class);
        // Together these flags bring an existing MainActivity to the front instead of stacking a
        // new one. When it is already on top, it receives the intent through onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("route", data.get("route"));
        intent.putExtra("notification_id", data.get("notification_id"));

        // Using the notification ID as the request code gives separate PendingIntents to different
        // messages. FLAG_UPDATE_CURRENT makes a later message with the same ID replace the stored
        // extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                stableNotificationId(data.get("notification_id")),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Both the small icon and the large icon come from one bitmap, drawn at the system's
        // large-icon size.
        Bitmap largeIcon = loadNotificationIconBitmap(context);
        Notification builtNotification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(Icon.createWithBitmap(largeIcon))
                .setLargeIcon(largeIcon)
                .setContentTitle(safeTitle)
                .setContentText(safeBody)
                .setStyle(new Notification.BigTextStyle().bigText(safeBody))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            // Posting with the same ID replaces an earlier notification that used the same
            // notification_id value instead of adding another one.
            manager.notify(
                    stableNotificationId(data.get("notification_id")),
                    builtNotification
            );
        }
    }

    private static Bitmap loadNotificationIconBitmap(Context context) {
        Drawable sourceDrawable = ContextCompat.getDrawable(
                context,
                R.drawable.ic_notification
        );

        int iconSize = notificationLargeIconSize(context);
        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (sourceDrawable != null) {
            sourceDrawable.setBounds(0, 0, iconSize, iconSize);
            sourceDrawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Uses the platform dimension when it resolves. Otherwise it uses 64dp, which is 192 px at
     * density 3.0.
     */
    private static int notificationLargeIconSize(Context context) {
        int systemDimenId = context.getResources().getIdentifier(
                "notification_large_icon_width",
                "dimen",
                "android"
        );
        if (systemDimenId > 0) {
            return context.getResources().getDimensionPixelSize(systemDimenId);
        }
        return Math.round(64 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the trimmed primary value when it has content, otherwise the trimmed fallback. A
     * null fallback gives an empty string.
     */
    private static String firstNonBlank(String primary, String fallback) {
        if (primary != null && !primary.trim().isEmpty()) {
            return primary.trim();
        }
        return fallback == null ? "" : fallback.trim();
    }

    /**
     * Runtime notification permission exists only from Android 13 (TIRAMISU) on. Older versions
     * always pass this check.
     */
    private static boolean isNotificationAllowed(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A blank ID falls back to the current millis modulo Integer.MAX_VALUE. Such messages
     * therefore almost always get a new ID and never replace one another.
     */
    private static int stableNotificationId(String notificationId) {
        if (notificationId == null || notificationId.trim().isEmpty()) {
            return (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        }
        return Math.abs(notificationId.hashCode());
    }
}
