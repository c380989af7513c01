/*
 * Exercises the chat screen and its message adapter against Firestore, the app's Room database and
 * recorded tones, toasts, dialogs and menus. setUpChat must run first: it signs in, creates the
 * partner on the backend and opens a connection through the app, filling conn that openChat turns
 * into launch extras. Messages enter the room through post, the room's stored state is read back
 * with docs, and the screen is checked through row, which scans only the recycler's attached
 * children. The last test builds ChatAdapter on its own to check time labels, sent and received
 * styling, and how a rebound deleted row looks.
 */
package com.example.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.example.frontend.data.AppDatabase;
import com.example.frontend.data.entity.ChatMessageEntity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class ChatTest extends FlowTestBase {

    private String me;
    private String ravi;
    /**
     * Holds what connect returns: conn[0] is the connection id and conn[1] the Firestore room id.
     * Each test refills it through setUpChat.
     */
    private String[] conn;

    private void setUpChat() {
        me = signIn("asha.24bce10001@campus.example", "Asha Rao", "24BCE10001");
        ravi = backend.createUser("ravi.24bce10002@campus.example", "Ravi Kumar", "24BCE10002",
                "male", "ECE", "Kerala", "Kochi");
        conn = connect(ravi);
    }

    /** The extras ConnectionsAdapter gives a chat row. */
    private ChatActivity openChat(boolean disabled) {
        // The disabled flag travels as "is_chat_disabled"; the third test shows that true locks
        // the input and send button.
        return launch(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("firebase_room_id", conn[1]).putExtra("receiver_name", "Ravi Kumar")
                .putExtra("connection_id", conn[0]).putExtra("is_chat_disabled", disabled));
    }

    /**
     * Looks only at children the RecyclerView has laid out, so an off-screen message counts as
     * absent. It returns the first row whose text matches exactly, or null, and the tests use it
     * both to wait for a row and to confirm a row has gone.
     */
    private static View row(ChatActivity chat, String text) {
        RecyclerView rv = chat.findViewById(R.id.rv_chat_messages);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.tv_chat_message_text);
            if (t.getText().toString().equals(text)) return rv.getChildAt(i);
        }
        return null;
    }

    /**
     * Counts the tones of one type that the shadow recorded. ACK marks a send and BEEP2 an
     * incoming message in the assertions below.
     */
    private static long tones(int type) {
        return ShadowToneGenerator.getPlayedTones().stream().filter(t -> t.type() == type).count();
    }

    /**
     * Calls the latest popup menu's click listener directly, so it must follow the long click that
     * opened that menu.
     */
    private static void menuItem(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    /**
     * Presses the positive button of the latest dialog; the cast fails if that dialog is not an
     * AppCompat AlertDialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void chatShowsRoomSendsAndMarksReceivedRead() throws Exception {
        setUpChat();
        // Posted before the activity opens, so this message counts as history already in the room.
        String history = post(conn[1], ravi, "Hi, anyone there?");
        // Three onNewMessage calls, run on a worker thread because Room refuses the main one,
        // leave an unread count. The wait at 92 then proves that opening the chat resets it to 0.
        for (int i = 0; i < 3; i++) bg(() -> AppDatabase.getInstance(app).connectionDao().onNewMessage(conn[1], 5));
        ChatActivity chat = openChat(false);

        assertEquals("Ravi Kumar", text(chat, R.id.tv_chat_title));
        waitFor("history shown", () -> row(chat, "Hi, anyone there?") != null);
        waitFor("unread cleared", () -> num("SELECT unreadCount FROM connections WHERE id = ?", conn[0]) == 0);
        waitFor("history marked read", () -> "read".equals(docs(conn[1]).get(history).get("status")));
        // Loading history must be silent; only messages that arrive while the chat is open beep.
        assertEquals("no sound for history already in the room", 0, tones(ToneGenerator.TONE_PROP_BEEP2));

        EditText input = chat.findViewById(R.id.et_chat_input);
        // The padding checks trimming: the row and the push must both carry "Hello Ravi" without
        // the spaces.
        input.setText("  Hello Ravi  ");
        chat.findViewById(R.id.btn_chat_send).performClick();
        assertEquals("", input.getText().toString());
        // The input is cleared and the ACK tone plays straight after the click, before Firestore
        // answers.
        assertEquals(1, tones(ToneGenerator.TONE_PROP_ACK));
        // pushesTo must equal a one-item list, so the send produced exactly one push notification.
        waitFor("sent message shown and pushed", () -> row(chat, "Hello Ravi") != null
                && backend.pushesTo(ravi).equals(Arrays.asList("Hello Ravi")));

        // Posted as the partner while the chat is open: it shows up, is marked read, and raises
        // BEEP2 from 0 to 1.
        String incoming = post(conn[1], ravi, "Yes, here!");
        waitFor("incoming shown", () -> row(chat, "Yes, here!") != null);
        waitFor("incoming marked read", () -> "read".equals(docs(conn[1]).get(incoming).get("status")));
        assertEquals(1, tones(ToneGenerator.TONE_PROP_BEEP2));

        // Written under the signed-in user's own id from outside the app, as another device would
        // write it.
        String own = post(conn[1], me, "Typed on my laptop");
        waitFor("own message from another device shown", () -> row(chat, "Typed on my laptop") != null);
        // Gives the activity time to play a tone or change the status, so the absence checks that
        // follow mean something.
        idle(300);
        assertEquals("own messages play no sound", 1, tones(ToneGenerator.TONE_PROP_BEEP2));
        assertEquals("own messages are not marked read", "sent", docs(conn[1]).get(own).get("status"));
        // Four documents: the history message, the sent one, the partner's reply and the own
        // message from another device.
        assertEquals(4, docs(conn[1]).size());

        chat.findViewById(R.id.layout_chat_profile).performClick();
        Intent partner = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatPartnerProfileActivity.class.getName(), partner.getComponent().getClassName());
        assertEquals(conn[0], partner.getStringExtra("connection_id"));
    }

    @Test
    public void editOwnDeleteForEveryoneAndDeleteReceivedOnThisDevice() {
        setUpChat();
        String mine = post(conn[1], me, "Lunch at 1?");
        String theirs = post(conn[1], ravi, "Sure thing");
        ChatActivity chat = openChat(false);
        waitFor("both shown", () -> row(chat, "Lunch at 1?") != null && row(chat, "Sure thing") != null);
        EditText input = chat.findViewById(R.id.et_chat_input);
        View send = chat.findViewById(R.id.btn_chat_send);

        // A long click on the bubble opens the popup, and choosing edit loads the message text
        // into the input and shows the edit bar.
        row(chat, "Lunch at 1?").findViewById(R.id.chat_bubble_container).performLongClick();
        menuItem(R.id.action_edit);
        assertEquals("Lunch at 1?", input.getText().toString());
        // Text of only spaces is refused with a toast while edit mode stays open; nothing is
        // written.
        input.setText("   ");
        send.performClick();
        assertEquals("Message cannot be empty", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_edit_mode).getVisibility());
        // A valid edit updates the same document: the row shows the edited label, is_edited turns
        // true and the edit bar hides.
        input.setText("Lunch at 2?");
        send.performClick();
        waitFor("edit shown", () -> row(chat, "Lunch at 2?") != null);
        assertEquals(View.VISIBLE, row(chat, "Lunch at 2?").findViewById(R.id.tv_chat_message_edited).getVisibility());
        assertEquals(Boolean.TRUE, docs(conn[1]).get(mine).get("is_edited"));
        assertEquals(View.GONE, chat.findViewById(R.id.layout_edit_mode).getVisibility());

        // Delete for everyone keeps the document but sets is_deleted and empties text, and the row
        // shows the deleted placeholder.
        row(chat, "Lunch at 2?").findViewById(R.id.chat_bubble_container).performLongClick();
        menuItem(R.id.action_delete);
        confirm();
        waitFor("deleted for everyone", () -> row(chat, "🚫 This message was deleted") != null);
        Map<String, Object> deleted = docs(conn[1]).get(mine);
        assertEquals(Boolean.TRUE, deleted.get("is_deleted"));
        assertEquals("", deleted.get("text"));

        // The local delete on a received message removes only this device's row. The Firestore
        // document keeps its text and is_deleted stays false.
        row(chat, "Sure thing").findViewById(R.id.chat_bubble_container).performLongClick();
        menuItem(R.id.action_delete_local);
        confirm();
        waitFor("received removed here", () -> row(chat, "Sure thing") == null);
        assertEquals("Message removed", ShadowToast.getTextOfLatestToast());
        assertEquals("Sure thing", docs(conn[1]).get(theirs).get("text"));
        assertEquals(Boolean.FALSE, docs(conn[1]).get(theirs).get("is_deleted"));
    }

    @Test
    public void emptyTextDisabledChatAndMissingRoomOrUserSendNothing() {
        setUpChat();
        ChatActivity chat = openChat(false);
        ((EditText) chat.findViewById(R.id.et_chat_input)).setText("   ");
        chat.findViewById(R.id.btn_chat_send).performClick();
        idle(300);
        assertTrue(docs(conn[1]).isEmpty());
        assertEquals(0, tones(ToneGenerator.TONE_PROP_ACK));

        // A disabled chat greys out both controls and shows the explanatory hint.
        ChatActivity disabled = openChat(true);
        EditText input = disabled.findViewById(R.id.et_chat_input);
        View send = disabled.findViewById(R.id.btn_chat_send);
        assertFalse(input.isEnabled());
        assertFalse(send.isEnabled());
        assertEquals("You can no longer chat with this user.", input.getHint().toString());
        input.setText("let me in");
        // A real down/up touch pair is sent instead of performClick, because performClick calls
        // the listener even on a disabled view. A dispatched tap respects the disabled state, as a
        // user's tap does.
        long t = SystemClock.uptimeMillis();
        send.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        send.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(300);
        assertTrue(docs(conn[1]).isEmpty());

        // Without a room id the activity gives up and returns to login.
        ChatActivity noRoom = launch(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("connection_id", conn[0]));
        assertBackToLogin(noRoom);
        // After logout, even complete extras lead back to login.
        com.example.frontend.network.ApiClient.logout();
        assertBackToLogin(openChat(false));
    }

    /**
     * The next intent must target MainActivity with exactly NEW_TASK and CLEAR_TASK, so the old
     * back stack is dropped.
     */
    private static void assertBackToLogin(ChatActivity chat) {
        assertTrue(chat.isFinishing());
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    /**
     * Uses the default locale, so the expected labels match the device formatting whatever locale
     * the tests run under.
     */
    private static String fmt(String pattern, Calendar c) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(c.getTime());
    }

    @Test
    public void adapterLabelsTimesAndStylesSentAndReceived() {
        Calendar now = Calendar.getInstance();
        Calendar yesterday = (Calendar) now.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Calendar thisYear = (Calendar) now.clone();
        // Picks the 15th of June, or of January when the current month is June. The date stays in
        // the current year but never lands on today or yesterday; in March, for example, it gives
        // 15 June.
        thisYear.set(Calendar.MONTH, now.get(Calendar.MONTH) == Calendar.JUNE ? Calendar.JANUARY : Calendar.JUNE);
        thisYear.set(Calendar.DAY_OF_MONTH, 15);
        Calendar older = (Calendar) now.clone();
        older.add(Calendar.YEAR, -2);
        Calendar[] times = {now, yesterday, thisYear, older};
        // One expectation per age: today shows the time only, yesterday a "Yesterday, " prefix,
        // earlier this year day and month, and older dates the year as well.
        String[] expected = {fmt("hh:mm a", now), "Yesterday, " + fmt("hh:mm a", yesterday),
                fmt("dd MMM, hh:mm a", thisYear), fmt("dd MMM yyyy, hh:mm a", older)};
        ChatMessageEntity[] rows = new ChatMessageEntity[times.length];
        // "me" is the current user's id. Only row 0 has that sender, so holder 0 is sent and
        // holders 1 to 3 are received.
        ChatAdapter adapter = new ChatAdapter("me");
        ChatAdapter.ViewHolder[] holders = new ChatAdapter.ViewHolder[rows.length];
        // Inflating items needs a context, and any launched activity supplies one.
        ViewGroup parent = new FrameLayout(launch(AboutActivity.class));
        for (int i = 0; i < times.length; i++) {
            rows[i] = new ChatMessageEntity();
            rows[i].firestoreDocId = "d" + i;
            rows[i].senderId = i == 0 ? "me" : "other";
            rows[i].text = "m" + i;
            rows[i].status = "read";
            rows[i].timestampMillis = times[i].getTimeInMillis();
        }
        adapter.setMessages(Arrays.asList(rows));
        for (int i = 0; i < rows.length; i++) {
            holders[i] = adapter.createViewHolder(parent, 0);
            adapter.bindViewHolder(holders[i], i);
            assertEquals(expected[i], holders[i].tvTime.getText().toString());
        }
        ChatAdapter.ViewHolder sent = holders[0];
        ChatAdapter.ViewHolder received = holders[1];
        assertEquals(Gravity.END, ((LinearLayout.LayoutParams) sent.bubbleContainer.getLayoutParams()).gravity);
        assertEquals(Gravity.START, ((LinearLayout.LayoutParams) received.bubbleContainer.getLayoutParams()).gravity);
        assertEquals(R.drawable.bg_chat_bubble_sent, shadowOf(sent.bubbleContainer.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.bg_chat_bubble_received,
                shadowOf(received.bubbleContainer.getBackground()).getCreatedFromResId());
        // Status "read" on a sent row shows the double tick; received rows hide the status icon
        // entirely.
        assertEquals(R.drawable.ic_tick_double, shadowOf(sent.ivStatus.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, sent.ivStatus.getVisibility());
        assertEquals(View.GONE, received.ivStatus.getVisibility());
        assertEquals(0xFF999999, received.tvTime.getCurrentTextColor());

        // Rebinding the same holder after marking its entity deleted checks what changes on reuse.
        // The text becomes the placeholder, and the tick and time hide instead of keeping the
        // earlier values.
        rows[0].isDeleted = true;
        adapter.bindViewHolder(sent, 0);
        assertEquals("🚫 This message was deleted", sent.tvText.getText().toString());
        assertEquals(View.GONE, sent.ivStatus.getVisibility());
        assertEquals("the earlier message's time is not left on the row", View.GONE, sent.tvTime.getVisibility());
        // A one-element array, because the lambda can only write through an effectively final
        // reference.
        boolean[] menu = {false};
        adapter.setOnMessageLongClickListener((m, mine, v) -> menu[0] = true);
        sent.bubbleContainer.performLongClick();
        assertFalse("a deleted message offers no menu", menu[0]);
    }
}
