/*
 * Tests the search screen end to end against the test backend: the debounced text search, empty
 * and no-result states, the filter sheet with removable chips, ignoring a late older answer, the
 * expired-session exit, and opening a profile that starts a chat. search() seeds three users whose
 * names all contain "ali" and waits for the screen's filter request. type() waits for a new search
 * request and the spinner to hide before a test reads the results. names() and chip() read the
 * shown rows and filter chips.
 */
package com.example.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.example.frontend.models.SearchResult;
import com.example.frontend.network.ApiClient;
import com.google.android.material.chip.Chip;
import com.google.gson.Gson;

import okhttp3.OkHttpClient;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

public class SearchTest extends JobTestBase {

    /**
     * Alice's backend id, set by search() and compared with the id passed to her profile.
     */
    private String alice;

    private SearchActivity search() {
        // Seeds the three users for the filter test: Alice is female and a 24 batch, Alina is
        // female and a 23 batch, and Alistair is male and a 24 batch, with batch read from the
        // first two digits of the reg no.
        me();
        alice = backend.createUser("alice.24bce10001@campus.example", "Alice Rao", "24BCE10001",
                "female", "CSE", "Tamil Nadu", "Chennai");
        backend.createUser("alina.23bce10002@campus.example", "Alina Roy", "23BCE10002",
                "female", "ECE", "Karnataka", "Mysuru");
        backend.createUser("alistair.24bce10003@campus.example", "Alistair D", "24BCE10003",
                "male", "CSE", "Tamil Nadu", "Vellore");
        SearchActivity search = launch(SearchActivity.class);
        // The screen requests the filter options once on launch; waiting for that keeps it out of
        // the later search counts.
        waitFor("filter options", () -> backend.requestCount("users/filters") == 1);
        return search;
    }

    private void type(SearchActivity search, String text) {
        // Counted before typing, so the wait below needs a request made after this text.
        int before = backend.requestCount("users/search");
        ((EditText) search.findViewById(R.id.et_search)).setText(text);
        waitFor("search " + text, () -> backend.requestCount("users/search") > before
                && search.findViewById(R.id.progress_search).getVisibility() == View.GONE);
    }

    /**
     * Reads tv_name from the currently laid-out children in order, joined by commas, e.g. "Alice
     * Rao,Alina Roy".
     */
    private static String names(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (out.length() > 0) out.append(",");
            out.append(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText());
        }
        return out.toString();
    }

    /**
     * Finds a chip by its exact text; null when none matches.
     */
    private Chip chip(SearchActivity search, String text) {
        LinearLayout chips = search.findViewById(R.id.filter_chips);
        for (int i = 0; i < chips.getChildCount(); i++) {
            if (text.equals(((Chip) chips.getChildAt(i)).getText().toString())) return (Chip) chips.getChildAt(i);
        }
        return null;
    }

    @Test
    public void typingSearchesAfterTheDebounceAndShowsResultsOrNone() throws Exception {
        SearchActivity search = search();
        assertEquals(View.VISIBLE, search.findViewById(R.id.empty_state_initial).getVisibility());
        EditText field = search.findViewById(R.id.et_search);
        // Each keystroke comes 250 ms of looper time after the last, so a debounce longer than
        // that cannot fire mid-typing.
        for (String text : new String[] {"a", "al", "ali"}) {
            field.setText(text);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        // Real time passes but looper time does not, so still no request may have been sent.
        Thread.sleep(200);
        assertEquals(0, backend.requestCount("users/search"));
        waitFor("results", () -> search.findViewById(R.id.rv_results).getVisibility() == View.VISIBLE);
        assertEquals(1, backend.requestCount("users/search"));
        RecyclerView list = search.findViewById(R.id.rv_results);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The backend returns matches in creation order, and all three names contain "ali".
        assertEquals("Alice Rao,Alina Roy,Alistair D", names(list));
        assertEquals("ali", param("users/search/", "q"));

        // "zzz" matches no name or reg no, so the no-results state shows and the list hides.
        type(search, "zzz");
        assertEquals(View.VISIBLE, search.findViewById(R.id.empty_state_no_results).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void anOlderSearchAnsweringLateLeavesTheNewerResults() {
        SearchActivity search = search();
        // The backend holds the next search answer for 1000 ms, so the "al" search answers after
        // the "alice" one.
        backend.delayNext("users/search", 1000);
        ((EditText) search.findViewById(R.id.et_search)).setText("al");
        // 350 ms passes the debounce, so "al" is sent before "alice" is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        type(search, "alice");
        RecyclerView list = search.findViewById(R.id.rv_results);
        assertEquals("Alice Rao", names(list));
        // The client's OkHttp dispatcher is checked for running calls; zero means the delayed "al"
        // answer has arrived.
        OkHttpClient http = (OkHttpClient) ApiClient.getClient().callFactory();
        waitFor("the older search answered", () -> backend.requestCount("users/search") == 2
                && http.dispatcher().runningCallsCount() == 0);
        // Runs any callback that the late answer posted to the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The late "al" answer would list three names; the screen must keep the newer single
        // result.
        assertEquals("Alice Rao", names(list));
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void filterSheetYearAndGenderNarrowTheSearchAsRemovableChips() throws Exception {
        SearchActivity search = search();
        type(search, "ali");
        search.findViewById(R.id.btn_filter).performClick();
        idle();
        DialogFragment sheet = (DialogFragment) search.getSupportFragmentManager().findFragmentByTag("FilterBottomSheet");
        View view = sheet.requireView();
        // The sheet's labels map to query values: "Female" is sent as "female" and "2024 Batch" as
        // year "24".
        pick(view.findViewById(R.id.dropdown_filter_gender), "Female");
        pick(view.findViewById(R.id.dropdown_filter_year), "2024 Batch");
        view.findViewById(R.id.btn_apply_filters).performClick();
        // With q=ali, gender female and year 24, only Alice matches.
        waitFor("filtered", () -> "24".equals(param("users/search/", "year"))
                && search.findViewById(R.id.progress_search).getVisibility() == View.GONE);
        assertEquals("female", param("users/search/", "gender"));
        assertEquals("ali", param("users/search/", "q"));
        assertEquals("Alice Rao", names(search.findViewById(R.id.rv_results)));
        assertEquals(View.VISIBLE, search.findViewById(R.id.filter_chips_container).getVisibility());
        assertNotNull(chip(search, "gender: female"));

        // Removing the year chip must search again without year but keep the gender filter, so
        // Alina (23 batch) comes back.
        chip(search, "year: 24").performCloseIconClick();
        waitFor("year removed", () -> param("users/search/", "year") == null
                && search.findViewById(R.id.progress_search).getVisibility() == View.GONE);
        assertNull(chip(search, "year: 24"));
        assertEquals("female", param("users/search/", "gender"));
        assertEquals("Alice Rao,Alina Roy", names(search.findViewById(R.id.rv_results)));
    }

    @Test
    public void recycledResultRowKeepsItsPlaceholderWhenAnEarlierPhotoArrivesLate() throws Exception {
        Gson gson = new Gson();
        // Only the first result carries a photo URL; the second has none.
        SearchResult withPhoto = gson.fromJson("{\"profile_pic_url\":\"" + photoOf(user("Alice Rao")) + "\"}", SearchResult.class);
        SearchResultAdapter adapter = new SearchResultAdapter(launch(AboutActivity.class));
        adapter.setResults(Arrays.asList(withPhoto, new SearchResult()));
        ImageView placeholder = recycledDuringPhotoLoad(adapter, R.id.iv_avatar);
        // The photo-less row must still show the gallery placeholder after its view was reused,
        // even though the first row's photo arrives afterwards.
        assertEquals(android.R.drawable.ic_menu_gallery, shadowOf(placeholder.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void expiredSessionClosesSearch() {
        SearchActivity search = search();
        // The backend knows no such token and answers 401, which must close the screen with the
        // session-expired toast.
        ApiClient.setAuthToken("expired.token.x", "refresh");
        ((EditText) search.findViewById(R.id.et_search)).setText("ali");
        waitFor("closed", search::isFinishing);
        assertEquals("Session expired. Please login again.", toast());
    }

    /** Searches for Alice and taps her row; returns the intent it starts. */
    private Intent openAlice() {
        SearchActivity search = search();
        type(search, "alice");
        RecyclerView list = search.findViewById(R.id.rv_results);
        // "alice" matches exactly one user.
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();
        return started(search);
    }

    @Test
    public void rowOpensTheProfileWhoseSendMessageConnectsAndOpensTheChat() {
        Intent result = openAlice();
        assertEquals(UserProfileActivity.class.getName(), target(result));
        assertEquals(alice, result.getStringExtra("user_id"));
        // No connection exists yet, so the result carries no status.
        assertNull(result.getStringExtra("connection_status"));
        UserProfileActivity profile = launch(UserProfileActivity.class, result);
        assertEquals("24BCE10001", ((TextView) profile.findViewById(R.id.tv_profile_reg_no)).getText().toString());
        assertEquals("Alice Rao", ((TextView) profile.findViewById(R.id.tv_profile_name)).getText().toString());
        // The stored gender "female" is shown capitalised.
        assertEquals("Female", ((TextView) profile.findViewById(R.id.tv_profile_gender)).getText().toString());
        // Location is shown as "City, State".
        assertEquals("Chennai, Tamil Nadu", ((TextView) profile.findViewById(R.id.tv_profile_location)).getText().toString());

        profile.findViewById(R.id.btn_send_message).performClick();
        Intent chat = started(profile);
        assertEquals(ChatActivity.class.getName(), target(chat));
        String connection = chat.getStringExtra("connection_id");
        // A new connection starts in the status "sent".
        assertEquals("sent", backend.connectionStatus(connection));
        assertEquals("Alice Rao", chat.getStringExtra("receiver_name"));
        assertNotNull(chat.getStringExtra("firebase_room_id"));
        waitFor("partner profile prefetched", () -> backend.requestCount("connections/" + connection + "/partner-profile") == 1);
        // Starting a chat counts one initiation for today.
        assertEquals(1, app.getSharedPreferences("rate_limit_prefs", 0).getInt("initiate_count", 0));
    }

    @Test
    public void sendMessageIsRefusedPastTheDailyLimit() {
        // Five initiations today reach the limit.
        initiatedToday(5);
        UserProfileActivity profile = launch(UserProfileActivity.class, openAlice());
        profile.findViewById(R.id.btn_send_message).performClick();
        assertEquals(LIMIT_TOAST, toast());
        idle();
        // A refused send must make no initiate request and start no screen.
        assertEquals(0, backend.requestCount("connections/initiate"));
        assertNull(shadowOf(profile).getNextStartedActivity());
    }
}
