package com.ixterio.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixterio.IxterioApp;
import com.ixterio.client.R;
import com.ixterio.model.APIDrop;
import com.ixterio.model.APILocation;
import com.ixterio.model.APIUserArray;
import com.ixterio.service.ixterio.WebServiceAPI;
import com.ixterio.tools.InitTabs;
import com.ixterio.tools.SigmaLogger;
import com.ixterio.view.adapters.FeedListAdapter;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.qualafen.utils.LocationAwareness;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RadarListActivity extends BaseActivity implements WebServiceAPI.OnLocationSplashCompleteListener {

	public static final String TAG = RadarListActivity.class.getSimpleName();
	
	/**
	 * 10 × 60 × 1000 ms = 600000 ms.
	 */
	public static final long TEN_MINUTES = 600000;
    
	private Intent intentFilter;
	private WebServiceAPI webServiceAPI;

	private ListView dropListView;
	private ProgressBar pullToRefreshProgress;
	private FeedListAdapter dropListAdapter = null;
	
	private LocationListener locationListener;
    private Timer locationTimer;
    private Location location;
	
	private GeoPoint centerGeoPoint;
	private double centerLatitude;
	private double centerLongitude;
	
	private long showingCategoryId;
	private String filterAddress = "";
	/**
	 * Boolean to denote how to handle received drops
	 * On zero-state and new searches, this should be set to true, replacing results instead of merging
	 */
	private boolean replaceResults = true;
	private boolean skipListPositionAdjustment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up custom window title
		final boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		// Set layout
		setContentView(R.layout.radar_list);
		
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.radar_list_title);
		}
		
		webServiceAPI	= new WebServiceAPI();
		
		LocationAwareness.setupLocating(this);
		location = LocationAwareness.getBestLocation();
		
		findViewById(R.id.radar_map_view_button)  .setOnClickListener(new RadarMapClickedListener());
		findViewById(R.id.radar_map_filter_button).setOnClickListener(new RadarFilterClickedListener());
		intentFilter = new Intent(RadarListActivity.this, RadarFilterActivity.class);
		
		/* Set up load more footer on drop list
 		 * Inflate the footer and make it the footer for the listView */
		View DropListFooter = LayoutInflater.from(RadarListActivity.this).inflate(R.layout.pull_to_refresh_footer, null, false);
		pullToRefreshProgress = (ProgressBar)DropListFooter.findViewById(R.id.pull_to_refresh_progress);

		dropListView = (ListView)RadarListActivity.this.findViewById(R.id.my_feed_list);

		dropListView.addFooterView(DropListFooter, null, false);
		
		// Restore the last filter from preferences; processIntent may then override these values
		// with intent extras.
		showingCategoryId = IxterioApp.utils.getFromPreferencesLong("radar_category");
		filterAddress     = IxterioApp.utils.getFromPreferencesString("filter_locations");
		centerLatitude    = IxterioApp.utils.getFromPreferencesFloat("radar_latitude");
		centerLongitude   = IxterioApp.utils.getFromPreferencesFloat("radar_longitude");
		
		processIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		processIntent(intent);
	}
	
	private void processIntent(Intent intent){
		// A missing extra keeps the current value rather than resetting it.
		showingCategoryId = intent.getLongExtra("radar_category", showingCategoryId);
		if(intent.hasExtra("filter_locations")){
			filterAddress = intent.getStringExtra("filter_locations");
		}
		if(intent.hasExtra("radar_latitude")){
			// Longitude is read only when latitude is present, so the two are always updated as a
			// pair.
			centerLatitude  = intent.getDoubleExtra("radar_latitude", 0);
			centerLongitude = intent.getDoubleExtra("radar_longitude", 0);
		}
		// An empty address is normalised to the "everywhere" label. Otherwise a center point is
		// built only when both coordinates are non-zero, e.g. 41.88 × 1e6 gives 41880000
		// microdegrees.
		if(filterAddress.equals("")){
			filterAddress = getString(R.string.location_history_everywhere);
		}else{
			if(centerLatitude != 0 && centerLongitude != 0){
				SigmaLogger.d(TAG, String.format("center: (%f, %f)", centerLatitude, centerLongitude));
				centerGeoPoint = new GeoPoint((int)(centerLatitude*1e6), (int)(centerLongitude*1e6));
			}
		}
		SigmaLogger.d(TAG, "showingCategoryId: " + showingCategoryId);
		SigmaLogger.d(TAG, "filterAddress: " + filterAddress);
		skipListPositionAdjustment =  intent.getBooleanExtra("skip_list_positioning", false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		InitTabs.init(this, 1);
		
		// clear the list adapter if it exists
		if(dropListAdapter != null) {
			dropListAdapter.clear();
		}
		
		prepareToLoadDrops();

		FlurryAgent.logEvent("View Radar List");
		
		IxterioApp.utils.saveToPreferences("radar_last_visited", TAG); //save for a particular event
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A pending location lookup stops with the screen; onResume starts a new one when needed.
		if (locationTimer != null) {
			locationTimer.cancel();
			LocationAwareness.stopLocating(locationListener);
		}
	}
	
    private void prepareToLoadDrops(){

		//check to see if we need to look up current location
    	if (filterAddress.equals(getString(R.string.location_history_current))){
    		if(location == null){
    			// we don't have a location, so grab a new one
    			getFreshLocation();
        		return;
    		}
    		long now, then, diff;
    		now = System.currentTimeMillis();
    		then = location.getTime();
    		diff = now-then;
    		// Example: a fix taken 900000 ms ago is 15 minutes old, which is over TEN_MINUTES, so
    		// a fresh location is requested.
    		float diffMinutes = ((float)diff)/60000;
    		SigmaLogger.d(TAG, "location age (minutes): "+diffMinutes);
    		if(diff > TEN_MINUTES){
        		// our location is very old, so grab a new one
    			getFreshLocation();
        		return;
    		}
    	}
		loadDrops();
	}
    
    private void getFreshLocation() {
    	
    	showLoadingDialog(getString(R.string.finding_your_location_message));
		locationListener = new LocationListener();
		LocationAwareness.startLocating(locationListener);
		// This is a 10 s fallback. The task runs on the Timer thread, so the reload is posted to
		// the UI thread.
		locationTimer = new Timer();
		TimerTask timerTask = new TimerTask() {			
			@Override
			public void run() {
				// the new location is taking too long, so stop trying and use the last one
				LocationAwareness.stopLocating(locationListener);
				location = LocationAwareness.getBestLocation();
				SigmaLogger.d(TAG, "No new location timeout, using best location.");
				// need to run on the UI thread so that the popups behave
				RadarListActivity.this.runOnUiThread(new UseLastKnownLocation());
			}
		};
		locationTimer.schedule(timerTask, 10000L);
		
    }
    
    private void loadDrops(){
    	showLoadingDialog(null);
		SigmaLogger.d(TAG, "Filter Location: " + filterAddress);
		SigmaLogger.d(TAG, "Filter Category ID: " + showingCategoryId);

		// When the filter is "current location" but there is no fix, this falls through to the
		// last branch and sends the label as the address together with the stored center.
		if(filterAddress.equals(getString(R.string.location_history_current)) && location != null){
			SigmaLogger.d(TAG, "Loading Drops: Current Location");
			webServiceAPI.getLocationDropsFiltered(RadarListActivity.this, 
					showingCategoryId, location.getLatitude(), location.getLongitude(), "");
		}else if(filterAddress.equals(getString(R.string.location_history_everywhere))){
			SigmaLogger.d(TAG, "Loading Drops: Everywhere");
			// Zero coordinates and an empty address request drops from everywhere.
			webServiceAPI.getLocationDropsFiltered(RadarListActivity.this, 
					showingCategoryId, 0.0, 0.0, "");
				
		}else{
			SigmaLogger.d(TAG, "Loading Drops: " + filterAddress);
			webServiceAPI.getLocationDropsFiltered(RadarListActivity.this, 
					showingCategoryId, centerLatitude, centerLongitude, filterAddress);
		}

    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	
    	if(requestCode == RadarFilterActivity.FILTER_REQUEST){
	    	if (resultCode == RadarFilterActivity.FILTER_RESULT) {
	    		String addr_search = data.getStringExtra(RadarFilterActivity.FILTER_LOCATION);
	    		
	    		// No reload happens here; onResume runs after this result and reloads with the new
	    		// filter.
	    		showingCategoryId = data.getLongExtra(RadarFilterActivity.FILTER_CATEGORY, 0L);
	    		//prepare the list to be replaced
	    		replaceResults = true;
	    		//move the list to the top when we are done
	    		skipListPositionAdjustment = true;
	    		// An empty search keeps the previous address, which is still saved below.
	    		if(addr_search != null && !addr_search.equals("")){
	    			filterAddress = addr_search;
	    			//let's add to the history of locations searched
	    			IxterioApp.utils.addLocationToHistory(addr_search);
	    		}
	    		IxterioApp.utils.saveToPreferences("filter_locations", filterAddress);
	    		IxterioApp.utils.saveToPreferencesLong("radar_category", showingCategoryId);
	    	}
    	}
    }

	/**
	 * Drops have loaded from the server. If the dropListAdapter exists, just update it, otherwise we need to
	 * create it here.
	 */
	@Override
	public void onLocationSplashComplete(ArrayList<APIDrop> drops, ArrayList<APIUserArray> users, ArrayList<APILocation> locations, GeoPoint mapCenter) {
		
		if(pullToRefreshProgress.getVisibility() == View.VISIBLE) {
			pullToRefreshProgress.setVisibility(View.GONE);
		}
		
		dismissLoadingDialog();
		
		if(drops != null) {
			SigmaLogger.d(TAG, "got ("+drops.size()+") drops from API");
			// First and last ids are logged only when there are at least two drops.
			if(drops.size() > 1){
				SigmaLogger.d(TAG, "first ID: " + drops.get(0).getID());
				SigmaLogger.d(TAG, " last ID: " + drops.get(drops.size()-1).getID());
			}
			
			if(dropListAdapter == null) {

				dropListAdapter = new FeedListAdapter(RadarListActivity.this, 1, 1);
				dropListView.setAdapter(dropListAdapter);
			}
			
			// Drops are ignored unless users and locations came back too, since the adapter needs
			// all three lists.
			if(users != null && locations != null) {
				
				// An empty adapter is always replaced, even in merge mode.
				if(replaceResults || dropListAdapter.getCount() == 0){
					SigmaLogger.d(TAG, "Replacing drops in list");
					dropListAdapter.setDropList(drops);
					dropListAdapter.setLocationList(locations);
					dropListAdapter.setUserList(users);
				}else{
					SigmaLogger.d(TAG, "Merging drops into list");
					dropListAdapter.appendToDropList(drops);
					dropListAdapter.appendToLocationList(locations);
					dropListAdapter.appendToUserList(users);
				}
				dropListAdapter.sortNewestFirst();
				dropListAdapter.notifyDataSetChanged();
				delayedMoveListToLastDropClicked();
			}
		}
		
		// api returned the center
		if(mapCenter != null) {
			
			centerGeoPoint = mapCenter;
			// Convert microdegrees back to degrees, e.g. 41880000 / 1e6 = 41.88.
			centerLatitude = (mapCenter.getLatitudeE6() * 1.0/1e6);
			centerLongitude = (mapCenter.getLongitudeE6() * 1.0/1e6);
			
		} else if(location!=null) {
			
			centerLatitude  = location.getLatitude();
			centerLongitude = location.getLongitude();
			
		}
		
		// remember where the center of our data is
		IxterioApp.utils.saveToPreferencesFloat("radar_latitude", (float) centerLatitude);
		IxterioApp.utils.saveToPreferencesFloat("radar_longitude", (float) centerLongitude);
	}
	
	/** 
	 * If we are coming back from a drop details/comment view, move the list
	 * to put the last drop at the top, so the user can continue reading the list.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void delayedMoveListToLastDropClicked(){
		if(!skipListPositionAdjustment){
			final int pos = dropListAdapter.getLastClickedDropPosition();
			SigmaLogger.d(TAG, "last clicked drop position: "+pos);
			// Position 0 is already at the top. The 125 ms delay lets the list lay out its new
			// data before scrolling.
			if(pos > 0) {
				dropListView.postDelayed(new Runnable() {
					@Override
					public void run() {
						dropListView.setSelection(pos);
					}
				}, 125);
			}
		}
		// Reset so that only the load right after a new filter or intent skips repositioning.
		skipListPositionAdjustment = false; //reset
	}

	private class LocationListener implements LocationAwareness.LocationMonitor{		
		@Override
		public void onLocationUpdated(Location location) {
			
			// we have a new location, so stop listening and cancel the timeout timer.
			locationTimer.cancel();
			LocationAwareness.stopLocating(locationListener);
			RadarListActivity.this.location = location;
			SigmaLogger.d(RadarListActivity.TAG, "New location received, loading drops.");
			
			new UseLastKnownLocation().run();
		}
	}
	
	private class UseLastKnownLocation implements Runnable {

		@Override
		public void run() {
			
			// service timed out or the api was returning a location after the timeout
			// handle both cases
			dismissLoadingDialog();
			
			// there is no location, fall back to the previous center or 'everywhere'
			if(location == null) {
				
				if(centerLatitude == 0 && centerLongitude == 0){
					filterAddress = getString(R.string.location_history_everywhere);
					SigmaLogger.w(RadarListActivity.TAG, "location == null & last center not set, setting location 'everywhere'.");					
					
				} else {
					// An empty address makes loadDrops use its last branch, with the stored center
					// and no address text.
					filterAddress = "";
					SigmaLogger.w(RadarListActivity.TAG, "location == null, using last center.");
				}
				Toast.makeText(RadarListActivity.this, "Could not locate your position!", Toast.LENGTH_LONG).show();
			}
			
			loadDrops();
		}
		
	}
	

	private class RadarMapClickedListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(RadarListActivity.this, RadarActivity.class);
			// Reorder-to-front brings an existing map activity forward instead of stacking a new
			// one. The current center and filter are passed along with it.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("radar_latitude", centerLatitude);
			intent.putExtra("radar_longitude", centerLongitude);
			intent.putExtra("radar_category", showingCategoryId);
			intent.putExtra("filter_locations", filterAddress);
			startActivity(intent);
		}
	}
	
	private class RadarFilterClickedListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The same intent object is reused on every click, and its extras are overwritten with
			// the current filter each time.
			intentFilter.putExtra("radar_category", showingCategoryId);
			intentFilter.putExtra("filter_locations", filterAddress);
			startActivityForResult(intentFilter, RadarFilterActivity.FILTER_REQUEST);
		}
	}

}
