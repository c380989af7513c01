/*
 * Tests MainActivity's sign-in paths: a new account goes to profile setup with its details, a
 * known account is logged in and sent home, a saved session skips sign-in, and failures leave the
 * login screen usable. signInAs taps login, checks that the started intent is the sign-in action
 * and feeds a result back. A null result is delivered as a cancel. Outcomes are read from the
 * started intents, toasts, ApiClient's token state and the backend's request log.
 */
package com.example.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.example.frontend.network.ApiClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class SignInTest extends JobTestBase {

    private ShadowActivity signInAs(MainActivity main, Intent result) {
        main.findViewById(R.id.login_button).performClick();
        ShadowActivity shadow = shadowOf(main);
        Intent signIn = shadow.getNextStartedActivityForResult().intent;
        // The sign-in intent is also queued as a plain started activity; taking it here leaves
        // started() to return the screen the result leads to.
        shadow.getNextStartedActivity();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.getAction());
        // A null result stands for a cancelled sign-in.
        shadow.receiveResult(signIn, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        return shadow;
    }

    @Test
    public void newUserGoesToProfileSetupWithTheirDetails() {
        MainActivity main = launch(MainActivity.class);
        signInAs(main, GoogleSignIn.signInResult("asha.24bce10001@campus.example", "Asha Rao"));

        Intent next = started(main);
        assertEquals(ProfileSetupActivity.class.getName(), target(next));
        assertEquals("asha.24bce10001@campus.example", next.getStringExtra("email"));
        assertEquals("Asha Rao", next.getStringExtra("full_name"));
        assertNotNull(next.getStringExtra("id_token"));
        // A new user gets no tokens from the backend, so nothing is saved yet.
        assertNull(ApiClient.getTokenManager().getAccessToken());
    }

    @Test
    public void existingUserIsSignedInAndGoesHome() {
        String id = backend.createUser("ravi.23bce10002@campus.example", "Ravi K", "23BCE10002",
                "male", "CSE", "Tamil Nadu", "Chennai");
        MainActivity main = launch(MainActivity.class);
        signInAs(main, GoogleSignIn.signInResult("ravi.23bce10002@campus.example", "Ravi K"));

        assertEquals(HomeActivity.class.getName(), target(started(main)));
        assertTrue(main.isFinishing());
        assertTrue(ApiClient.isLoggedIn());
        // The saved access token must carry the backend id of the existing user.
        assertEquals(id, ApiClient.getTokenManager().getUserId());
    }

    @Test
    public void savedSessionGoesStraightHome() {
        signIn("mira.24bce10003@campus.example", "Mira S", "24BCE10003");
        MainActivity main = launch(MainActivity.class);
        assertEquals(HomeActivity.class.getName(), target(shadowOf(main).getNextStartedActivity()));
        assertTrue(main.isFinishing());
        // A saved session needs no auth request.
        assertEquals(0, backend.requestCount("auth/"));
    }

    @Test
    public void failedSignInsToastAndLeaveTheLoginScreenUsable() {
        MainActivity main = launch(MainActivity.class);
        signInAs(main, null);
        assertEquals("Google sign-in failed", toast());

        // The backend rejects an id token whose email has no "@" with status 400, which the screen
        // must show as "Login failed (400)".
        signInAs(main, GoogleSignIn.signInResult("no-at-sign", "Nobody"));
        waitFor("login answered", () -> toast().startsWith("Login failed"));
        assertEquals("Login failed (400)", toast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(ApiClient.getTokenManager().getAccessToken());

        // A valid sign-in after both failures must still work, proving the screen stayed usable.
        signInAs(main, GoogleSignIn.signInResult("asha.24bce10001@campus.example", "Asha Rao"));
        assertEquals(ProfileSetupActivity.class.getName(), target(started(main)));
    }
}
