/*
 * Keeps a room's chat messages in the local Room database in step with a Firestore messages
 * subcollection, and writes the user's sends, edits and soft deletes back to Firestore.
 * startListening attaches one snapshot listener per repository. Each snapshot's changes go to a
 * single-thread executor, which marks other senders' messages read, plays a receive sound for new
 * arrivals and upserts each message locally. The UI therefore reads only the DAO LiveData from
 * getMessages. sendMessage, editMessage and deleteMessage write only to Firestore, and their
 * effects reach the local table when the listener sees the resulting change.
 */
package com.example.frontend.repository;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.LiveData;

import com.example.frontend.data.AppDatabase;
import com.example.frontend.data.EntityMapper;
import com.example.frontend.data.dao.ChatMessageDao;
import com.example.frontend.data.entity.ChatMessageEntity;
import com.example.frontend.models.ChatMessage;
import com.example.frontend.models.MessageNotificationRequest;
import com.example.frontend.network.ApiClient;
import com.example.frontend.network.ApiService;
import com.example.frontend.utils.SoundManager;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatRepository {

    private static final String TAG = "ChatRepository";

    private final ChatMessageDao chatMessageDao;
    private final FirebaseFirestore firestore;
    private final ApiService apiService;
    /**
     * Single thread, so snapshot batches, the isInitialLoad reset and local deletes run one at a
     * time in submission order.
     */
    private final ExecutorService executor;
    private final Application application;
    /**
     * Holds the registration of the one listener this repository keeps; startListening replaces it
     * and stopListening clears it.
     */
    private ListenerRegistration activeListener;
    /**
     * Reset and cleared on the executor thread, so a batch still queued for the previous room
     * runs before the reset.
     */
    private volatile boolean isInitialLoad = true;

    public ChatRepository(Application application) {
        this.application = application;
        chatMessageDao = AppDatabase.getInstance(application).chatMessageDao();
        firestore = FirebaseFirestore.getInstance();
        apiService = ApiClient.getClient().create(ApiService.class);
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns a LiveData of the locally stored messages for the given room.
     */
    public LiveData<List<ChatMessageEntity>> getMessages(String roomId) {
        // Reads only the local table; a message appears here once the listener has upserted it,
        // not straight from Firestore.
        return chatMessageDao.getMessagesForRoom(roomId);
    }

    /**
     * Starts a Firestore snapshot listener for the given room.
     * All incoming/updated messages are persisted to Room.
     */
    public void startListening(String roomId, String currentUserId) {
        stopListening(); // Ensure no duplicate listener
        executor.execute(() -> isInitialLoad = true);

        // Ordering by timestamp ascending makes the first snapshot deliver the room's history as
        // ADDED changes, oldest first; later snapshots carry only what changed.
        activeListener = firestore
                .collection("chat_rooms")
                .document(roomId)
                .collection("messages")
                .orderBy("timestamp", Query.Direction.ASCENDING)
                .addSnapshotListener((snapshots, error) -> {
                    // A listen error is logged and that snapshot is skipped; the registration
                    // stays in activeListener until stopListening removes it.
                    if (error != null) {
                        Log.w(TAG, "Firestore listen failed for room: " + roomId, error);
                        return;
                    }
                    if (snapshots == null) return;

                    // Processing moves to the executor so Firestore status updates and DAO writes
                    // run off the listener callback, one batch after another.
                    executor.execute(() -> {
                        for (DocumentChange change : snapshots.getDocumentChanges()) {
                            // REMOVED changes are ignored, so a document removed from Firestore
                            // keeps its local row; soft deletes arrive as MODIFIED with is_deleted
                            // set.
                            if (change.getType() == DocumentChange.Type.ADDED
                                    || change.getType() == DocumentChange.Type.MODIFIED) {

                                ChatMessage msg = change.getDocument().toObject(ChatMessage.class);
                                String docId = change.getDocument().getId();
                                // The document ID is copied into the model because editMessage and
                                // deleteMessage address messages by this ID.
                                msg.setId(docId);

                                // Auto-mark as read if currently listening
                                if (currentUserId != null
                                        && !currentUserId.equals(msg.getSenderId())
                                        && !"read".equals(msg.getStatus())) {
                                    // Writing read back produces a later MODIFIED change for the
                                    // same document; on that pass the status is already read, so
                                    // the write is not repeated. The local copy is set to read now
                                    // rather than waiting for that round trip.
                                    change.getDocument().getReference().update("status", "read");
                                    msg.setStatus("read");
                                }

                                // Play receive sound for new messages from other user
                                if (!isInitialLoad
                                        && change.getType() == DocumentChange.Type.ADDED
                                        && currentUserId != null
                                        && !currentUserId.equals(msg.getSenderId())
                                        && !msg.isDeleted()) {
                                    // The sound plays only for ADDED changes from another sender
                                    // that are not deleted and not part of the first batch, so
                                    // history loading, edits and read-status updates stay silent.
                                    SoundManager.playReceived(application);
                                }

                                ChatMessageEntity entity = EntityMapper.toEntity(msg, docId, roomId);
                                // Upsert lets later versions of a document, such as an edit or a
                                // soft delete arriving as MODIFIED, overwrite what was stored
                                // before.
                                chatMessageDao.upsert(entity);
                            }
                        }
                        // Cleared after every batch, so only the first batch after startListening
                        // counts as the initial load.
                        isInitialLoad = false;
                    });
                });
    }

    /**
     * Stops the active Firestore listener.
     */
    public void stopListening() {
        // Removing the registration stops new snapshots, but batches already queued on the
        // executor still run.
        if (activeListener != null) {
            activeListener.remove();
            activeListener = null;
        }
    }

    /**
     * Sends a message via Firestore directly.
     */
    public void sendMessage(String roomId,
                            String text,
                            String senderId,
                            String connectionId,
                            SendMessageCallback callback) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("sender_id", senderId);
        doc.put("text", text);
        // The server sets this timestamp when the write lands, which is the field the listener
        // orders by.
        doc.put("timestamp", FieldValue.serverTimestamp());
        doc.put("status", "sent");
        doc.put("is_deleted", false);
        doc.put("is_edited", false);

        // Only the Firestore document is created here; the local row appears when the snapshot
        // listener picks it up.
        firestore
                .collection("chat_rooms")
                .document(roomId)
                .collection("messages")
                .add(doc)
                .addOnSuccessListener(docRef -> {
                    // Trigger backend notification
                    if (connectionId != null) {
                        // Keeps at most the first 200 chars: a 250-char message sends chars 0 to
                        // 199, and a 50-char message is sent whole.
                        String preview = text.length() > 200 ? text.substring(0, 200) : text;
                        // The notification request is fire-and-forget; its outcome is only logged
                        // and does not change the result given to the callback.
                        apiService.sendMessageNotification(
                                new MessageNotificationRequest(connectionId, preview)
                        ).enqueue(new Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {}
                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                                Log.w(TAG, "Failed to send message notification", t);
                            }
                        });
                    }
                    // onSuccess runs once the Firestore add succeeds, without waiting for the
                    // notification request.
                    if (callback != null) callback.onSuccess();
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Error sending message", e);
                    // The unsent text is handed back so the caller can restore or retry it.
                    if (callback != null) callback.onFailure(text);
                });
    }

    /**
     * Edits a message by its Firestore document ID.
     */
    public void editMessage(String roomId,
                            String docId,
                            String newText,
                            EditCallback callback) {
        // Only text and is_edited change; sender, status and timestamp keep their stored values.
        Map<String, Object> updates = new HashMap<>();
        updates.put("text", newText);
        updates.put("is_edited", true);

        firestore
                .collection("chat_rooms")
                .document(roomId)
                .collection("messages")
                .document(docId)
                .update(updates)
                .addOnSuccessListener(v -> { if (callback != null) callback.onSuccess(); })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Error editing message", e);
                    if (callback != null) callback.onFailure();
                });
    }

    /**
     * Soft-deletes a message by its Firestore document ID.
     */
    public void deleteMessage(String roomId,
                              String docId,
                              DeleteCallback callback) {
        // The document is kept, with its text blanked and is_deleted set, so the listener sees a
        // MODIFIED change and the local row is replaced rather than removed.
        Map<String, Object> updates = new HashMap<>();
        updates.put("is_deleted", true);
        updates.put("text", "");

        firestore
                .collection("chat_rooms")
                .document(roomId)
                .collection("messages")
                .document(docId)
                .update(updates)
                .addOnSuccessListener(v -> { if (callback != null) callback.onSuccess(); })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Error deleting message", e);
                    if (callback != null) callback.onFailure();
                });
    }

    public void deleteLocalMessage(String docId) {
        // Runs on the executor after any snapshot batches already queued; a later ADDED or
        // MODIFIED change for the same document would upsert it again.
        executor.execute(() -> chatMessageDao.deleteByDocId(docId));
    }

    // ── Callback interfaces ───────────────────────────────────────────────

    public interface SendMessageCallback {
        void onSuccess();
        void onFailure(String failedText);
    }

    public interface EditCallback {
        void onSuccess();
        void onFailure();
    }

    public interface DeleteCallback {
        void onSuccess();
        void onFailure();
    }
}
