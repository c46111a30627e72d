/*
 * Exercises the radar's list and map screens against drops seeded by dropAround: four drops by one
 * user, at three Chicago places and one San Francisco place, posted in a known order. The list is
 * tested with the everywhere filter, with the current-location filter both with and without a
 * position, and with a searched address. The filter screen is driven through filterRadar, which
 * carries its result back into a paused and resumed list. The map is checked for markers,
 * centring, zoom and its balloon. The filter_locations preference saved before launch chooses what
 * the radar first shows.
 */
package com.ixterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.ixterio.activity.DropActivity;
import com.ixterio.activity.DropDetail;
import com.ixterio.activity.FindCategoriesActivity;
import com.ixterio.activity.MyFeedActivity;
import com.ixterio.activity.ProfileActivity;
import com.ixterio.activity.RadarActivity;
import com.ixterio.activity.RadarFilterActivity;
import com.ixterio.activity.RadarListActivity;
import com.ixterio.activity.VenueDetailsActivity;
import com.ixterio.client.R;
import com.ixterio.start.Host;
import com.ixterio.view.widget.DropDownTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class RadarTest extends AppTestCase {
    /**
     * User token of the author of the seeded drops, set by dropAround.
     */
    private String ann;

    /** Drops in Chicago (a bar, a park, a coffee shop) and San Francisco, oldest first. */
    private void dropAround() throws Exception {
        ann = register("Ann", "Lee", "ann@example.com");
        // The last argument is the vote; Foggy latte, posted with -1, is the row whose sentiment
        // drawable level is later checked as 0.
        drop(ann, "chi-loop-tavern", "Cold beer", 1);
        drop(ann, "sf-fog-city-roasters", "Foggy latte", -1);
        drop(ann, "chi-grant-park", "Nice lawn", 0);
        drop(ann, "chi-bean-counter", "Strong coffee", 1);
        // Signing in comes after seeding, so every screen opens with all four drops already
        // stored.
        signIn(ann);
    }

    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<String>();
        // A list whose adapter is not set yet reads as having no rows, so await conditions can
        // poll it before loading finishes.
        if (list.getAdapter() == null) {
            return texts;
        }
        // The loop stops short of the footer views, which the adapter counts after the drop rows.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(text(row.findViewById(R.id.my_feed_list_description)));
        }
        return texts;
    }

    private static ListView listOf(Activity radar) {
        return (ListView) radar.findViewById(R.id.my_feed_list);
    }

    private RadarListActivity radarWith(String filter) {
        IxterioApp.utils.saveToPreferences("filter_locations", filter);
        RadarListActivity radar = launch(RadarListActivity.class);
        // A count above one is awaited because the adapter counts a footer: the San Francisco
        // search passes this wait yet yields a single row.
        await(() -> listOf(radar).getAdapter() != null && listOf(radar).getAdapter().getCount() > 1);
        return radar;
    }

    @Test
    public void everywhereListsEveryDropNewestFirstWithItsDetails() throws Exception {
        dropAround();
        RadarListActivity radar = radarWith("");
        ListView list = listOf(radar);
        // Rows come newest first, the reverse of dropAround's posting order, and everywhere
        // includes the San Francisco drop.
        assertEquals("[Strong coffee, Nice lawn, Foggy latte, Cold beer]", rows(list).toString());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Fog City Roasters", text(row.findViewById(R.id.my_feed_list_name)));
        assertEquals("Ann L.", text(row.findViewById(R.id.my_feed_list_user)));
        // The author is shown as first name and last initial; opening the list also records its
        // TAG as the radar last visited.
        assertTrue(text(row.findViewById(R.id.my_feed_list_time)).contains("|"));
        assertEquals(0, ((ImageView) row.findViewById(R.id.my_feed_list_sentiment)).getDrawable().getLevel());
        assertEquals(RadarListActivity.TAG, IxterioApp.utils.getFromPreferencesString("radar_last_visited"));
    }

    @Test
    public void currentLocationWaitsForAFixAndListsTheDropsNearIt() throws Exception {
        dropAround();
        IxterioApp.utils.saveToPreferences("filter_locations", radarLabel(R.string.location_history_current));
        // setup() followed by pause() leaves the screen created but paused while it is still
        // waiting for a position.
        ActivityController<RadarListActivity> controller = Robolectric.buildActivity(RadarListActivity.class).setup().pause();
        RadarListActivity radar = controller.get();
        // Idles for up to 12000 ms, watching for a toast; none must appear, because a screen
        // paused while locating must not fall back to everywhere.
        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 12000);
        assertEquals("a screen left while locating does not fall back", null, ShadowToast.getTextOfLatestToast());
        controller.resume();
        // After resume, and still with no position, the adapter must stay unset.
        assertEquals(null, listOf(radar).getAdapter() == null ? null : "loaded before the fix");
        // A position in San Francisco leaves only the drop there in the list.
        Host.giveLocation(app, 37.7920, -122.3960);
        await(() -> listOf(radar).getAdapter() != null && listOf(radar).getAdapter().getCount() > 1);
        assertEquals("[Foggy latte]", rows(listOf(radar)).toString());
    }

    @Test
    public void withNoFixTheFallbackSaysSoAndShowsEverywhere() throws Exception {
        dropAround();
        IxterioApp.utils.saveToPreferences("filter_locations", radarLabel(R.string.location_history_current));
        RadarListActivity radar = launch(RadarListActivity.class);
        await(() -> listOf(radar).getAdapter() != null && listOf(radar).getAdapter().getCount() > 1);
        // With no position at all, the screen shows the not-located toast and loads all four
        // drops, as everywhere would.
        assertEquals("Could not locate your position!", ShadowToast.getTextOfLatestToast());
        assertEquals(4, rows(listOf(radar)).size());
    }

    @Test
    public void aSearchedAddressListsTheDropsThere() throws Exception {
        dropAround();
        RadarListActivity radar = radarWith("San Francisco, CA");
        // A typed address acts as the filter location, leaving only the San Francisco drop.
        assertEquals("[Foggy latte]", rows(listOf(radar)).toString());
    }

    @Test
    public void rowsOpenTheDropAndThePlaceAndTheTabsOpenTheirScreens() throws Exception {
        dropAround();
        RadarListActivity radar = radarWith("");
        ListView list = listOf(radar);
        View row = list.getAdapter().getView(0, null, list);
        // Robolectric's getNextStartedActivity removes the intent it returns, so the header check
        // that follows sees only the venue screen.
        row.performClick();
        Intent drop = shadowOf(radar).getNextStartedActivity();
        assertEquals(DropDetail.class.getName(), drop.getComponent().getClassName());
        row.findViewById(R.id.drop_item_header).performClick();
        assertEquals(VenueDetailsActivity.class.getName(), started(radar));
        // The two arrays are parallel: the tab at index i must start the screen at the same index,
        // and the radar tab restarts the list itself.
        int[] tabs = { R.id.tab_radar_button, R.id.tab_find_button, R.id.tab_drop_button, R.id.tab_feed_button, R.id.tab_profile_button };
        Class<?>[] screens = { RadarListActivity.class, FindCategoriesActivity.class, DropActivity.class, MyFeedActivity.class, ProfileActivity.class };
        for (int i = 0; i < tabs.length; i++) {
            radar.findViewById(tabs[i]).performClick();
            assertEquals(screens[i].getName(), started(radar));
        }
        // After every tab has been tapped, the radar tab is still selected on this screen.
        assertTrue(radar.findViewById(R.id.tab_radar_button).isSelected());
    }

    private String radarLabel(int id) {
        return app.getString(id);
    }

    /** Opens the radar's filter, lets the user choose, taps Go, and hands the result back to the radar. */
    private void filterRadar(ActivityController<RadarListActivity> controller, Consumer<RadarFilterActivity> choose) {
        RadarListActivity radar = controller.get();
        radar.findViewById(R.id.radar_map_filter_button).performClick();
        // The filter is launched with the same intent the radar sent, so it receives whatever that
        // intent carries.
        Intent toFilter = shadowOf(radar).getNextStartedActivityForResult().intent;
        RadarFilterActivity filter = launch(RadarFilterActivity.class, toFilter);
        RadioGroup categories = (RadioGroup) filter.findViewById(R.id.radar_filter_categories_radio_group);
        // Waits until the category radio buttons have loaded, more than one child, before the
        // caller makes a choice.
        await(() -> categories.getChildCount() > 1);
        choose.accept(filter);
        Host.focus(filter);
        filter.findViewById(R.id.radar_filter_go_button).performClick();
        // Go must finish the filter with FILTER_RESULT; the result is then delivered to the radar
        // between pause and resume, the order a screen goes through when returning from another.
        assertTrue(filter.isFinishing());
        assertEquals(RadarFilterActivity.FILTER_RESULT, shadowOf(filter).getResultCode());
        controller.pause();
        shadowOf(radar).receiveResult(toFilter, RadarFilterActivity.FILTER_RESULT, shadowOf(filter).getResultIntent());
        controller.resume();
    }

    /** The radar's list, showing the drops around Chicago. */
    private ActivityController<RadarListActivity> chicagoRadar() throws Exception {
        dropAround();
        IxterioApp.utils.saveToPreferences("filter_locations", "Chicago, IL");
        ActivityController<RadarListActivity> controller = Robolectric.buildActivity(RadarListActivity.class).setup();
        // Chicago, IL leaves three of the four drops, without the San Francisco one.
        await(() -> rows(listOf(controller.get())).size() == 3);
        return controller;
    }

    @Test
    public void theFilterReturnsACategoryAndPlaceThatTheRadarKeeps() throws Exception {
        ActivityController<RadarListActivity> controller = chicagoRadar();
        RadarListActivity radar = controller.get();
        filterRadar(controller, filter -> {
            assertEquals("Chicago, IL", text(filter.findViewById(R.id.radar_filter_location_field)));
            // View id 3 is the coffee button, and after Go the same number is saved as
            // radar_category, so the button's view id carries the category id.
            RadioButton coffee = (RadioButton) filter.findViewById(3);
            assertEquals("  Coffee", coffee.getText().toString());
            coffee.setChecked(true);
        });
        await(() -> rows(listOf(radar)).size() == 1);
        assertEquals("[Strong coffee]", rows(listOf(radar)).toString());
        // The chosen place stays as the filter location and is also added to the location history.
        assertEquals(3, IxterioApp.utils.getFromPreferencesLong("radar_category"));
        assertEquals("Chicago, IL", IxterioApp.utils.getFromPreferencesString("filter_locations"));
        assertTrue(IxterioApp.utils.getLocationHistory().contains("Chicago, IL"));
    }

    @Test
    public void everywhereShowsTheWholeCountryOnTheMap() throws Exception {
        ActivityController<RadarListActivity> controller = chicagoRadar();
        RadarListActivity radar = controller.get();
        filterRadar(controller, filter -> ((DropDownTextView) filter.findViewById(R.id.radar_filter_location_field))
                .setText(radarLabel(R.string.location_history_everywhere)));
        await(() -> rows(listOf(radar)).size() == 4);
        radar.findViewById(R.id.radar_map_view_button).performClick();
        // The map is launched with the same intent that the list's map button started.
        RadarActivity map = launch(RadarActivity.class, shadowOf(radar).getNextStartedActivity());
        MapView mapView = (MapView) map.findViewById(R.id.mapview);
        await(() -> !mapView.getOverlays().isEmpty());
        // The first overlay holds one marker per drop, and with everywhere chosen the map centres
        // on USA_CENTER at zoom level 4.
        assertEquals(4, ((ItemizedOverlay<?>) mapView.getOverlays().get(0)).size());
        assertEquals(RadarActivity.USA_CENTER.getLatitudeE6(), mapView.getMapCenter().getLatitudeE6());
        assertEquals(RadarActivity.USA_CENTER.getLongitudeE6(), mapView.getMapCenter().getLongitudeE6());
        assertEquals(4, mapView.getZoomLevel());
    }

    @Test
    public void theMapShowsAMarkerADropWhoseBalloonOpensThePlace() throws Exception {
        dropAround();
        IxterioApp.utils.saveToPreferences("filter_locations", "Chicago, IL");
        RadarActivity map = launch(RadarActivity.class);
        MapView mapView = (MapView) map.findViewById(R.id.mapview);
        await(() -> !mapView.getOverlays().isEmpty());
        ItemizedOverlay<?> markers = (ItemizedOverlay<?>) mapView.getOverlays().get(0);
        assertEquals(3, markers.size());
        // The expected centre comes from the server's splash answer for the same address,
        // converted to microdegrees by multiplying by 1e6 and truncating to int, the form GeoPoint
        // stores.
        JSONObject centre = api("locations/splash", "user_token", ann, "search_address", "Chicago, IL").getJSONObject("Success").getJSONObject("MapCenter");
        assertEquals((int) (centre.getDouble("lat") * 1e6), mapView.getMapCenter().getLatitudeE6());
        assertEquals((int) (centre.getDouble("lng") * 1e6), mapView.getMapCenter().getLongitudeE6());

        // GeoPoint takes microdegrees, so this taps at 41.8826, -87.619, where the Grant Park
        // marker must be hit.
        GeoPoint park = new GeoPoint(41882600, -87619000);
        assertTrue(mapView.tap(park));
        // The balloon opened by the tap is the map's last child view.
        View balloon = mapView.getChildAt(mapView.getChildCount() - 1);
        assertEquals("Grant Park", text(balloon.findViewById(R.id.balloon_item_title)));
        assertEquals("Nice lawn", text(balloon.findViewById(R.id.balloon_item_snippet)));
        balloon.performClick();
        Intent venue = shadowOf(map).getNextStartedActivity();
        assertEquals(VenueDetailsActivity.class.getName(), venue.getComponent().getClassName());
        // The balloon passes the place to the venue screen as a numeric location_id extra.
        assertEquals(4, venue.getIntExtra("location_id", 0));

        // Switching to the list also records the map's TAG as the radar last visited.
        map.findViewById(R.id.radar_list_view_button).performClick();
        assertEquals(RadarListActivity.class.getName(), started(map));
        assertEquals(RadarActivity.TAG, IxterioApp.utils.getFromPreferencesString("radar_last_visited"));
    }
}
