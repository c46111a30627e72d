/*
 * Shows a paged feed of drops. Each onResume shows the loading dialog and requests a page;
 * onDropsListeningComplete builds a new FeedListAdapter only while latestDropId still holds its
 * Integer.MAX_VALUE marker and otherwise appends, then records the last drop's id as the cursor.
 * FeedScrollListener asks for "older" drops after that cursor when the list reaches its bottom,
 * and removes itself until setOnScrollList reinstalls it after the answer. A follow broadcast
 * clears the list and resets the cursor and paging flag. After each answer the list can jump to
 * the last clicked drop unless the launching intent asked to skip.
 */
package com.ixterio.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.util.ArrayList;

public class MyFeedActivity extends BaseActivity implements WebServiceAPI.OnDropsListeningCompleteListener {
	public static final String TAG = "MyFeedActivity";
	public static final String FOLLOW_INTENT_ACTION = "com.ixterio.activity.FOLLOW";

    /**
     * Null until the first answer in which drops, users and locations are all non-null.
     */
    private FeedListAdapter feedListAdapter = null;
    private ListView feedListView;
    private ProgressBar pullToRefreshProgressBar;
    private LinearLayout noPlacesLayout;
    /**
     * True after an empty page; while set, setOnScrollList installs no scroll listener, so paging
     * stops.
     */
    private boolean allItemsFetched = false;
    /**
     * Integer.MAX_VALUE marks that no page has been loaded; otherwise it holds the id of the last
     * drop of the latest non-empty page, sent as the "older" cursor.
     */
    private int latestDropId = Integer.MAX_VALUE;
	private WebServiceAPI webServiceAPI;
	private FollowChangedReceiver followingChangedReceiver;
	/**
	 * Set from the intent's skip_list_positioning extra and cleared after every answer, so it
	 * affects only the next one.
	 */
	private boolean skipListPositionAdjustment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView; when it returns false the custom title layout
		// is not applied.
		boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.my_feed);

		if (customTitle) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_default);
		}

		int location_id = getIntent().getIntExtra("location_id", -1);
		// A positive location_id opens the venue details on tab 4 right away, while the feed is
		// still built underneath.
		if (location_id > 0) {
			Intent dropDetails = new Intent(this, VenueDetailsActivity.class);
			dropDetails.putExtra("active_tab", 4);
			dropDetails.putExtra("location_id", location_id);
			startActivity(dropDetails);
		}

		webServiceAPI = new WebServiceAPI();
		feedListView = (ListView) findViewById(R.id.my_feed_list);
		setOnScrollList();
		noPlacesLayout = (LinearLayout) findViewById(R.id.my_feed_no_places);

		LayoutInflater inflater = LayoutInflater.from(this);
		View pullToRefreshFooterView = inflater.inflate(R.layout.pull_to_refresh_footer, null, false);
		pullToRefreshProgressBar = (ProgressBar) pullToRefreshFooterView.findViewById(R.id.pull_to_refresh_progress);
		// The footer is added as not selectable and holds the progress bar shown while an older
		// page loads.
		feedListView.addFooterView(pullToRefreshFooterView, null, false);

		// Register an intent filter to listen for places 'followed' or 'unfollowed'
		IntentFilter follow_filter = new IntentFilter(FOLLOW_INTENT_ACTION);
		followingChangedReceiver = new FollowChangedReceiver();
		// Registered here and unregistered in onDestroy, so follow changes are heard for the whole
		// life of the activity, including while it is in the background.
		broadcastManager.registerReceiver(followingChangedReceiver, follow_filter);

		skipListPositionAdjustment = getIntent().getBooleanExtra("skip_list_positioning", false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A reused instance does not run onCreate again, so the new intent's extra is read here.
		skipListPositionAdjustment = intent.getBooleanExtra("skip_list_positioning", false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		InitTabs.init(this, 4);

		showLoadingDialog();
		// Every resume requests a page with an empty direction and cursor.
		webServiceAPI.getDropsListening(this, "", "");

		FlurryAgent.logEvent("View Feed");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		broadcastManager.unregisterReceiver(followingChangedReceiver);
	}

	private void setOnScrollList() {
		if(!allItemsFetched) {
			feedListView.setOnScrollListener(new FeedScrollListener());
		}
    }

	/**
	 * Receives follow and unfollow broadcasts and empties the feed so it is rebuilt from scratch
	 * on the next answer.
	 */
	private class FollowChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent data) {
			SigmaLogger.d(TAG, "Venue 'Followed' or 'Unfollowed', clearing list...");
			// Resetting the marker makes the next response build a fresh adapter instead of
			// appending, and the new list pages again.
			// There is no adapter yet when no page has answered.
			if (feedListAdapter != null) {
				feedListAdapter.clear();
			}
			latestDropId = Integer.MAX_VALUE;
			allItemsFetched = false;
		}
	}

    // OnDropsListeningCompleteListener
	@Override
	public void onDropsListeningComplete(ArrayList<APIDrop> drop, ArrayList<APIUserArray> user,
			ArrayList<APILocation> location) {
		dismissLoadingDialog();

		SigmaLogger.i(TAG, "Create List");

        // The empty graphic shows only when nothing has been loaded yet; an empty older page keeps
        // the existing list visible.
        if ((drop == null || drop.size() == 0) && latestDropId == Integer.MAX_VALUE) {
        	showNoPlacesGraphic();
        	feedListView.setVisibility(View.INVISIBLE);
        } else {
        	noPlacesLayout.setVisibility(View.INVISIBLE);
        	feedListView.setVisibility(View.VISIBLE);
        }

        if (drop == null || drop.size() == 0) {
			// An empty page ends paging, so setOnScrollList no longer reinstalls the scroll
			// listener; a page with drops, such as a reload after new drops, pages again.
			allItemsFetched = true;
		} else {
			allItemsFetched = false;
		}

        // Hides the footer progress bar that FeedScrollListener showed for an older page.
        if (pullToRefreshProgressBar.getVisibility() == View.VISIBLE) {
        	pullToRefreshProgressBar.setVisibility(View.GONE);
		}

		if (drop != null && user != null && location != null) {
			if (latestDropId == Integer.MAX_VALUE) {
				feedListAdapter = new FeedListAdapter(this, 1, 4);
				feedListView.setAdapter(feedListAdapter);
				// On newly created adapters set newest drop first.
				feedListAdapter.sortNewestFirst();
			}

			feedListAdapter.appendToLocationList(location);
	        feedListAdapter.appendToUserList(user);
	        feedListAdapter.appendToDropList(drop);

			// Grab the latest drop id
			if (drop.size() > 0) {
				// The last drop in the page as received, before sorting, supplies the cursor for
				// the next "older" request.
				latestDropId = drop.get(drop.size() - 1).getID();
			}

			// Sort the results and send the new list to the list adapter.
			feedListAdapter.sortNewestFirst();
	        feedListAdapter.notifyDataSetChanged();
        }

        // Reinstalls the scroll listener removed by FeedScrollListener unless the page was empty.
        setOnScrollList();
        delayedMoveListToLastDropClicked();
	}

	private void showNoPlacesGraphic() {
		((ImageView) findViewById(R.id.my_feed_no_places_image)).setImageResource(R.drawable.feed_list_no_places);
		noPlacesLayout.setVisibility(View.VISIBLE);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void delayedMoveListToLastDropClicked() {
		if (!skipListPositionAdjustment) {
			// Position 0 is skipped, and any larger position is applied 125 ms later through a
			// posted runnable rather than right away.
			final int pos = feedListAdapter.getLastClickedDropPosition();
			SigmaLogger.d(TAG, "last clicked drop position: " + pos);

			if (pos > 0) {
				feedListView.postDelayed(new Runnable() {
					@Override
					public void run() {
						feedListView.setSelection(pos);
					}
				}, 125L);
			}
		}

		skipListPositionAdjustment = false;
	}

	private class FeedScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// When the user scrolls down to the bottom of the page grabs the additional items
			if(firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount + visibleItemCount > 0
					&& visibleItemCount != totalItemCount) {
				if (IxterioApp.utils.isNetworkAvailable()) {
					// Removing the listener keeps repeated onScroll calls at the bottom from
					// sending duplicate requests until the answer reinstalls it.
					feedListView.setOnScrollListener(null);
					SigmaLogger.d(TAG, "onScroll down" + firstVisibleItem + " " + visibleItemCount + " " + totalItemCount);

			        pullToRefreshProgressBar.setVisibility(View.VISIBLE);
			        SigmaLogger.i(TAG, "GOOOO!");

			        webServiceAPI.getDropsListening(MyFeedActivity.this, "older", Integer.toString(latestDropId));
				} else {
					// Offline, the listener stays installed, so the toast can appear on each
					// further scroll callback at the bottom.
					Toast.makeText(MyFeedActivity.this, getResources().getString(R.string.error_internet),
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}
}
