/*
 * Drives the search and place screens under Robolectric: the categories screen with its search
 * history, the paged results, the wait for a location fix, the place details with following, and
 * the image viewer. Host.giveLocation supplies the location fix that the searches and the new drop
 * screen wait for. Tests seed users and drops through server calls, then assert on started
 * intents, list rows and stored preferences, waiting with await wherever an answer comes back
 * asynchronously.
 */
package com.ixterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixterio.activity.DropActivity;
import com.ixterio.activity.FindActivity;
import com.ixterio.activity.FindCategoriesActivity;
import com.ixterio.activity.ImageViewActivity;
import com.ixterio.activity.VenueDetailsActivity;
import com.ixterio.client.R;
import com.ixterio.start.Host;
import com.ixterio.view.widget.DropDownTextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class FindTest extends AppTestCase {
    @Test
    public void categoriesOpenTheirSearchAndTheSearchKeepsItsHistory() throws Exception {
        signIn(register("Ann", "Lee", "ann@example.com"));
        FindCategoriesActivity find = launch(FindCategoriesActivity.class);
        ListView categories = (ListView) find.findViewById(R.id.categories_list);
        await(() -> texts(categories, R.id.find_category).size() == 4);
        assertEquals("[Restaurants, Bars, Coffee, Parks]", texts(categories, R.id.find_category).toString());
        // Position 2 is the third category, and the intent carries id 3, so the id is the position
        // plus one here.
        categories.performItemClick(categories.getChildAt(0), 2, 2);
        Intent coffee = shadowOf(find).getNextStartedActivity();
        assertEquals(FindActivity.class.getName(), coffee.getComponent().getClassName());
        assertEquals(3, coffee.getIntExtra("category_id", -1));

        ((DropDownTextView) find.findViewById(R.id.categories_search_form)).setText("tavern");
        // Sending the search action from the location field starts the search with category 0 and
        // both texts, and saves each text into its history.
        DropDownTextView place = (DropDownTextView) find.findViewById(R.id.categories_location_form);
        place.setText("Chicago");
        place.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent search = shadowOf(find).getNextStartedActivity();
        assertEquals(0, search.getIntExtra("category_id", -1));
        assertEquals("tavern", search.getStringExtra("filter_keywords"));
        assertEquals("Chicago", search.getStringExtra("filter_locations"));
        assertTrue(IxterioApp.utils.getKeywordHistory().contains("tavern"));
        assertTrue(IxterioApp.utils.getLocationHistory().contains("Chicago"));
        // Filtering on an empty text brings back the history suggestions: the current-location
        // entry comes first and the saved city appears at index 2.
        place.setText("");
        ((android.widget.Filterable) place.getAdapter()).getFilter().filter("");
        idle();
        assertEquals(find.getString(R.string.location_history_current), place.getAdapter().getItem(0));
        assertEquals("Chicago", place.getAdapter().getItem(2));
    }

    @Test
    public void resultsComeNearestFirstPageByPageOrSayNothingWasFoundAndOpenTheVenue() throws Exception {
        signIn(register("Ann", "Lee", "ann@example.com"));
        // The fix is given before launch, so results can be sorted nearest first: ten on the first
        // page, and the last two after a scroll.
        Host.giveLocation(app, 41.8800, -87.6270);
        Intent intent = new Intent(app, FindActivity.class).putExtra("category_id", 0);
        FindActivity find = launch(FindActivity.class, intent);
        ListView list = (ListView) find.findViewById(R.id.find_list);
        await(() -> texts(list, R.id.find_list_item_name).size() == 10);
        assertEquals("[Bean Counter Coffee, Loop Tavern, Grant Park, Lakeside Diner]", texts(list, R.id.find_list_item_name).subList(0, 4).toString());
        scrollToEnd(list);
        await(() -> texts(list, R.id.find_list_item_name).size() == 12);
        assertEquals("Lincoln Square Beans", texts(list, R.id.find_list_item_name).get(11));
        // Position 1 is the second result; its service id goes to the place screen as
        // v_service_id.
        list.performItemClick(null, 1, 1);
        Intent venue = shadowOf(find).getNextStartedActivity();
        assertEquals(VenueDetailsActivity.class.getName(), venue.getComponent().getClassName());
        assertEquals("chi-loop-tavern", venue.getStringExtra("v_service_id"));

        ((DropDownTextView) find.findViewById(R.id.find_word_form)).setText("sushi");
        find.findViewById(R.id.find_word_button).performClick();
        await(() -> find.findViewById(R.id.find_not_found).getVisibility() == View.VISIBLE);
    }

    @Test
    public void withoutAFixTheSearchWaitsForOneThatTheNewDropScreenMayShare() throws Exception {
        signIn(register("Ann", "Lee", "ann@example.com"));
        Intent nearby = new Intent(app, FindActivity.class).putExtra("category_id", 0);
        // With no fix at all, the search gives up: the not-found view shows and the progress
        // dialog is closed.
        FindActivity alone = launch(FindActivity.class, nearby);
        await(() -> alone.findViewById(R.id.find_not_found).getVisibility() == View.VISIBLE);
        assertFalse("no fix came in ten seconds: the search ends", ShadowDialog.getLatestDialog().isShowing());

        // This search is left paused and still waiting; the fix given while the new drop screen is
        // open must reach both the paused search and the new drop screen, which fills in the
        // nearest place's name.
        ActivityController<FindActivity> waiting = Robolectric.buildActivity(FindActivity.class, nearby).setup().pause();
        DropActivity drop = launch(DropActivity.class);
        Host.giveLocation(app, 41.8820, -87.6288);
        ListView list = (ListView) waiting.get().findViewById(R.id.find_list);
        await(() -> texts(list, R.id.find_list_item_name).size() == 10);
        await(() -> "Loop Tavern".equals(text(drop.findViewById(R.id.new_drop_name))));
    }

    @Test
    public void theVenueShowsThePlaceAndItsDropsAndFollowsIt() throws Exception {
        // With no v_service_id extra the screen has nothing to show and finishes during create.
        assertTrue("with no place to show, the screen closes",
                Robolectric.buildActivity(VenueDetailsActivity.class, new Intent(app, VenueDetailsActivity.class)).create().get().isFinishing());
        String bob = register("Bob", "Ray", "bob@example.com");
        // Twelve drops at one place give a full page of ten and a second page of two.
        for (int i = 1; i <= 12; i++) {
            drop(bob, "chi-loop-tavern", "Visit " + i, 1);
        }
        signIn(register("Ann", "Lee", "ann@example.com"));
        // Collects the follow broadcasts, so the test can check that one click sends exactly one.
        final List<Intent> broadcasts = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new android.content.IntentFilter("com.ixterio.activity.FOLLOW"));
        VenueDetailsActivity venue = launch(VenueDetailsActivity.class,
                new Intent(app, VenueDetailsActivity.class).putExtra("v_service_id", "chi-loop-tavern"));
        ListView drops = (ListView) venue.findViewById(R.id.profile_list);
        await(() -> texts(drops, R.id.my_feed_list_description).size() == 10);
        assertEquals("Loop Tavern", text(venue.findViewById(R.id.venue_details_name)));
        assertEquals("20 W Madison St", text(venue.findViewById(R.id.venue_details_address)));
        // The drop count in the header covers all twelve drops, not just the ten loaded.
        assertEquals("12 drops here", text(drops.getAdapter().getView(0, null, drops).findViewById(R.id.venue_details_drops_here)));
        assertEquals("Visit 12", texts(drops, R.id.my_feed_list_description).get(0));

        scrollToEnd(drops);
        await(() -> texts(drops, R.id.my_feed_list_description).size() == 12);
        assertEquals("Visit 1", texts(drops, R.id.my_feed_list_description).get(11));

        // The listen button sits in the header at adapter position 0; each click toggles the
        // follow on the server, and the label changes once the answer comes back.
        Button listen = (Button) drops.getAdapter().getView(0, null, drops).findViewById(R.id.venue_details_listen);
        assertEquals("LISTEN", listen.getText().toString());
        listen.performClick();
        await(() -> "LISTENING".equals(listen.getText().toString()));
        assertEquals(1, broadcasts.size());
        listen.performClick();
        await(() -> "LISTEN".equals(listen.getText().toString()));
    }

    @Test
    public void theImageViewShowsThePictureFromItsUrl() throws Exception {
        // The picture is served by the test server; a width of 48 shows that the bytes were
        // fetched and decoded into a bitmap.
        String url = server.getBaseUrl() + "files/parks.png";
        ImageViewActivity view = launch(ImageViewActivity.class, new Intent(app, ImageViewActivity.class).putExtra("url", url));
        ImageView image = (ImageView) view.findViewById(R.id.image_view_image);
        await(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 48);
    }
}
