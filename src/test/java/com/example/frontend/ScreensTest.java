/*
 * Smoke-tests the UI wiring. It launches each activity (signed out, then signed in), opens the
 * search filter sheet, binds the first row of each list adapter and inflates the dialogs and
 * message menus. Most checks are only that a lookup returns a view or that a screen did not finish
 * itself, so a layout without an id the code reads fails here. The single test runs in a fixed
 * order: screens that need a session come after signIn, and the chat activity doubles as the
 * context for the adapters, dialogs and menu.
 */
package com.example.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.example.frontend.data.entity.ChatMessageEntity;
import com.example.frontend.data.entity.ConnectionEntity;
import com.example.frontend.data.entity.ExploreUserEntity;
import com.example.frontend.models.BlockedUserResponse;
import com.example.frontend.models.SearchResult;
import com.google.gson.Gson;

import org.junit.Test;

import java.util.Collections;

/** Every screen, row, dialog and menu opens with the views its code looks up. */
public class ScreensTest extends AppTestBase {

    @Test
    public void everyScreenRowDialogAndMenuOpens() {
        // Before sign-in, MainActivity must show the login button.
        assertNotNull(launch(MainActivity.class).findViewById(R.id.login_button));
        // These launches assert nothing; passing means their onCreate ran without throwing for the
        // given extras.
        launch(ProfileSetupActivity.class, intent(ProfileSetupActivity.class, "email", "a.1@x.example"));
        launch(PendingVerificationActivity.class);
        // Everything after this needs a saved session.
        String me = signIn("asha.24bce10001@campus.example", "Asha Rao", "24BCE10001");
        Class<?>[] screens = {HomeActivity.class, MyProfileActivity.class, BlockedUsersActivity.class,
                AboutActivity.class};
        for (Class<?> screen : screens) {
            // The unchecked cast lets one loop launch each screen; a finishing activity means it
            // closed itself during start-up.
            @SuppressWarnings("unchecked") Activity a = launch((Class<Activity>) screen);
            assertFalse(screen.getSimpleName(), a.isFinishing());
        }
        SearchActivity search = launch(SearchActivity.class);
        search.findViewById(R.id.btn_filter).performClick();
        // The sheet is added by a fragment transaction, so the main looper must run before the tag
        // lookup can find it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(search.getSupportFragmentManager().findFragmentByTag("FilterBottomSheet").getView()
                .findViewById(R.id.dropdown_filter_year));
        // u2, c1 and r1 are ids the backend does not know, so these screens must open even when
        // their data cannot load.
        launch(UserProfileActivity.class, intent(UserProfileActivity.class, "user_id", "u2"));
        launch(ChatPartnerProfileActivity.class, intent(ChatPartnerProfileActivity.class, "connection_id", "c1"));
        ChatActivity chat = launch(ChatActivity.class, intent(ChatActivity.class, "firebase_room_id", "r1"));
        assertFalse(chat.isFinishing());

        // A throwaway parent for onCreateViewHolder; the rows are never attached to a window.
        FrameLayout parent = new FrameLayout(chat);
        ChatMessageEntity message = new ChatMessageEntity();
        message.firestoreDocId = "d1";
        message.roomId = "r1";
        message.senderId = me;
        message.text = "hi";
        // The message's sender is the adapter's own user, so the bound row is the sent-message
        // variant.
        ChatAdapter chatAdapter = new ChatAdapter(me);
        chatAdapter.setMessages(Collections.singletonList(message));
        bind(chatAdapter, parent);
        ConnectionsAdapter connections = new ConnectionsAdapter(chat);
        ConnectionEntity connection = new ConnectionEntity();
        connection.id = "c1";
        connection.otherUserName = "Ravi";
        connections.setConnections(Collections.singletonList(connection));
        bind(connections, parent);
        Gson gson = new Gson();
        SearchResultAdapter results = new SearchResultAdapter(chat);
        results.setResults(Collections.singletonList(
                gson.fromJson("{\"id\":\"u2\",\"full_name\":\"Ravi\",\"city\":\"Pune\"}", SearchResult.class)));
        bind(results, parent);
        BlockedUsersAdapter blocked = new BlockedUsersAdapter(chat, (u, position) -> { });
        blocked.setUsers(Collections.singletonList(
                gson.fromJson("{\"blocked_user_id\":\"u2\",\"full_name\":\"Ravi\"}", BlockedUserResponse.class)));
        bind(blocked, parent);
        ExploreCardAdapter cards = new ExploreCardAdapter(chat, user -> { });
        ExploreUserEntity user = new ExploreUserEntity();
        user.id = "u2";
        user.fullName = "Ravi";
        cards.setUsers(Collections.singletonList(user));
        bind(cards, parent);

        Dialog terms = new Dialog(chat);
        terms.setContentView(R.layout.dialog_terms);
        assertNotNull(terms.findViewById(R.id.btn_agree));
        assertNotNull(terms.findViewById(R.id.btn_decline));
        Dialog fullscreen = new Dialog(chat);
        fullscreen.setContentView(R.layout.dialog_image_fullscreen);
        assertNotNull(fullscreen.findViewById(R.id.iv_fullscreen_image));
        assertNotNull(fullscreen.findViewById(R.id.fullscreen_overlay));
        PopupMenu menu = new PopupMenu(chat, parent);
        menu.inflate(R.menu.menu_message_actions);
        menu.inflate(R.menu.menu_message_received_actions);
        // Both menu resources inflate into one menu, so 3 is the item count of the two together.
        assertEquals(3, menu.getMenu().size());
    }

    private Intent intent(Class<?> type, String key, String value) {
        return new Intent(app, type).putExtra(key, value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void bind(RecyclerView.Adapter adapter, FrameLayout parent) {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
    }
}
