/*
 * Shows the signed-in user's profile: a header with photo, name and counters, above a list that
 * shows one of three adapters (drops feed, drops by location, followed places). onResume resets
 * paging and asks WebServiceAPI for page 1. onUserProfileComplete appends each page to the
 * adapters, updates the header and counts, and re-arms the ScrollListener, which requests the next
 * page when the last row comes into view. The fields allItemsFetched, allLocationsFetched,
 * latestPage and listCurrentTabSelected are shared by these callbacks and decide whether more
 * pages are requested. Tab buttons call setTab, which swaps the list's adapter while keeping the
 * scroll offset.
 */
package com.ixterio.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixterio.IxterioApp;
import com.ixterio.client.R;
import com.ixterio.model.APIDrop;
import com.ixterio.model.APILocation;
import com.ixterio.model.APIUser;
import com.ixterio.model.APIUserLocation;
import com.ixterio.service.ixterio.WebServiceAPI;
import com.ixterio.service.flurry.FlurryEvent;
import com.ixterio.tools.InitTabs;
import com.ixterio.tools.SigmaLogger;
import com.ixterio.tools.Utils;
import com.ixterio.view.adapters.ByLocationListAdapter;
import com.ixterio.view.adapters.FeedListAdapter;
import com.ixterio.view.adapters.PlacesListeningListAdapter;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class ProfileActivity extends BaseActivity implements View.OnClickListener, WebServiceAPI.OnUserProfileCompleteListener {

    private final String TAG = ProfileActivity.class.getSimpleName();

    private WebServiceAPI                   webServiceAPI;
    private APIUser                         user;
    /**
     * Read from the "skip_list_positioning" intent extra in onCreate and again in onNewIntent;
     * false when the extra is absent.
     */
    private boolean                         skipListPositionAdjustment;
    private Utils                           utils;
    /**
     * Page number sent with the next profile request; reset to 1 in onResume and incremented after
     * each response.
     */
    private int                             latestPage;
    /**
     * Set once a response carries no drop array; after that the drops tab no longer re-arms
     * paging.
     */
    private boolean                         allItemsFetched;
    /**
     * Set once a response carries no user-location array; the by-location and following tabs share
     * this flag.
     */
    private boolean                         allLocationsFetched;
    private LayoutInflater                  layoutInflater;
    private ImageView                       headerUserPhoto;
    private TextView                        headerUserName;
    private TextView                        buttonProps;
    private TextView                        buttonAllDrops;
    private TextView                        buttonByLocation;
    private TextView                        buttonFollowing;
    private ImageView                       subheaderIcon;
    private TextView                        subheaderTitle;
    private ListView                        feedListView;
    private ProgressBar                     pullToRefreshProgressBar;
    private FeedListAdapter                 feedListAdapter;
    private ByLocationListAdapter           byLocationAdapter;
    private PlacesListeningListAdapter      followingAdapter;
    private ScrollListener                  scrollListener;
    /**
     * Text colour of the inactive tab buttons; buttonColorDark marks the selected one. Both are
     * loaded at the end of onCreate.
     */
    private int                             buttonColorLight;
    private int                             buttonColorDark;

    private static final int TAB_ALL_DROPS      = 0;
    private static final int TAB_BY_LOCATION    = 1;
    private static final int TAB_FOLLOWING      = 2;
    /**
     * Decides which fetched flag setOnScrollList checks; only setTab changes it.
     */
    private int listCurrentTabSelected          = TAB_ALL_DROPS;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, and the custom title layout is
        // applied only when the feature was granted.
        boolean customTitle  = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.profile);
        if (customTitle) getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.profile_title);

        utils = new Utils(this);
        webServiceAPI = new WebServiceAPI();

        feedListView = (ListView)findViewById(R.id.profile_list);
        user = null;
        byLocationAdapter = null;
        followingAdapter = null;

        findViewById(R.id.profile_edit_profile).setOnClickListener(this);

        // imageFetcher comes from BaseActivity; its size is set before setupUserHeader so header
        // photos load at the profile image size.
        imageFetcher.setImageSize((int) getResources().getDimension(R.dimen.profile_image_size));
        layoutInflater = LayoutInflater.from(this);
        // The header is added before the setAdapter call below, as older Android versions require,
        // and stays at list position 0 above every adapter the list later shows.
        setupUserHeader();

        View pullToRefreshFooterView = layoutInflater.inflate(R.layout.pull_to_refresh_footer, null, false);
        pullToRefreshProgressBar = (ProgressBar)pullToRefreshFooterView.findViewById(R.id.pull_to_refresh_progress);
        scrollListener = new ScrollListener();

        // The footer holds the paging spinner and is not selectable because of the false argument;
        // it stays attached when setTab swaps adapters.
        feedListView.addFooterView(pullToRefreshFooterView, null, false);
        feedListAdapter = new FeedListAdapter(this, 0, 5);
        feedListView.setAdapter(feedListAdapter);
        byLocationAdapter = new ByLocationListAdapter(this);
        followingAdapter = new PlacesListeningListAdapter(this);

        skipListPositionAdjustment = getIntent().getBooleanExtra("skip_list_positioning", false);
        buttonColorDark = getResources().getColor(R.color.profile_section_button_active);
        buttonColorLight = getResources().getColor(R.color.profile_section_button_inactive);
    }

    private void setupUserHeader() {
        View profileHeaderView = layoutInflater.inflate(R.layout.profile_list_header, null, false);

        headerUserPhoto = (ImageView)profileHeaderView.findViewById(R.id.profile_user_image);
        headerUserName = (TextView)profileHeaderView.findViewById(R.id.profile_name);
        buttonProps = (TextView)profileHeaderView.findViewById(R.id.profile_props_count);
        buttonAllDrops = (TextView)profileHeaderView.findViewById(R.id.profile_button_all_drops);
        buttonByLocation = (TextView)profileHeaderView.findViewById(R.id.profile_button_by_location);
        buttonFollowing = (TextView)profileHeaderView.findViewById(R.id.profile_button_following);

        subheaderIcon = (ImageView)profileHeaderView.findViewById(R.id.blue_header_icon);
        subheaderTitle = (TextView)profileHeaderView.findViewById(R.id.blue_header_title);

        buttonProps.setOnClickListener(this);
        buttonAllDrops.setOnClickListener(this);
        buttonByLocation.setOnClickListener(this);
        buttonFollowing.setOnClickListener(this);

        // Passing false makes the header row itself unselectable, so taps in it only reach the
        // buttons that have click listeners.
        feedListView.addHeaderView(profileHeaderView, null, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        skipListPositionAdjustment = intent.getBooleanExtra("skip_list_positioning", false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Because paging resets here, each return to the screen reloads from page 1. The location
        // and following adapters are emptied so the fresh pages are not appended to old entries.
        InitTabs.init(this, 5);

        latestPage = 1;
        allItemsFetched = false;
        allLocationsFetched = false;
        byLocationAdapter.clear();
        followingAdapter.clear();

        // The loading dialog is dismissed at the end of onUserProfileComplete.
        showLoadingDialog();
        webServiceAPI.userProfile(this, Integer.toString(latestPage));

        FlurryAgent.logEvent("View User Profile");
    }


    @Override
    public void onUserProfileComplete(APIUser user, ArrayList<APIDrop> dropArray, ArrayList<APILocation> locationArray, ArrayList<APIUserLocation> userLocationArray, ArrayList<APIUserLocation> userFavoriteArray) {
        // The spinner is visible only while a scroll-triggered page loads; hiding it here also
        // lets setTab re-arm the listener directly again.
        if (pullToRefreshProgressBar != null && pullToRefreshProgressBar.getVisibility() == View.VISIBLE) {
            pullToRefreshProgressBar.setVisibility(View.GONE);
        }

        // A null array from the service marks the end of that list; an empty but non-null array
        // does not set the flag.
        if (dropArray == null)
            allItemsFetched = true;
        if (userLocationArray == null)
            allLocationsFetched = true;
        this.user = user;
        refreshUserHeader();
        feedListAdapter.setUser(user);

        if(dropArray != null)
            feedListAdapter.appendToDropList(dropArray);
        if (locationArray != null)
            feedListAdapter.appendToLocationList(locationArray);
        feedListAdapter.sortNewestFirst();
        feedListAdapter.notifyDataSetChanged();

        // The by-location adapter gets this page only when both arrays are present; if either is
        // null, neither is added to it.
        if (userLocationArray != null && locationArray != null) {
            byLocationAdapter.addAllLocations(locationArray);
            byLocationAdapter.addAllUserLocations(userLocationArray);
        }

        if (userFavoriteArray != null && locationArray != null)
            followingAdapter.addLocations(userFavoriteArray, locationArray);

        // Incremented before setOnScrollList so the next scroll request asks for the following
        // page. For example, onResume sends "1", this response moves latestPage to 2, and the next
        // scroll sends "2".
        latestPage++;
        setOnScrollList();

        int drops = 0;
        int places = 0;
        int favs = 0;
        int props = 0;

        // Without a user every counter stays 0. getDropCount returns a string, so a non-numeric
        // value makes parseInt throw NumberFormatException.
        if (user != null) {
            drops = Integer.parseInt(user.getDropCount());
            places = user.getDropLocationCount();
            favs = user.getListenCount();
            props = user.getPropsReceivedCount();
        }

        Resources res = getResources();

        // getQuantityString uses the count both to pick the plural form and as the format
        // argument; for example, props = 1 selects the "one" form.
        if (buttonProps != null)
            buttonProps.setText(res.getQuantityString(R.plurals.prop_count, props, props));
        if (buttonAllDrops != null)
            buttonAllDrops.setText(res.getQuantityString(R.plurals.profile_drop_count, drops, drops));
        if (buttonByLocation != null)
            buttonByLocation.setText(res.getQuantityString(R.plurals.profile_location_count, places, places));
        if (buttonFollowing != null)
            buttonFollowing.setText(getString(R.string.profile_following_count, favs));

        if (user != null) {
            FlurryEvent.setUserDemographics(user);

            // Store users avatar for later
            String thumbUrl = user.getThumb();
            // An empty thumbnail URL is not saved, so the value already stored under "user_thumb"
            // is kept.
            if (thumbUrl.length() > 0)
                utils.saveToPreferences("user_thumb", thumbUrl);
        }

        // Dismissed last, after every view has been updated.
        dismissLoadingDialog();
    }

    private void refreshUserHeader() {
        if (user != null) {
            String imgUrl = user.getThumb();
            // An empty thumbnail URL skips loading and leaves whatever image the view already
            // holds.
            if (imgUrl.length() > 0)
                imageFetcher.loadImage(imgUrl, headerUserPhoto);

            headerUserName.setText(user.getFirstName() + " " + user.getLastName());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.profile_button_all_drops:
                subheaderIcon.setImageResource(R.drawable.profile_view_my_drops_icon);
                subheaderTitle.setText(getString(R.string.profile_subheader_drops));
                setTab(TAB_ALL_DROPS, feedListAdapter);
                break;
            case R.id.profile_button_by_location:
                subheaderIcon.setImageResource(R.drawable.find_categories_icon);
                subheaderTitle.setText(getString(R.string.profile_subheader_places));
                setTab(TAB_BY_LOCATION, byLocationAdapter);
                break;
            case R.id.profile_button_following:
                setTab(TAB_FOLLOWING, followingAdapter);
                break;
            // The edit-profile view belongs to the main layout, not the list header, but shares
            // this click listener.
            case R.id.profile_edit_profile:
                launchProfileConfigMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Passes the loaded user as a parcelable extra once a response has arrived; before that,
     * ProfileMenu starts without it.
     */
    private void launchProfileConfigMenu() {
        Intent intent = new Intent(this, ProfileMenu.class);
        if (user != null) {
            intent.putExtra(APIUser.TAG, user);
        }
        startActivity(intent);
    }

    /**
     * First resets all three buttons to their inactive background, icon and colour, then the
     * switch styles only the selected one.
     */
    private void setTab(int tabSelected, ListAdapter adapter) {
        buttonAllDrops.setBackgroundResource(R.drawable.stat_tile_background);
        buttonAllDrops.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_drops_stat_image,0,0);
        buttonAllDrops.setTextColor(buttonColorLight);
        buttonByLocation.setBackgroundResource(R.drawable.stat_tile_background);
        buttonByLocation.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_places_stat_image,0,0);
        buttonByLocation.setTextColor(buttonColorLight);
        buttonFollowing.setBackgroundResource(R.drawable.stat_tile_background);
        buttonFollowing.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_follows_stat_image,0,0);
        buttonFollowing.setTextColor(buttonColorLight);

        switch (tabSelected) {
            case TAB_ALL_DROPS:
                subheaderIcon.setImageResource(R.drawable.profile_view_my_drops_icon);
                subheaderTitle.setText(getString(R.string.profile_subheader_drops));
                buttonAllDrops.setBackgroundResource(R.drawable.stat_tile_background_touch);
                buttonAllDrops.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_drops_stat_image_touch,0,0);
                buttonAllDrops.setTextColor(buttonColorDark);
                break;
            case TAB_BY_LOCATION:
                subheaderIcon.setImageResource(R.drawable.find_categories_icon);
                subheaderTitle.setText(getString(R.string.profile_subheader_places));
                buttonByLocation.setBackgroundResource(R.drawable.stat_tile_background_touch);
                buttonByLocation.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_places_stat_image_touch,0,0);
                buttonByLocation.setTextColor(buttonColorDark);
                break;
            case TAB_FOLLOWING:
                subheaderIcon.setImageResource(R.drawable.feed_list_title_icon);
                subheaderTitle.setText(getString(R.string.profile_subheader_following));
                buttonFollowing.setBackgroundResource(R.drawable.stat_tile_background_touch);
                buttonFollowing.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_follows_stat_image_touch,0,0);
                buttonFollowing.setTextColor(buttonColorDark);
                break;
            default:
                break;
        }

        // The top row's position and pixel offset are captured before setAdapter, which resets
        // scrolling, and are reapplied with setSelectionFromTop. For example, position 0 with top
        // -40 leaves the header scrolled up 40 px after the switch.
        int firstPosition = feedListView.getFirstVisiblePosition();
        // Child views are indexed from the first visible row
        View firstVisible = feedListView.getChildAt(0);
        int firstTop = 0;
        if (firstVisible != null)
            firstTop = firstVisible.getTop();
        // Updated before setOnScrollList so that it checks the flag for the new tab.
        listCurrentTabSelected = tabSelected;
        feedListView.setAdapter(adapter);
        // While a page is loading (its footer spinner shows), its answer re-arms the listener.
        if (pullToRefreshProgressBar.getVisibility() != View.VISIBLE)
            setOnScrollList();
        feedListView.setSelectionFromTop(firstPosition, firstTop);


    }

    /**
     * Only attaches the listener. ScrollListener.onScroll detaches it before sending a request, so
     * further scroll events at the bottom do not repeat that request.
     */
    private void setOnScrollList() {
        boolean setListener = false;

        // The drops tab depends on allItemsFetched; the other two tabs share allLocationsFetched.
        switch (listCurrentTabSelected) {
            case TAB_ALL_DROPS:
                if (!allItemsFetched)
                    setListener = true;
                break;
            case TAB_BY_LOCATION:
            case TAB_FOLLOWING:
                if (!allLocationsFetched)
                    setListener = true;
                break;
            default:
                break;
        }

        if (setListener) {
            feedListView.setOnScrollListener(scrollListener);
            SigmaLogger.d(TAG, "setting scroll listener");
        }
    }

    // Scrolls the drops list back to the last clicked drop unless skipListPositionAdjustment is set.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void delayedMoveListToLastDropClicked() {
        if (!skipListPositionAdjustment) {
            FeedListAdapter adapter = null;
            if (listCurrentTabSelected == TAB_ALL_DROPS) {
                adapter = feedListAdapter;
            }

            if (adapter != null) {
                final int pos = adapter.getLastClickedDropPosition() + 1;
                SigmaLogger.d(TAG, "last clicked drop position: " + pos);
                if (pos > 1) {
                    feedListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            feedListView.setSelection(pos);
                        }
                    }, 125);
                }
            }
        }

        skipListPositionAdjustment = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Starts the next page load when the list's last row is on screen.
     */
    private class ScrollListener implements AbsListView.OnScrollListener{

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            //Called when the last item is nearby
            if (firstVisibleItem + visibleItemCount == totalItemCount && ((totalItemCount + visibleItemCount) > 0) && visibleItemCount != totalItemCount){
                // The condition above holds when the last row is visible (totalItemCount counts
                // the header and footer) and the list is longer than the screen. For example,
                // first 10 + visible 6 == total 16 fires, while a 6-row list showing all 6 does
                // not.
                if (IxterioApp.utils.isNetworkAvailable()){
                    // Detached before the request and the spinner shown; onUserProfileComplete
                    // hides the spinner and re-arms the listener through setOnScrollList.
                    feedListView.setOnScrollListener(null);
                    pullToRefreshProgressBar.setVisibility(View.VISIBLE);
                    webServiceAPI.userProfile(ProfileActivity.this, Integer.toString(latestPage));
                }
                else {
                    // Without a network the listener stays attached, so each further scroll event
                    // at the bottom shows this toast again.
                    Toast.makeText(ProfileActivity.this, getResources().getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }
}
