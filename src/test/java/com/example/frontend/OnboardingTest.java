/*
 * Drives onboarding end to end against the fake backend. MainActivity's login button leads to a
 * Google sign-in result, then ProfileSetupActivity, whose submit opens a terms dialog. Agreeing
 * starts PendingVerificationActivity with every form value as extras. That screen compares the
 * entered registration number with the one in the email, then either registers the user and opens
 * HomeActivity or shows a failure dialog. completeSetup builds on openSetup and stores the picked
 * image in the photo field, which later assertions and cursor stubs read.
 */
package com.example.frontend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.frontend.network.ApiClient;
import com.example.frontend.utils.StateCityData;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class OnboardingTest extends JobTestBase {

    private static final String EMAIL = "asha.24bce10001@campus.example";

    /** The setup screen as MainActivity opens it for a new user. */
    private ProfileSetupActivity openSetup() {
        // Clicking login starts the sign-in screen for a result. The plain start queue is drained
        // next, so that started(main) afterwards returns the intent fired once the result arrives.
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.login_button).performClick();
        ShadowActivity shadow = shadowOf(main);
        Intent signIn = shadow.getNextStartedActivityForResult().intent;
        shadow.getNextStartedActivity();
        // A successful sign-in for an address the backend has never seen is what routes
        // MainActivity to the setup screen.
        shadow.receiveResult(signIn, Activity.RESULT_OK, GoogleSignIn.signInResult(EMAIL, "Asha Rao"));
        return launch(ProfileSetupActivity.class, started(main));
    }

    /**
     * Set by each completeSetup call and read afterwards, both to check the URI extra and to stub
     * the content resolver for that same URI.
     */
    private Uri photo;

    /** Fills the form (name as prefilled), picks a photo, submits and agrees; returns the next intent. */
    private Intent completeSetup(String regNo) throws Exception {
        ProfileSetupActivity setup = openSetup();
        ((EditText) setup.findViewById(R.id.et_reg_no)).setText(regNo);
        pick(setup.findViewById(R.id.dropdown_gender), "Female");
        pick(setup.findViewById(R.id.dropdown_branch), "Cyber Security");
        AutoCompleteTextView city = setup.findViewById(R.id.dropdown_city);
        // City stays disabled until a state is chosen. After that its adapter must list exactly
        // the cities StateCityData gives for that state, in the same order.
        assertFalse(city.isEnabled());
        pick(setup.findViewById(R.id.dropdown_state), "Karnataka");
        assertTrue(city.isEnabled());
        ListAdapter cities = city.getAdapter();
        String[] offered = new String[cities.getCount()];
        for (int i = 0; i < offered.length; i++) offered[i] = (String) cities.getItem(i);
        assertArrayEquals(StateCityData.getInstance(app).getCitiesForState("Karnataka"), offered);
        pick(city, "Mysuru");
        photo = pickPhoto(setup, R.id.profile_photo_container);
        setup.findViewById(R.id.btn_submit).performClick();
        // Submitting only opens the terms dialog; nothing is started until agree is clicked.
        assertNull(shadowOf(setup).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree).performClick();
        return started(setup);
    }

    @Test
    public void setupPassesEverythingToVerification() throws Exception {
        Intent next = completeSetup("24bce10001");
        // The gender label Female travels as "female", and the reg no arrives upper-cased. The
        // name is the one prefilled from sign-in, and only a dot is required in the token.
        assertEquals(PendingVerificationActivity.class.getName(), target(next));
        assertEquals(EMAIL, next.getStringExtra("email"));
        assertEquals("Asha Rao", next.getStringExtra("full_name"));
        assertEquals("24BCE10001", next.getStringExtra("reg_no"));
        assertEquals("female", next.getStringExtra("gender"));
        assertEquals("Cyber Security", next.getStringExtra("branch"));
        assertEquals("Karnataka", next.getStringExtra("state"));
        assertEquals("Mysuru", next.getStringExtra("city"));
        assertEquals(photo.toString(), next.getStringExtra("profile_pic_uri"));
        assertTrue(next.getStringExtra("id_token").contains("."));
    }

    @Test
    public void setupRefusesMissingNameRegNoOrGender() throws Exception {
        ProfileSetupActivity setup = openSetup();
        EditText name = setup.findViewById(R.id.et_full_name);
        EditText regNo = setup.findViewById(R.id.et_reg_no);
        name.setText("  ");
        setup.findViewById(R.id.btn_submit).performClick();
        assertEquals("Full name is required", String.valueOf(name.getError()));

        name.setText("Asha Rao");
        setup.findViewById(R.id.btn_submit).performClick();
        assertEquals("Registration number is required", String.valueOf(regNo.getError()));

        regNo.setText("24BCE10001");
        setup.findViewById(R.id.btn_submit).performClick();
        assertEquals("Please select your gender", toast());
        assertNull(ShadowDialog.getLatestDialog());

        pick(setup.findViewById(R.id.dropdown_gender), "Male");
        setup.findViewById(R.id.btn_submit).performClick();
        Dialog terms = ShadowDialog.getLatestDialog();
        terms.findViewById(R.id.btn_decline).performClick();
        assertEquals("You must accept the Terms & Conditions to register.", toast());
        assertNull(shadowOf(setup).getNextStartedActivity());
    }

    @Test
    public void matchingDetailsRegisterWithThePhotoAndGoHome() throws Exception {
        Intent verify = completeSetup("24BCE10001");
        // The gallery names the photo with its folder.
        shadowOf(app.getContentResolver()).setCursor(photo, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return "Camera/IMG_0001.png"; }
            @Override public void close() { }
        });
        // The reg no 24BCE10001 matches the digits in the email's local part, so verification
        // succeeds, starts HomeActivity and stores the new user's id and token.
        PendingVerificationActivity pending = launch(PendingVerificationActivity.class, verify);
        Intent home = started(pending);
        assertEquals(HomeActivity.class.getName(), target(home));
        assertEquals("Verification Successful! 🎉",
                ((TextView) pending.findViewById(R.id.tv_verify_title)).getText().toString());

        String id = backend.userIdByEmail(EMAIL);
        assertEquals(id, ApiClient.getTokenManager().getUserId());
        // Reads the profile back with the stored access token and confirms that the uploaded
        // picture URL serves the same bytes.
        JsonObject me = api("GET", "user/profile/", ApiClient.getTokenManager().getAccessToken(), null);
        assertEquals("24BCE10001", me.get("reg_no").getAsString());
        assertEquals("Mysuru", me.get("city").getAsString());
        assertArrayEquals(PNG, new java.net.URL(me.get("profile_pic_url").getAsString()).openStream().readAllBytes());
    }

    @Test
    public void mismatchedRegNoShowsTheFailureDialogAndRegistersNothing() throws Exception {
        // Entering 24BCE99999 against an email carrying 24BCE10001 must fail before any register
        // request is made.
        PendingVerificationActivity pending = launch(PendingVerificationActivity.class,
                completeSetup("24BCE99999"));
        // The failure dialog appears asynchronously, so this polls until the latest dialog is an
        // AlertDialog.
        waitFor("failure dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith(
                "The registration number you entered (24BCE99999) does not match your email (24BCE10001)"));
        assertEquals(0, backend.requestCount("register"));
        assertNull(backend.userIdByEmail(EMAIL));
        assertFalse(ApiClient.isLoggedIn());
        assertNull(shadowOf(pending).getNextStartedActivity());
    }

    @Test
    public void missingExtrasOfferReVerificationThatReturnsToLogin() {
        // An already signed-in user reaching the verification screen without extras gets a
        // "Verification Required" title and dialog. Its positive button logs out and returns to
        // MainActivity without registering.
        signIn("old.22bce10009@campus.example", "Old User", "22BCE10009");
        PendingVerificationActivity pending = launch(PendingVerificationActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Verification Required",
                ((TextView) pending.findViewById(R.id.tv_verify_title)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), target(started(pending)));
        assertFalse(ApiClient.isLoggedIn());
        assertEquals(0, backend.requestCount("register"));
    }
}
