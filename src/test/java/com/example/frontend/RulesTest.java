/*
 * Tests client-side rules against the test backend. They cover reading the user id out of a saved
 * access token, restarting the daily initiate limit when the stored day is not today, paging
 * explore results by offset until none are left, and syncing connections with a since stamp or
 * falling back to a full fetch. Each test seeds the backend or the preferences directly, drives a
 * repository or utility, and waits until the asynchronous result shows in LiveData or in the
 * backend's request log. Only then does it assert on rows, offsets and query strings.
 */
package com.example.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;

import com.example.frontend.data.AppDatabase;
import com.example.frontend.data.entity.ConnectionEntity;
import com.example.frontend.data.entity.ExploreUserEntity;
import com.example.frontend.network.TokenManager;
import com.example.frontend.repository.ConnectionRepository;
import com.example.frontend.repository.ExploreRepository;
import com.example.frontend.utils.RateLimitUtil;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class RulesTest extends JobTestBase {

    /**
     * Encodes a JWT-style segment with the URL-safe alphabet and no '=' padding, the same encoding
     * the backend uses for the tokens it issues.
     */
    private static String b64(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void userIdComesFromTheSavedAccessToken() {
        TokenManager tokens = new TokenManager(app);
        // Nothing has been saved yet, so there is no user id to read.
        assertNull(tokens.getUserId());
        String id = user("T");
        // The backend puts the user's id into the token's payload as user_id, so the assertion
        // below requires getUserId to read it back from the saved token.
        tokens.saveTokens(backend.accessTokenFor(id), "refresh");
        assertEquals(id, tokens.getUserId());
        // Each malformed token must yield null rather than throw: one with no dots, one whose
        // middle segment is not Base64, one whose payload has only "sub" and no user_id, and one
        // whose payload is not valid JSON.
        for (String bad : new String[] {"garbled", "a.%%%.c", "a." + b64("{\"sub\":\"x\"}") + ".c", "a." + b64("[1") + ".c"}) {
            tokens.saveTokens(bad, "refresh");
            // The bad token is the assertion message, so a failure names the case that broke.
            assertNull(bad, tokens.getUserId());
        }
    }

    @Test
    public void dailyLimitStartsAgainOnANewDay() {
        // The preference file name and keys must match the ones RateLimitUtil reads, because the
        // test writes the stored state directly.
        SharedPreferences prefs = app.getSharedPreferences("rate_limit_prefs", 0);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Seeds yesterday's date (86,400,000 ms back) with a count of 5. If the count did not
        // restart on a new day, the very first canInitiate below would already be false.
        prefs.edit().putString("initiate_day", day.format(new Date(System.currentTimeMillis() - 86_400_000L)))
                .putInt("initiate_count", 5).commit();
        // Worked case: the stale count of 5 restarts at 0, so five initiations pass, bringing the
        // count to 5, and the sixth check is refused.
        for (int i = 1; i <= 5; i++) {
            assertTrue(RateLimitUtil.canInitiate(app));
            RateLimitUtil.incrementInitiateCount(app);
        }
        assertFalse(RateLimitUtil.canInitiate(app));
        assertEquals(5, prefs.getInt("initiate_count", 0));
        // The stored day must be rewritten to today, or the next day change would go unnoticed.
        assertEquals(day.format(new Date()), prefs.getString("initiate_day", null));
    }

    @Test
    public void explorePagesAtUnusedOffsetsUntilNoneAreLeft() {
        me();
        // 25 users besides me, so pages of 10 come back as 10, 10 and 5.
        for (int i = 1; i <= 25; i++) user("User " + i);
        ExploreRepository repo = new ExploreRepository(app);
        LiveData<List<ExploreUserEntity>> users = repo.getExploreUsers();
        // An empty observer keeps the LiveData active, so getValue follows the stored rows while
        // the test polls it.
        users.observeForever(list -> { });
        Set<String> offsets = new HashSet<>();
        int stored = 0;
        for (int page = 0; page < 3; page++) {
            // Only the first call passes true.
            repo.loadNextBatch(page == 0);
            // Copied into a fresh variable each pass so the lambda below can capture it; the
            // backend must have seen exactly one more explore request per page.
            int requests = page + 1;
            waitFor("page " + page, () -> backend.requestCount("users/explore") == requests);
            String offset = param("users/explore/", "offset");
            // Set.add returns false for a repeat, so reusing an offset fails with that offset as
            // the message.
            assertTrue(offset, offsets.add(offset));
            // Running total of stored rows: offset 0 adds min(10, 25) = 10, offset 10 adds 10 for
            // 20, and offset 20 adds min(10, 5) = 5 for 25.
            int expected = stored += Math.min(10, 25 - Integer.parseInt(offset));
            waitFor("page stored", () -> users.getValue() != null && users.getValue().size() == expected);
            // A next page is reported after pages 0 and 1 but not after page 2, once all 25 rows
            // are stored.
            assertEquals(page < 2, repo.getHasNextPage().getValue());
        }
        assertEquals(Set.of("0", "10", "20"), offsets);
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 25; i++) {
            // displayOrder must run 0 to 24 without gaps across the three pages.
            assertEquals(i, users.getValue().get(i).displayOrder);
            ids.add(users.getValue().get(i).id);
        }
        // 25 distinct ids means no user was stored twice across pages.
        assertEquals(25, ids.size());

        // Once nothing is left, another load must send no request: the explore count stays at 3.
        repo.loadNextBatch(false);
        idle();
        assertEquals(3, backend.requestCount("users/explore"));
        assertFalse(repo.getHasNextPage().getValue());
    }

    /**
     * Linear scan of the current rows by id; null while no list has arrived yet or when the id is
     * absent.
     */
    private static ConnectionEntity find(LiveData<List<ConnectionEntity>> rows, String id) {
        if (rows.getValue() != null) for (ConnectionEntity c : rows.getValue()) if (c.id.equals(id)) return c;
        return null;
    }

    /**
     * Runs the work on a new thread and blocks until it ends, so the work is finished before the
     * test goes on.
     */
    private static void onWorker(Runnable work) throws InterruptedException {
        Thread thread = new Thread(work);
        thread.start();
        thread.join();
    }

    @Test
    public void deltaSyncSendsSinceAndUpdatesOnlyTheChangedRows() throws Exception {
        String me = me();
        String bobConn = connect(me, user("Bob")).get("connection_id").getAsString();
        String cara = user("Cara");
        String caraConn = connect(me, cara).get("connection_id").getAsString();
        // The backend drops a connection whose last change is at or before the since value,
        // compared in whole seconds. The pause keeps the seeded connections a full second older
        // than anything stamped after the first fetch, so unchanged Bob stays out of the delta.
        Thread.sleep(1000);

        ConnectionRepository repo = new ConnectionRepository(app);
        LiveData<List<ConnectionEntity>> rows = repo.getConnections();
        rows.observeForever(list -> { });
        repo.refreshFromNetwork();
        waitFor("full fetch", () -> find(rows, bobConn) != null && find(rows, caraConn) != null);
        // The first refresh must send no query at all, so it is a full fetch without since.
        assertNull(backend.lastQuery("connections/"));
        long bobSynced = find(rows, bobConn).lastSyncedAt;

        // Cara blocks me. The backend stamps the shared connection as changed and reports chat as
        // disabled to both sides.
        api("POST", "users/" + me + "/block/", backend.accessTokenFor(cara), null);
        repo.refreshFromNetwork();
        waitFor("delta", () -> find(rows, caraConn).isChatDisabled);
        // The since value must be a second-precision UTC stamp ending in Z.
        assertTrue(param("connections/", "since").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        // Bob's row is not in the delta, so its sync time must not move.
        assertEquals(bobSynced, find(rows, bobConn).lastSyncedAt);
    }

    @Test
    public void failedDeltaFallsBackToAFullFetch() throws Exception {
        String me = me();
        String bobConn = connect(me, user("Bob")).get("connection_id").getAsString();
        // A local row with an id the backend has never issued, carrying the given lastSyncedAt.
        ConnectionEntity stale = new ConnectionEntity();
        stale.id = "gone";
        stale.lastSyncedAt = 253_402_300_800_000L;
        onWorker(() -> AppDatabase.getInstance(app).connectionDao().insert(stale));

        ConnectionRepository repo = new ConnectionRepository(app);
        LiveData<List<ConnectionEntity>> rows = repo.getConnections();
        rows.observeForever(list -> { });
        repo.refreshFromNetwork();
        // After the fallback only Bob is left, so the full fetch must replace the local rows and
        // drop "gone".
        waitFor("full fetch", () -> rows.getValue() != null && rows.getValue().size() == 1 && find(rows, bobConn) != null);
        // Three requests under connections/, the latest without a query string, shows that the
        // sequence ended in a full fetch.
        assertEquals(3, backend.requestCount("connections/"));
        assertNull(backend.lastQuery("connections/"));
    }
}
