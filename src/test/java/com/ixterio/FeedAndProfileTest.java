/*
 * Drives the feed, profile, profile menu, profile editing, notification settings and notification
 * badge screens under Robolectric, against an HTTP server that the base test case holds as
 * `server`. Each test first builds state through server calls (register, follow, drop, api), then
 * signs in, launches a screen and waits with await for asynchronous answers before asserting on
 * views. Some tests hold the server's monitor in a synchronized block so that a UI action happens
 * while a request is still pending. annWithHistory builds the shared starting state for most
 * tests, and get reads raw endpoints to check what the server stored after a UI action.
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
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;
import com.ixterio.activity.DropDetail;
import com.ixterio.activity.EditProfileActivity;
import com.ixterio.activity.MyFeedActivity;
import com.ixterio.activity.NotificationsActivity;
import com.ixterio.activity.ProfileActivity;
import com.ixterio.activity.ProfileMenu;
import com.ixterio.activity.ProfileSettings;
import com.ixterio.client.R;
import com.ixterio.model.APIUser;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FeedAndProfileTest extends AppTestCase {
    /**
     * Records on the server that the user listens to the place, through the locations/listen call;
     * it is used both before sign-in to seed state and in the middle of a test.
     */
    private void follow(String token, String serviceId) throws Exception {
        api("locations/listen", "user_token", token, "service_id", serviceId);
    }

    /** The user follows a place on another screen; the feed hears of it and shows again. */
    private void followAndReturn(ActivityController<MyFeedActivity> controller, String token, String serviceId) throws Exception {
        // The order matters: the follow is stored first, then the broadcast is sent, then the
        // pause and resume, so any reload the feed makes on resume already sees the new follow.
        follow(token, serviceId);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MyFeedActivity.FOLLOW_INTENT_ACTION));
        controller.pause().resume();
    }

    @Test
    public void theFeedListsFollowedPlacesPageByPageAndReloadsWhenFollowingChanges() throws Exception {
        // The second user only makes drops, so the signed-in user's feed shows someone else's
        // activity at the places they follow.
        String ann = register("Ann", "Lee", "ann@example.com"), bob = register("Bob", "Ray", "bob@example.com");
        follow(ann, "chi-loop-tavern");
        signIn(ann);
        ActivityController<MyFeedActivity> controller;
        synchronized (server) {
            // the stand-in answers nothing while it is held: a follow changes before the feed's first answer
            controller = Robolectric.buildActivity(MyFeedActivity.class).setup();
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MyFeedActivity.FOLLOW_INTENT_ACTION));
            // idle() is called while the monitor is still held, so the broadcast is handled before
            // the feed's first request has any answer.
            idle();
        }
        MyFeedActivity feed = controller.get();
        // Nothing has been dropped yet, so once the late answer arrives the feed must show its
        // empty-places view rather than a list.
        await(() -> feed.findViewById(R.id.my_feed_no_places).getVisibility() == View.VISIBLE);

        // Twelve drops at the followed place and one at a place not yet followed: with pages of
        // ten, the first page shows Night 12 down to Night 3, a scroll adds the last two, and the
        // one drop elsewhere stays out.
        for (int i = 1; i <= 12; i++) {
            drop(bob, "chi-loop-tavern", "Night " + i, 1);
        }
        drop(bob, "chi-grant-park", "Picnic", 1);
        controller.pause().resume();
        ListView list = (ListView) feed.findViewById(R.id.my_feed_list);
        await(() -> texts(list, R.id.my_feed_list_description).size() == 10);
        // Newest first: the last drop made, Night 12, heads the list, and Night 1 ends it after
        // the second page.
        assertEquals("Night 12", texts(list, R.id.my_feed_list_description).get(0));
        scrollToEnd(list);
        await(() -> texts(list, R.id.my_feed_list_description).size() == 12);
        assertEquals("Night 1", texts(list, R.id.my_feed_list_description).get(11));
        View progress = feed.findViewById(R.id.pull_to_refresh_progress);
        // A further scroll past the last, short page must leave the loading progress hidden, not
        // spinning forever.
        scrollToEnd(list);
        await(() -> progress.getVisibility() == View.GONE);

        // After the second follow the feed reloads from page one, so the list drops back to ten;
        // one scroll then gives 13 rows, the twelve earlier drops plus the newly followed place's
        // one.
        followAndReturn(controller, ann, "chi-grant-park");
        await(() -> texts(list, R.id.my_feed_list_description).size() == 10);
        scrollToEnd(list);
        await(() -> texts(list, R.id.my_feed_list_description).size() == 13);
        assertTrue(feed.findViewById(R.id.tab_feed_button).isSelected());
    }

    /** Ann: two drops at two places, one propped by Bob, and one place followed. */
    private String annWithHistory() throws Exception {
        // The second user exists only to prop the first user's drop.
        String ann = register("Ann", "Lee", "ann@example.com", "picture", ""), bob = register("Bob", "Ray", "bob@example.com");
        // The id is kept so the prop below can target this drop.
        int first = drop(ann, "chi-loop-tavern", "Good pints", 1);
        drop(ann, "chi-grant-park", "Sunny", 1);
        follow(ann, "sf-fog-city-roasters");
        // This prop is the one counted as "1 prop" in the profile header.
        api("user_props/set_prop", "user_token", bob, "drop_id", String.valueOf(first), "set_propped", "1");
        signIn(ann);
        return ann;
    }

    @Test
    public void theProfileShowsTheUserCountsAndItsThreeLists() throws Exception {
        // A second follow, on top of the one in annWithHistory, makes the following count read 2.
        follow(annWithHistory(), "chi-loop-tavern");
        ProfileActivity profile = launch(ProfileActivity.class);
        ListView list = (ListView) profile.findViewById(R.id.profile_list);
        await(() -> texts(list, R.id.my_feed_list_description).size() == 2);
        // Adapter position 0 is the header with the name, the counts and the tab buttons; list
        // rows start at position 1.
        View header = list.getAdapter().getView(0, null, list);
        assertEquals("Ann Lee", text(header.findViewById(R.id.profile_name)));
        assertEquals("1 prop", text(header.findViewById(R.id.profile_props_count)));
        assertEquals("2 drops", text(header.findViewById(R.id.profile_button_all_drops)));
        assertEquals("2 places", text(header.findViewById(R.id.profile_button_by_location)));
        assertEquals("2 following", text(header.findViewById(R.id.profile_button_following)));
        // Drops appear newest first, so the second drop made leads.
        assertEquals("[Sunny, Good pints]", texts(list, R.id.my_feed_list_description).toString());
        assertEquals(profile.getString(R.string.profile_subheader_drops), text(header.findViewById(R.id.blue_header_title)));
        // Holding the monitor keeps the next-page request pending while the tab switches to
        // places; the assertion expects the scroll listener to be cleared, so the old tab cannot
        // ask for another page.
        synchronized (server) {
            // the stand-in answers nothing while it is held: the tab changes while the next page is on its way
            scrollToEnd(list);
            header.findViewById(R.id.profile_button_by_location).performClick();
            assertNull("no second request for that page", shadowOf(list).getOnScrollListener());
        }
        View progress = profile.findViewById(R.id.pull_to_refresh_progress);
        // Once the monitor is released, the late page answer is handled; the places list must
        // still show places, not the stale drops page.
        await(() -> progress.getVisibility() == View.GONE);
        assertEquals("[Grant Park, Loop Tavern]", texts(list, R.id.find_list_item_name).toString());
        header.findViewById(R.id.profile_button_following).performClick();
        assertEquals("[Fog City Roasters, Loop Tavern]", texts(list, R.id.find_list_item_name).toString());
        // Row 2 is a place the user dropped at and row 1 one they never did; passing row 2's view
        // back as the convertView for row 1 checks that a reused view gets its description reset
        // to the never-dropped text.
        View droppedAt = list.getAdapter().getView(2, null, list);
        View reused = list.getAdapter().getView(1, droppedAt, list);
        assertEquals(profile.getString(R.string.find_you_have_not), text(reused.findViewById(R.id.find_list_item_description)));
        assertEquals(profile.getString(R.string.profile_subheader_following), text(header.findViewById(R.id.blue_header_title)));
        // The edit button opens the menu rather than the edit form, and passes the user along as a
        // parcelable extra under APIUser.TAG.
        profile.findViewById(R.id.profile_edit_profile).performClick();
        Intent menu = shadowOf(profile).getNextStartedActivity();
        assertEquals(ProfileMenu.class.getName(), menu.getComponent().getClassName());
        assertNotNull(menu.getParcelableExtra(APIUser.TAG));
    }

    @Test
    public void theMenuOpensItsScreensAndSharesOnFacebookWithPublishPermission() throws Exception {
        annWithHistory();
        ProfileMenu menu = launch(ProfileMenu.class);
        // With no open Facebook session the social section stays hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.layout_social_settings).getVisibility());
        menu.findViewById(R.id.settings_edit_profile_button).performClick();
        assertEquals(EditProfileActivity.class.getName(), started(menu));
        menu.findViewById(R.id.settings_notifications_button).performClick();
        Intent settings = shadowOf(menu).getNextStartedActivity();
        assertEquals(ProfileSettings.class.getName(), settings.getComponent().getClassName());
        assertEquals("Notifications", settings.getStringExtra(ProfileSettings.GROUP_NAME));

        // A session opened for publish with both permissions is made active, and then a fresh menu
        // instance is built to check that the social section now shows.
        Session session = new Session.Builder(app).build();
        Session.setActiveSession(session);
        session.openForPublish(new Session.OpenRequest(menu).setPermissions(Arrays.asList("publish_stream", "publish_actions")));
        ActivityController<ProfileMenu> again = Robolectric.buildActivity(ProfileMenu.class).setup();
        assertEquals(View.VISIBLE, again.get().findViewById(R.id.layout_social_settings).getVisibility());
        again.get().findViewById(R.id.settings_share_facebook_button).performClick();
        // Sharing asks for confirmation first; the positive button starts the post, and a toast
        // reports success.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        await(() -> again.get().getString(R.string.facebook_share_success).equals(ShadowToast.getTextOfLatestToast()));
        // The last request recorded by the Facebook Request class must target the user's feed
        // path.
        assertTrue(Request.posted.get(Request.posted.size() - 1).startsWith("me/feed "));
    }

    /**
     * Sets the field's text directly, without key events, so any validation runs only when save is
     * clicked.
     */
    private static void type(Activity form, int id, String value) {
        ((EditText) form.findViewById(id)).setText(value);
    }

    @Test
    public void editingTheProfileSavesItAndTheProfileShowsTheChange() throws Exception {
        String ann = annWithHistory();
        EditProfileActivity edit;
        // The birthday field is tapped before the profile has loaded; the fields must still fill
        // in once the answer arrives.
        synchronized (server) {
            // the stand-in answers nothing while it is held: the birthday is tapped before the profile comes
            edit = launch(EditProfileActivity.class);
            edit.findViewById(R.id.edit_profile_birthdate).performClick();
        }
        await(() -> text(edit.findViewById(R.id.edit_profile_first_name)).equals("Ann"));
        assertEquals("ann@example.com", text(edit.findViewById(R.id.edit_profile_email)));
        assertEquals("1990-04-15", text(edit.findViewById(R.id.edit_profile_birthdate)));
        // An address that is not an email sets an error on the email field and the save does not
        // go ahead.
        type(edit, R.id.edit_profile_email, "not an email");
        edit.findViewById(R.id.edit_profile_save_button).performClick();
        assertNotNull(((EditText) edit.findViewById(R.id.edit_profile_email)).getError());
        type(edit, R.id.edit_profile_email, "ann@example.com");
        // A new password with no confirmation sets the error on the confirm field instead.
        type(edit, R.id.edit_profile_password, "newpass");
        edit.findViewById(R.id.edit_profile_save_button).performClick();
        assertNotNull(((EditText) edit.findViewById(R.id.edit_profile_confirm_password)).getError());
        // A blank password means no password change, which is why the login below still works with
        // the original password after the save.
        type(edit, R.id.edit_profile_password, "");
        type(edit, R.id.edit_profile_first_name, "Annie");
        edit.findViewById(R.id.edit_profile_save_button).performClick();
        // A successful save closes the screen and shows the updated toast.
        await(edit::isFinishing);
        assertEquals(edit.getString(R.string.edit_profile_profile_updated), ShadowToast.getTextOfLatestToast());
        JSONObject user = api("users/login", "email", "ann@example.com", "password", "secret1").getJSONObject("Success").getJSONObject("User");
        assertEquals("Annie", user.getString("first_name"));

        // A freshly launched profile must load the new first name from the server.
        ProfileActivity profile = launch(ProfileActivity.class);
        ListView list = (ListView) profile.findViewById(R.id.profile_list);
        await(() -> "Annie Lee".equals(text(list.getAdapter().getView(0, null, list).findViewById(R.id.profile_name))));
    }

    @Test
    public void pushFacebookAndTwitterAreSwitchedFromEditProfile() throws Exception {
        annWithHistory();
        EditProfileActivity edit = launch(EditProfileActivity.class);
        await(() -> text(edit.findViewById(R.id.edit_profile_first_name)).equals("Ann"));
        CheckBox push = (CheckBox) edit.findViewById(R.id.edit_profile_allow_push_checkbox);
        // Push starts enabled for a newly registered user in this setup.
        assertTrue(push.isChecked());
        // Turning push off needs no confirmation: the PUSH_APPROVED preference goes to -1 and the
        // app flag clears at once.
        push.performClick();
        assertEquals(-1, IxterioApp.utils.getFromPreferencesInt("PUSH_APPROVED"));
        assertFalse(IxterioApp.pushEnabled);
        // Turning it back on asks first; only the positive button stores 1 and sets the flag
        // again.
        push.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, IxterioApp.utils.getFromPreferencesInt("PUSH_APPROVED"));
        assertTrue(IxterioApp.pushEnabled);

        TextView facebook = (TextView) edit.findViewById(R.id.sign_up_facebook_text);
        // Connecting is asynchronous, so the test waits for the facebook_connected preference
        // before checking that the label has switched to disconnect.
        edit.findViewById(R.id.sign_up_facebook_button).performClick();
        await(() -> IxterioApp.utils.getFromPreferencesInt("facebook_connected") == 1);
        idle();
        assertEquals(edit.getString(R.string.edit_profile_disconnect_facebook), facebook.getText().toString());
        // Disconnecting happens on the click itself: the preference reads 0 and the label goes
        // back to connect with no wait.
        edit.findViewById(R.id.sign_up_facebook_button).performClick();
        assertEquals(0, IxterioApp.utils.getFromPreferencesInt("facebook_connected"));
        assertEquals(edit.getString(R.string.edit_profile_connect_to_facebook), facebook.getText().toString());

        TextView twitter = (TextView) edit.findViewById(R.id.sign_up_twitter_text);
        edit.findViewById(R.id.sign_up_twitter_button).performClick();
        approveTwitter();
        await(() -> edit.getString(R.string.edit_profile_disconnect_twitter).equals(twitter.getText().toString()));
        edit.findViewById(R.id.sign_up_twitter_button).performClick();
        // Disconnecting Twitter clears the stored access token preference.
        assertEquals("", IxterioApp.utils.getFromPreferencesString("accessToken"));
    }

    @Test
    public void notificationSettingsShowInOrderAndEachToggleIsKept() throws Exception {
        String ann = annWithHistory();
        // The GROUP_NAME extra chooses which settings group the screen loads.
        ProfileSettings settings = launch(ProfileSettings.class, new Intent(app, ProfileSettings.class).putExtra(ProfileSettings.GROUP_NAME, "Notifications"));
        ViewGroup frame = (ViewGroup) settings.findViewById(R.id.settings_frame_layout);
        // The frame must hold one group view with five children; the rows checked below are at
        // child indexes 1 and 4.
        await(() -> frame.getChildCount() == 1 && ((ViewGroup) frame.getChildAt(0)).getChildCount() == 5);
        ViewGroup group = (ViewGroup) frame.getChildAt(0);
        assertEquals("Notifications", text(group.findViewById(R.id.settings_group_header)));
        assertEquals("Drops in my feed", text(group.getChildAt(1).findViewById(R.id.settings_button)));
        assertEquals("Comments in my conversations", text(group.getChildAt(4).findViewById(R.id.settings_button)));
        assertFalse(((CheckBox) group.getChildAt(4).findViewById(R.id.settings_toggle)).isChecked());
        // Clicking the row itself, not the checkbox, toggles the setting and sends it to the
        // server.
        group.getChildAt(4).performClick();
        // Polls the server's settings until its first entry is setting 4 turned on; any exception,
        // such as a missing key before the change lands, counts as not yet and keeps the wait
        // going.
        await(() -> {
            try {
                JSONObject last = new JSONObject(get("settings?user_token=" + ann)).getJSONArray("user_setting").getJSONObject(0);
                return last.getInt("setting_id") == 4 && last.getBoolean("user_setting_value");
            } catch (Exception e) {
                return false;
            }
        });
        // The group is read again from the frame, because the shown views may be rebuilt after the
        // save.
        ViewGroup shown = (ViewGroup) frame.getChildAt(0);
        assertTrue(((CheckBox) shown.getChildAt(4).findViewById(R.id.settings_toggle)).isChecked());
    }

    /**
     * Plain GET against the server's base URL, reading the whole body as UTF-8; the tests use it
     * to check what the server stored.
     */
    private String get(String pathAndQuery) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(server.getBaseUrl() + pathAndQuery).openConnection();
        return new String(connection.getInputStream().readAllBytes(), "UTF-8");
    }

    @Test
    public void theBadgeCountsNewActivityAndOpensTheNotifications() throws Exception {
        String ann = annWithHistory();
        // A third user makes the activity the badge counts.
        String cy = register("Cy", "Poe", "cy@example.com");
        drop(cy, "sf-fog-city-roasters", "Roasting today", 1);
        // Takes the id of the first drop in the profile answer, so the third user's comment goes
        // on one of the signed-in user's drops.
        int annDrop = new JSONObject(api("users/profile", "user_token", ann).toString()).getJSONObject("Success").getJSONArray("Drop").getJSONObject(0).getInt("id");
        api("drops/new_comment", "user_token", cy, "drop_id", String.valueOf(annDrop), "description", "Nice", "anonymous", "0", "last_fetched_comment_id", "0");
        MyFeedActivity feed = launch(MyFeedActivity.class);
        TextView badge = (TextView) feed.findViewById(R.id.notifications_badge);
        // Three items should count: the prop from annWithHistory, the drop at the followed place
        // and the comment.
        await(() -> "3".equals(badge.getText().toString()));
        badge.performClick();
        assertEquals(NotificationsActivity.class.getName(), started(feed));
        // Opening the notifications must mark the activity read on the server, so the unread prop
        // count falls to 0.
        await(() -> {
            try {
                return new JSONObject(get("activities?user_token=" + ann)).getJSONObject("unread_activities").getInt("unread_prop_count") == 0;
            } catch (Exception e) {
                return false;
            }
        });

        NotificationsActivity notifications = launch(NotificationsActivity.class);
        ListView rows = (ListView) notifications.findViewById(android.R.id.list);
        await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        List<String> messages = texts(rows, R.id.notification_message);
        assertTrue(messages.toString(), messages.contains("Cy P. dropped at Fog City Roasters"));
        int row = messages.indexOf("Cy P. dropped at Fog City Roasters");
        // The click is made at the row that holds that message, found by its index rather than a
        // fixed position, because the test does not fix the order of the three rows.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, rows.getAdapter().getItemId(row));
        Intent drop = shadowOf(notifications).getNextStartedActivity();
        assertEquals(DropDetail.class.getName(), drop.getComponent().getClassName());
        // The drop made by the third user came after the signed-in user's drops, so its id is
        // larger.
        assertTrue(drop.getLongExtra("drop_id", -1) > annDrop);

        MyFeedActivity later = launch(MyFeedActivity.class);
        // Once everything is read, the badge text is empty and the inactive badge shows instead.
        await(() -> "".equals(text(later.findViewById(R.id.notifications_badge))) && later.findViewById(R.id.notification_badge_inactive).getVisibility() == View.VISIBLE);
    }
}
