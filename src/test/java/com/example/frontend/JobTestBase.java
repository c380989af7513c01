package com.example.frontend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Helpers shared by the job tests: raw calls to the stand-in, dropdown picks, a photo, started intents. */
public abstract class JobTestBase extends AppTestBase {

    static final String LIMIT_TOAST = "You've reached your daily limit of 5 requests! Make them count tomorrow. ⏳";

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int seeded;

    protected String me() {
        return signIn("me.24bce10000@campus.example", "Me Myself", "24BCE10000");
    }

    /** Another registered user with the given name. */
    protected String user(String name) {
        seeded++;
        return backend.createUser("u" + seeded + ".23bce2@campus.example", name, "23BCE2" + (1000 + seeded),
                "male", "CSE", "Karnataka", "Mysuru");
    }

    /** A request to the stand-in as another client would make it; returns the JSON answer. */
    protected JsonObject api(String method, String path, String token, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return JsonParser.parseString(body).getAsJsonObject();
    }

    /** The first user initiates a connection to the second through the stand-in. */
    protected JsonObject connect(String fromId, String toId) throws Exception {
        return api("POST", "connections/initiate/", backend.accessTokenFor(fromId), "{\"receiver_id\":\"" + toId + "\"}");
    }

    /** A parameter of the latest request to the path, as the stand-in received it. */
    protected static String param(String path, String key) {
        String query = backend.lastQuery(path);
        if (query == null) return null;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(key)) return URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8);
        }
        return null;
    }

    /** Opens the dropdown and taps the item, as a user picks it. */
    protected void pick(AutoCompleteTextView view, String item) throws Exception {
        view.showDropDown();
        idle();
        ListAdapter adapter = view.getAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) if (item.equals(adapter.getItem(i))) position = i;
        assertTrue(item + " offered", position >= 0);
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        assertTrue(((ListPopupWindow) popup.get(view)).performItemClick(position));
        idle();
    }

    /** Waits for the next activity the given one starts and returns its intent. */
    protected Intent started(Activity from) {
        waitFor("an activity started", () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    protected static String target(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Sets today's count of initiated connections. */
    protected void initiatedToday(int count) {
        app.getSharedPreferences("rate_limit_prefs", 0).edit()
                .putString("initiate_day", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()))
                .putInt("initiate_count", count).commit();
    }
}
