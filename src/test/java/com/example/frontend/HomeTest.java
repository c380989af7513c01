/*
 * Exercises HomeActivity and the pieces it hosts: the two tabs, navigation buttons, the unique
 * background sync work, the app-version check and its update dialog, explore cards with paging and
 * the daily message limit, and the chats list with unread badges. home() signs in the fixed user
 * before launching, because the activity expects a session, and stores the activity in the home
 * field. The backend records request counts and query strings, so assertions check what the app
 * actually sent as well as what it shows. started consumes intents in order, so a test that clicks
 * several buttons checks each right after its click.
 */
package com.example.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.example.frontend.data.AppDatabase;
import com.example.frontend.data.dao.ConnectionDao;
import com.example.frontend.data.entity.ConnectionEntity;
import com.example.frontend.network.ApiClient;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

public class HomeTest extends JobTestBase {

    /**
     * Only set by home(). newerVersionShowsTheUpdateDialog reads it, so updateDialog, which calls
     * home(), must run before it.
     */
    private HomeActivity home;

    private HomeActivity home() {
        me();
        return home = launch(HomeActivity.class);
    }

    @Test
    public void homeHasTabsSearchProfileAndSync() throws Exception {
        HomeActivity home = home();
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Explore", tabs.getTabAt(0).getText());
        assertEquals("Chats", tabs.getTabAt(1).getText());
        // Selecting the Chats tab moves the pager to page 1.
        tabs.getTabAt(1).select();
        assertEquals(1, ((ViewPager2) home.findViewById(R.id.view_pager)).getCurrentItem());

        home.findViewById(R.id.iv_search).performClick();
        assertEquals(SearchActivity.class.getName(), target(started(home)));
        home.findViewById(R.id.iv_profile).performClick();
        assertEquals(MyProfileActivity.class.getName(), target(started(home)));

        // The unique work name must hold exactly one entry that has not finished.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("lyt_background_sync").get();
        assertEquals(1, work.size());
        assertFalse(work.get(0).getState().isFinished());

        // With no newer version configured, the single version request produces no dialog even
        // after the looper drains.
        waitFor("version check", () -> backend.requestCount("app-version") == 1);
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    private AlertDialog updateDialog(boolean force) {
        // A newer version is set on the backend before launch, so the check at start-up finds it.
        // The force flag must make the dialog non-cancelable, and the optional case must leave it
        // cancelable.
        backend.setAppVersion(30500, "3.5.0", force, "https://example.org/lyt.apk");
        home();
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Version 3.5.0 is available.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(!force, shadowOf(dialog).isCancelable());
        return dialog;
    }

    @Test
    public void newerVersionShowsTheUpdateDialog() {
        AlertDialog dialog = updateDialog(false);
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Accepting opens a VIEW intent for the download address configured above.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent view = started(home);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/lyt.apk", view.getDataString());
    }

    @Test
    public void forcedUpdateCannotBeDismissed() {
        // In the forced case the "Later" button is hidden rather than removed.
        assertEquals(View.GONE, updateDialog(true).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    /**
     * Jumps without animation; ViewPager2's first child is its internal RecyclerView. The method
     * waits until the holder for that position has been laid out.
     */
    private RecyclerView.ViewHolder card(ViewPager2 pager, int position) {
        pager.setCurrentItem(position, false);
        RecyclerView list = (RecyclerView) pager.getChildAt(0);
        waitFor("card " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void exploreCardsPageAndMessagingOpensTheChat() {
        // Twelve users against a page size of 10: the first load asks limit 10 at offset 0.
        // Reaching card 8 fetches offset 10, which adds the remaining 2 for 12 in all.
        for (int i = 1; i <= 12; i++) user("User " + i);
        HomeActivity home = home();
        ViewPager2 pager = home.findViewById(R.id.vp_explore);
        ExploreCardAdapter cards = (ExploreCardAdapter) pager.getAdapter();
        waitFor("first page", () -> cards.getItemCount() == 10);
        assertEquals("10", param("users/explore/", "limit"));
        assertEquals("0", param("users/explore/", "offset"));
        String name = ((TextView) card(pager, 0).itemView.findViewById(R.id.tv_explore_name)).getText().toString();
        assertTrue(name, name.startsWith("User "));

        card(pager, 8);
        waitFor("second page", () -> cards.getItemCount() == 12);
        assertEquals("10", param("users/explore/", "offset"));

        // The id is taken before the click because the card is then removed and later cards shift
        // down.
        String userId = cards.getUserAt(8).id;
        card(pager, 8).itemView.findViewById(R.id.btn_message_anonymously).performClick();
        Intent chat = started(home);
        assertEquals(ChatActivity.class.getName(), target(chat));
        assertEquals(cards.getUserAt(8).fullName, chat.getStringExtra("receiver_name"));
        // The tap creates a connection whose backend status is "sent", drops the card (12 to 11)
        // and raises the stored daily count to 1.
        assertEquals("sent", backend.connectionStatus(chat.getStringExtra("connection_id")));
        assertNotNull(chat.getStringExtra("firebase_room_id"));
        waitFor("card removed", () -> cards.getItemCount() == 11);
        for (int i = 0; i < 11; i++) assertFalse(userId.equals(cards.getUserAt(i).id));
        assertEquals(1, app.getSharedPreferences("rate_limit_prefs", 0).getInt("initiate_count", 0));
    }

    @Test
    public void sixthMessageOfTheDayIsRefused() {
        user("User 1");
        // Records five initiations under today's date, so the next tap is the sixth of the day.
        initiatedToday(5);
        HomeActivity home = home();
        ViewPager2 pager = home.findViewById(R.id.vp_explore);
        waitFor("a card", () -> pager.getAdapter().getItemCount() == 1);
        card(pager, 0).itemView.findViewById(R.id.btn_message_anonymously).performClick();
        // The refusal happens locally: no initiate request, no chat opened, and the card stays.
        assertEquals(LIMIT_TOAST, toast());
        idle();
        assertEquals(0, backend.requestCount("connections/initiate"));
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(1, pager.getAdapter().getItemCount());
    }

    /**
     * Searches only the laid-out rows by their displayed name, or returns null.
     */
    private View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_recent_chat_name)).getText().toString())) return row;
        }
        return null;
    }

    @Test
    public void chatsListShowsConnectionsWithUnreadBadges() throws Exception {
        String me = me();
        // A connection this user initiated shows the partner's name.
        JsonObject toBob = connect(me, user("User 1"));
        connect(user("User 2"), me);
        int initiated = backend.requestCount("connections/");
        HomeActivity home = launch(HomeActivity.class);
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(1).select();
        waitFor("two rows", () -> home.findViewById(R.id.rv_recent_chats) != null
                && ((RecyclerView) home.findViewById(R.id.rv_recent_chats)).getChildCount() == 2);
        RecyclerView list = home.findViewById(R.id.rv_recent_chats);
        assertNotNull(row(list, "User 1"));
        // The row for a partner who initiated is present but does not show the partner's name.
        assertNull("User 2 initiated, so stays anonymous", row(list, "User 2"));

        // The fragment's two refreshes and the sync worker's replace rows; bump the count after them.
        OkHttpClient http = (OkHttpClient) ApiClient.getClient().callFactory();
        // initiated is the request count before launch, and three more answers cover the two
        // refreshes and the sync. The pass over idling and short sleeps lets their row
        // replacements settle before the count is raised.
        waitFor("every refresh answered", () -> backend.requestCount("connections/") >= initiated + 3
                && http.dispatcher().runningCallsCount() == 0);
        for (int i = 0; i < 10; i++) {
            idle();
            Thread.sleep(30);
        }
        String bobRoom = toBob.get("firebase_room_id").getAsString();
        ConnectionDao dao = AppDatabase.getInstance(app).connectionDao();
        // 100 new-message calls on a worker thread, since Room refuses the main one. The badge
        // caps its text at "99+".
        Thread pushes = new Thread(() -> {
            for (int i = 0; i < 100; i++) dao.onNewMessage(bobRoom, 1000 + i);
        });
        pushes.start();
        pushes.join();
        waitFor("badge", () -> row(list, "User 1") != null && "99+".equals(
                ((TextView) row(list, "User 1").findViewById(R.id.tv_unread_badge)).getText().toString()));
        View bobRow = row(list, "User 1");
        assertEquals(View.VISIBLE, bobRow.findViewById(R.id.tv_unread_badge).getVisibility());
        // Whichever position the other row sits at, it shows no badge.
        View other = list.getChildAt(list.getChildAt(0) == bobRow ? 1 : 0);
        assertEquals(View.GONE, other.findViewById(R.id.tv_unread_badge).getVisibility());

        bobRow.performClick();
        Intent chat = started(home);
        assertEquals(ChatActivity.class.getName(), target(chat));
        assertEquals(bobRoom, chat.getStringExtra("firebase_room_id"));
        assertEquals(toBob.get("connection_id").getAsString(), chat.getStringExtra("connection_id"));
        assertEquals("User 1", chat.getStringExtra("receiver_name"));
        // The default passed here is true, so reading false proves the row set the extra
        // explicitly.
        assertFalse(chat.getBooleanExtra("is_chat_disabled", true));
    }

    @Test
    public void recycledChatRowKeepsItsPlaceholderWhenAnEarlierPhotoArrivesLate() throws Exception {
        // The first entity has a photo URL and the second none. The row must end on the
        // placeholder resource, not on the first entity's photo that arrives after the row was
        // reused.
        ConnectionEntity withPhoto = new ConnectionEntity();
        withPhoto.otherUserProfilePicUrl = photoOf(user("User 1"));
        ConnectionsAdapter adapter = new ConnectionsAdapter(launch(AboutActivity.class));
        adapter.setConnections(Arrays.asList(withPhoto, new ConnectionEntity()));
        ImageView placeholder = recycledDuringPhotoLoad(adapter, R.id.iv_recent_chat_profile);
        assertEquals(android.R.drawable.ic_menu_myplaces, shadowOf(placeholder.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void emptyChatsOfferASearch() {
        // With no connections, the chats page shows the empty state instead of the list, and its
        // button opens search.
        HomeActivity home = home();
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(1).select();
        waitFor("chats fetched", () -> backend.requestCount("connections/") >= 1
                && home.findViewById(R.id.empty_state) != null);
        idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty_state).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.rv_recent_chats).getVisibility());
        home.findViewById(R.id.btn_start_search).performClick();
        assertEquals(SearchActivity.class.getName(), target(started(home)));
    }
}
