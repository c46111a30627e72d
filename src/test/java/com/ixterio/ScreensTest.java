/*
 * Smoke-tests the app's screens and layouts. One test signs in a user with one drop, gives a
 * position near Grant Park, and opens each titled screen with a shared set of extras, requiring
 * the custom title feature and that the screen is not finishing. It also checks that the
 * notifications screen hosts its fragment. The other test walks every id in R.layout, inflates
 * each one the app's resources know, and requires more than 40 to succeed.
 */
package com.ixterio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.FrameLayout;

import com.ixterio.activity.DropActivity;
import com.ixterio.activity.DropDetail;
import com.ixterio.activity.EditProfileActivity;
import com.ixterio.activity.FindActivity;
import com.ixterio.activity.FindCategoriesActivity;
import com.ixterio.activity.ImageViewActivity;
import com.ixterio.activity.LoginActivity;
import com.ixterio.activity.MyFeedActivity;
import com.ixterio.activity.NotificationsActivity;
import com.ixterio.activity.ProfileActivity;
import com.ixterio.activity.ProfileMenu;
import com.ixterio.activity.ProfileSettings;
import com.ixterio.activity.RadarActivity;
import com.ixterio.activity.RadarFilterActivity;
import com.ixterio.activity.RadarListActivity;
import com.ixterio.activity.SignUpActivity;
import com.ixterio.activity.VenueDetailsActivity;
import com.ixterio.client.R;
import com.ixterio.start.Host;

import java.lang.reflect.Field;

import org.junit.Test;

/** Every screen opens with its layout and custom title, and every layout the app has inflates. */
public class ScreensTest extends AppTestCase {
    @Test
    public void everyScreenOpensWithItsCustomTitle() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        assertNotNull(login.findViewById(R.id.login_sign_in_with_email));
        String ann = register("Ann", "Lee", "ann@example.com");
        long dropId = drop(ann, "chi-grant-park", "Green", 1);
        signIn(ann);
        Host.giveLocation(app, 41.8827, -87.6233);
        Class<?>[] titled = { SignUpActivity.class, RadarListActivity.class, RadarActivity.class, RadarFilterActivity.class,
            FindCategoriesActivity.class, FindActivity.class, VenueDetailsActivity.class, DropActivity.class, DropDetail.class,
            ImageViewActivity.class, MyFeedActivity.class, ProfileActivity.class, ProfileMenu.class, ProfileSettings.class,
            EditProfileActivity.class };
        for (Class<?> screen : titled) {
            // One intent carries every extra these screens might read, a category, venue, drop id
            // and image URL on the test server, so one loop can open them all.
            Intent intent = new Intent(app, screen).putExtra("category_id", 0).putExtra("v_service_id", "chi-grant-park")
                    .putExtra("drop_id", dropId).putExtra("url", server.getBaseUrl() + "files/parks.png");
            Activity activity = launch(screen.asSubclass(Activity.class), intent);
            assertTrue(screen.getSimpleName(), activity.getWindow().hasFeature(Window.FEATURE_CUSTOM_TITLE));
            // A screen that finishes during launch fails here, with its simple name as the
            // message.
            assertFalse(screen.getSimpleName(), activity.isFinishing());
        }
        // The notifications screen is checked separately, by the fragment it hosts, rather than by
        // its title.
        assertNotNull(launch(NotificationsActivity.class).getSupportFragmentManager().findFragmentById(R.id.notifications_fragment));
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        // A launched activity supplies the inflater, so layouts inflate with an activity context.
        LayoutInflater inflater = LayoutInflater.from(launch(ImageViewActivity.class));
        Resources resources = app.getResources();
        int inflated = 0;
        for (Field field : R.layout.class.getFields()) {
            int id = field.getInt(null);
            try {
                // getResourceEntryName throws NotFoundException for ids missing from the app's
                // resources, and the catch skips those.
                resources.getResourceEntryName(id);
            } catch (Resources.NotFoundException absent) {
                continue; // a layout of the maker's libraries that the app does not use
            }
            // notifications_activity is left out of this loop; its screen is covered by the
            // fragment check in the other test.
            if (id != R.layout.notifications_activity) {
                // Inflating against a fresh FrameLayout with attachToRoot false resolves layout
                // params without adding the view anywhere.
                assertNotNull(field.getName(), inflater.inflate(id, new FrameLayout(app), false));
                inflated++;
            }
        }
        // The lower bound on successes catches a loop that skips most layouts.
        assertTrue(inflated > 40);
    }
}
