/*
 * Handles incoming push data and device token changes without any screen being open. A new token
 * is sent to the backend only when a session exists. Each data message is dispatched by its type
 * field: chat messages update the cached connection in Room and notify unless that connection's
 * chat is the one on screen (tracked through the shared static field), app updates and every other
 * type get their own notification.
 */
package com.example.frontend;

import android.util.Log;

import androidx.annotation.NonNull;

import com.example.frontend.data.AppDatabase;
import com.example.frontend.data.dao.ConnectionDao;
import com.example.frontend.models.FcmTokenRequest;
import com.example.frontend.network.ApiClient;
import com.example.frontend.network.ApiService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives push messages (on a background thread) and registers the device token.
 */
public class LYTFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "LYTMessagingService";

    /** Connection of the chat on screen, set by ChatActivity; its messages get no notification. */
    public static String currentOpenConnectionId;

    @Override
    public void onNewToken(@NonNull String token) {
        // The service may start in a process where no activity has run, so ApiClient is
        // initialised here before its session is checked.
        ApiClient.init(this);
        // Without a session the token is dropped; nothing in this service sends it later.
        if (!ApiClient.isLoggedIn()) return;
        ApiClient.getClient().create(ApiService.class).registerFcmToken(new FcmTokenRequest(token))
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        Log.w(TAG, "Failed to register FCM token", t);
                    }
                });
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String type = data.get("type");
        String connectionId = data.get("connection_id");
        String roomId = data.get("firebase_room_id");
        String title = data.get("title");
        String body = data.get("body");
        // Channels are created before any notification is posted, since any branch below may post
        // one.
        NotificationHelper.createChannels(this);

        if ("message".equals(type)) {
            ConnectionDao connectionDao = AppDatabase.getInstance(this).connectionDao();
            long now = System.currentTimeMillis();
            // A message with no connection_id never matches, so it always takes the notifying
            // path.
            if (connectionId != null && connectionId.equals(currentOpenConnectionId)) {
                // The chat is open: its list shows the message, so only the ordering changes.
                connectionDao.updateLastMessageTimestamp(roomId, now);
                return;
            }
            // Messages for chats that are not on screen go through the DAO's full new-message
            // update before the notification is shown.
            connectionDao.onNewMessage(roomId, now);
            NotificationHelper.showMessageNotification(this, connectionId, roomId, title, body,
                    data.get("sender_profile_pic"));
        } else if ("app_update".equals(type)) {
            NotificationHelper.showAppUpdateNotification(this, title, body);
        } else {
            // Any other type, including a missing type field, is shown as an event notification.
            NotificationHelper.showEventNotification(this, connectionId, roomId, title, body);
        }
    }
}
