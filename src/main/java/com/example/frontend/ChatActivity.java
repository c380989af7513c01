/*
 * Opens one chat room named by intent extras, shows its messages from a ChatViewModel LiveData,
 * sends new text, and lets long-pressed messages be edited or deleted. onCreate reads the extras
 * and returns to MainActivity when the room or user id is missing. Otherwise it clears the unread
 * count off the main thread, marks the connection as open for LYTFirebaseMessagingService and
 * builds the views. Then it observes the room's messages and only after that starts listening.
 * onDestroy undoes the listening and the open-connection mark. A non-null editingDocId puts the
 * screen in edit mode, and the send button then submits an edit instead of a new message.
 */
package com.example.frontend;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.frontend.data.AppDatabase;
import com.example.frontend.data.entity.ChatMessageEntity;
import com.example.frontend.network.ApiClient;
import com.example.frontend.repository.ChatRepository;
import com.example.frontend.viewmodel.ChatViewModel;

import java.util.concurrent.Executors;

public class ChatActivity extends AppCompatActivity implements ChatAdapter.OnMessageLongClickListener {

    private static final String TAG = "ChatActivity";

    private ChatViewModel chatViewModel;
    private ChatAdapter chatAdapter;
    private RecyclerView rvMessages;
    private EditText etInput;
    private FrameLayout btnSend;

    /**
     * Required: every ViewModel call names this room, and onCreate gives up without it.
     */
    private String roomId;
    private String receiverName;
    private String receiverProfilePic;
    /**
     * Optional: when null, the unread count is not cleared and the profile header shows a toast
     * instead of opening.
     */
    private String connectionId;
    private String currentUserId;
    private boolean isChatDisabled;

    // ── Edit mode state ──────────────────────────────────────────────────────
    private String editingDocId = null;
    /**
     * Visible only while editingDocId is non-null; enterEditMode and cancelEditMode always change
     * the two together.
     */
    private LinearLayout layoutEditMode;
    private TextView tvEditPreview;
    private ImageView ivCancelEdit;
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Initialised before getTokenManager is read below, which is where the current user id
        // comes from.
        ApiClient.init(this);

        roomId             = getIntent().getStringExtra("firebase_room_id");
        receiverName       = getIntent().getStringExtra("receiver_name");
        receiverProfilePic = getIntent().getStringExtra("receiver_profile_pic");
        connectionId       = getIntent().getStringExtra("connection_id");

        isChatDisabled = getIntent().getBooleanExtra("is_chat_disabled", false);

        // A missing token manager counts the same as a missing user id and leads to the early
        // return below.
        currentUserId = ApiClient.getTokenManager() != null
                ? ApiClient.getTokenManager().getUserId() : null;

        // The new task clears this activity's back stack, so Back cannot return to a chat without
        // a room or a user.
        if (roomId == null || currentUserId == null) {
            Log.w(TAG, "Chat init failed: roomId=" + roomId + " userId=" + currentUserId);
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK starts MainActivity as the only activity in a
            // fresh task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // The unread count is keyed by room id, but it is cleared only when the chat came with a
        // connection id.
        if (connectionId != null) {
            final String unreadRoomId = roomId;
            // The Room query runs on a separate thread because it is a database write that should
            // not block the main thread.
            Executors.newSingleThreadExecutor().execute(() ->
                    AppDatabase.getInstance(this).connectionDao().clearUnreadCount(unreadRoomId));
        }

        // ViewModelProvider keeps the same ChatViewModel across configuration changes such as
        // rotation.
        chatViewModel = new ViewModelProvider(this).get(ChatViewModel.class);
        chatAdapter   = new ChatAdapter(currentUserId);
        chatAdapter.setOnMessageLongClickListener(this);

        // A static field shared with the messaging service; onDestroy clears it only while it
        // still holds this chat's id.
        LYTFirebaseMessagingService.currentOpenConnectionId = connectionId;

        setupUI();

        // Each emission replaces the whole list and scrolls to the newest message; with 20
        // messages that is position 19.
        chatViewModel.getMessagesForRoom(roomId).observe(this, messages -> {
            if (messages != null) {
                chatAdapter.setMessages(messages);
                if (!messages.isEmpty()) {
                    rvMessages.scrollToPosition(messages.size() - 1);
                }
            }
        });

        // Called after the observer is registered, so the first messages it loads reach the
        // adapter.
        chatViewModel.startListening(roomId, currentUserId);
    }

    private void setupUI() {
        TextView tvTitle = findViewById(R.id.tv_chat_title);
        if (receiverName != null) tvTitle.setText(receiverName);

        ImageView ivAvatar = findViewById(R.id.iv_chat_avatar);
        // Padding and tint are cleared only when a picture will load; otherwise the layout's
        // default avatar styling stays.
        if (receiverProfilePic != null && !receiverProfilePic.isEmpty()) {
            ivAvatar.setPadding(0, 0, 0, 0);
            ivAvatar.setImageTintList(null);
            Glide.with(this)
                    .load(receiverProfilePic)
                    .circleCrop()
                    .into(ivAvatar);
        }

        LinearLayout layoutChatProfile = findViewById(R.id.layout_chat_profile);
        layoutChatProfile.setOnClickListener(v -> {
            if (connectionId != null) {
                Intent intent = new Intent(this, ChatPartnerProfileActivity.class);
                intent.putExtra("connection_id", connectionId);
                startActivity(intent);
            } else {
                Toast.makeText(this, "Profile not available", Toast.LENGTH_SHORT).show();
            }
        });

        rvMessages = findViewById(R.id.rv_chat_messages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation at the bottom, next to the input.
        layoutManager.setStackFromEnd(true);
        rvMessages.setLayoutManager(layoutManager);
        rvMessages.setAdapter(chatAdapter);

        etInput   = findViewById(R.id.et_chat_input);
        btnSend   = findViewById(R.id.btn_chat_send);

        layoutEditMode = findViewById(R.id.layout_edit_mode);
        tvEditPreview  = findViewById(R.id.tv_edit_preview);
        ivCancelEdit   = findViewById(R.id.iv_cancel_edit);

        ivCancelEdit.setOnClickListener(v -> cancelEditMode());

        // Disabling the button also blocks submitEdit, because both paths start from its click
        // listener.
        if (isChatDisabled) {
            etInput.setEnabled(false);
            etInput.setHint("You can no longer chat with this user.");
            btnSend.setEnabled(false);
            btnSend.setAlpha(0.5f);
        }

        // The same button either sends or saves an edit, depending on whether a document id is
        // being edited.
        btnSend.setOnClickListener(v -> {
            if (editingDocId != null) { submitEdit(); }
            else                      { sendMessage(); }
        });
    }

    private void sendMessage() {
        // Trimmed first, so input made only of whitespace sends nothing.
        String text = etInput.getText().toString().trim();
        if (TextUtils.isEmpty(text)) return;

        // The input is cleared and the sound played before the server replies; on failure the text
        // is put back.
        etInput.setText("");
        com.example.frontend.utils.SoundManager.playSent(this);

        chatViewModel.sendMessage(roomId, text, currentUserId, connectionId,
                new ChatRepository.SendMessageCallback() {
                    @Override
                    public void onSuccess() { }

                    @Override
                    public void onFailure(String messageText) {
                        // The UI work is wrapped in runOnUiThread, so the toast and EditText are
                        // touched on the main thread whatever thread the callback runs on.
                        runOnUiThread(() -> {
                            Toast.makeText(ChatActivity.this,
                                    "Failed to send", Toast.LENGTH_SHORT).show();
                            // Overwrites anything typed since the send, so the failed text can be
                            // retried.
                            etInput.setText(messageText);
                        });
                    }
                });
    }

    @Override
    public void onMessageLongClick(ChatMessageEntity message,
                                   boolean isSentByMe,
                                   View anchorView) {
        // Own messages offer edit and delete for everyone; received ones only offer delete on this
        // device.
        if (isSentByMe) {
            showSentMessagePopup(message, anchorView);
        } else {
            showReceivedMessagePopup(message, anchorView);
        }
    }

    private void showSentMessagePopup(ChatMessageEntity message, View anchorView) {
        PopupMenu popup = new PopupMenu(this, anchorView);
        popup.getMenuInflater().inflate(R.menu.menu_message_actions, popup.getMenu());

        popup.setOnMenuItemClickListener(menuItem -> {
            int id = menuItem.getItemId();
            if (id == R.id.action_edit) {
                enterEditMode(message);
                return true;
            } else if (id == R.id.action_delete) {
                confirmDeleteForEveryone(message);
                return true;
            }
            return false;
        });

        popup.show();
    }

    private void showReceivedMessagePopup(ChatMessageEntity message, View anchorView) {
        PopupMenu popup = new PopupMenu(this, anchorView);
        popup.getMenuInflater().inflate(R.menu.menu_message_received_actions, popup.getMenu());

        popup.setOnMenuItemClickListener(menuItem -> {
            int id = menuItem.getItemId();
            if (id == R.id.action_delete_local) {
                confirmDeleteForMe(message);
                return true;
            }
            return false;
        });

        popup.show();
    }

    private void confirmDeleteForEveryone(ChatMessageEntity message) {
        new AlertDialog.Builder(this)
                .setTitle("Delete Message")
                .setMessage("Delete this message? It will be removed for both of you.")
                .setPositiveButton("Delete", (dialog, which) -> {
                    // Deletes by Firestore document id, so the message disappears for both sides
                    // through the shared room.
                    chatViewModel.deleteMessage(roomId, message.firestoreDocId,
                            new ChatRepository.DeleteCallback() {
                                @Override
                                public void onSuccess() {
                                    runOnUiThread(() -> Toast.makeText(
                                            ChatActivity.this, "Message deleted",
                                            Toast.LENGTH_SHORT).show());
                                }
                                @Override
                                public void onFailure() {
                                    runOnUiThread(() -> Toast.makeText(
                                            ChatActivity.this, "Failed to delete message",
                                            Toast.LENGTH_SHORT).show());
                                }
                            });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void confirmDeleteForMe(ChatMessageEntity message) {
        new AlertDialog.Builder(this)
                .setTitle("Delete for Me")
                .setMessage("This will remove the message from your device only.")
                .setPositiveButton("Delete", (dialog, which) -> {
                    // Only the local copy is removed; the other user's copy stays.
                    chatViewModel.deleteLocalMessage(message.firestoreDocId);
                    Toast.makeText(this, "Message removed", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }


    private void enterEditMode(ChatMessageEntity message) {
        // Setting this switches the send button to submitEdit until cancelEditMode clears it.
        editingDocId = message.firestoreDocId;

        layoutEditMode.setVisibility(View.VISIBLE);
        tvEditPreview.setText(message.text);

        etInput.setText(message.text);
        // Puts the cursor after the existing text so typing continues at the end.
        etInput.setSelection(etInput.getText().length());
        etInput.requestFocus();
    }

    private void cancelEditMode() {
        // Clearing the id returns the send button to sending new messages.
        editingDocId = null;
        layoutEditMode.setVisibility(View.GONE);
        etInput.setText("");
    }

    private void submitEdit() {
        String newText = etInput.getText().toString().trim();

        // An empty edit is refused and edit mode stays on, so the user can correct it.
        if (TextUtils.isEmpty(newText)) {
            Toast.makeText(this, "Message cannot be empty", Toast.LENGTH_SHORT).show();
            return;
        }

        // Copied before cancelEditMode sets editingDocId to null; otherwise the edit would be sent
        // with a null id.
        final String docId = editingDocId;
        // The edit bar closes at once; the result arrives later only as a toast.
        cancelEditMode();

        chatViewModel.editMessage(roomId, docId, newText,
                new ChatRepository.EditCallback() {
                    @Override
                    public void onSuccess() {
                        runOnUiThread(() -> Toast.makeText(
                                ChatActivity.this, "Message edited",
                                Toast.LENGTH_SHORT).show());
                    }
                    @Override
                    public void onFailure() {
                        runOnUiThread(() -> Toast.makeText(
                                ChatActivity.this, "Failed to edit message",
                                Toast.LENGTH_SHORT).show());
                    }
                });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Not set when onCreate bailed out early
        if (chatViewModel != null) {
            // Stops the room listener that startListening opened in onCreate.
            chatViewModel.stopListening();
        }
        // Cleared only if the value is still this chat's id, because another chat screen may have
        // set its own id since then.
        if (connectionId != null && connectionId.equals(
                LYTFirebaseMessagingService.currentOpenConnectionId)) {
            LYTFirebaseMessagingService.currentOpenConnectionId = null;
        }
    }
}
