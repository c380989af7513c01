/*
 * Tests LYTFirebaseMessagingService and SyncScheduler against the fake backend. New push tokens
 * are sent to the server only after login. Data messages bump unread counts and timestamps in the
 * Room connections table and post tagged notifications, except that a message for the chat
 * currently open updates only its timestamp. Sync is checked as a single unique periodic work that
 * fills Room and ends when cancelled.
 */
package com.example.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.example.frontend.models.ConnectionInitiateRequest;
import com.example.frontend.network.ApiClient;
import com.example.frontend.network.ApiService;
import com.example.frontend.sync.SyncScheduler;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

public class PushAndSyncTest extends FlowTestBase {

    private LYTFirebaseMessagingService service;

    private LYTFirebaseMessagingService service() {
        // Created lazily, so every push in one test reaches the same service instance.
        if (service == null) service = Robolectric.setupService(LYTFirebaseMessagingService.class);
        return service;
    }

    private void push(String type, String connectionId, String roomId, String title, String body) throws Exception {
        RemoteMessage.Builder m = new RemoteMessage.Builder("lyt").addData("type", type)
                .addData("title", title).addData("body", body);
        // Only connection-bound pushes carry ids; an app_update push has neither.
        if (connectionId != null) m.addData("connection_id", connectionId).addData("firebase_room_id", roomId);
        RemoteMessage message = m.build();
        LYTFirebaseMessagingService s = service();
        // Delivered through bg, off the main thread, where Firebase normally calls
        // onMessageReceived.
        bg(() -> s.onMessageReceived(message));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void newTokenIsRegisteredOnlyWhenLoggedIn() {
        // Before login a new token must produce no register request, even after 500 ms of idling.
        service().onNewToken("token-before-login");
        idle(500);
        assertEquals(0, backend.requestCount("notifications/register-token/"));
        String me = signIn("asha.24bce10001@campus.example", "Asha Rao", "24BCE10001");
        service().onNewToken("token-after-login");
        waitFor("token registered", () -> "token-after-login".equals(backend.fcmTokenOf(me)));
    }

    @Test
    public void pushesNotifyAndCountUnlessThatChatIsOpen() throws Exception {
        signIn("asha.24bce10001@campus.example", "Asha Rao", "24BCE10001");
        String[] a = connect(backend.createUser("ravi.24bce10002@campus.example", "Ravi Kumar", "24BCE10002",
                "male", "ECE", "Kerala", "Kochi"));
        String[] b = connect(backend.createUser("meera.24bce10003@campus.example", "Meera Nair", "24BCE10003",
                "female", "CSE", "Goa", "Panaji"));

        // A message for a closed chat sets unread to 1 and a timestamp, and posts a notification
        // tagged with the connection id under id 1001 on the high-importance messages channel.
        push("message", a[0], a[1], "Ravi Kumar", "Hi there");
        assertEquals(1, num("SELECT unreadCount FROM connections WHERE id = ?", a[0]));
        assertTrue(num("SELECT lastMessageTimestamp FROM connections WHERE id = ?", a[0]) > 0);
        assertEquals("Ravi Kumar: Hi there", title(notifications().getNotification(a[0], 1001)));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                manager.getNotificationChannel(NotificationHelper.CHANNEL_MESSAGES).getImportance());

        launch(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("firebase_room_id", a[1])
                .putExtra("receiver_name", "Ravi Kumar").putExtra("connection_id", a[0]));
        // Opening the chat clears its unread count.
        waitFor("unread cleared", () -> num("SELECT unreadCount FROM connections WHERE id = ?", a[0]) == 0);
        long before = num("SELECT lastMessageTimestamp FROM connections WHERE id = ?", a[0]);
        int shown = notifications().size();
        // Lets time pass so the next timestamp can be strictly later.
        idle(1000);
        // With this chat open, the timestamp still advances but unread stays 0 and no new
        // notification is posted, so the tagged one keeps the old text.
        push("message", a[0], a[1], "Ravi Kumar", "Still there?");
        assertEquals(0, num("SELECT unreadCount FROM connections WHERE id = ?", a[0]));
        assertTrue(num("SELECT lastMessageTimestamp FROM connections WHERE id = ?", a[0]) > before);
        assertEquals("Ravi Kumar: Hi there", title(notifications().getNotification(a[0], 1001)));

        // A message for a different chat still counts and notifies, adding exactly one
        // notification.
        push("message", b[0], b[1], "Meera Nair", "Hello!");
        assertEquals("another chat's message still counts", 1, num("SELECT unreadCount FROM connections WHERE id = ?", b[0]));
        assertEquals("Meera Nair: Hello!", title(notifications().getNotification(b[0], 1001)));
        assertEquals(shown + 1, notifications().size());

        // Non-message events use id 1002: reveal requests are tagged "<connection>_event", and app
        // updates "app_update". All pushes together leave only two channels.
        push("reveal_request", b[0], b[1], "Reveal request", "Someone wants to reveal");
        assertEquals("Reveal request: Someone wants to reveal", title(notifications().getNotification(b[0] + "_event", 1002)));
        push("app_update", null, null, "Update available", "Version 3.5.0 is out");
        assertEquals("Update available: Version 3.5.0 is out", title(notifications().getNotification("app_update", 1002)));
        assertEquals("channels created once", 2, notifications().getNotificationChannels().size());
    }

    private List<WorkInfo> syncWork() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("lyt_background_sync").get();
    }

    @Test
    public void syncIsOneUniquePeriodicWorkThatRefreshesConnectionsUntilCancelled() throws Exception {
        String me = signIn("asha.24bce10001@campus.example", "Asha Rao", "24BCE10001");
        String ravi = backend.createUser("ravi.24bce10002@campus.example", "Ravi Kumar", "24BCE10002",
                "male", "ECE", "Kerala", "Kochi");
        String[] id = {null};
        // The connection is made straight through the API, so Room stays empty until the sync
        // worker runs.
        bg(() -> id[0] = ApiClient.getClient().create(ApiService.class)
                .initiateConnection(new ConnectionInitiateRequest(ravi)).execute().body().getConnectionId());
        assertEquals(0, num("SELECT COUNT(*) FROM connections"));

        // Scheduling twice still yields one work entry, enqueued or already running.
        SyncScheduler.schedule(app);
        SyncScheduler.schedule(app);
        List<WorkInfo> work = syncWork();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getState() == WorkInfo.State.ENQUEUED || work.get(0).getState() == WorkInfo.State.RUNNING);

        // The sync fills the connection's partner name and the user's own profile row, and remains
        // a single work entry.
        waitFor("connections synced", () -> "Ravi Kumar".equals(str("SELECT otherUserName FROM connections WHERE id = ?", id[0])));
        waitFor("own profile synced", () -> me.equals(str("SELECT id FROM user_profiles")));
        assertEquals(1, syncWork().size());

        // After cancel the unique work is either gone or entirely cancelled.
        SyncScheduler.cancel(app);
        work = syncWork();
        assertTrue(work.isEmpty() || work.stream().allMatch(w -> w.getState() == WorkInfo.State.CANCELLED));
    }
}
