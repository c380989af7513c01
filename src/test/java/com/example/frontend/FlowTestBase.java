package com.example.frontend;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;


import com.example.frontend.data.AppDatabase;
import com.example.frontend.models.ConnectionInitiateResponse;
import com.example.frontend.repository.ConnectionRepository;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;


import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Shared steps of the chat, profile and push tests: a connection, Room reads, Firestore reads and writes. */
public abstract class FlowTestBase extends AppTestBase {

    protected interface Step { void run() throws Exception; }

    /** Runs the step on its own thread (Room refuses the main one) and waits for it. */
    protected static void bg(Step step) throws Exception {
        Throwable[] error = {null};
        Thread t = new Thread(() -> {
            try {
                step.run();
            } catch (Throwable e) {
                error[0] = e;
            }
        });
        t.start();
        t.join(20_000);
        if (error[0] != null) throw new AssertionError(error[0]);
    }

    /** The signed-in user opens a connection to the partner through the app; returns {connection id, room id}. */
    protected String[] connect(String partnerId) {
        String[] out = new String[2];
        new ConnectionRepository(app).initiateConnection(partnerId, new ConnectionRepository.InitiateCallback() {
            @Override public void onSuccess(ConnectionInitiateResponse r) {
                out[1] = r.getFirebaseRoomId();
                out[0] = r.getConnectionId();
            }
            @Override public void onFailure() { out[0] = "failed"; }
        });
        waitFor("connection", () -> out[0] != null);
        assertNotNull(out[1]);
        waitFor("connection row", () -> num("SELECT COUNT(*) FROM connections WHERE id = ?", out[0]) == 1);
        return out;
    }

    /** First column of the first row of a query on the app's database (-1 without rows). */
    protected long num(String sql, Object... args) {
        String v = str(sql, args);
        return v == null ? -1 : Long.parseLong(v);
    }

    protected String str(String sql, Object... args) {
        try (Cursor c = AppDatabase.getInstance(app).getOpenHelper().getReadableDatabase().query(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static CollectionReference messages(String roomId) {
        return FirebaseFirestore.getInstance().collection("chat_rooms").document(roomId).collection("messages");
    }

    /** Writes a message as the given sender's device would; returns its document id. */
    protected static String post(String roomId, String senderId, String text) {
        Map<String, Object> m = new HashMap<>();
        m.put("sender_id", senderId);
        m.put("text", text);
        m.put("timestamp", FieldValue.serverTimestamp());
        m.put("status", "sent");
        m.put("is_deleted", false);
        m.put("is_edited", false);
        return messages(roomId).add(m).getResult().getId();
    }

    /** The room's documents as Firestore holds them now. */
    protected static Map<String, Map<String, Object>> docs(String roomId) {
        Map<String, Map<String, Object>> out = new HashMap<>();
        ListenerRegistration r = messages(roomId).addSnapshotListener((s, e) -> {
            for (DocumentChange c : s.getDocumentChanges()) out.put(c.getDocument().getId(), c.getDocument().getData());
        });
        shadowOf(Looper.getMainLooper()).idle();
        r.remove();
        return out;
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
