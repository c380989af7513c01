/*
 * Exercises the profile-related screens against the fake backend and the Room cache. The partner
 * profile renders a cached row first and then the server's version, and it handles block, report
 * and the two-sided reveal handshake with its cooldown. Other tests cover editing and saving the
 * user's own profile, logout, the blocked-users list and its adapter, and the about screen. actAs
 * swaps the ApiClient tokens so one test can play both sides of a connection. synchronized
 * (backend) blocks hold the fake server's monitor, and the assertions inside rely on that delaying
 * its replies.
 */
package com.example.frontend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.example.frontend.data.AppDatabase;
import com.example.frontend.data.entity.PartnerProfileEntity;
import com.example.frontend.models.BlockedUserResponse;
import com.example.frontend.network.ApiClient;
import com.example.frontend.network.ApiService;
import com.example.frontend.sync.SyncScheduler;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ProfileScreensTest extends FlowTestBase {

    /**
     * Signs in the fixed test user and returns that user's backend id.
     */
    private String asha() { return signIn("asha.24bce10001@campus.example", "Asha Rao", "24BCE10001"); }

    /**
     * Creates a second backend user with fixed gender, branch and location; the profile test later
     * expects "Kochi, Kerala" from these.
     */
    private String user(String email, String name, String regNo) {
        return backend.createUser(email, name, regNo, "male", "ECE", "Kerala", "Kochi");
    }

    private ChatPartnerProfileActivity profile(String connectionId) {
        return launch(ChatPartnerProfileActivity.class,
                new Intent(app, ChatPartnerProfileActivity.class).putExtra("connection_id", connectionId));
    }

    /**
     * Replaces the access token with one issued for userId, so screens launched afterwards act as
     * that user.
     */
    private void actAs(String userId) { ApiClient.setAuthToken(backend.accessTokenFor(userId), "refresh"); }

    /**
     * Presses the positive button of the newest dialog, which must be an android.app.AlertDialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String badge(Activity p) { return text(p, R.id.tv_status_badge); }

    private static String blockLabel(Activity p) {
        // The block button is a FrameLayout whose first child is its label TextView.
        return ((TextView) ((FrameLayout) p.findViewById(R.id.btn_block)).getChildAt(0)).getText().toString();
    }

    private static int shown(Activity a, int id) { return a.findViewById(id).getVisibility(); }

    /**
     * i indexes laid-out child views, not adapter positions.
     */
    private static String name(RecyclerView rv, int i) {
        return ((TextView) rv.getChildAt(i).findViewById(R.id.tv_blocked_name)).getText().toString();
    }

    @Test
    public void partnerProfileCachedThenRefreshedBlocksReportsAndReveals() throws Exception {
        String me = asha();
        String ravi = user("ravi.24bce10002@campus.example", "Ravi Kumar", "24BCE10002");
        String conn = connect(ravi)[0];
        // The cached name differs from the server's name, so the test can tell the cached render
        // from the refreshed one.
        PartnerProfileEntity cached = new PartnerProfileEntity();
        cached.connectionId = conn;
        cached.otherUserId = ravi;
        cached.fullName = "Ravi (cached)";
        cached.connectionStatus = "sent";
        cached.profilePicUrl = backend.baseUrl() + "media/ravi.png";
        bg(() -> AppDatabase.getInstance(app).partnerProfileDao().upsert(cached));
        final ChatPartnerProfileActivity p;
        // While the backend lock is held the server refresh cannot land, so the cached name is
        // checked and the avatar's full-screen dialog is opened and closed by tapping its overlay.
        synchronized (backend) {
            p = profile(conn);
            waitFor("cached profile", () -> "Ravi (cached)".equals(text(p, R.id.tv_name)));
            p.findViewById(R.id.iv_avatar).performClick();
            Dialog full = ShadowDialog.getLatestDialog();
            assertTrue(full.isShowing());
            assertNotNull(full.findViewById(R.id.iv_fullscreen_image));
            full.findViewById(R.id.fullscreen_overlay).performClick();
            assertFalse(full.isShowing());
        }
        waitFor("server profile", () -> "Ravi Kumar".equals(text(p, R.id.tv_name)));
        assertEquals("24BCE10002", text(p, R.id.tv_reg_no));
        // Location is shown as "city, state".
        assertEquals("Kochi, Kerala", text(p, R.id.tv_location));
        assertEquals("🔒 Anonymous", badge(p));
        assertEquals("🔓 Request Reveal", text(p, R.id.tv_reveal_text));

        // Each click toggles the block on the server; the label and toast follow only after the
        // server state changes.
        p.findViewById(R.id.btn_block).performClick();
        waitFor("blocked", () -> backend.isBlocked(me, ravi) && "🔓 Unblock User".equals(blockLabel(p))
                && ShadowToast.showedToast("User blocked"));
        p.findViewById(R.id.btn_block).performClick();
        waitFor("unblocked", () -> !backend.isBlocked(me, ravi) && "🚫 Block User".equals(blockLabel(p))
                && ShadowToast.showedToast("User unblocked"));

        p.findViewById(R.id.btn_report).performClick();
        // Report reasons are a list dialog, and item index 1 is expected to file "Spam".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor("reported", () -> backend.reportsAgainst(ravi).equals(List.of("Spam"))
                && ShadowToast.showedToast("User reported successfully."));

        waitFor("anonymous", () -> "🔒 Anonymous".equals(badge(p)));
        // Requesting a reveal needs confirmation, then leaves the button disabled with "Reveal
        // Requested" text while the badge shows Waiting.
        p.findViewById(R.id.btn_request_reveal).performClick();
        confirm();
        waitFor("waiting", () -> "⏳ Waiting...".equals(badge(p)));
        assertFalse(p.findViewById(R.id.btn_request_reveal).isEnabled());
        assertEquals("⏳ Reveal Requested", text(p, R.id.tv_reveal_text));

        // As the partner, the screen offers accept and decline and shows the requester's anonymous
        // name. Declining starts a 48-hour pause that hides the request button.
        actAs(ravi);
        ChatPartnerProfileActivity r = profile(conn);
        waitFor("ravi is asked", () -> "💌 They want to reveal!".equals(badge(r)));
        assertTrue("ravi sees the initiator's anonymous name", text(r, R.id.tv_name).startsWith("Anonymous "));
        assertEquals(View.VISIBLE, shown(r, R.id.btn_decline_reveal));
        r.findViewById(R.id.btn_decline_reveal).performClick();
        confirm();
        waitFor("cooldown", () -> "⏸ Chat Paused".equals(badge(r)));
        assertEquals("⏸ Reveal was declined. Chat paused for 48 more hours.", text(r, R.id.tv_cooldown_banner));
        assertEquals(View.GONE, shown(r, R.id.btn_request_reveal));

        // Moving the backend clock 49 hours passes the 48-hour cooldown, so a fresh screen shows
        // Anonymous again and the partner can request.
        backend.advanceClock(49 * 3_600_000L);
        ChatPartnerProfileActivity r2 = profile(conn);
        waitFor("cooldown over", () -> "🔒 Anonymous".equals(badge(r2)));
        r2.findViewById(R.id.btn_request_reveal).performClick();
        confirm();
        waitFor("ravi waiting", () -> "⏳ Waiting...".equals(badge(r2)));

        actAs(me);
        ChatPartnerProfileActivity a = profile(conn);
        waitFor("asha is asked", () -> "💌 They want to reveal!".equals(badge(a)));
        // The same button now accepts, which completes the reveal both on screen and in the
        // backend connection status.
        a.findViewById(R.id.btn_request_reveal).performClick();
        confirm();
        waitFor("revealed", () -> "✨ Revealed".equals(badge(a)) && "revealed".equals(backend.connectionStatus(conn)));
        assertEquals(View.GONE, shown(a, R.id.btn_request_reveal));
    }

    /**
     * Increments per state call, so each cached row gets a distinct name (v1, v2, ...). Waiting
     * for that name proves this row, not an earlier one, is rendered.
     */
    private int version;

    /** Shows the cached profile with these flags and describes badge | reveal button | decline | banner. */
    private String state(ChatPartnerProfileActivity p, String status, boolean cooldown, boolean canAccept,
                         boolean requestedByMe, boolean canRequest, String connectionId) throws Exception {
        PartnerProfileEntity e = new PartnerProfileEntity();
        e.connectionId = connectionId;
        e.fullName = "v" + (++version);
        e.connectionStatus = status;
        e.isInCooldown = cooldown;
        // Fixed at 5, so any cooldown banner reads "5 more hours".
        e.cooldownHoursRemaining = 5;
        e.canAcceptReveal = canAccept;
        e.canDeclineReveal = canAccept;
        e.revealRequestedByMe = requestedByMe;
        e.canRequestReveal = canRequest;
        bg(() -> AppDatabase.getInstance(app).partnerProfileDao().upsert(e));
        waitFor(e.fullName, () -> e.fullName.equals(text(p, R.id.tv_name)));
        View reveal = p.findViewById(R.id.btn_request_reveal);
        // Encodes the screen as badge | reveal text (with " (off)" when disabled, "-" when hidden)
        // | decline shown | banner text or "-".
        return badge(p) + " | " + (reveal.getVisibility() != View.VISIBLE ? "-"
                : text(p, R.id.tv_reveal_text) + (reveal.isEnabled() ? "" : " (off)"))
                + " | " + (shown(p, R.id.btn_decline_reveal) == View.VISIBLE ? "decline" : "-")
                + " | " + (shown(p, R.id.tv_cooldown_banner) == View.VISIBLE ? text(p, R.id.tv_cooldown_banner) : "-");
    }

    @Test
    public void partnerProfileStateTakesTheFirstOfRevealedCooldownAcceptWaitingRequest() throws Exception {
        asha();
        // A random connection id unknown to the server, with the backend lock held, keeps the
        // refresh from overwriting the cached rows.
        String c = UUID.randomUUID().toString();
        synchronized (backend) {
            ChatPartnerProfileActivity p = profile(c);
            // Each call drops one flag, tracing the precedence. Revealed wins even with every flag
            // set, then cooldown, then canAccept, then requestedByMe, then canRequest. With none
            // of them the badge falls back to the raw status "sent".
            assertEquals("✨ Revealed | - | - | -", state(p, "revealed", true, true, true, true, c));
            assertEquals("⏸ Chat Paused | - | - | ⏸ Reveal was declined. Chat paused for 5 more hours.",
                    state(p, "sent", true, true, true, true, c));
            assertEquals("💌 They want to reveal! | ✨ Accept Reveal | decline | -", state(p, "sent", false, true, true, true, c));
            assertEquals("⏳ Waiting... | ⏳ Reveal Requested (off) | - | -", state(p, "sent", false, false, true, true, c));
            assertEquals("🔒 Anonymous | 🔓 Request Reveal | - | -", state(p, "sent", false, false, false, true, c));
            assertEquals("sent | - | - | -", state(p, "sent", false, false, false, false, c));
        }
    }

    @Test
    public void myProfileEditsSavesWithPhotoAndOpensItsRows() throws Exception {
        asha();
        MyProfileActivity a = launch(MyProfileActivity.class);
        waitFor("profile", () -> "Asha Rao".equals(text(a, R.id.tv_full_name)));
        assertEquals("24BCE10001", text(a, R.id.tv_reg_no));
        assertEquals("Male", text(a, R.id.tv_gender));
        assertEquals("✅ Verified", text(a, R.id.tv_verification_badge));
        EditText anon = a.findViewById(R.id.et_anonymous_name);
        EditText city = a.findViewById(R.id.et_city);
        View save = a.findViewById(R.id.btn_save);
        String anonymousName = anon.getText().toString();
        assertTrue(anonymousName.startsWith("Anonymous "));
        assertEquals("Chennai", city.getText().toString());
        // Save appears only while a field differs from the loaded values, so typing the original
        // city back hides it again.
        assertEquals(View.GONE, save.getVisibility());
        city.setText("Madurai");
        assertEquals(View.VISIBLE, save.getVisibility());
        city.setText("Chennai");
        assertEquals("edited back to the original", View.GONE, save.getVisibility());

        // A picked photo counts as a change on its own, keeping Save visible through a no-op text
        // edit.
        pickPhoto(a, R.id.btn_change_photo);
        assertEquals(View.VISIBLE, save.getVisibility());
        city.setText("Chennai");
        assertEquals("a picked photo keeps Save", View.VISIBLE, save.getVisibility());

        anon.setText("Quiet Owl");
        city.setText("Madurai");
        save.performClick();
        waitFor("saved", () -> ShadowToast.showedToast("Profile updated! ✨")
                && "Madurai".equals(str("SELECT city FROM user_profiles")));
        // The save makes one update request, caches the new city in Room and serves the uploaded
        // PNG from the stored URL.
        assertEquals(1, backend.requestCount("user/profile/update/"));
        String url = str("SELECT profilePicUrl FROM user_profiles");
        // The URL is read inside bg, and the one-element array carries the bytes out of the
        // lambda.
        byte[][] served = {null};
        bg(() -> {
            try (InputStream in = new URL(url).openStream()) {
                served[0] = in.readAllBytes();
            }
        });
        assertArrayEquals(PNG, served[0]);
        // After saving, the form reloads the new values and hides Save again.
        waitFor("new values shown", () -> "Quiet Owl".equals(anon.getText().toString()) && save.getVisibility() == View.GONE);
        assertEquals("Madurai", city.getText().toString());

        ShadowActivity sa = shadowOf(a);
        a.findViewById(R.id.row_blocked_users).performClick();
        assertEquals(BlockedUsersActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.row_about).performClick();
        assertEquals(AboutActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        for (int row : new int[] {R.id.row_notifications, R.id.row_report_history}) {
            // Reset so the latest toast is the one from this row's click.
            ShadowToast.reset();
            a.findViewById(row).performClick();
            assertEquals("Coming soon! 🚧", ShadowToast.getTextOfLatestToast());
            assertEquals(null, sa.getNextStartedActivity());
        }
    }

    @Test
    public void logoutCancelsSyncClearsDataAndTokensAndReturnsToLogin() throws Exception {
        asha();
        connect(user("ravi.24bce10002@campus.example", "Ravi Kumar", "24BCE10002"));
        SyncScheduler.schedule(app);
        MyProfileActivity a = launch(MyProfileActivity.class);
        // Each count of at least two means both the screen and the scheduled sync worker have
        // fetched the profile and connections.
        waitFor("screen and sync loaded", () -> backend.requestCount("user/profile/") >= 2 && backend.requestCount("connections/") >= 2
                && num("SELECT COUNT(*) FROM user_profiles") == 1);
        // Runs the looper in 20 rounds of idle(50) plus a 20 ms sleep, so loads already in flight
        // settle before logout and the later empty-table check does not race them.
        for (int i = 0; i < 20; i++) {
            idle(50);
            Thread.sleep(20);
        }
        a.findViewById(R.id.btn_logout).performClick();
        waitFor("back to login", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Logout must clear the back stack with exactly NEW_TASK and CLEAR_TASK, finish this
        // screen, drop tokens, empty both tables and cancel the unique sync work.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(a.isFinishing());
        assertFalse(ApiClient.isLoggedIn());
        waitFor("tables cleared", () -> num("SELECT COUNT(*) FROM user_profiles") + num("SELECT COUNT(*) FROM connections") == 0);
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("lyt_background_sync").get();
        assertTrue(work.stream().allMatch(w -> w.getState() == WorkInfo.State.CANCELLED));
    }

    @Test
    public void blockedUsersListUnblocksRowByRowUntilEmpty() throws Exception {
        String me = asha();
        String ravi = user("ravi.24bce10002@campus.example", "Ravi Kumar", "24BCE10002");
        String meera = user("meera.24bce10003@campus.example", "Meera Nair", "24BCE10003");
        ApiService api = ApiClient.getClient().create(ApiService.class);
        // Both blocks are made directly through the API on a background thread, so the screen
        // learns of them only from the server.
        bg(() -> {
            api.blockUser(ravi).execute();
            api.blockUser(meera).execute();
        });
        BlockedUsersActivity a = launch(BlockedUsersActivity.class);
        RecyclerView rv = a.findViewById(R.id.rv_blocked_users);
        waitFor("list", () -> rv.getVisibility() == View.VISIBLE && rv.getChildCount() == 2);
        assertEquals("Ravi Kumar", name(rv, 0));
        assertEquals(View.GONE, shown(a, R.id.tv_empty));

        // Holding the backend lock keeps the unblock reply pending; the row must stay until the
        // server confirms.
        synchronized (backend) {
            rv.getChildAt(0).findViewById(R.id.btn_unblock).performClick();
            idle(300);
            assertEquals("kept until the server agrees", 2, rv.getAdapter().getItemCount());
        }
        waitFor("row removed", () -> rv.getAdapter().getItemCount() == 1 && rv.getChildCount() == 1);
        assertFalse(backend.isBlocked(me, ravi));
        assertTrue(backend.isBlocked(me, meera));
        assertEquals("Meera Nair", name(rv, 0));

        rv.getChildAt(0).findViewById(R.id.btn_unblock).performClick();
        // Removing the last row swaps the RecyclerView for the empty text, and a fresh launch
        // shows the same state from the server.
        waitFor("empty state", () -> shown(a, R.id.tv_empty) == View.VISIBLE && rv.getVisibility() == View.GONE);
        assertFalse(backend.isBlocked(me, meera));
        BlockedUsersActivity again = launch(BlockedUsersActivity.class);
        waitFor("empty from the server", () -> shown(again, R.id.tv_empty) == View.VISIBLE);
    }

    @Test
    public void recycledBlockedRowKeepsItsPlaceholderWhenAnEarlierPhotoArrivesLate() throws Exception {
        String url = photoOf(user("ravi.24bce10002@campus.example", "Ravi Kumar", "24BCE10002"));
        // The first item has a real photo URL and the second has none, so the recycled view must
        // keep ic_menu_gallery when the first image arrives late.
        BlockedUsersAdapter adapter = new BlockedUsersAdapter(launch(AboutActivity.class), (u, position) -> { });
        adapter.setUsers(Arrays.asList(new Gson().fromJson("{\"profile_pic_url\":\"" + url + "\"}",
                BlockedUserResponse.class), new BlockedUserResponse()));
        ImageView placeholder = recycledDuringPhotoLoad(adapter, R.id.iv_blocked_profile);
        assertEquals(android.R.drawable.ic_menu_gallery, shadowOf(placeholder.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aboutShowsItsTextAndBackCloses() {
        AboutActivity a = launch(AboutActivity.class);
        // Checks that some visible TextView in the window shows the about string exactly.
        assertTrue(contains(a.getWindow().getDecorView(), a.getString(R.string.about_lyt)));
        a.findViewById(R.id.iv_back).performClick();
        assertTrue(a.isFinishing());
    }

    /**
     * Depth-first walk that matches only a shown TextView whose text equals the given string
     * exactly.
     */
    private static boolean contains(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (contains(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
