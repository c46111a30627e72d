/*
 * Robolectric tests of the drop-detail screen. Each test creates users, a drop, props and comments
 * by calling the test API server directly, then signs one user in. It opens DropDetail either with
 * the intent that a tap on a radar row starts, or with a drop id extra, and runs the main looper
 * until the list shows the expected rows. The checks cover the collapsed gap between comments, the
 * place and drop rows, props, comment posting and its enable rules, reloading on resume and on a
 * new intent, and anonymous comments.
 */
package com.ixterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixterio.activity.DropDetail;
import com.ixterio.activity.RadarListActivity;
import com.ixterio.activity.VenueDetailsActivity;
import com.ixterio.client.R;
import com.ixterio.model.DropComment;
import com.ixterio.start.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DropDetailTest extends AppTestCase {
    /**
     * These hold user tokens from register, which talkedAboutDrop sets and some tests set
     * directly.
     */
    private String ann, bob;
    private int dropId;

    /** Bob's drop at Grant Park, with props by Ann and Cy and twelve comments by Cy. */
    private void talkedAboutDrop() throws Exception {
        bob = register("Bob", "Ray", "bob@example.com");
        // The "picture", "" pair makes api attach a small JPEG, which gives these users a profile
        // picture.
        ann = register("Ann", "Lee", "ann@example.com", "picture", "");
        String cy = register("Cy", "Poe", "cy@example.com", "picture", "");
        dropId = drop(bob, "chi-grant-park", "Tulips are out", 1);
        // Only one prop is set here, so the drop starts with one propper. This is why the tests
        // expect a single image in the propper row and the text "1 prop".
        api("user_props/set_prop", "user_token", cy, "drop_id", String.valueOf(dropId), "set_propped", "1");
        // With twelve comments the screen shows 11 rows: the first five, a gap row reading "Show 2
        // older comments" (12 − 10 = 2 hidden), and the last five.
        for (int i = 1; i <= 12; i++) {
            comment(cy, "Comment " + i);
        }
    }

    private void comment(String token, String text) throws Exception {
        api("drops/new_comment", "user_token", token, "drop_id", String.valueOf(dropId), "description", text, "anonymous", "0", "last_fetched_comment_id", "0");
    }

    /** The drop as a row of the radar list hands it on. */
    private Intent fromTheRadar() {
        // The intent is built from a real click on the first radar row, so DropDetail receives the
        // same extras a user's tap would pass.
        RadarListActivity radar = launch(RadarListActivity.class);
        ListView list = (ListView) radar.findViewById(R.id.my_feed_list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        list.getAdapter().getView(0, null, list).performClick();
        return shadowOf(radar).getNextStartedActivity();
    }

    private static List<String> comments(ListView list) {
        List<String> texts = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // Reading starts after the header views, which are the place and drop rows, so only
        // comment rows are collected. A gap row becomes its count text in parentheses, so a whole
        // list can be compared as one string.
        for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            texts.add(row.getId() == R.id.drop_detail_list_gap ? "(" + text(row.findViewById(R.id.comment_gap_count)) + ")"
                    : text(row.findViewById(R.id.comment_text)));
        }
        return texts;
    }

    private static ListView commentsOf(DropDetail detail) {
        return (ListView) detail.findViewById(R.id.drop_detail_comment_list);
    }

    @Test
    public void fromAListTheDropItsPlacePropsAndCommentsShow() throws Exception {
        talkedAboutDrop();
        signIn(ann);
        DropDetail detail = launch(DropDetail.class, fromTheRadar());
        ListView list = commentsOf(detail);
        await(() -> comments(list).size() == 11);
        assertEquals("[Comment 1, Comment 2, Comment 3, Comment 4, Comment 5, (Show 2 older comments), "
                + "Comment 8, Comment 9, Comment 10, Comment 11, Comment 12]", comments(list).toString());
        View place = list.getAdapter().getView(0, null, list);
        assertEquals("Grant Park", text(place.findViewById(R.id.venue_details_name)));
        View drop = list.getAdapter().getView(1, null, list);
        assertEquals("Bob R.", text(drop.findViewById(R.id.my_feed_list_user)));
        assertEquals("Tulips are out", text(drop.findViewById(R.id.my_feed_list_description)));
        // The drop was created with sentiment 1, and its image is expected at drawable level 2.
        assertEquals(2, ((ImageView) drop.findViewById(R.id.my_feed_list_sentiment)).getDrawable().getLevel());
        assertEquals(View.GONE, drop.findViewById(R.id.my_feed_list_image_form).getVisibility());
        assertEquals(1, ((LinearLayout) drop.findViewById(R.id.propped_by_user_images)).getChildCount());

        // The index header count + 5 is the sixth comment row, which is the gap after the first
        // five. Clicking it loads the two hidden comments, so the list grows to 12 rows with
        // "Comment 6" at position 5.
        View gap = list.getAdapter().getView(list.getHeaderViewsCount() + 5, null, list);
        list.performItemClick(gap, list.getHeaderViewsCount() + 5, list.getAdapter().getItemId(list.getHeaderViewsCount() + 5));
        await(() -> comments(list).size() == 12);
        assertEquals("Comment 6", comments(list).get(5));
    }

    @Test
    public void fromANotificationTheDropIsFetchedByItsId() throws Exception {
        talkedAboutDrop();
        signIn(bob);
        // The id is passed as a long extra, the form a notification uses. The drop is the
        // signed-in user's own, so its props button must be disabled.
        DropDetail detail = launch(DropDetail.class, new Intent(app, DropDetail.class).putExtra("drop_id", (long) dropId));
        ListView list = commentsOf(detail);
        await(() -> comments(list).size() == 11);
        View drop = list.getAdapter().getView(1, null, list);
        assertEquals("Tulips are out", text(drop.findViewById(R.id.my_feed_list_description)));
        assertEquals("Bob R.", text(drop.findViewById(R.id.my_feed_list_user)));
        assertFalse("one's own drop can't be propped", drop.findViewById(R.id.give_props_button).isEnabled());

        // No drop has id 9999, so the screen is expected to show a toast and to close its loading
        // dialog.
        launch(DropDetail.class, new Intent(app, DropDetail.class).putExtra("drop_id", 9999L));
        await(() -> "No such drop.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse("the loading dialog closes", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aNewIntentShowsItsOwnDropAndCommentsAsItsViewer() throws Exception {
        talkedAboutDrop();
        // This anonymous drop at another place is the one that fromTheRadar is expected to open,
        // as the assertion below checks.
        api("drops/new_drop", "user_token", ann, "service_id", "chi-loop-tavern", "description", "Secret spot", "sentiment", "1", "anonymous", "1");
        signIn(ann);
        ActivityController<DropDetail> controller = Robolectric.buildActivity(DropDetail.class, fromTheRadar()).setup();
        DropDetail detail = controller.get();
        ListView list = commentsOf(detail);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        assertEquals("Secret spot", text(list.getAdapter().getView(1, null, list).findViewById(R.id.my_feed_list_description)));

        // Pausing, delivering a new intent and resuming follows how Android hands an intent to a
        // running activity. The screen must switch to dropId and load that drop's comments.
        controller.pause().newIntent(new Intent(app, DropDetail.class).putExtra("drop_id", (long) dropId)).resume();
        await(() -> comments(list).size() == 11);
        assertEquals("Tulips are out", text(list.getAdapter().getView(1, null, list).findViewById(R.id.my_feed_list_description)));
        ((EditText) detail.findViewById(R.id.drop_detail_comment_text_field)).setText("Pretty");
        detail.findViewById(R.id.drop_detail_comment_submit).performClick();
        await(() -> comments(list).size() == 12);
        JSONArray all = api("drops/comments", "user_token", bob, "drop_id", String.valueOf(dropId)).getJSONObject("Success").getJSONArray("DropComment");
        JSONObject pretty = all.getJSONObject(all.length() - 1);
        assertEquals("Pretty", pretty.getString("description"));
        // The drop belongs to another user, so the comment is expected not to be anonymous even
        // though this user's own drop was.
        assertFalse("a comment on another's drop is not anonymous", pretty.getBoolean("anonymous"));
    }

    @Test
    public void anotherUsersDropIsProppedAndUnpropped() throws Exception {
        talkedAboutDrop();
        signIn(ann);
        DropDetail detail = launch(DropDetail.class, fromTheRadar());
        ListView list = commentsOf(detail);
        await(() -> comments(list).size() == 11);
        ImageView props = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.give_props_button);
        LinearLayout proppers = (LinearLayout) list.getAdapter().getView(1, null, list).findViewById(R.id.propped_by_user_images);
        assertTrue(props.isEnabled());
        props.performClick();
        await(() -> props.getDrawable().getLevel() == 1 && proppers.getChildCount() == 2);
        assertEquals(2, api("drops/details", "user_token", ann, "drop_id", String.valueOf(dropId)).getJSONObject("Success").getInt("total_prop_count"));
        props.performClick();
        await(() -> props.getDrawable().getLevel() == 0 && proppers.getChildCount() == 1);
    }

    @Test
    public void aFeedRowPropsItsDrop() throws Exception {
        talkedAboutDrop();
        signIn(ann);
        RadarListActivity radar = launch(RadarListActivity.class);
        ListView list = (ListView) radar.findViewById(R.id.my_feed_list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1 prop", text(row.findViewById(R.id.prop_count)));
        row.findViewById(R.id.give_props_button).performClick();
        // The count rises as soon as the button is clicked. The test then waits for the button to
        // be enabled again before checking the server's total.
        assertEquals("2 props", text(row.findViewById(R.id.prop_count)));
        await(() -> row.findViewById(R.id.give_props_button).isEnabled());
        JSONObject details = api("drops/details", "user_token", ann, "drop_id", String.valueOf(dropId)).getJSONObject("Success");
        assertEquals(2, details.getInt("total_prop_count"));
    }

    @Test
    public void commentsArePostedLoadedWhenNewerAndSeenLocally() throws Exception {
        talkedAboutDrop();
        signIn(ann);
        // A comment saved only on the device for this drop, with an id the server does not use.
        // After the screen opens, the test waits for the drop's unread count to reach zero.
        DropComment seen = new DropComment(new JSONObject().put("id", 999).put("drop_id", dropId).put("created", "2026-01-01 00:00:00")
                .put("description", "cached").put("anonymous", false).put("user_id", 1).put("user_has_dropped_here", false)
                .put("is_on_site", false).put("is_business", false));
        seen.save(app);
        // The location fix is placed near the drop's place before the screen opens, so the posted
        // comment should be recorded as on site.
        Host.giveLocation(app, 41.8826, -87.6190);
        ActivityController<DropDetail> controller = Robolectric.buildActivity(DropDetail.class, fromTheRadar()).setup();
        DropDetail detail = controller.get();
        ListView list = commentsOf(detail);
        await(() -> comments(list).size() == 11);
        await(() -> DropComment.getUnreadForDrop(app, dropId) == 0);

        EditText field = (EditText) detail.findViewById(R.id.drop_detail_comment_text_field);
        View post = detail.findViewById(R.id.drop_detail_comment_submit);
        // The post button is disabled for an empty field and for 141 characters, and enabled for
        // short text.
        assertFalse(post.isEnabled());
        field.setText("x".repeat(141));
        assertFalse(post.isEnabled());
        field.setText("Lovely");
        assertTrue(post.isEnabled());
        post.performClick();
        await(() -> comments(list).size() == 12);
        assertEquals("Lovely", comments(list).get(11));
        // After a successful post the field is expected to be cleared.
        assertEquals("", field.getText().toString());
        JSONArray posted = api("drops/comments", "user_token", bob, "drop_id", String.valueOf(dropId)).getJSONObject("Success").getJSONArray("DropComment");
        assertTrue("posted from Grant Park, west of Greenwich", posted.getJSONObject(posted.length() - 1).getBoolean("is_on_site"));

        // This comment is added straight on the server. Pausing and resuming must make the screen
        // fetch the newer comment, bringing the list to 13 rows.
        comment(bob, "Thanks all");
        controller.pause().resume();
        await(() -> comments(list).size() == 13);
        assertEquals("Thanks all", comments(list).get(12));

        detail.findViewById(R.id.venue_details_listen);
        View placeButton = list.getAdapter().getView(0, null, list).findViewById(R.id.venue_details_listen);
        // Tapping the place row's button is expected to start VenueDetailsActivity and to finish
        // this screen.
        placeButton.performClick();
        Intent venue = shadowOf(detail).getNextStartedActivity();
        assertEquals(VenueDetailsActivity.class.getName(), venue.getComponent().getClassName());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void commentsOnOnesOwnAnonymousDropStayAnonymous() throws Exception {
        ann = register("Ann", "Lee", "ann@example.com");
        dropId = api("drops/new_drop", "user_token", ann, "service_id", "chi-grant-park", "description", "Secret spot", "sentiment", "1",
                "anonymous", "1").getJSONObject("Success").getJSONObject("Drop").getInt("id");
        signIn(ann);
        DropDetail detail = launch(DropDetail.class, fromTheRadar());
        ListView list = commentsOf(detail);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        assertEquals("Anonymous", text(list.getAdapter().getView(1, null, list).findViewById(R.id.my_feed_list_user)));
        ((EditText) detail.findViewById(R.id.drop_detail_comment_text_field)).setText("Me again");
        detail.findViewById(R.id.drop_detail_comment_submit).performClick();
        // The drop has no earlier comments, so the list holds just this single comment row and no
        // gap.
        await(() -> comments(list).size() == 1);
        // A second user is registered only to read the comments as someone other than the drop's
        // author.
        JSONObject comment = api("drops/comments", "user_token", register("Bob", "Ray", "bob@example.com"), "drop_id", String.valueOf(dropId))
                .getJSONObject("Success").getJSONArray("DropComment").getJSONObject(0);
        assertTrue(comment.getBoolean("anonymous"));
        // The server is expected to report an anonymous comment by the drop's author with user id
        // -2.
        assertEquals(-2, comment.getInt("user_id"));
    }
}
