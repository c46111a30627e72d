/*
 * Checks that tapping the logout control on either profile screen clears the stored access token
 * and user id, finishes the radar list and map screens opened beneath it as well as the screen
 * itself, and starts the login screen with its email sign-in option.
 */
package com.ixterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ixterio.activity.EditProfileActivity;
import com.ixterio.activity.LoginActivity;
import com.ixterio.activity.ProfileMenu;
import com.ixterio.activity.RadarActivity;
import com.ixterio.activity.RadarListActivity;
import com.ixterio.client.R;

import org.junit.Test;

public class LogoutTest extends AppTestCase {
    /**
     * Opens the list and map radar screens before the tested one, so the asserts can show that
     * logout finishes screens behind the current one and not just the screen that was tapped.
     */
    private void logOutFrom(Class<? extends Activity> screen) throws Exception {
        signIn(register("Ann", "Lee", "ann@example.com"));
        RadarListActivity behind = launch(RadarListActivity.class);
        RadarActivity map = launch(RadarActivity.class);
        Activity activity = launch(screen);
        activity.findViewById(R.id.edit_profile_logout).performClick();
        // Runs the main looper's queued work from the click before any stored state is read.
        idle();
        assertEquals("", IxterioApp.utils.getUserAccessToken());
        assertEquals(0, IxterioApp.utils.getFromPreferencesInt("user_id"));
        assertTrue(behind.isFinishing());
        assertTrue(map.isFinishing());
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(launch(LoginActivity.class).findViewById(R.id.login_sign_in_with_email));
    }

    @Test
    public void loggingOutFromTheProfileMenuShowsTheSignInForm() throws Exception {
        logOutFrom(ProfileMenu.class);
    }

    @Test
    public void loggingOutFromEditProfileShowsTheSignInForm() throws Exception {
        logOutFrom(EditProfileActivity.class);
    }
}
