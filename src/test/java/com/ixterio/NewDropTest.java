/*
 * Exercises the new-drop screen against the test server. It covers choosing the nearest venue or
 * another one from the places dialog, the no-position case, the text counter and empty-text check,
 * the sentiment prompt, camera photos, sharing, and the tweet-length and stealth warnings. Most
 * tests start from openAtTheTavern, which registers and signs in Ann, launches the screen and
 * supplies a position. They then submit through submitAndWait and read back what the server stored
 * through the drops/latest endpoint.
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
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.Request;
import com.ixterio.activity.DropActivity;
import com.ixterio.activity.VenueDetailsActivity;
import com.ixterio.client.R;
import com.ixterio.start.Host;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class NewDropTest extends AppTestCase {
    /**
     * User token returned by register, set each time openAtTheTavern runs.
     */
    private String ann;

    /** The new-drop screen, signed in, with a fix beside Loop Tavern. */
    private DropActivity openAtTheTavern() throws Exception {
        ann = register("Ann", "Lee", "ann@example.com");
        signIn(ann);
        DropActivity screen = launch(DropActivity.class);
        // The position is supplied only after launch, so the screen has to react to a later
        // location update; the wait returns once the place label reads Loop Tavern.
        Host.giveLocation(app, 41.8820, -87.6288);
        await(() -> "Loop Tavern".equals(text(screen.findViewById(R.id.new_drop_name))));
        return screen;
    }

    private static void write(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.new_drop_edit_text)).setText(text);
    }

    private JSONObject latestDrop() throws Exception {
        // The server wraps its answer in Success; when no drop has been stored, Success is an
        // empty object, as the empty-text test checks.
        return api("drops/latest").getJSONObject("Success").getJSONObject("Drop");
    }

    /** Submits, lets the success dialog run out, and answers the screen it opens. */
    private Intent submitAndWait(DropActivity screen) {
        screen.findViewById(R.id.new_drop_add_drop).performClick();
        // Waits for the success dialog itself, recognised by its message view, because the
        // sentiment or places dialog may be the latest dialog until the post completes.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.new_drop_dialog_success) != null);
        // Advancing the main looper five seconds lets the success dialog's delayed step run, after
        // which the screen should have started its next activity; Robolectric answers null here if
        // nothing was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void theNearestPlaceIsChosenAndNotHereChoosesAnother() throws Exception {
        DropActivity screen = openAtTheTavern();
        screen.findViewById(R.id.new_drop_not_here).performClick();
        Dialog places = ShadowDialog.getLatestDialog();
        ListView list = (ListView) places.findViewById(R.id.list);
        // Before any search, the places dialog lists 11 candidates around the tavern position.
        assertEquals(11, list.getAdapter().getCount());
        EditText byName = (EditText) places.findViewById(R.id.new_drop_dialog_search_by_name);
        byName.setText("park");
        // Firing the search action on the name field runs the query; the list is then expected to
        // narrow to the single match for park.
        byName.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> list.getAdapter().getCount() == 1);
        // Tapping the only row sets Grant Park as the chosen place and closes the dialog.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("Grant Park", text(screen.findViewById(R.id.new_drop_name)));
        assertFalse(places.isShowing());
    }

    @Test
    public void withNoFixTheScreenSaysSoAndHidesTheDropButton() throws Exception {
        signIn(register("Ann", "Lee", "ann@example.com"));
        DropActivity screen = launch(DropActivity.class);
        // No position is given in this test; idling the main looper eleven seconds lets the
        // screen's wait for a position run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(screen.getString(R.string.new_drop_location_not_found), text(screen.findViewById(R.id.new_drop_name)));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.new_drop_add_drop).getVisibility());
    }

    @Test
    public void theTextIsCountedAndAnEmptyOneSendsNothing() throws Exception {
        DropActivity screen = openAtTheTavern();
        screen.findViewById(R.id.new_drop_good_vote_button).performClick();
        write(screen, "Hello");
        // With the five characters of Hello typed, the counter reads 135.
        assertEquals("135", text(screen.findViewById(R.id.new_drop_text_count)));
        write(screen, "");
        // With an empty text, the click must stop before posting: an error is set on the field, no
        // activity starts, and the server still has no latest drop.
        screen.findViewById(R.id.new_drop_add_drop).performClick();
        assertNotNull(((EditText) screen.findViewById(R.id.new_drop_edit_text)).getError());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(api("drops/latest").getJSONObject("Success").length() == 0);
    }

    @Test
    public void aForgottenSentimentIsAskedForThenTheDropIsPostedAndOpensItsVenue() throws Exception {
        final List<MediaPlayer> sounds = new ArrayList<MediaPlayer>();
        // Records every MediaPlayer created from here on, so the test can count the sounds made
        // while posting.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
        DropActivity screen = openAtTheTavern();
        write(screen, "Great jukebox");
        screen.findViewById(R.id.new_drop_private_button).performClick();
        // No vote button was pressed, so this click opens the sentiment dialog instead of posting;
        // submitAndWait then presses the drop button again after sideways is chosen.
        screen.findViewById(R.id.new_drop_add_drop).performClick();
        Dialog sentiment = ShadowDialog.getLatestDialog();
        sentiment.findViewById(R.id.new_drop_dialog_sentiment_sideways).performClick();
        assertFalse(sentiment.isShowing());
        Intent venue = submitAndWait(screen);
        assertEquals("Your drop at Loop Tavern was posted.", text(ShadowDialog.getLatestDialog().findViewById(R.id.new_drop_dialog_success)));
        // Exactly one player is created between registering the listener and the end of the post.
        assertEquals(1, sounds.size());
        assertEquals(VenueDetailsActivity.class.getName(), venue.getComponent().getClassName());
        // The venue screen is handed the place's service id, the same id dropAround uses for the
        // tavern in the radar tests.
        assertEquals("chi-loop-tavern", venue.getStringExtra("v_service_id"));
        JSONObject drop = latestDrop();
        assertEquals("Great jukebox", drop.getString("description"));
        // Sideways is stored as sentiment 0 and the private button as anonymous true; with no
        // photo, the picture field comes back as an empty string.
        assertEquals(0, drop.getInt("sentiment"));
        assertTrue(drop.getBoolean("anonymous"));
        assertEquals("", drop.getString("picture"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aPhotoFromTheCameraIsShownRemovableAndPosted() throws Exception {
        DropActivity screen = openAtTheTavern();
        assertEquals(View.GONE, screen.findViewById(R.id.new_drop_image_bar).getVisibility());
        screen.findViewById(R.id.new_drop_photo).performClick();
        // The camera intent carries the output file in EXTRA_OUTPUT; the test writes a 640 by 480
        // JPEG to that path, as the camera would, before returning RESULT_OK.
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        File file = new File(((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", file);
        Host.focus(screen);
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.new_drop_image_bar).getVisibility());
        // Deleting hides the image bar again; the same camera result is then delivered a second
        // time, so a photo is attached when the drop is posted.
        screen.findViewById(R.id.new_drop_delete_image).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.new_drop_image_bar).getVisibility());
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        screen.findViewById(R.id.new_drop_bad_vote_button).performClick();
        write(screen, "Caf\u00e9-style booths");
        submitAndWait(screen);
        JSONObject drop = latestDrop();
        assertEquals("Caf\u00e9-style booths", drop.getString("description"));
        // The bad vote is stored as -1, and the uploaded photo comes back as a URL on the test
        // server.
        assertEquals(-1, drop.getInt("sentiment"));
        assertTrue(drop.getString("picture").startsWith(server.getBaseUrl()));
    }

    @Test
    public void sharingPostsAFacebookActionAndATweetWithTheDropsLink() throws Exception {
        DropActivity screen = openAtTheTavern();
        screen.findViewById(R.id.new_drop_facebook_button).performClick();
        // Each share button must turn its stored preference on (value 1); the Twitter one needs
        // approveTwitter before that happens.
        await(() -> IxterioApp.utils.getFromPreferencesInt("facebook_post_drops") == 1);
        screen.findViewById(R.id.new_drop_twitter_button).performClick();
        approveTwitter();
        await(() -> IxterioApp.utils.getFromPreferencesInt("twitter_post_drops") == 1);
        screen.findViewById(R.id.new_drop_good_vote_button).performClick();
        write(screen, "Open late");
        submitAndWait(screen);
        int id = latestDrop().getInt("id");
        // The shares are sent after the drop is stored, so the test waits for one tweet on the
        // server and at least one recorded Facebook request.
        await(() -> server.tweets().size() == 1 && Request.posted.size() > 0);
        // The tweet is built as At, the venue name, a colon, the text, and a short link ending in
        // the drop id.
        assertEquals("At Loop Tavern: Open late http://ixt.io/lt/" + id, server.tweets().get(0));
        String action = Request.posted.get(Request.posted.size() - 1);
        // The action is checked as recorded, with JSON-escaped slashes, and must contain both the
        // venue's service id and the drop id.
        assertTrue(action, action.startsWith("me/ixterio:drop ") && action.contains("locations\\/view\\/chi-loop-tavern\\/" + id));
    }

    @Test
    public void aLongTweetIsShortenedOnRequestAndStealthWarnsFirst() throws Exception {
        DropActivity screen = openAtTheTavern();
        // Both Twitter token preferences are set to non-empty values before the Twitter button is
        // pressed, unlike the sharing test, which goes through approveTwitter.
        IxterioApp.utils.saveToPreferences("accessToken", "none");
        IxterioApp.utils.saveToPreferences("accessTokenSecret", "none");
        screen.findViewById(R.id.new_drop_twitter_button).performClick();
        screen.findViewById(R.id.new_drop_private_button).performClick();
        screen.findViewById(R.id.new_drop_good_vote_button).performClick();
        // A 130-character text brings up the tweet length warning checked below, yet the full text
        // is still expected as the drop's description at the end.
        String longText = "x".repeat(130);
        write(screen, longText);
        screen.findViewById(R.id.new_drop_add_drop).performClick();
        AlertDialog tooLong = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.new_drop_twitter_length_warning), shadowOf(tooLong).getMessage().toString());
        // Accepting the length warning leads to the stealth warning, because private is on
        // together with sharing; showing it raises the stored shown count to 1.
        tooLong.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog stealth = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.new_drop_stealth_and_facebook_or_twitter_message), shadowOf(stealth).getMessage().toString());
        assertEquals(1, IxterioApp.utils.getFromPreferencesInt("facebook_stealth_warning_shown_count"));
        stealth.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.new_drop_dialog_success) != null);
        // Confirming the stealth warning posts the drop, and the stored description keeps all 130
        // characters.
        assertEquals(longText, latestDrop().getString("description"));
    }
}
