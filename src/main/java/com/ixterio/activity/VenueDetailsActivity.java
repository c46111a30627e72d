package com.ixterio.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixterio.IxterioApp;
import com.ixterio.client.R;
import com.ixterio.model.APIDrop;
import com.ixterio.model.APILocation;
import com.ixterio.model.APIUserArray;
import com.ixterio.service.ixterio.WebServiceAPI;
import com.ixterio.tools.InitTabs;
import com.ixterio.tools.SigmaLogger;
import com.ixterio.tools.Utils;
import com.ixterio.view.adapters.FeedListAdapter;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class VenueDetailsActivity extends BaseActivity implements WebServiceAPI.OnLocationViewCompleteListener, WebServiceAPI.OnLocationListenCompleteListener {

	public static final String TAG = VenueDetailsActivity.class.getSimpleName();

	public static final String EXTRA_JUST_DROPPED_FB = "user_just_dropped";
	
	private Utils utils = new Utils(this);
	private WebServiceAPI webServiceAPI;

	private FeedListAdapter venueListAdapter = null;
	
	private TextView dropsHereTextView;
	private ListView dropsListView;
	private ProgressBar pullToRefreshProgressBar = null;

	private Button	listenButton;

	private String  listenButtonTextFollow;
	private String  listenButtonTextFollowing;
	private int	    listenButtonTextColorFollow;
	private int	    listenButtonTextColorFollowing;

	private int	location_id;
	private String service_id;

	private int activeTab;
	
	private boolean allItemsFetched = false;
	private boolean headerInitialized;
	
	private boolean justDroppedFacebook;
	  
	private int latestDropId = 2147483647;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean titleSet = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.venue_details);

		if (titleSet) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.title_default);
		}

		activeTab = getIntent().getIntExtra("active_tab", 4);

		dropsListView = (ListView)findViewById(R.id.profile_list);

		location_id = getIntent().getIntExtra("location_id", -1);
		service_id = getIntent().getStringExtra("v_service_id");

		// Missing extras read as -1 and null.
		if (location_id <= 0 && (service_id == null || service_id.equals(""))) {

			SigmaLogger.w(TAG, "No location_id or service_id, quitting.");
			finish();
		}

		webServiceAPI = new WebServiceAPI();

		// set values for displaying listen button
		listenButtonTextFollow       = getResources().getString(R.string.venue_details_listen);
		listenButtonTextFollowing    = getResources().getString(R.string.venue_details_listening);
		listenButtonTextColorFollow    = getResources().getColor(R.color.venue_details_follow_text);
		listenButtonTextColorFollowing = getResources().getColor(R.color.venue_details_following_text);
		
		justDroppedFacebook = getIntent().getBooleanExtra(EXTRA_JUST_DROPPED_FB, false);
	}

	@Override
	protected void onResume() {

		super.onResume();

		InitTabs.init(this, activeTab);

		if (location_id > 0) {
			showLoadingDialog();
			webServiceAPI.getLocationView(this, location_id, "", "");
		} else if (!service_id.equals("")) {
			showLoadingDialog();
			webServiceAPI.getLocationView(this, service_id, "", "");
		}
		
		if (justDroppedFacebook) {
			boolean dialogShared = IxterioApp.utils.getFromPreferencesInt("facebook_share_to_wall_dialog_seen") == 1;
			
			if (!dialogShared) {
				int howMany = IxterioApp.utils.getFromPreferencesInt("facebook_drops_posted_count");
				
				// once at least 5 drops have been posted, ask them (only once) to share to Facebook
				if (howMany >= 5) {
					showFacebookShareDialog();
					IxterioApp.utils.saveToPreferencesInt("facebook_share_to_wall_dialog_seen", 1);
				}
				
				++howMany;
				IxterioApp.utils.saveToPreferencesInt("facebook_drops_posted_count", howMany);
			}
		}
		
		FlurryAgent.logEvent("View Venue Details");
	}

	private void initHeader(String favorite, final APILocation location) {
		LayoutInflater inflater = LayoutInflater.from(this);
		
		View progress = inflater.inflate(R.layout.pull_to_refresh_footer, null, false);
		pullToRefreshProgressBar = (ProgressBar) progress.findViewById(R.id.pull_to_refresh_progress);
		dropsListView.addFooterView(progress, null, false);

		View header = inflater.inflate(R.layout.venue_details_list_header, null, false);
		dropsHereTextView = (TextView) header.findViewById(R.id.venue_details_drops_here);
		listenButton = (Button) header.findViewById(R.id.venue_details_listen);
		initializeLocationImageView(location, header);
		
		dropsListView.addHeaderView(header, null, false);
		
		TextView name     = (TextView) findViewById(R.id.venue_details_name);
		name.setText(location.getName());

		TextView address  = (TextView) findViewById(R.id.venue_details_address);
		address.setText(location.getAddress());

		TextView locationText = (TextView) findViewById(R.id.venue_details_location);
		locationText.setText(location.getCityStateZip());

		venueListAdapter = new FeedListAdapter(this, 1, activeTab);
		venueListAdapter.setDisplayLocationHeader(false);
		venueListAdapter.setDisplaySecondaryImage(false);
		venueListAdapter.sortNewestFirst();
		
		ArrayList<APILocation> locationList = new ArrayList<APILocation>();
		locationList.add(location);
		
		venueListAdapter.setLocationList(locationList);
		dropsListView.setAdapter(venueListAdapter);
		
		int dropCount = location.getDropCount();

		if (dropCount == 0) {
			dropsHereTextView.setText(getResources().getString(R.string.venue_details_no_drops_here));
		} else if (dropCount == 1) {
			dropsHereTextView.setText("1 " + getResources().getString(R.string.venue_details_drop_here));
		} else {
			dropsHereTextView.setText(dropCount + " " + getResources().getString(R.string.venue_details_drops_here));
		}
		
		headerInitialized = true;
	}

	private void initializeLocationImageView(APILocation location, View header) {
		ImageView bigimageview = (ImageView) header.findViewById(R.id.venue_details_location_image);

		final String imgUrl = location.getThumb();
		bigimageview.setTag(imgUrl);
		
		SigmaLogger.d(TAG, "image url: " + imgUrl);

		imageFetcher.loadImage(imgUrl, bigimageview);
	}

	private void initializeListenButton(String favorite, APILocation location) {
		boolean isListening = favorite.equals("true");
		setListenButtonDetails(isListening);
		listenButton.setOnClickListener(new ListenButtonClickedListener(location));
	}

	private void setListenButtonDetails(boolean isFollowing) {
		if (isFollowing) {
			listenButton.setText(listenButtonTextFollowing);
			listenButton.setBackgroundResource(R.drawable.venue_details_listening_button);
			listenButton.setTextColor(listenButtonTextColorFollowing);
		} else {
			listenButton.setText(listenButtonTextFollow);
			listenButton.setBackgroundResource(R.drawable.venue_details_listen_button);
			listenButton.setTextColor(listenButtonTextColorFollow);
		}
	}

	private void setOnScrollList() {
		if (!allItemsFetched) {
			dropsListView.setOnScrollListener(new DropListViewScrollListener());
		}
	}

	@Override
	public void onLocationViewComplete(ArrayList<APIDrop> dropList, ArrayList<APIUserArray> userList, APILocation location, String favorite) {

		dismissLoadingDialog();
		if (pullToRefreshProgressBar != null) {
			pullToRefreshProgressBar.setVisibility(View.GONE);
		}

		// set up the header with location info (if not initialized)
		if (!headerInitialized) {
			
			initHeader(favorite, location);
		}

		// set button state for this location set
		initializeListenButton(favorite, location);

		if(dropList == null) {
			allItemsFetched = true;
		} else {

			SigmaLogger.i("TAG", "latestDropId = " + latestDropId);

			venueListAdapter.appendToDropList(dropList);
			venueListAdapter.appendToUserList(userList);

			if (dropList.size() > 0) {

				final int lastDropId = dropList.get(dropList.size() - 1).getID();
				latestDropId = lastDropId;
			}

			// resort the list after appending
			venueListAdapter.sortNewestFirst();
			venueListAdapter.notifyDataSetChanged();

			delayedMoveListToLastDropClicked();
		}

		setOnScrollList();
	}

	/*
	 * Below method is only accessible in API Level 11+
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void delayedMoveListToLastDropClicked() {

		// get last clicked drop position
		final int pos = venueListAdapter.getLastClickedDropPosition() + 1;

		SigmaLogger.d(TAG, "last clicked drop position: " + pos);

		if (pos>1) {
			dropsListView.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					dropsListView.setSelection(pos);
				}
			}, 125);
		}
	}

	@Override
	public void onLocationListenComplete(boolean isFollowing) {

		// Update state button to reflect status of whether or not user is favorited
		setListenButtonDetails(isFollowing);
	}

	private class DropListViewScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {

			// last list item, and scrollable
			if (firstVisibleItem + visibleItemCount == totalItemCount
					&& totalItemCount + visibleItemCount > 0
					&& visibleItemCount != totalItemCount) {

				if (utils.isNetworkAvailable()) {

					dropsListView.setOnScrollListener(null);
					pullToRefreshProgressBar.setVisibility(View.VISIBLE);

					if (location_id>0) {
						webServiceAPI.getLocationView(VenueDetailsActivity.this, location_id, "older", Integer.toString(latestDropId));
					} else if (!service_id.equals("")) {
						webServiceAPI.getLocationView(VenueDetailsActivity.this, service_id, "older", Integer.toString(latestDropId));
					}

				}
				else {
					Toast.makeText(VenueDetailsActivity.this, getResources().getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}
	}

	private class ListenButtonClickedListener implements View.OnClickListener {

		private final APILocation	location;

		public ListenButtonClickedListener(APILocation location) {
			this.location = location;
		}

		@Override
		public void onClick(View v) {

			boolean doFollow = true;

			// if the button currently says "LISTEN", the request is sent with listen = false
			if (listenButton.getText().toString().equals("LISTEN"))
			{
				doFollow = false;
			}

			// the result is handled within onLocationListenComplete()
			webServiceAPI.getLocationSetListen(
					VenueDetailsActivity.this, location.getID(), location.getServiceID(), doFollow
					);

            FlurryAgent.logEvent("Location Toggle Listen");

            Intent broadcast = new Intent("com.ixterio.activity.FOLLOW");
            broadcastManager.sendBroadcast(broadcast);
		}
	}
}
