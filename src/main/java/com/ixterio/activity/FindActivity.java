package com.ixterio.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.ixterio.IxterioApp;
import com.ixterio.client.R;
import com.ixterio.model.APIListLocations;
import com.ixterio.service.ixterio.WebServiceAPI;
import com.ixterio.service.ixterio.WebServiceAPI.OnLocationSearchCompleteListener;
import com.ixterio.service.flurry.FlurryEvent;
import com.ixterio.tools.InitTabs;
import com.ixterio.view.adapters.FindListAdapter;
import com.ixterio.view.widget.DropDownTextView;
import com.flurry.android.FlurryAgent;
import com.qualafen.utils.LocationAwareness;
import com.qualafen.utils.LocationAwareness.LocationMonitor;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Find activity
 *
 */
public class FindActivity extends BaseActivity implements
		OnItemClickListener, OnLocationSearchCompleteListener {

	public static final String TAG = "FindActivity";
	/**
	 * Ten minutes in milliseconds, 600,000; a location fix older than this counts as stale in
	 * validateSearch.
	 */
	public static final long TEN_MINUTES = 60 * 10 * 1000l;

	private TextView findShowingResultsText;
	private ListView findListView; // List view for the line of found results.
	private FindListAdapter findListAdapter;
	private WebServiceAPI webServiceAPI;

	private TextView notFoundTextView;

	private DropDownTextView locationField;
	private DropDownTextView keywordsField;

	private String categoryName;
	private int categoryId;
	private String locationSearchString;
	private String keywordSearchString;

	private String currentLocationString;

	// default location headers that will always show in the drop down, then
	// followed by history
	private ArrayList<String> locationDefaults;

	private Location location;
	private LocationListener locationListener;
	private Timer locationTimer;
	// the page of results asked for last; scrolling to the end of the list asks for the next one
	private int page = 1;
	private View pullToRefreshProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set up custom title
		boolean windowIsUsingCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		// set the content view
		setContentView(R.layout.find);
		
		// If the custom title was refused, the window keeps its default title and no title layout
		// is set.
		if ( windowIsUsingCustomTitle ) {
			// set the custom title, overriding whatever was set as custom prior
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title_default); 
		}
		
		webServiceAPI = new WebServiceAPI();
		
		currentLocationString = getString(R.string.location_history_current);

		// The current-location entry goes first and its text is kept in currentLocationString,
		// because selecting it means "search around the device", the same as an empty field.
		locationDefaults = new ArrayList<String>();
		locationDefaults.add(currentLocationString);
		locationDefaults.add(getString(R.string.location_history_default));

		// location field full search form field
		locationField = (DropDownTextView) findViewById(R.id.find_location_form);
		locationField.setHeaders(locationDefaults);
		locationField.setSuggestions(IxterioApp.utils.getLocationHistory());

		// keywords search form field
		keywordsField = (DropDownTextView) findViewById(R.id.find_word_form);
		keywordsField.setSuggestions(IxterioApp.utils.getKeywordHistory());

		// search button
		View findWordButton = findViewById(R.id.find_word_button);
		findWordButton.setOnClickListener(new SearchButtonClickedListener());

		// action listener for the full search form
		SearchTextEditorActionListener fieldListener = new SearchTextEditorActionListener();
		locationField.setOnEditorActionListener(fieldListener);
		keywordsField.setOnEditorActionListener(fieldListener);

		notFoundTextView = (TextView) findViewById(R.id.find_not_found);
		findShowingResultsText = (TextView) findViewById(R.id.find_showing_results_text);
		findListView = (ListView) findViewById(R.id.find_list);
		findListView.setOnItemClickListener(this);

		LayoutInflater inflater = LayoutInflater.from(this);
		View feedListFooterView = inflater.inflate(
				R.layout.pull_to_refresh_footer, null, false);
		findListView.addFooterView(feedListFooterView, null, false);
		pullToRefreshProgress = feedListFooterView.findViewById(R.id.pull_to_refresh_progress);

		findListAdapter = new FindListAdapter(this);
		findListView.setAdapter(findListAdapter);

		// set category
		Bundle bundle = getIntent().getExtras();
		// getExtras() is read without a null check, so this activity must always be started with
		// extras; a missing category_id reads as 0, meaning all categories.
		categoryId = bundle.getInt("category_id");
		categoryName = bundle.getString("category_name");

		if (bundle.containsKey("filter_locations")) {
			locationSearchString = bundle.getString("filter_locations");
			locationField.setText(locationSearchString);
		}
		if (bundle.containsKey("filter_keywords")) {
			keywordSearchString = bundle.getString("filter_keywords");
			keywordsField.setText(keywordSearchString);
		}

		// Zero, the all-categories value, is not logged as a category view.
		if (categoryId > 0) {
			FlurryEvent.viewCategory(categoryId, categoryName);
		}

		if (categoryName != null) {
			findShowingResultsText.setText("Showing ("+ categoryName +") Results");
		}

		// get a location
		LocationAwareness.setupLocating(this);
		// May be null when no fix is known yet; validateSearch then waits for a fresh fix.
		location = LocationAwareness.getBestLocation();

		validateSearch();
	}

	private void validateSearch() {
		keywordSearchString = keywordsField.getText().toString();
		locationSearchString = locationField.getText().toString();

		boolean searchByLocation = false;
		// An empty location field or the current-location header both mean searching by device
		// coordinates instead of by place name.
		if ( locationSearchString.length() == 0 ||
				locationSearchString.equals(currentLocationString))  {
			searchByLocation = true;
		}

		if ( searchByLocation ) {
			if ( location == null ) {
				getFreshLocationAndSearch();
				return;
			}
			
			long now = System.currentTimeMillis();
			long locTime = location.getTime();
			// A fix more than ten minutes old is refreshed before searching, e.g. a fix taken 11
			// minutes ago triggers getFreshLocationAndSearch.
			if ( now - locTime > TEN_MINUTES ) {
				getFreshLocationAndSearch();
				return;
			}
		}
		
		performSearch();
	}

	/**
	 * Starts location updates and shows a dialog; the search then runs once, either from the first
	 * update or from the ten-second timeout, whichever comes first.
	 */
	private void getFreshLocationAndSearch() {
		showLoadingDialog(getString(R.string.finding_your_location_message));
		// A wait that an earlier search started gives way to this one.
		if (locationTimer != null) {
			locationTimer.cancel();
			LocationAwareness.stopLocating(locationListener);
		}

		locationListener = new LocationListener();
		LocationAwareness.startLocating(locationListener);

		// give up waiting for a fix after ten seconds and search with what we have
		locationTimer = new Timer();
		TimerTask timeout = new TimerTask() {
			
			@Override
			public void run() {
				// Runs on the timer thread, so the search itself is posted to the UI thread.
				LocationAwareness.stopLocating(locationListener);
				runOnUiThread(new SearchLastKnownLocation());
			}
		};
		
		// 10,000 ms = ten seconds.
		locationTimer.schedule(timeout, 10000L);
	}


	/**
	 * Initiates the location search presuming location has the correct
	 * location.
	 */
	private void performSearch() {
		hideKeyboard();
		// A new adapter per search drops results from the previous search before new ones arrive.
		findListAdapter = new FindListAdapter(this);
		findListView.setAdapter(findListAdapter);
		showLoadingDialog(null);
		page = 1;
		requestPage();
		
		// Only non-empty entries are saved to history, and suggestions are reloaded so the
		// drop-downs show them at once.
		if ( keywordSearchString.length() > 0 ) {
			IxterioApp.utils.addKeywordToHistory(keywordSearchString);
			keywordsField.setSuggestions(IxterioApp.utils.getKeywordHistory());
		}
		
		if ( locationSearchString.length() > 0 ) {
			IxterioApp.utils.addLocationToHistory(locationSearchString);
			locationField.setSuggestions(IxterioApp.utils.getLocationHistory());
		}
	}

	private void requestPage() {
		boolean searchByLocation = false;
		if ( locationSearchString.length() == 0 ||
			 locationSearchString.equals(currentLocationString))  {
			searchByLocation = true;
		}
		
		if ( searchByLocation ) {
			// With no fix at all, no request is sent by location; the search ends as one that found
			// nothing, which also dismisses the loading dialog that performSearch showed.
			if ( location != null ) {
				// search by current location
				webServiceAPI.locationSearch(this,Double.toString(location.getLatitude()),
									Double.toString(location.getLongitude()), keywordSearchString,
									Integer.toString(categoryId), Integer.toString(page));	
			} else {
				onLocationSearchComplete(null);
			}
		} else {
			// search by custom locations
			webServiceAPI.locationSearch(this,locationSearchString, keywordSearchString, categoryId, page);
		}
	}

	// Enable the correct tab.
	@Override
	protected void onResume() {
		super.onResume();
		InitTabs.init(this, 2);
	}

	@Override
	protected void onDestroy() {
		// A wait for a location fix ends with the screen.
		if (locationTimer != null) {
			locationTimer.cancel();
			LocationAwareness.stopLocating(locationListener);
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> item, View view, int position, long id) {
		if (item == findListView) {
			Intent currentIntent = new Intent(this, VenueDetailsActivity.class);
			currentIntent.putExtra("active_tab", 2);
			// The position indexes the adapter's locations list directly; the footer is added as
			// not selectable, so it does not produce a click here.
			currentIntent.putExtra("v_service_id", findListAdapter.getLocationsList().get(position).getServiceID());
			startActivity(currentIntent);
		}
	}

	/**
	 * The result is stored in the adapter's own list, and the null item only adds one row to the
	 * adapter's count for it.
	 */
	public void addHost(APIListLocations aLocation) {
		this.findListAdapter.getLocationsList().add(aLocation);
		this.findListAdapter.add(null);
	}

	@Override
	public void onLocationSearchComplete(ArrayList<APIListLocations> locations) {
		dismissLoadingDialog();
		pullToRefreshProgress.setVisibility(View.GONE);
		// an empty later page only ends the paging
		if ( page > 1 && (locations == null || locations.size() == 0) ) {
			return;
		}
		
		// A null or empty result shows the not-found text and hides the list; the analytics event
		// is logged only when there are results.
		if ( locations == null || locations.size() == 0 ) {
			notFoundTextView.setVisibility(View.VISIBLE);
			findListView.setVisibility(View.INVISIBLE);
			return;
		}
		notFoundTextView.setVisibility(View.INVISIBLE);
		findListView.setVisibility(View.VISIBLE);
		
		// populate search results
		for (int i = 0; i < locations.size(); i++) {
			addHost(locations.get(i));
		}
		findListView.setOnScrollListener(new ResultsScrollListener());

		FlurryAgent.logEvent("View Search Results");
	}

	/**
	 * Asks for the next page of results when the list is scrolled to its end.
	 */
	private class ResultsScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount + visibleItemCount > 0
					&& visibleItemCount != totalItemCount) {
				findListView.setOnScrollListener(null);
				pullToRefreshProgress.setVisibility(View.VISIBLE);
				page++;
				requestPage();
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	/**
	 * Listens for the edit action from the location and keywords field
	 */
	private class SearchTextEditorActionListener implements
			OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView textView, int actionId,
				KeyEvent event) {
			// Any of these editor actions, including Next, starts a search rather than moving
			// focus.
			if (actionId == EditorInfo.IME_NULL ||
					actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
					actionId == EditorInfo.IME_ACTION_SEND ||
					actionId == EditorInfo.IME_ACTION_DONE ||
					actionId == EditorInfo.IME_ACTION_GO ||
					actionId == EditorInfo.IME_ACTION_NEXT ||
					actionId == EditorInfo.IME_ACTION_SEARCH
					) {
				// Perform search here
				validateSearch();
				return true;
			}
			return false;
		}
	}

	/**
	 * Performs a search when the search button is clicked
	 */
	private class SearchButtonClickedListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			validateSearch();
		}
		
	}

	/**
	 * Searches when old location data
	 */
	private class SearchLastKnownLocation implements Runnable {

		@Override
		public void run() {
			// Also called directly from LocationListener on the UI callback path, so it does no
			// thread posting itself.
			dismissLoadingDialog();
			performSearch();
		}
	}
	
	private class LocationListener implements LocationMonitor {

		@Override
		public void onLocationUpdated(Location loc) {
			// Cancelling the timer keeps the timeout from starting a second search after this one.
			locationTimer.cancel();
			LocationAwareness.stopLocating(locationListener);
			location = loc;
			new SearchLastKnownLocation().run();
		}
	}
	
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(findListView.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS); 
	}
}
