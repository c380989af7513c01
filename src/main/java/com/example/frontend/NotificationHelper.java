/*
 * Builds and posts the app's notifications on two channels: a high-importance one for chat
 * messages, and a default-importance one for connection events and app updates. On Android O and
 * later, createChannels needs to have run before anything is posted, because each builder names a
 * channel id. Message and event notifications both open ChatActivity through buildChatIntent,
 * carrying the connection and room ids, while the update notification opens MainActivity. Each
 * notification is posted under a tag plus a fixed id, so a repeat with the same tag replaces the
 * earlier one instead of stacking.
 */
package com.example.frontend;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * NotificationHelper — Centralised notification creation for LYT.
 *
 * Creates two notification channels:
 * - CHANNEL_MESSAGES — high-importance: chat messages
 * - CHANNEL_EVENTS — default-importance: connection requests, reveal updates
 */
public class NotificationHelper {

    private static final String TAG = "NotificationHelper";

    /**
     * createChannels skips any id that already exists, so changing a channel's name or importance
     * below has no effect on a device that already has that id.
     */
    public static final String CHANNEL_MESSAGES = "lyt_messages";
    public static final String CHANNEL_EVENTS = "lyt_events";

    // Fixed notification IDs; the connectionId-based tag distinguishes notifications
    private static final int NOTIF_ID_MESSAGE = 1001;
    /**
     * Event and app-update notifications share this id and are kept apart only by their tags:
     * connectionId + "_event" versus "app_update".
     */
    private static final int NOTIF_ID_EVENT = 1002;

    /**
     * Create notification channels for Android O+.
     * Safe to call multiple times — existing channels are left untouched.
     */
    public static void createChannels(Context context) {
        // NotificationChannel exists only from API 26, so older devices skip channels and rely on
        // the builder's priority and sound.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null)
            return;

        // Channel 1: Chat messages — high importance, shows heads-up banner
        if (manager.getNotificationChannel(CHANNEL_MESSAGES) == null) {
            NotificationChannel msgChannel = new NotificationChannel(
                    CHANNEL_MESSAGES,
                    "Messages",
                    NotificationManager.IMPORTANCE_HIGH);
            msgChannel.setDescription("New chat messages from your anonymous matches");
            msgChannel.enableVibration(true);
            manager.createNotificationChannel(msgChannel);
        }

        // Channel 2: Connection events — default importance, no heads-up banner
        if (manager.getNotificationChannel(CHANNEL_EVENTS) == null) {
            NotificationChannel eventChannel = new NotificationChannel(
                    CHANNEL_EVENTS,
                    "Connection Events",
                    NotificationManager.IMPORTANCE_DEFAULT);
            eventChannel.setDescription("Connection requests and reveal updates");
            manager.createNotificationChannel(eventChannel);
        }
    }

    /**
     * Show a chat message notification.
     */
    public static void showMessageNotification(Context context,
            String connectionId,
            String firebaseRoomId,
            String title,
            String messageBody,
            String senderProfilePicUrl) {
        Intent intent = buildChatIntent(context, connectionId, firebaseRoomId);

        // connectionId must be non-null, or hashCode throws. Extras do not make two PendingIntents
        // distinct, so the request code keeps each connection's intent separate. With
        // FLAG_UPDATE_CURRENT, a later message for the same connection rewrites that intent's
        // extras.
        int requestCode = connectionId.hashCode();
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // This sound is used only below Android O; from O onward the channel's settings decide the
        // sound.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(soundUri)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // Add sender profile picture as large icon if available
        if (senderProfilePicUrl != null && !senderProfilePicUrl.isEmpty()) {
            // get() blocks until the 128x128 circle-cropped bitmap is ready, so callers should be
            // off the main thread. Any exception, including a failed download, is caught, and the
            // notification is posted without a large icon.
            try {
                Bitmap largeIcon = Glide
                        .with(context)
                        .asBitmap()
                        .load(senderProfilePicUrl)
                        .apply(RequestOptions.circleCropTransform())
                        .submit(128, 128)
                        .get();
                builder.setLargeIcon(largeIcon);
            } catch (Exception e) {
                // Failed to load large icon, continue without it
                Log.w(TAG, "Failed to load sender profile pic for notification", e);
            }
        }

        // Use connectionId as tag so a new message for the same connection replaces the previous one
        NotificationManagerCompat.from(context).notify(connectionId, NOTIF_ID_MESSAGE, builder.build());
    }

    /**
     * Show a connection event notification (accepted, request, reveal).
     */
    public static void showEventNotification(Context context,
            String connectionId,
            String firebaseRoomId,
            String title,
            String body) {
        Intent intent = buildChatIntent(context, connectionId, firebaseRoomId);

        // The "_event" suffix gives events their own request code for the same connection. For
        // example, connection "abc" uses "abc".hashCode() for messages and "abc_event".hashCode()
        // for events, so the two PendingIntents do not overwrite each other.
        int requestCode = (connectionId + "_event").hashCode();
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_EVENTS)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // One event notification per connection is shown at a time. A message for the same
        // connection has a different tag and id, so both can be visible together.
        NotificationManagerCompat.from(context).notify(connectionId + "_event", NOTIF_ID_EVENT, builder.build());
    }

    /**
     * Build an Intent to open ChatActivity.
     * - NEW_TASK needed when launching from non-Activity context
     * - CLEAR_TOP brings an existing instance forward
     */
    private static Intent buildChatIntent(Context context,
            String connectionId,
            String firebaseRoomId) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("connection_id", connectionId);
        intent.putExtra("firebase_room_id", firebaseRoomId);
        intent.putExtra("from_notification", true);
        return intent;
    }

    /**
     * Show an app update notification.
     * Uses CHANNEL_EVENTS.
     */
    public static void showAppUpdateNotification(Context context,
            String title,
            String body) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The fixed request code and the "app_update" tag mean only one update notification exists
        // at a time; a newer one replaces it.
        int requestCode = "app_update".hashCode();
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // PRIORITY_HIGH affects only devices below Android O. From O onward, the events channel's
        // default importance applies, so no heads-up banner appears.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_EVENTS)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManagerCompat.from(context).notify("app_update", NOTIF_ID_EVENT, builder.build());
    }
}
