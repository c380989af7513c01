package com.example.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class SignInTest extends AppTestBase {

    @Test
    public void newUserGoesToProfileSetupWithTheirDetails() {
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.login_button).performClick();
        ShadowActivity shadow = shadowOf(main);
        Intent signIn = shadow.getNextStartedActivityForResult().intent;
        shadow.getNextStartedActivity();
        shadow.receiveResult(signIn, Activity.RESULT_OK,
                GoogleSignIn.signInResult("asha.24bce10001@campus.example", "Asha Rao"));

        waitFor("profile setup", () -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(ProfileSetupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("asha.24bce10001@campus.example", next.getStringExtra("email"));
        assertEquals("Asha Rao", next.getStringExtra("full_name"));
        assertNotNull(next.getStringExtra("id_token"));
    }
}
