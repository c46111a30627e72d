/*
 * Robolectric tests for SignUpActivity that type into its fields and click its buttons. The result
 * is then checked two ways: by logging the new account in through api("users/login") and reading
 * the returned User, and through the preferences behind IxterioApp.utils. formFor fills the fields
 * every valid sign-up needs; each test adds a birthdate, a gender, an optional photo or a Twitter
 * link before saving. Photos go through a camera intent whose output file the test writes itself,
 * because no camera app answers under Robolectric.
 */
package com.ixterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;

import com.ixterio.activity.LoginActivity;
import com.ixterio.activity.RadarListActivity;
import com.ixterio.activity.SignUpActivity;
import com.ixterio.client.R;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SignUpTest extends AppTestCase {
    /**
     * The cast fails with a ClassCastException if the id is not an EditText.
     */
    private static void type(Activity form, int id, String value) {
        ((EditText) form.findViewById(id)).setText(value);
    }

    /**
     * getError is null while the field shows no error, and that is what the assertions test
     * against.
     */
    private static CharSequence error(Activity form, int id) {
        return ((EditText) form.findViewById(id)).getError();
    }

    /** The sign-up form with a name, email and matching passwords typed in. */
    private SignUpActivity formFor(String first, String last, String email) {
        SignUpActivity form = launch(SignUpActivity.class);
        type(form, R.id.sign_up_first_name, first);
        type(form, R.id.sign_up_last_name, last);
        type(form, R.id.sign_up_email, email);
        // Both passwords are "secret1", so the match check passes; the tests later log in through
        // the API with this password.
        type(form, R.id.sign_up_password, "secret1");
        type(form, R.id.sign_up_confirm_password, "secret1");
        return form;
    }

    @Test
    public void eachRequiredFieldStopsTheFormInTurn() {
        SignUpActivity form = launch(SignUpActivity.class);
        form.findViewById(R.id.sign_up_save_but).performClick();
        assertNotNull(error(form, R.id.sign_up_first_name));
        type(form, R.id.sign_up_first_name, "Ann");
        type(form, R.id.sign_up_last_name, "Lee");
        type(form, R.id.sign_up_email, "ann at example");
        form.findViewById(R.id.sign_up_save_but).performClick();
        assertNotNull(error(form, R.id.sign_up_email));
        type(form, R.id.sign_up_email, "ann@example.com");
        type(form, R.id.sign_up_password, "secret1");
        type(form, R.id.sign_up_confirm_password, "secret2");
        form.findViewById(R.id.sign_up_save_but).performClick();
        assertNotNull(error(form, R.id.sign_up_confirm_password));
        type(form, R.id.sign_up_confirm_password, "secret1");
        form.findViewById(R.id.sign_up_save_but).performClick();
        assertNotNull(error(form, R.id.sign_up_birthdate));
        // No dialog of any kind was shown, so none of these clicks got past validation.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void signingUpWithAPhotoLeadsOnToTheRadar() throws Exception {
        SignUpActivity form = formFor("Ann", "Lee", "ann@example.com");
        // Clicking the birthdate field opens a DatePickerDialog instead of taking typed input.
        form.findViewById(R.id.sign_up_birthdate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 5 is June, and the field reads 1985-06-20.
        picker.updateDate(1985, 5, 20);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1985-06-20", text(form.findViewById(R.id.sign_up_birthdate)));
        form.findViewById(R.id.sign_up_female_button).performClick();
        type(form, R.id.sign_up_post_code, "60601");

        // The camera intent carries an EXTRA_OUTPUT Uri. The test writes a 400 by 300 JPEG to that
        // path and returns RESULT_OK with null data, so the form must read the photo from the
        // file, not from the result intent.
        form.findViewById(R.id.sign_up_do_user_photo).performClick();
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File file = new File(((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", file);
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);

        // Saving finishes the form and starts LoginActivity rather than the radar.
        form.findViewById(R.id.sign_up_save_but).performClick();
        await(form::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        // Logging in through the API returns the stored user. The picture must be non-empty, and
        // the user_id preference must equal the server's id, which shows the sign-up saved it.
        JSONObject user = api("users/login", "email", "ann@example.com", "password", "secret1").getJSONObject("Success").getJSONObject("User");
        assertEquals("1985-06-20", user.getString("dob"));
        assertEquals("Female", user.getString("gender"));
        assertFalse(user.getString("picture").isEmpty());
        assertEquals(user.getInt("id"), IxterioApp.utils.getFromPreferencesInt("user_id"));

        // The new login screen shows the push prompt without the email form being used, and
        // accepting it leads to the radar.
        LoginActivity login = launch(LoginActivity.class);
        AlertDialog push = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.request_push_notification_persmission), shadowOf(push).getMessage().toString());
        push.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(RadarListActivity.class.getName(), started(login));
    }

    @Test
    public void signingUpWithoutAPhotoKeepsNoPicture() throws Exception {
        SignUpActivity form = formFor("Bob", "Ray", "bob@example.com");
        // Here the birthdate is typed straight into the field instead of picked. Without a photo
        // the server keeps picture as "".
        type(form, R.id.sign_up_birthdate, "1980-01-02");
        form.findViewById(R.id.sign_up_male_button).performClick();
        form.findViewById(R.id.sign_up_save_but).performClick();
        await(form::isFinishing);
        JSONObject user = api("users/login", "email", "bob@example.com", "password", "secret1").getJSONObject("Success").getJSONObject("User");
        assertEquals("Male", user.getString("gender"));
        assertEquals("", user.getString("picture"));
    }

    @Test
    public void connectingTwitterStoresItsTokenTappingAgainDisconnectsAndItConnectsAgain() throws Exception {
        SignUpActivity form = launch(SignUpActivity.class);
        form.findViewById(R.id.sign_up_twitter_button).performClick();
        approveTwitter();
        await(() -> !IxterioApp.utils.getFromPreferencesString("accessToken").isEmpty());
        assertFalse(IxterioApp.utils.getFromPreferencesString("accessTokenSecret").isEmpty());
        assertEquals(form.getString(R.string.login_disconnect_twitter), text(form.findViewById(R.id.sign_up_twitter_text)));
        // Disconnecting clears accessToken synchronously, with no await, and restores the connect
        // label; the third tap must connect again.
        form.findViewById(R.id.sign_up_twitter_button).performClick();
        assertEquals("", IxterioApp.utils.getFromPreferencesString("accessToken"));
        assertEquals(form.getString(R.string.edit_profile_connect_to_twitter), text(form.findViewById(R.id.sign_up_twitter_text)));
        form.findViewById(R.id.sign_up_twitter_button).performClick();
        approveTwitter();
        await(() -> !IxterioApp.utils.getFromPreferencesString("accessToken").isEmpty());
        assertEquals(form.getString(R.string.login_disconnect_twitter), text(form.findViewById(R.id.sign_up_twitter_text)));
    }
}
