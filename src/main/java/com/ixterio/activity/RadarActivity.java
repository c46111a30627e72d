/*
 * Shows a map whose markers are the drops for one category and one place filter. The category, the
 * filter text and the map centre are read from preferences in onCreate, and intent extras, whether
 * at launch or via onNewIntent, can override them. Each resume calls loadDrops, which picks
 * coordinates from the filter. The answer arrives in onLocationSplashComplete, which rebuilds the
 * overlays, centres the map and saves the centre. A result from the filter screen updates and
 * saves the category and the filter, and the onResume that follows loads the drops again.
 */
package com.ixterio.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.ixterio.IxterioApp;
import com.ixterio.client.R;
import com.ixterio.model.APIDrop;
import com.ixterio.model.APIError;
import com.ixterio.model.APILocation;
import com.ixterio.model.APIUserArray;
import com.ixterio.service.ixterio.WebServiceAPI;
import com.ixterio.tools.InitTabs;
import com.ixterio.view.overlays.CustomItemizedOverlay;
import com.ixterio.view.overlays.DropOverlay;
import com.qualafen.utils.LocationAwareness;

import java.util.ArrayList;

/**
 * The radar's map: the drops of the chosen category and place as markers on the map.
 */
public class RadarActivity extends MapActivity implements WebServiceAPI.OnLocationSplashCompleteListener {
	public static final String TAG = RadarActivity.class.getSimpleName();
	/** The middle of the USA, where the map looks when the drops have no centre. */
	public static final GeoPoint USA_CENTER = new GeoPoint(39828175, -98579500);
	/**
	 * Zoom for a single place or the current location; COUNTRY_ZOOM_LEVEL is used only for the
	 * everywhere filter.
	 */
	private static final int ZOOM_LEVEL = 12;
	/** Shows the whole country, for drops from everywhere. */
	private static final int COUNTRY_ZOOM_LEVEL = 4;

	private WebServiceAPI webServiceAPI;
	private MapView mapView;
	/**
	 * Category, filter text and centre together decide which drops loadDrops asks for; they are
	 * also passed to the list view.
	 */
	private long showingCategoryId;
	private String filterAddress = "";
	private double centerLatitude;
	private double centerLongitude;

	/** Like every BaseActivity, the map closes when the user logs out. */
	private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, new IntentFilter(BaseActivity.LOGOUT_ACTION));
		// requestWindowFeature has to be called before setContentView, or the custom title can't
		// be used.
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.radar);
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.radar_title);
		}
		webServiceAPI = new WebServiceAPI();
		LocationAwareness.setupLocating(this);
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);

		findViewById(R.id.radar_list_view_button).setOnClickListener(new ListClickedListener());
		findViewById(R.id.radar_map_filter_button).setOnClickListener(new FilterClickedListener());
		findViewById(R.id.radar_refresh_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadDrops();
			}
		});
		findViewById(R.id.button_my_location).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Location location = LocationAwareness.getBestLocation();
				if (location != null) {
					// Degrees are turned into the integer microdegrees GeoPoint takes, e.g. a
					// latitude of 40.5 becomes 40500000.
					mapView.getController().animateTo(new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6)));
				} else {
					Toast.makeText(RadarActivity.this, R.string.radar_not_find_location, Toast.LENGTH_SHORT).show();
				}
			}
		});

		showingCategoryId = IxterioApp.utils.getFromPreferencesLong("radar_category");
		filterAddress = IxterioApp.utils.getFromPreferencesString("filter_locations");
		// The centre is kept as a float in preferences, so it comes back with float precision.
		centerLatitude = IxterioApp.utils.getFromPreferencesFloat("radar_latitude");
		centerLongitude = IxterioApp.utils.getFromPreferencesFloat("radar_longitude");
		processIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		processIntent(intent);
	}

	private void processIntent(Intent intent) {
		// If the extra is absent, the category read from preferences is kept.
		showingCategoryId = intent.getLongExtra("radar_category", showingCategoryId);
		if (intent.hasExtra("filter_locations")) {
			filterAddress = intent.getStringExtra("filter_locations");
		}
		// Longitude is read only when a latitude extra exists; if the longitude extra is missing,
		// it becomes 0.
		if (intent.hasExtra("radar_latitude")) {
			centerLatitude = intent.getDoubleExtra("radar_latitude", 0);
			centerLongitude = intent.getDoubleExtra("radar_longitude", 0);
		}
		// An empty filter is replaced by the everywhere label, so later comparisons against that
		// label pick the country-wide case.
		if (filterAddress.equals("")) {
			filterAddress = getString(R.string.location_history_everywhere);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		InitTabs.init(this, 1);
		loadDrops();
		FlurryAgent.logEvent("View Radar Map");
		IxterioApp.utils.saveToPreferences("radar_last_visited", TAG);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Three cases: the current-location label with a fix sends the device coordinates and no
	 * address; the everywhere label sends 0,0 and no address; anything else, including the
	 * current-location label without a fix, sends the saved centre with the filter text.
	 */
	private void loadDrops() {
		Location location = LocationAwareness.getBestLocation();
		if (filterAddress.equals(getString(R.string.location_history_current)) && location != null) {
			webServiceAPI.getLocationDropsFiltered(this, showingCategoryId, location.getLatitude(), location.getLongitude(), "");
		} else if (filterAddress.equals(getString(R.string.location_history_everywhere))) {
			webServiceAPI.getLocationDropsFiltered(this, showingCategoryId, 0.0, 0.0, "");
		} else {
			webServiceAPI.getLocationDropsFiltered(this, showingCategoryId, centerLatitude, centerLongitude, filterAddress);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This runs before the onResume that follows, and that onResume's loadDrops applies the
		// new filter.
		if (requestCode == RadarFilterActivity.FILTER_REQUEST && resultCode == RadarFilterActivity.FILTER_RESULT) {
			String address = data.getStringExtra(RadarFilterActivity.FILTER_LOCATION);
			// A result without a category falls back to 0.
			showingCategoryId = data.getLongExtra(RadarFilterActivity.FILTER_CATEGORY, 0L);
			// An empty or missing address keeps the previous filter; only a real address is added
			// to the history.
			if (address != null && !address.equals("")) {
				filterAddress = address;
				IxterioApp.utils.addLocationToHistory(address);
			}
			IxterioApp.utils.saveToPreferences("filter_locations", filterAddress);
			IxterioApp.utils.saveToPreferencesLong("radar_category", showingCategoryId);
		}
	}

	@Override
	public void onLocationSplashComplete(ArrayList<APIDrop> drops, ArrayList<APIUserArray> users, ArrayList<APILocation> locations, GeoPoint mapCenter) {
		// Both old markers and any balloon views attached to the map are removed before the new
		// set is drawn.
		mapView.getOverlays().clear();
		mapView.removeAllViews();
		CustomItemizedOverlay overlay = new CustomItemizedOverlay(getResources().getDrawable(R.drawable.feed_pin_icon),
				mapView, this, locations, drops);
		if (drops != null && locations != null) {
			// Each drop is placed at the first location with a matching id; a drop with no
			// matching location gets no marker.
			for (APIDrop drop : drops) {
				for (APILocation location : locations) {
					if (location.getID() == drop.getLocationID()) {
						DropOverlay item = new DropOverlay(new GeoPoint((int) (location.getLat() * 1e6), (int) (location.getLng() * 1e6)),
								location.getName(), drop.getDescription());
						item.setDrop(drop);
						overlay.addOverlay(item);
						break;
					}
				}
			}
		}
		// The overlay is added even when there are no drops, so the map shows an empty layer
		// rather than stale markers.
		mapView.getOverlays().add(overlay);
		// Without a centre in the answer, the map stays on the one it was handed.
		if (mapCenter == null && (centerLatitude != 0 || centerLongitude != 0)) {
			mapCenter = new GeoPoint((int) Math.round(centerLatitude * 1e6), (int) Math.round(centerLongitude * 1e6));
		}
		// The everywhere filter zooms out to the whole country; any other filter uses the closer
		// zoom.
		if (mapCenter != null) {
			centerLatitude = mapCenter.getLatitudeE6() / 1e6;
			centerLongitude = mapCenter.getLongitudeE6() / 1e6;
			mapView.getController().setCenter(mapCenter);
			mapView.getController().setZoom(filterAddress.equals(getString(R.string.location_history_everywhere)) ? COUNTRY_ZOOM_LEVEL : ZOOM_LEVEL);
		}
		// Saved after every answer so the next onCreate starts from the last centre shown.
		IxterioApp.utils.saveToPreferencesFloat("radar_latitude", (float) centerLatitude);
		IxterioApp.utils.saveToPreferencesFloat("radar_longitude", (float) centerLongitude);
	}

	@Override
	public void onErrorResponse(APIError apiError) {
		String message = apiError != null ? apiError.getMessage() : getString(R.string.error_internet);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	private class ListClickedListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(RadarActivity.this, RadarListActivity.class);
			// An existing list screen is brought forward rather than created again, so it gets
			// these extras as a new intent.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("radar_latitude", centerLatitude);
			intent.putExtra("radar_longitude", centerLongitude);
			intent.putExtra("radar_category", showingCategoryId);
			intent.putExtra("filter_locations", filterAddress);
			startActivity(intent);
		}
	}

	private class FilterClickedListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(RadarActivity.this, RadarFilterActivity.class);
			intent.putExtra("radar_category", showingCategoryId);
			intent.putExtra("filter_locations", filterAddress);
			// The chosen filter comes back in onActivityResult under FILTER_REQUEST.
			startActivityForResult(intent, RadarFilterActivity.FILTER_REQUEST);
		}
	}
}
