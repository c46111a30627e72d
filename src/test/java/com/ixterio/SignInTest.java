/*
 * Robolectric tests that drive LoginActivity, and the SignUpActivity it can lead to, by clicking
 * their views. Each test uses the helpers of AppTestCase (register, launch, await, idle, signIn,
 * drop) to create server data and start activities. It then waits for the asynchronous answer and
 * asserts on the shared state it leaves behind: the preferences behind IxterioApp.utils, the
 * static IxterioApp.pushEnabled, the started-activity queue of each activity's shadow, and the
 * latest dialog or toast that Robolectric recorded. Order matters: openLoginDialog must run before
 * signInWith, because the email and password fields live in that dialog.
 */
package com.ixterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.facebook.Session;
import com.ixterio.activity.LoginActivity;
import com.ixterio.activity.RadarListActivity;
import com.ixterio.activity.SignUpActivity;
import com.ixterio.client.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestCase {
    /**
     * Returns whatever dialog Robolectric saw last, so the click must show the email dialog
     * synchronously; otherwise this hands back an older dialog or null.
     */
    private Dialog openLoginDialog(LoginActivity login) {
        login.findViewById(R.id.login_sign_in_with_email).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Typing replaces the earlier text, so one dialog can be reused for several attempts, as the
     * second test does.
     */
    private void signInWith(Dialog dialog, String email, String password) {
        ((EditText) dialog.findViewById(R.id.login_email)).setText(email);
        ((EditText) dialog.findViewById(R.id.login_password)).setText(password);
        dialog.findViewById(R.id.login_sign_in).performClick();
    }

    @Test
    public void emailSignInAsksForPushOnceThenOpensTheRadar() throws Exception {
        // The account has to exist before the form is submitted, or the sign-in would fail.
        register("Ann", "Lee", "ann@example.com");
        LoginActivity login = launch(LoginActivity.class);
        signInWith(openLoginDialog(login), "ann@example.com", "secret1");
        // The sign-in answers off the main thread. Waiting for a stored token and then idling lets
        // the push prompt that follows be shown before it is read.
        await(() -> !IxterioApp.utils.getUserAccessToken().isEmpty());
        idle();
        assertEquals(login.getString(R.string.request_push_notification_persmission),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(IxterioApp.utils.getFromPreferencesInt("user_id") > 0);
        // Accepting the prompt should store PUSH_APPROVED as 1, switch pushEnabled on and move to
        // the radar, finishing the login screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, IxterioApp.utils.getFromPreferencesInt("PUSH_APPROVED"));
        assertTrue(IxterioApp.pushEnabled);
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call here
        // would return a different intent or null.
        assertEquals(RadarListActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void badFormsSendNothingAndAWrongPasswordShowsTheServersError() throws Exception {
        register("Ann", "Lee", "ann@example.com");
        LoginActivity login = launch(LoginActivity.class);
        Dialog dialog = openLoginDialog(login);
        // The value has no @ and the password is empty, so both fields get an error and the dialog
        // stays open. Nothing reaches the server, which is why the token is still "" further down.
        signInWith(dialog, "not-an-email", "");
        assertNotNull(((EditText) dialog.findViewById(R.id.login_email)).getError());
        assertNotNull(((EditText) dialog.findViewById(R.id.login_password)).getError());
        assertTrue(dialog.isShowing());
        // A well-formed email with a wrong password does reach the server. Its error text is shown
        // verbatim as a toast, and the stored token stays at its empty default.
        signInWith(dialog, "ann@example.com", "wrong");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The email or password is not right.", ShadowToast.getTextOfLatestToast());
        assertEquals("", IxterioApp.utils.getUserAccessToken());
    }

    @Test
    public void theTeaserShowsTheNewestDropOrHides() throws Exception {
        LoginActivity empty = launch(LoginActivity.class);
        View teaser = empty.findViewById(R.id.login_latest_drop_teaser);
        // The first launch has no drops to show and must hide the teaser. The wait also covers
        // server.getBaseUrl() before any account is registered.
        await(() -> teaser.getVisibility() == View.GONE && server.getBaseUrl() != null);
        String ann = register("Ann", "Lee", "ann@example.com");
        // Two drops are made in order. The later one must win the teaser, so the text "Older" must
        // never appear.
        drop(ann, "chi-grant-park", "Older", 1);
        drop(ann, "chi-loop-tavern", "Best jukebox in town", 1);
        // A fresh activity is launched so that the teaser loads again, now with data; the view
        // held from the first launch is not reused.
        LoginActivity login = launch(LoginActivity.class);
        await(() -> login.findViewById(R.id.login_latest_drop_teaser).getVisibility() == View.VISIBLE);
        assertEquals("Loop Tavern", text(login.findViewById(R.id.login_footer_title)));
        assertEquals("Best jukebox in town", text(login.findViewById(R.id.login_footer_text)));
        // The author is shown as the first name, then the last name's initial followed by a dot.
        assertEquals("Ann L.", text(login.findViewById(R.id.login_footer_author)));
    }

    @Test
    public void aStoredTokenSkipsTheForm() throws Exception {
        // With a token already stored, the login screen starts the radar straight away and never
        // shows the email button, so findViewById returns null.
        signIn(register("Ann", "Lee", "ann@example.com"));
        LoginActivity login = launch(LoginActivity.class);
        assertNull(login.findViewById(R.id.login_sign_in_with_email));
        assertEquals(RadarListActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // Setting PUSH_APPROVED back to 0 makes the next launch ask again. Declining stores -1 and
        // leaves push off, yet an activity is still started.
        IxterioApp.utils.saveToPreferencesInt("PUSH_APPROVED", 0);
        LoginActivity again = launch(LoginActivity.class);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(-1, IxterioApp.utils.getFromPreferencesInt("PUSH_APPROVED"));
        assertFalse(IxterioApp.pushEnabled);
        assertNotNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void facebookSignInOfAnUnknownAccountOpensSignUpThatLinksIt() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        // The Session stub opens at once with a profile whose id has no account yet, so the app
        // starts SignUpActivity with facebook_signup set to true.
        login.findViewById(R.id.login_sign_in_with_facebook).performClick();
        // peek leaves the intent in the queue, so getNextStartedActivity on the next line can
        // still take it.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent signUp = shadowOf(login).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());
        assertTrue(signUp.getBooleanExtra("facebook_signup", false));

        // The same intent is passed on so that the form sees the facebook_signup extra.
        SignUpActivity form = launch(SignUpActivity.class, signUp);
        await(() -> text(form.findViewById(R.id.sign_up_first_name)).equals("Fay"));
        assertEquals("fb.user@example.com", text(form.findViewById(R.id.sign_up_email)));
        // The profile's birthday "04/15/1990" is expected here as "1990-04-15".
        assertEquals("1990-04-15", text(form.findViewById(R.id.sign_up_birthdate)));
        // In this mode the password bar is hidden, and saving works with no password typed.
        assertEquals(View.GONE, form.findViewById(R.id.sign_up_password_bar).getVisibility());
        form.findViewById(R.id.sign_up_save_but).performClick();
        await(() -> form.isFinishing());
        assertFalse(IxterioApp.utils.getUserAccessToken().isEmpty());

        // Clearing ACCESS_TOKEN signs out only on the device. The second Facebook tap must then
        // sign straight in with the linked account and store a token.
        IxterioApp.utils.saveToPreferences("ACCESS_TOKEN", "");
        LoginActivity next = launch(LoginActivity.class);
        next.findViewById(R.id.login_sign_in_with_facebook).performClick();
        await(() -> !IxterioApp.utils.getUserAccessToken().isEmpty());
    }

    @Test
    public void aRefusedFacebookPermissionLetsTheButtonBeTappedAgain() throws Exception {
        // standInRefuses is a static flag shared by every test, so it is set back to false before
        // the retry. A refused open closes the session, leaves facebook_connected at 0 and starts
        // nothing.
        Session.standInRefuses = true;
        LoginActivity login = launch(LoginActivity.class);
        View facebook = login.findViewById(R.id.login_sign_in_with_facebook);
        facebook.performClick();
        await(() -> Session.getActiveSession() != null && Session.getActiveSession().isClosed());
        assertEquals(0, IxterioApp.utils.getFromPreferencesInt("facebook_connected"));
        assertNull(shadowOf(login).getNextStartedActivity());
        Session.standInRefuses = false;
        // The same button must still work after a refusal and lead on to another activity.
        facebook.performClick();
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
    }
}
