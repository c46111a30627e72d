/*
 * Screen for composing and sending a drop: a text message tied to a nearby place, with a
 * sentiment, an optional camera photo and optional Facebook and Twitter sharing. On create it
 * waits up to ten seconds for a device location, then asks WebServiceAPI for nearby places and
 * preselects the first; the "not here" dialog lets the user search by name and pick another place.
 * Submitting goes through validateForm, which may stop at a Twitter-length or stealth warning
 * dialog whose button calls submitDrop again; AddDropAsyncTask then uploads the drop and reports
 * progress. The server's reply comes back to onDropsNewDropComplete, which shows the success
 * dialog, starts the Facebook and Twitter posts and, four seconds later, opens the venue screen.
 * The share toggles and the stealth-warning count are kept in preferences between visits.
 */
package com.ixterio.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixterio.IxterioApp;
import com.ixterio.client.R;
import com.ixterio.model.APIDrop;
import com.ixterio.model.APIError;
import com.ixterio.model.APIGetLocations;
import com.ixterio.model.APILocation;
import com.ixterio.service.ixterio.WebServiceAPI;
import com.ixterio.service.facebook.FacebookUtil;
import com.ixterio.service.twitter.TwitterService;
import com.ixterio.tools.SigmaLogger;
import com.ixterio.tools.Utils;
import com.ixterio.view.adapters.NewDropDialogListAdapter;
import com.ixterio.view.widget.NewDropLayout;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.qualafen.utils.LocationAwareness;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * The activity itself is the listener passed to getLocation and getDropsNewDrop, so their results
 * come back to onGetLocationComplete, onDropsNewDropComplete or onErrorResponse. It is also the
 * item click listener for the places list.
 */
public class DropActivity extends BaseActivity implements
        AdapterView.OnItemClickListener,
        WebServiceAPI.OnGetLocationCompleteListener,
        WebServiceAPI.OnDropsNewDropCompleteListener {

    public static final String TAG = "DropActivity";

    // Facebook.
    private boolean facebookActive = false;
    private ImageView facebookButton;
    // Twitter.
    private boolean twitterActive = false;
    private ImageView twitterButton;
    // Stealth.
    private boolean stealthActive = false;
    /**
     * Set true in initAll when the stored warning count is at least 2, or right after the warning
     * is shown in validateForm; once true, validateForm no longer shows the stealth dialog.
     */
    private boolean stealthWarningSeen = false;
    // Sentiment.
    private LinearLayout positiveSentimentButton;
    private LinearLayout neutralSentimentButton;
    private LinearLayout negativeSentimentButton;
    private ImageView positiveSentimentImage;
    private ImageView neutralSentimentImage;
    private ImageView negativeSentimentImage;
    // 2 means no sentiment chosen yet.
    private int sentimentStatus = 2;
    // Back up variable to save currently clicked location.
    private APIGetLocations selectedLocation;
    // Location.
    private Location location;
    private TextView newDropName;
    private EditText locationSearchText;
    private LinearLayout notHereLayout;
    private LinearLayout emptyBar;
    private LinearLayout imageBar;
    private ImageView includePhoto;
    private EditText dropText;
    // Path of the file the camera writes the taken photo to.
    private String currentFileName = "";
    private TwitterService twitterService;
    /**
     * Held between the request-token callback and the WebView redirect, because
     * getOAuthAccessToken needs both this token and the verifier taken from the callback URL.
     */
    private RequestToken twitterRequestToken;
    /**
     * One instance serves both OAuth stages: it receives the request token first and, later, the
     * access token.
     */
    private TwitterAuthCallback twitterAuthCallback;
    private Dialog twitterAuthDialog;
    private LocationAwareness.LocationMonitor locationMonitor;
    /**
     * Must exist before startLocating runs, because LocationListener calls stopTimeout on it when
     * the first fix arrives.
     */
    private LocationListenTimeout locationListenTimeout;
    private ProgressDialog locationDialog;

    private ImageButton addDropImageButton;

    private ImageButton deleteImageButton;

    private ImageView imagePreview;

    /**
     * Filled from the server's drop reply and passed on to the Facebook post; it is not used for
     * the upload itself.
     */
    private String imageUrl = "";

    /**
     * The bitmap that AddDropAsyncTask uploads; it stays null unless a camera result decodes, and
     * the delete button sets it back to null.
     */
    private Bitmap photo = null;
    /**
     * Drives which bar showPhotoPreview displays; it can stay true after a later capture fails to
     * decode, while photo still holds the earlier bitmap.
     */
    private boolean hasPhoto = false;
    // Twitter drop text for when user edits the text after being prompted that it is too long.
    // If this string is not null it is in the correct format for sending to Twitter.
    private String dropTextForTwitter = null;
    /**
     * The last list the server returned, either the nearby places or a name search; onItemClick
     * looks up the chosen place's index in it.
     */
    private ArrayList<APIGetLocations> locations = null;
    /**
     * Set true by a name search in the places dialog and never set back to false here, so every
     * later location result goes to the dialog branch of onGetLocationComplete.
     */
    private boolean notHereSearchingLocations = false;
    /**
     * Built on the first "not here" click and reused after that, so its search text and list
     * survive between openings.
     */
    private Dialog notHerePlacesDialog;
    private ListView listView = null;
    private NewDropDialogListAdapter dropDialogListAdapter = null;
    private WebServiceAPI webServiceAPI;
    /**
     * Non-null only while an upload is in progress; both the success and the error callback
     * dismiss it and set it back to null.
     */
    private ProgressDialog progressDialog = null;
    private Dialog dialog;
    private Utils utils;
    private InputMethodManager inputMethodManager = null;
    // See DropActivity.showSuccessDialog()
    private boolean dropSubmittedSuccessfully;
    /**
     * Set when the Facebook post is started and read by the success timer when it builds the venue
     * intent.
     */
    private boolean dropPostedToFacebook;

    /**
     * Request code for the camera intent; onActivityResult compares against it to tell a photo
     * result from Facebook session results.
     */
    public static final int CAMERA_REQUEST = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Custom title bar.
        boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        // Set content view.
        final NewDropLayout searchLayout = new NewDropLayout(this);
        // requestWindowFeature has to be called before setContentView, and setFeatureInt only
        // after it; that is why the custom title check sits on both sides of this call.
        setContentView(searchLayout);

        // Window.
        if (customTitleSupported) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.new_drop_title);
        }

        // Init.
        initAll();

        // Prepares location services; it has to run before startLocating further down.
        LocationAwareness.setupLocating(this);
        // The listener is created before the timer and the location request, because the timer's
        // onFinish passes it to stopLocating.
        locationMonitor = new LocationListener();

        // Location service - loading.
        // Shows loading dialog and if there is location found in 10 seconds
        // the whole list will be shown.
        // TODO: Should be showed with animation.
        locationDialog = ProgressDialog.show(this, "", "Finding your location...", true, true);

        // Timeout for location listening.
        locationListenTimeout = new LocationListenTimeout(10000, 500);
        // Started before startLocating so that a first fix arriving at once finds the timer and
        // the progress dialog already created. With 10000 ms and 500 ms ticks, location is checked
        // up to 20 times.
        locationListenTimeout.start();

        // From here on a fix goes to LocationListener.onLocationUpdated, and that call is what
        // loads the places.
        LocationAwareness.startLocating(locationMonitor);

        // Flurry.
        FlurryAgent.logEvent("View Drop Screen");
    }

    /**
     * Fallback for when no fix comes: after ten seconds onFinish stops locating, closes the
     * progress dialog and calls loadLocations, which with a null location hides the submit button
     * and shows the not-found text.
     */
    private class LocationListenTimeout extends CountDownTimer {

        /**
         * Set by stopTimeout; onFinish checks it, so a timer stopped because a fix came in does
         * nothing when it ends.
         */
        private boolean cancelled = false;

        public LocationListenTimeout(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Ensures that loadLocations() is not called twice.
            if (!cancelled) {
                // Stops the location request so a fix arriving after the timeout cannot call
                // loadLocations a second time.
                LocationAwareness.stopLocating(locationMonitor);
                if (locationDialog.isShowing()) {
                    try {
                        // Dismiss can throw if the window is already gone; the error is only
                        // logged and the timeout still goes on to loadLocations.
                        locationDialog.dismiss();
                    } catch (Exception e) {
                        SigmaLogger.e(TAG, e.getMessage());
                    }

                }
                loadLocations();
                SigmaLogger.d(TAG, "no location found after 10 seconds");
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Polls the field that LocationListener writes; when a fix is already there, the
            // listener has called loadLocations, so the tick only has to stop the timer.
            if (location != null) {
                stopTimeout();
                SigmaLogger.d(TAG, "location found, cancelling timeout");
            }
        }

        /**
         * Called from onTick and from LocationListener; cancel stops further ticks, and the flag
         * covers the onFinish check.
         */
        public void stopTimeout() {
            cancel();
            cancelled = true;
        }
    }

    // Receives the first location fix and loads the nearby places.
    private class LocationListener implements LocationAwareness.LocationMonitor {
        @Override
        public void onLocationUpdated(Location aLocation) {
            // Order matters: the field is set before loadLocations, which reads its latitude and
            // longitude, and locating stops so later fixes don't reload the list.
            location = aLocation;
            LocationAwareness.stopLocating(this);
            // Stops the timer so its onFinish cannot call loadLocations again.
            locationListenTimeout.stopTimeout();
            locationDialog.dismiss();
            loadLocations();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops location updates while the screen is not in front.
        LocationAwareness.stopLocating(locationMonitor);
    }

    // Initializes everything.
    private void initAll() {
        SigmaLogger.i(TAG, "-- INIT ALL -- ");
        // Runs after setContentView, so every findViewById here resolves against the NewDropLayout
        // views.
        utils = new Utils(this);
        webServiceAPI = new WebServiceAPI();
        // Initialize the twitter service
        twitterService = new TwitterService(this);
        emptyBar = (LinearLayout) findViewById(R.id.new_drop_empty_bar);
        imageBar = (LinearLayout) findViewById(R.id.new_drop_image_bar);
        imagePreview = (ImageView) findViewById(R.id.new_drop_image);
        deleteImageButton = (ImageButton) findViewById(R.id.new_drop_delete_image);
        deleteImageButton.setOnClickListener(new DeleteImageClickedListener());

        // photo starts out null, so on a fresh create this restore block is skipped.
        if (photo != null) {
            imagePreview.setImageBitmap(photo);
            includePhoto.setImageResource(R.drawable.new_drop_photo_active);
            hasPhoto = true;
            showPhotoPreview(true);
        }

        // Sentiment.
        positiveSentimentButton = (LinearLayout) findViewById(R.id.new_drop_good_vote_button);
        neutralSentimentButton = (LinearLayout) findViewById(R.id.new_drop_neutral_vote_button);
        negativeSentimentButton = (LinearLayout) findViewById(R.id.new_drop_bad_vote_button);
        positiveSentimentImage = (ImageView) findViewById(R.id.new_drop_good_vote);
        neutralSentimentImage = (ImageView) findViewById(R.id.new_drop_neutral_vote);
        negativeSentimentImage = (ImageView) findViewById(R.id.new_drop_bad_vote);

        // Name.
        newDropName = (TextView) findViewById(R.id.new_drop_name);
        // Location search layout (not here).
        notHereLayout = (LinearLayout) findViewById(R.id.new_drop_not_here);
        // Listeners.
        notHereLayout.setOnClickListener(new NotHereClickedListener());
        positiveSentimentButton.setOnClickListener(new PositiveSentimentClickedListener());
        neutralSentimentButton.setOnClickListener(new NeutralSentimentClickedListener());
        negativeSentimentButton.setOnClickListener(new NegativeSentimentClickedListener());
        // Facebook.
        facebookButton = (ImageView) findViewById(R.id.new_drop_facebook_button);
        facebookButton.setOnClickListener(new FacebookClickedListener());
        // Twitter.
        twitterButton = (ImageView) findViewById(R.id.new_drop_twitter_button);
        twitterButton.setOnClickListener(new TwitterClickedListener());
        // Drop text.
        dropText = (EditText) findViewById(R.id.new_drop_edit_text);
        dropText.setOnClickListener(new DropTextClickedListener());
        dropText.setOnFocusChangeListener(new DropTextFocusChangedListener());
        // Add / edit text text counter.
        TextView counterTextView = (TextView) findViewById(R.id.new_drop_text_count);
        dropText.addTextChangedListener(new DropTextChangedListener(counterTextView));
        // Add drop.
        addDropImageButton = (ImageButton) findViewById(R.id.new_drop_add_drop);
        addDropImageButton.setOnClickListener(new SubmitDropClickedListener());
        // Stealth button.
        TextView stealthButton = (TextView) findViewById(R.id.new_drop_private_button);
        stealthButton.setOnClickListener(new StealthButtonClickedListener(stealthButton));
        // Include photo.
        includePhoto = (ImageView) findViewById(R.id.new_drop_photo);
        includePhoto.setOnClickListener(new IncludePhotoClickedListener());

        // Post drops to facebook checked? Then set button state correctly

        if (IxterioApp.utils.getFromPreferencesInt("facebook_post_drops") == 1) {
            // Check if we still have access
            if (FacebookUtil.checkPublishPermission()) {
                // Posting is switched back on only when the saved choice is 1 and the publish
                // permission is still held; otherwise the button stays passive.
                facebookActive = true;
                setFacebookButtonState(true);
            }
        }

        // The stealth warning counts as seen once it has been shown twice on earlier visits; for
        // example, a stored count of 2 skips it here.
        if (IxterioApp.utils.getFromPreferencesInt("facebook_stealth_warning_shown_count")
                >= 2) {
            stealthWarningSeen = true;
        }

        // Post drops to twitter checked? Then update button state correctly

        if (IxterioApp.utils.getFromPreferencesInt("twitter_post_drops") == 1) {
            // Check if we are still logged in
            if (twitterService.isAuthorized()) {
                // Restores the active Twitter state without opening the OAuth dialog, because a
                // token is already on file.
                postTwitterLogin();
            }
        }
    }

    private class DeleteImageClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clearing photo means the next upload sends no image; the preview switches back to
            // the empty bar.
            photo = null;
            hasPhoto = false;
            includePhoto.setImageResource(R.drawable.new_drop_photo);
            imagePreview.setImageResource(R.drawable.new_drop_private_fone_passive);
            showPhotoPreview(hasPhoto);

            // this runs openKeyboard with 1/10 of sec delay
            // to give some time to draw the layout
            dropText.postDelayed(new Runnable() {
                public void run() {
                    InputMethodManager keyboard = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // Opens the keyboard on the text field so the user can go on typing after
                    // removing the photo.
                    keyboard.showSoftInput(dropText, 0);
                }
            }, 100);
        }
    }

    // Handles drop text events.
    private class DropTextChangedListener implements TextWatcher {

        /**
         * The view that shows how many of the 140 characters are left.
         */
        private TextView counterTextView;

        public DropTextChangedListener(TextView counterTextView) {
            this.counterTextView = counterTextView;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Set charachter count to left below text box.
            int characterCount = 140 - dropText.getText().toString().length();
            // The count can go negative: for example, 150 characters show -10. Nothing here stops
            // input at 140.
            counterTextView.setText(Integer.toString(characterCount));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Clears the empty-message error that validateForm sets, as soon as the text changes.
            if (dropText.getError() != null) {
                dropText.setError(null);
            }
        }
    }

    private void loadLocations() {
        // Without a fix there are no places to choose, so the submit button is hidden and the
        // not-found text is shown.
        if (location != null) {
            showLoadingDialog();
            // An empty name string asks for the places near the coordinates; the reply arrives in
            // onGetLocationComplete.
            webServiceAPI.getLocation(
                    this, "", Double.toString(location.getLatitude()),
                    Double.toString(location.getLongitude()), "1");
        } else {
            addDropImageButton.setVisibility(View.INVISIBLE);
            newDropName.setText(getResources().getString(R.string.new_drop_location_not_found));
            SigmaLogger.w(DropActivity.class.getSimpleName(), "LOCATION = NULL");
        }
    }

    @Override
    public void onGetLocationComplete(ArrayList<APIGetLocations> locations) {
        dismissLoadingDialog();
        // After a name search the result goes to the places dialog; otherwise it is the first
        // nearby load that sets the default place.
        if (notHereSearchingLocations) {
            // A null list only brings up the not-found toast; the list and selection from before
            // stay as they were.
            if (locations == null) {
                Toast.makeText(this,
                        getResources().getString(R.string.new_drop_toast_not_found),
                        Toast.LENGTH_SHORT).show();
            } else {
                // Make the no_result view INVISIBLE or VISIBLE.
                View noResults = notHerePlacesDialog.findViewById(R.id.new_drop_dialog_no_result);
                // An empty result shows the no-result view and hides the list; this.locations
                // keeps the earlier places.
                if (locations.size() == 0) {
                    noResults.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                } else {
                    noResults.setVisibility(View.INVISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    // Replaces this.locations with the search results so that onItemClick looks up
                    // indices in the list on show; -1 means nothing is highlighted until the user
                    // picks.
                    this.locations = locations;
                    dropDialogListAdapter.setLocationsList(locations);
                    dropDialogListAdapter.setCurrentChosenIndex(-1);
                }
            }

        } else {
            if ((locations != null) && (locations.size() > 0)) {
                this.locations = locations;
                // The first result becomes the default place, which submitDrop and the Twitter
                // length check depend on.
                selectedLocation = locations.get(0);
                newDropName.setText(selectedLocation.getName());
                // The adapter exists only if the places dialog has been opened before; otherwise
                // showPlacesDialog passes the list on first open.
                if (dropDialogListAdapter != null) {
                    // Location "0" chosen by default.
                    dropDialogListAdapter.setLocationsList(locations);
                    dropDialogListAdapter.setCurrentChosenIndex(0);
                }
            } else {
                // A failed or empty first load leaves no place to post to, so the submit button is
                // hidden.
                addDropImageButton.setVisibility(View.INVISIBLE);
                newDropName.setText(getResources().getString(R.string.new_drop_location_not_found));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Flurry
        if (!dropSubmittedSuccessfully) {
            // dropSubmittedSuccessfully is set only in showSuccessDialog, so any other way of
            // leaving this screen is logged as cancelled.
            FlurryAgent.logEvent("Drop Cancelled");
            SigmaLogger.w(TAG, "Drop Cancelled sent to Flurry.");
        }
    }

    // Handles button click event.
    private class NotHereClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Searching by name needs the coordinates, so without a fix the click only logs the
            // event.
            if (location != null) {
                showPlacesDialog();
            }

            // Flurry.
            FlurryAgent.logEvent("Location NOT HERE Pressed");
        }
    }

    // Show not here dialog (search dialog for location serice).
    private void showPlacesDialog() {
        // The dialog and its listeners are built once; later clicks reuse them.
        if (notHerePlacesDialog == null) {
            notHerePlacesDialog = new Dialog(this, R.style.CustomDialogTheme);
            notHerePlacesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            notHerePlacesDialog.setContentView(R.layout.new_drop_dialog);
            // Cancelable, so the back key closes it the same way as the cancel button.
            notHerePlacesDialog.setCancelable(true);

            Button cancelButton = (Button) notHerePlacesDialog
                    .findViewById(R.id.new_drop_dialog_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notHerePlacesDialog.dismiss();
                }
            });

            // Search locations by name when the user submits the search text.
            locationSearchText = (EditText) notHerePlacesDialog
                    .findViewById(R.id.new_drop_dialog_search_by_name);
            locationSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    SigmaLogger.w(TAG, "onEditorAction: actionId = " + actionId);

                    // IME_NULL covers the Enter key; the other IDs cover the usual keyboard action
                    // buttons, so any of them starts a search.
                    if ((actionId == EditorInfo.IME_NULL)
                            || (actionId == EditorInfo.IME_ACTION_DONE)
                            || (actionId == EditorInfo.IME_ACTION_GO)
                            || (actionId == EditorInfo.IME_ACTION_NEXT)
                            || (actionId == EditorInfo.IME_ACTION_SEARCH)
                            || (actionId == EditorInfo.IME_ACTION_SEND)) {
                        // Without a fix no search is sent, because the request needs the
                        // coordinates.
                        if (location != null) {
                            showLoadingDialog();
                            // The flag sends the reply to the dialog branch of
                            // onGetLocationComplete instead of overwriting the default place.
                            notHereSearchingLocations = true;
                            webServiceAPI.getLocation(
                                    DropActivity.this,
                                    locationSearchText.getText().toString(),
                                    Double.toString(location.getLatitude()),
                                    Double.toString(location.getLongitude()),
                                    "1");
                        }
                    }

                    // Returning false leaves the action unconsumed, so default handling still
                    // runs.
                    return false;
                }
            });
        }

        // The adapter and list view are set up once, together with the dialog; the activity
        // handles their item clicks.
        if (dropDialogListAdapter == null) {
            dropDialogListAdapter = new NewDropDialogListAdapter(this);
            listView = (ListView) notHerePlacesDialog.findViewById(R.id.list);
            listView.setOnItemClickListener(this);
            listView.setAdapter(dropDialogListAdapter);
        }
        // Pass the already known locations to the dialog list.
        if (locations != null) {
            // Shows the known places in the dialog without a new request.
            dropDialogListAdapter.setLocationsList(locations);
        }
        notHerePlacesDialog.show();
    }

    // Location/Places list clicked.
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only clicks on the places list are handled here.
        if (parent == listView) {
            SigmaLogger.i(DropActivity.class.getSimpleName(),
                    "Click on = " + position);

            // Save selected location to back up variable.
            selectedLocation = dropDialogListAdapter.getItem(position);
            // Get location index in the complete list.
            int index = locations.indexOf(selectedLocation);
            // indexOf returns -1 when the item isn't in locations, and that -1 goes to
            // setCurrentChosenIndex unchanged.
            SigmaLogger.i(DropActivity.class.getSimpleName(),
                    "Index of = " + index);

            // Set chosen index.
            dropDialogListAdapter.setCurrentChosenIndex(index);
            // Set place name.
            newDropName.setText(selectedLocation.getName());
            // Close the dialog.
            notHerePlacesDialog.dismiss();

            // Flurry
            FlurryAgent.logEvent("Location Chosen from NOT HERE List");
        }
    }

    private class FacebookClickedListener implements View.OnClickListener {

        private static final String TAG = "FacebookClickedListener";

        @Override
        public void onClick(View v) {
            // Switching on goes through an asynchronous permission request; the flag and button
            // change only when PermissionCallback.onResult runs.
            SigmaLogger.d(TAG, "Facebook Active: " + facebookActive);
            // Toggle
            if (facebookActive == false) {
                FacebookUtil.requestPostPermission(DropActivity.this,
                        new PermissionCallback(true));
            } else {
                // Switching off takes effect at once and saves 0, so initAll leaves posting off on
                // the next visit.
                facebookActive = false;
                facebookButton.setBackgroundResource(R.drawable.new_drop_facebook_button_passive);
                IxterioApp.utils.saveToPreferencesInt("facebook_post_drops", 0);
            }
        }
    }

    /**
     * Receives the outcome of the Facebook publish-permission request; updateButton controls
     * whether the button is redrawn too.
     */
    private class PermissionCallback implements FacebookUtil.PermissionRequestCallback {

        private static final String TAG = "PermissionCallback";

        private boolean updateButton;

        public PermissionCallback(boolean update) {
            updateButton = update;
        }

        @Override
        public void onResult(boolean result) {
            SigmaLogger.d(TAG, "Facebook Publish Permission exists: " + result);
            SigmaLogger.d(TAG, "UpdateButton: " + updateButton);

            // A refused permission turns posting off and saves 0, just as a granted one saves 1.
            facebookActive = result;
            IxterioApp.utils.saveToPreferencesInt("facebook_post_drops", result ? 1 : 0);

            if (updateButton == true) {
                setFacebookButtonState(result);
            }
        }
    }

    private void setFacebookButtonState(boolean active) {

        final int buttonBackgroundResource = active ? R.drawable.new_drop_facebook_button_active
                : R.drawable.new_drop_facebook_button_passive;

        // The background change is posted to the button, so it runs on the UI thread whichever
        // thread calls this method.
        facebookButton.post(new Runnable() {

            @Override
            public void run() {
                facebookButton.setBackgroundResource(buttonBackgroundResource);
            }
        });
    }

    private class TwitterClickedListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Toggle twitter posting on/off
            if (twitterActive == false) {
                // Without a token on file the OAuth flow starts; twitterActive stays false until
                // the access token arrives and postTwitterLogin runs.
                if (twitterService.isAuthorized() == false) {
                    // Make sure we have the twitter auth token
                    /// We need to start the auth process
                    SigmaLogger.i(TAG, "NO TWITTER TOKEN ON FILE");
                    twitterAuthCallback = new TwitterAuthCallback();
                    // The callback URL given here is the one the WebView client below watches for,
                    // so the two strings must stay the same.
                    twitterService.getOAuthRequestToken("x-latify-oauth-twitter://new-drop-callback",
                            twitterAuthCallback);
                } else {
                    // We already have the auth token
                    twitterActive = true;
                    twitterButton.setBackgroundResource(R.drawable.new_drop_twitter_button_active);
                    // Saving 1 lets initAll switch Twitter back on next time, if the service is
                    // still authorized.
                    IxterioApp.utils.saveToPreferencesInt("twitter_post_drops", 1);
                }
            } else {
                // Switching off keeps the stored token; only the posting choice is saved as 0.
                twitterActive = false;
                twitterButton.setBackgroundResource(R.drawable.new_drop_twitter_button_passive);
                IxterioApp.utils.saveToPreferencesInt("twitter_post_drops", 0);
            }
        }

    }

    private class TwitterAuthCallback implements TwitterService.TwitterAuthListener {

        @Override
        public void onRequestTokenRecieved(RequestToken requestToken) {
            // A null token means the request-token step failed; only a toast is shown and Twitter
            // stays off.
            if (requestToken == null) {
                Toast.makeText(DropActivity.this,
                        "Could not connect to Twitter. Please try again later.",
                        Toast.LENGTH_SHORT).show();
            } else {
                // This call was succesful, and we can proceed to try to authenticate the user
                twitterAuthDialog = new Dialog(DropActivity.this, R.style.Theme_IxterioLogo);
                // Keep the request token
                twitterRequestToken = requestToken;
                // Use a given web view to authenticate the user. This is intended to trigger the
                // callback url that we specified, and thus be able to capture the oauth verifier,
                // which we will use to complete the oauth flow.
                WebView twitterSite = new WebView(DropActivity.this);
                // Watches the pages the login loads so the redirect to the callback URL can be
                // caught before the WebView tries to open it.
                twitterSite.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Here we look for the callback, and capture the verifier.
                        if (url.contains("x-latify-oauth-twitter://new-drop-callback")) {
                            Uri uri = Uri.parse(url);
                            // A verifier in the callback query means the user agreed, so the
                            // second OAuth step starts with the saved request token.
                            if (uri.isHierarchical() && uri.getQueryParameter("oauth_verifier")
                                    != null) {
                                String oauthVerifier = uri.getQueryParameter("oauth_verifier");
                                SigmaLogger.d(TAG, "Twitter OAuthVerifier received");
                                // Twitter uses OAuth1, so now we will get an access token

                                twitterService.getOAuthAccessToken(twitterRequestToken,
                                        oauthVerifier, twitterAuthCallback);
                                // Returning true stops the WebView from loading the callback URL
                                // itself.
                                return true;
                            } else if (uri.isHierarchical() && uri.getQueryParameter("denied")
                                    != null) {
                                // A denied parameter means the user refused; the dialog closes and
                                // Twitter stays off.
                                if (twitterAuthDialog != null) {
                                    try {
                                        twitterAuthDialog.dismiss();
                                    } catch (Exception ex) {
                                        SigmaLogger.w(TAG, ex.getLocalizedMessage());
                                    }
                                }
                                return true;
                            }
                        }
                        // Any other URL, including a callback that has neither parameter, is
                        // loaded in this same WebView.
                        view.loadUrl(url);
                        return false;
                    }
                });
                // Load site
                twitterSite.loadUrl(requestToken.getAuthenticationURL());
                // The WebView is the dialog's whole content, so the login page fills the dialog.
                twitterAuthDialog.setContentView(twitterSite);
                twitterAuthDialog.show();
            }
        }

        @Override
        public void onAccessTokenRecieved(AccessToken accessToken) {
            // A null access token means the second step failed; Twitter stays off and the auth
            // dialog stays open.
            if (accessToken == null) {
                Toast.makeText(DropActivity.this,
                        "A Twitter authentication error occurred. Please try again later.",
                        Toast.LENGTH_SHORT).show();
            } else {
                // This was a succesful authentication. The null check above verifies this
                // We now have the access token, and we can retrieve both the token and secret
                SigmaLogger.i(TAG, "SAVING TWITTER TOKEN");
                // Token and secret are stored under "accessToken" and "accessTokenSecret";
                // onDropsNewDropComplete reads them back under the same keys to post the tweet.
                String token = accessToken.getToken();
                String secret = accessToken.getTokenSecret();
                // Save it for use in posting drops
                utils.saveToPreferences("accessToken", token);
                utils.saveToPreferences("accessTokenSecret", secret);
                // Save our choice
                IxterioApp.utils.saveToPreferencesInt("twitter_post_drops", 1);
                // Activate twitter posting
                postTwitterLogin();
            }
        }
    }

    /**
     * Shared by initAll, for an existing token, and by the OAuth success path; in the initAll case
     * no auth dialog exists, so the dismiss guard is skipped.
     */
    private void postTwitterLogin() {
        twitterActive = true;
        twitterButton.setBackgroundResource(R.drawable.new_drop_twitter_button_active);
        // Close dialog if it is open
        if (twitterAuthDialog != null && twitterAuthDialog.isShowing()) {
            try {
                // Dismiss can throw if the window is already gone; that is only logged, and
                // Twitter stays active.
                twitterAuthDialog.dismiss();
            } catch (Exception ex) {
                SigmaLogger.e(TAG, "Couldn't dismiss twitterAuthDialog!");
                ex.printStackTrace();
            }
        }
    }

    // Handles sentiment events.
    private class PositiveSentimentClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Sentiment 1 is sent as "1"; the other two listeners set 0 and -1, and 2 means none
            // has been picked.
            positiveSentimentButton.setBackgroundResource(R.drawable.new_drop_button_pressed);
            neutralSentimentButton.setBackgroundResource(R.drawable.new_drop_button_default);
            negativeSentimentButton.setBackgroundResource(R.drawable.new_drop_button_default);

            positiveSentimentImage.setImageResource(R.drawable.new_drop_good_vote_pressed);
            neutralSentimentImage.setImageResource(R.drawable.new_drop_neutral_vote_default);
            negativeSentimentImage.setImageResource(R.drawable.new_drop_bad_vote_default);

            // Set sentiment status.
            sentimentStatus = 1;
        }
    }

    private class NeutralSentimentClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Neutral is stored as 0; this and the other two listeners set the same two sets of
            // views, with only the pressed one differing.
            positiveSentimentButton.setBackgroundResource(R.drawable.new_drop_button_default);
            neutralSentimentButton.setBackgroundResource(R.drawable.new_drop_button_pressed);
            negativeSentimentButton.setBackgroundResource(R.drawable.new_drop_button_default);

            positiveSentimentImage.setImageResource(R.drawable.new_drop_good_vote_default);
            neutralSentimentImage.setImageResource(R.drawable.new_drop_neutral_vote_pressed);
            negativeSentimentImage.setImageResource(R.drawable.new_drop_bad_vote_default);

            // Set sentiment status.
            sentimentStatus = 0;
        }
    }

    private class NegativeSentimentClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Negative is stored as -1; an upload sends it as "-1".
            positiveSentimentButton.setBackgroundResource(R.drawable.new_drop_button_default);
            neutralSentimentButton.setBackgroundResource(R.drawable.new_drop_button_default);
            negativeSentimentButton.setBackgroundResource(R.drawable.new_drop_button_pressed);

            positiveSentimentImage.setImageResource(R.drawable.new_drop_good_vote_default);
            neutralSentimentImage.setImageResource(R.drawable.new_drop_neutral_vote_default);
            negativeSentimentImage.setImageResource(R.drawable.new_drop_bad_vote_pressed);

            // Set sentiment status.
            sentimentStatus = -1;
        }
    }

    // Handles submit drop.
    private class SubmitDropClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // TODO If not yet received any locations from location service/locationDialog.isShowingLoadingLocations = true.
            if (location != null) {
                // Check for sentiment.
                if (sentimentStatus == 2) {
                    // Picking a sentiment in this dialog only records it; the user has to press
                    // submit again to send.
                    showSentimentDialog();

                    // Flurry.
                    FlurryAgent.logEvent("User Forgot Sentiment");
                } else {
                    // Reached only with a fix and a sentiment chosen; validateForm inside may
                    // still stop the drop.
                    submitDrop();
                }
            }
        }
    }

    // Sentiment dialog is user forgot to vote.
    private void showSentimentDialog() {
        // A new dialog each time, held in the shared dialog field so the button handlers can
        // dismiss it.
        dialog = new Dialog(this, R.style.CustomDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.new_drop_dialog_sentiment);
        // Not cancelable, so the back key cannot close it; the only way out is to pick one of the
        // three sentiments.
        dialog.setCancelable(false);

        ImageButton mSentimentUp = (ImageButton) dialog
                .findViewById(R.id.new_drop_dialog_sentiment_up);
        // Each button sets the same status and visuals as the matching sentiment listener on the
        // main screen, then closes the dialog.
        mSentimentUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sentimentStatus = 1;

                positiveSentimentButton.setBackgroundResource(R.drawable.new_drop_button_pressed);
                neutralSentimentButton.setBackgroundResource(R.drawable.new_drop_button_default);
                negativeSentimentButton.setBackgroundResource(R.drawable.new_drop_button_default);

                positiveSentimentImage
                        .setImageResource(R.drawable.new_drop_good_vote_pressed);
                neutralSentimentImage
                        .setImageResource(R.drawable.new_drop_neutral_vote_default);
                negativeSentimentImage
                        .setImageResource(R.drawable.new_drop_bad_vote_default);
                dialog.dismiss();
            }
        });

        ImageButton mSentimentSideways = (ImageButton) dialog
                .findViewById(R.id.new_drop_dialog_sentiment_sideways);
        mSentimentSideways.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sentimentStatus = 0;

                positiveSentimentButton.setBackgroundResource(R.drawable.new_drop_button_default);
                neutralSentimentButton.setBackgroundResource(R.drawable.new_drop_button_pressed);
                negativeSentimentButton.setBackgroundResource(R.drawable.new_drop_button_default);

                positiveSentimentImage
                        .setImageResource(R.drawable.new_drop_good_vote_default);
                neutralSentimentImage
                        .setImageResource(R.drawable.new_drop_neutral_vote_pressed);
                negativeSentimentImage
                        .setImageResource(R.drawable.new_drop_bad_vote_default);
                dialog.dismiss();
            }
        });

        ImageButton mSentimentDown = (ImageButton) dialog
                .findViewById(R.id.new_drop_dialog_sentiment_down);
        mSentimentDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sentimentStatus = -1;

                positiveSentimentButton.setBackgroundResource(R.drawable.new_drop_button_default);
                neutralSentimentButton.setBackgroundResource(R.drawable.new_drop_button_default);
                negativeSentimentButton.setBackgroundResource(R.drawable.new_drop_button_pressed);

                positiveSentimentImage
                        .setImageResource(R.drawable.new_drop_good_vote_default);
                neutralSentimentImage
                        .setImageResource(R.drawable.new_drop_neutral_vote_default);
                negativeSentimentImage
                        .setImageResource(R.drawable.new_drop_bad_vote_pressed);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    // Submits user's drop.
    private boolean validateForm() {
        // validForm turns true only when every check passes with no warning dialog waiting; a
        // dialog path returns false and its button calls submitDrop again.
        boolean validForm = false;

        boolean readyForPosting = false;

        // An empty message sets an error on the field, and the length and stealth checks are
        // skipped.
        if (dropText.getText().toString().length() == 0) {
            dropText.setError("The message field can not be left empty.");
        } else {
            // So far the form is valid (at least the drop message is not empty)
            // Depending on the state of the twitter post option, we should also examine
            // the length of twitter addition, if that is checked. We need it to also be
            // in accordance with Twitter's limit, if it's not, we show an alert.
            if (twitterActive && (dropTextForTwitter == null)) {
                // If we're posting to twitter, we should determine total length of twitter
                // addition, and then the total number of characters. If this is more than
                // 140, we should show a popup to give the option to forcibly post the shorter
                // message.
                int dropLength = dropText.getText().toString().length();
                SigmaLogger.d(TAG, "dropLength: " + dropLength);

                // For example, 120 characters of text plus a 30-character addition makes 150, over
                // 140, so the warning dialog appears.
                int twitterAddition = getTwitterAddition();
                if ((dropLength + twitterAddition) > 140) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.new_drop_twitter_length_warning));

                    builder.setPositiveButton(
                            getString(R.string.new_drop_twitter_length_warning_post),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Post drop
                                    String chopped = chopDropTextForTwitter();
                                    // Builds dropTextForTwitter from the cut text with an
                                    // ellipsis; the submitDrop that follows runs validateForm
                                    // again, which sees a non-null dropTextForTwitter and skips
                                    // this length check.
                                    addTwitterPrefixSuffix(chopped, true);

                                    submitDrop();
                                }
                            });
                    builder.setNegativeButton(getString(R.string.new_drop_twitter_length_warning_edit),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Edit drop - do nothing
                                    dropTextForTwitter = null;
                                    // Resetting to null makes the next submit measure the edited
                                    // text again.
                                    SigmaLogger.d("DropActivity", "set  dropTextForTwitter = null");
                                }
                            });
                    // readyForPosting stays false on this path, so validateForm returns false
                    // below and the dialog buttons decide what happens next.
                    builder.create().show();
                } else {
                    // The total drop length was less than 140, and thus eligible for sending to
                    // Twitter. We prepare it just as it was when the error dialog was shown - this
                    // is so it will be in the correct token-replaced form.
                    addTwitterPrefixSuffix(dropText.getText().toString(), false);
                    // Text that fits still gets the prefix and suffix here, so dropTextForTwitter
                    // always holds the full tweet body before upload.
                    readyForPosting = true;
                    SigmaLogger.d(TAG,"drop length - twitter subtraction < 140");
                }
            } else {
                // This drop is not submitted to Twitter, no twitter fun for us
                readyForPosting = true;
            }

            // Stops here while the length dialog is open, so no upload starts until the user
            // answers it.
            if (!readyForPosting) {
                // Abort here if we are waiting for user response in the error dialog
                return false;
            }

            /*
             * Check Stealth When Posting to Facebook //
             */
            // Do the check for facebook and stealth mode
            if (stealthActive && (twitterActive ||facebookActive) && !stealthWarningSeen) {
                // Create a dialog asking the user if this is really what
                // they want (or if they want to cancel)
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Shown only when a stealth drop would also be shared, and only while the warning
                // is not marked as seen.
                builder.setMessage(getString(R.string.new_drop_stealth_and_facebook_or_twitter_message));
                // The post button calls submitDrop again; stealthWarningSeen is set below before
                // any click can happen, so the second validation passes this check.
                builder.setPositiveButton(getString(R.string.new_drop_stealth_and_facebook_or_twitter_post),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Post drop
                                submitDrop();
                            }
                        });

                // A null listener just closes the dialog, and no drop is sent.
                builder.setNegativeButton(getString(R.string.new_drop_stealth_and_facebook_or_twitter_edit),
                        null);

                builder.create().show();

                // Only show the message a max of 2 times
                stealthWarningSeen = true;
                // The count is kept across visits; initAll marks the warning seen once it reaches
                // 2.
                int timesShown = IxterioApp.utils
                        .getFromPreferencesInt("facebook_stealth_warning_shown_count");
                // For example, a stored 1 becomes 2, and the next visit starts with the warning
                // already seen.
                timesShown += 1;
                IxterioApp.utils.saveToPreferencesInt(
                        "facebook_stealth_warning_shown_count", timesShown);

            } else {
                // All is good, no confusion
                validForm = true;
            }
        }

        return validForm;

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void submitDrop() {
        // Start dialog.
        // setProgressNumberFormat() is only available from API 11 on.
        if (validateForm()) {
            // The progress dialog is created only after validation passes, so a dialog path in
            // validateForm never leaves a stray progress bar.
            progressDialog = new ProgressDialog(DropActivity.this);
            progressDialog.setMessage("Sending drop...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Progress is reported in ten-thousandths (onProgressUpdate).
            progressDialog.setMax(10000);
            // setProgressNumberFormat exists only from API 11 on; passing null hides the "n/10000"
            // count under the bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                progressDialog.setProgressNumberFormat(null);
            }
            progressDialog.show();

            // No result is taken from the task; completion arrives through onDropsNewDropComplete
            // or onErrorResponse.
            new AddDropAsyncTask().execute();
        }
    }

    /**
     * Runs the upload off the UI thread and relays upload progress, as a fraction, to the progress
     * dialog.
     */
    private class AddDropAsyncTask extends AsyncTask<Void, Float, Integer> {

        @Override
        protected Integer doInBackground(Void... arg0) {
            // The server gets stealth as "1" or "0" and accuracy as a string; accuracy stays "0"
            // when there is no fix.
            String stealth = "0";
            String accuracy = "0";

            if (stealthActive) {
                stealth = "1";
            }

            if (location != null) {
                // Location.getAccuracy gives the fix's accuracy in meters.
                accuracy = String.valueOf(location.getAccuracy());
            }

            // publishProgress may be called from the background thread; AsyncTask hands the value
            // on to onProgressUpdate on the UI thread.
            WebServiceAPI.ProgressUpdater progressCallback = new WebServiceAPI.ProgressUpdater() {

                @Override
                public void setProgress(float progress) {
                    publishProgress(progress);
                }
            };

            // The coordinates sent are the chosen place's, not the device's; selectedLocation must
            // have been set by onGetLocationComplete or onItemClick before this runs.
            webServiceAPI.getDropsNewDrop(
                    DropActivity.this, selectedLocation.getServiceID(),
                    dropText.getText().toString(),
                    Double.toString(selectedLocation.getLat()),
                    Double.toString(selectedLocation.getLng()),
                    accuracy, Integer.toString(sentimentStatus),
                    stealth, photo, facebookActive, twitterActive, progressCallback);
            // The return value goes unused, as the task has no onPostExecute.
            return 0;
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            if (progressDialog == null) {
                SigmaLogger.e(TAG, "progressDialog is NULL");
            } else {
                // ensure that progress is showing
                if (progressDialog.isShowing() == false) {
                    SigmaLogger.w(TAG, "progressDialog is not showing!");
                }
                // approximate progress to 2 decimal places
                int prog = (int) (values[0] * 10000.0f);
                // The fraction is scaled to the dialog's 10000 maximum; for example, 0.4537
                // becomes 4537, and the cast drops anything finer.
                progressDialog.setProgress(prog);

                // DEBUG
                SigmaLogger.d(TAG, "AddDropAsyncTask.onProgressUpdate(): " + prog);
            }
        }

    }

    // Shows succes dialog then forward user to the location view.
    private void showSuccessDialog() {
        // Flurry.
        dropSubmittedSuccessfully = true;

        // Play drop sound.
        playDropSound();

        // Not cancelable, so the dialog stays up until the timer below dismisses it.
        final Dialog dialogSuccess = new Dialog(this, R.style.CustomDialogTheme);
        dialogSuccess.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogSuccess.setContentView(R.layout.new_drop_dialog_success);
        dialogSuccess.setCancelable(false);

        TextView mText = (TextView) dialogSuccess.findViewById(R.id.new_drop_dialog_success);
        // The message is filled with the name of the place the drop was posted to.
        mText.setText(getString(R.string.new_drop_dialog_drop_posted,
                selectedLocation.getName()));

        dialogSuccess.show();

        // Timer.
        // Open Venue info with the Xenvelope/Drops tab after success dialog is shown.
        new CountDownTimer(4000, 500) {
            // Only onFinish does any work; the ticks are empty.
            public void onTick(long millisUntilFinished) {
            }

            // Runs four seconds after the dialog appears; by then onDropsNewDropComplete has
            // finished and dropPostedToFacebook is final.
            public void onFinish() {
                if (dialogSuccess != null) {
                    dialogSuccess.dismiss();
                }
                Intent i1 = new Intent(DropActivity.this,
                        VenueDetailsActivity.class);
                // NEW_TASK is added so the venue screen starts as the new task's root.
                i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // These extras are read by VenueDetailsActivity; the service ID picks the venue
                // the drop was posted to.
                i1.putExtra("active_tab", 4);
                i1.putExtra("v_service_id", selectedLocation.getServiceID());
                // dropPostedToFacebook is set in onDropsNewDropComplete after this method returns,
                // which is still well before the timer fires.
                if (dropPostedToFacebook) {
                    i1.putExtra("user_just_dropped", true);
                }
                // finish comes right after, so back from the venue screen does not return to this
                // form.
                startActivity(i1);
                // Close drop screen.
                finish();
                // Animation.
                overridePendingTransition(0, 0);

            }
        }.start();

        // Flurry.
        FlurryAgent.logEvent("Drop Submitted");
    }

    // Drop success notification sound.
    private void playDropSound() {
        MediaPlayer mediaPlayer = MediaPlayer.create(DropActivity.this, R.raw.drop);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            public void onCompletion(MediaPlayer mp) {
                // Each sound gets its own player, which is released once playback ends.
                mp.release();
            }
        });
        mediaPlayer.start();
    }

    @Override
    public void onDropsNewDropComplete(APIDrop drop, APILocation facebookLocationData) {

        // Get rid of dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            // The bar is set to full before it closes.
            progressDialog.setProgress(10000);
            progressDialog.dismiss();
            progressDialog = null;
        }

        // A null drop ends the flow here: no success dialog and no sharing, with the progress
        // dialog already closed.
        if (drop != null) {
            // Check drop parameter.
            showSuccessDialog();

            // Facebook.
            // Check if user enabled Facebook post setting and not drop only.
            //Get the image url
            imageUrl = drop.getPicture();
            // Both permissions have to be present in the active session for the Facebook post to
            // go ahead.
            List<String> requiredFacebookPermissions = Arrays.asList("publish_stream",
                    "publish_actions");
            SigmaLogger.d(TAG, "Session: " + Session.getActiveSession());
            // The post also needs the place data that came back with the drop; without it nothing
            // is posted and dropPostedToFacebook stays false.
            if (facebookActive
                    && Session.getActiveSession() != null
                    && Session.getActiveSession().getPermissions().containsAll(
                    requiredFacebookPermissions) && facebookLocationData != null) {

                SigmaLogger.d(TAG, "Attempting to post to FB: " + facebookLocationData.getServiceID() + " " + drop.getID() + " " + imageUrl);

                // Runs asynchronously; this method does not wait for its outcome.
                FacebookUtil.postDropActionAsync(facebookLocationData.getServiceID(), drop.getID(),
                        imageUrl, drop.getDescription());
                dropPostedToFacebook = true;

            }

            // Do twitter post as well
            if (twitterActive == true) {

                // Reads back the token pair that onAccessTokenRecieved saved.
                String accessToken = utils.getFromPreferencesString("accessToken");
                String accessTokenSecret = utils
                        .getFromPreferencesString("accessTokenSecret");

                // Adjust the twitter text
                dropTextForTwitter = dropTextForTwitter + "/" + drop.getID();
                // Perform the submission of the drop
                twitterService.submitTweetAsync(accessToken, accessTokenSecret, dropTextForTwitter);
                // Store users choice
                IxterioApp.utils.saveToPreferencesInt("twitter_post_drops", 1);
            }
        }
    }

    /**
     * Closes the upload progress so the screen can be used again; the error itself is handled by
     * BaseActivity.
     */
    @Override
    public void onErrorResponse(APIError error) {

        // Get rid of dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Set to null so any late onProgressUpdate logs a null dialog instead of updating a
            // closed one.
            progressDialog = null;
        }

        // TODO: Set the drop text and with limited length
        // TODO: Set photo and if available text.
        // TODO: Show at least "Failed to upload drop" toast.

        super.onErrorResponse(error);
    }

    // Add photo methods and vars.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful camera capture is handled here; every other result goes to the
        // Facebook session branch below.
        if ((requestCode == CAMERA_REQUEST) && (resultCode == Activity.RESULT_OK)) {
            // Flurry.
            FlurryAgent.endTimedEvent("Drop Take Photo");

            SigmaLogger.i(TAG, "currentFileName = " + currentFileName);
            // Reads the file the camera wrote to currentFileName; a null result means no usable
            // bitmap was decoded.
            photo = utils.rotateScaleBitmap(currentFileName, false);

            if (photo == null) {
                SigmaLogger.i(TAG, "photo == null");
                // User previously did not have photo then photo = null.
                if (!hasPhoto) {
                    // With no earlier photo the form goes back to the no-photo state.
                    includePhoto.setImageResource(R.drawable.new_drop_photo);
                    showPhotoPreview(false);
                }
                // User has already taken another photo then photo = null
                // but it's still hasPhoto == true
                // then do nothing.
            } else {
                SigmaLogger.i(TAG, "photo != null");

                // A decoded photo replaces any earlier one and switches the form to the preview.
                hasPhoto = true;
                showPhotoPreview(true);
                includePhoto.setImageResource(R.drawable.new_drop_photo_active);
                imagePreview.setImageBitmap(photo);

                // this hides the keyboard with 1/10 of sec delay
                // to give some time to draw the layout
                dropText.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Hides the keyboard so the new preview is not hidden behind it.
                        inputMethodManager = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(
                                DropActivity.this.getCurrentFocus().getWindowToken(),
                                0);

                    }
                }, 100);
            }
        } else if (Session.getActiveSession() != null && !Session.getActiveSession().isClosed()) {
            SigmaLogger.d(TAG, "onActivityResult... Facebook Session: "
                    + Session.getActiveSession());

            // Forwards the result to the open Facebook session so a session flow that returned to
            // this activity can finish.
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);

        }
    }

    private class IncludePhotoClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            // The same file name is used each time, so every capture overwrites the last temp
            // file.
            currentFileName = getExternalCacheDir() + "/drop_temp.jpg";

            // Test filename.
            SigmaLogger.w(TAG, "IMAGE Filename:" + currentFileName);

            // EXTRA_OUTPUT makes the camera app write the full image to this file;
            // onActivityResult reads it back from currentFileName.
            Uri outputFileUri = Uri.fromFile(new File(currentFileName));

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The timed Flurry event started below is ended in onActivityResult when a capture
            // succeeds.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

            // Flurry.
            FlurryAgent.logEvent("Drop Take Photo", true);

            // The result comes back to onActivityResult under CAMERA_REQUEST.
            startActivityForResult(takePictureIntent, CAMERA_REQUEST);
        }
    }

    // if true - show white photo button background pressed
    // photo preview (instead of edit text)
    // we use this flag to identify which state user wants to show
    // no matter if the photo actually was taken or not
    public boolean hasPhoto() {
        // Public getter for the preview flag, which can be true even when no bitmap is held.
        return hasPhoto;
    }

    /**
     * Exactly one of the two bars is visible: the image bar when showing a photo, the empty bar
     * otherwise.
     */
    public void showPhotoPreview(boolean show) {
        if (show) {
            emptyBar.setVisibility(View.GONE);
            imageBar.setVisibility(View.VISIBLE);
        } else {
            emptyBar.setVisibility(View.VISIBLE);
            imageBar.setVisibility(View.GONE);
        }
    }

    private class DropTextClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Reapplies the preview state that matches hasPhoto whenever the text field is
            // touched.
            showPhotoPreview(hasPhoto);
        }

    }

    private class DropTextFocusChangedListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Only gaining focus reapplies the state; losing focus leaves the bars as they are.
            if (hasFocus) {
                showPhotoPreview(hasPhoto);
            }
        }
    }

    private class StealthButtonClickedListener implements View.OnClickListener {

        /**
         * The listener owns the button reference so it can restyle the same view it was registered
         * on.
         */
        private TextView stealthButton;
        private int textColorInactive;
        private int textColorActive;

        public StealthButtonClickedListener(TextView stealthButton) {
            this.stealthButton = stealthButton;
            // Load color resources
            textColorInactive = getResources().getColor(R.color.venue_details_follow_text);
            // Colors are loaded once in the constructor, not on every click.
            textColorActive = getResources().getColor(R.color.venue_details_following_text);
        }

        @Override
        public void onClick(View view) {
            // Toggles stealthActive, which decides whether the upload sends "1" and whether
            // validateForm shows the stealth warning.
            if (stealthActive == false) {
                stealthActive = true;
                stealthButton.setBackgroundResource(R.drawable.new_drop_private_fone_active);
                stealthButton.setTextColor(textColorActive);
            } else {
                stealthActive = false;
                stealthButton.setBackgroundResource(R.drawable.new_drop_private_fone_passive);
                stealthButton.setTextColor(textColorInactive);
            }
        }

    }

    // Returns the amount of characters added to the current drop text when
    // making a twitter post.
    private int getTwitterAddition() {
        SigmaLogger.d(TAG, "twitter prefix: " + selectedLocation.getTwitterPrefix());
        SigmaLogger.d(TAG, "twitter suffix: " + selectedLocation.getTwitterSuffix());
        SigmaLogger.i(TAG, "twitter suffix length (once shortened): " + selectedLocation.getTwitterSuffixLength());

        SigmaLogger.v(TAG, String.format("twitter addition: %d", selectedLocation.getTwitterSuffixLength() + 1 + selectedLocation.getTwitterPrefix().length()));

        // Addition = shortened suffix length + 1 + prefix length; for example, a 10-character
        // prefix and a suffix length of 23 give 34, leaving 106 characters for the text.
        return selectedLocation.getTwitterSuffixLength() + 1 + selectedLocation.getTwitterPrefix().length();
    }

    // Copies drop text and cuts its length (considering twitter addition), returning the cut text
    private String chopDropTextForTwitter() {
        // Drop text
        String dropCopy = dropText.getText().toString();
        // Works on a copy; the text in the field stays as typed.
        SigmaLogger.i(TAG, "dropCopy (pre-twitter): " + dropCopy);

        // Make sure we have the correct maximum text length (dropping addition for twitter url
        // position)
        int maxLength = 140 - getTwitterAddition();

        // Cut off any stuff after the limit
        String dropCopyChopped = dropCopy.substring(0, maxLength);
        // Called only after text length plus addition has passed 140, so the text is longer than
        // maxLength and substring has enough characters; with an addition of 34 the first 106 are
        // kept.
        SigmaLogger.d(TAG, "dropCopyChopped: " + dropCopyChopped);
        SigmaLogger.i(TAG, "dropCopyChopped length: " + dropCopyChopped.length());
        SigmaLogger.i(TAG, "dropCopyChopped length + twitter addition: " + (dropCopyChopped.length() + getTwitterAddition()));

        return dropCopyChopped;
    }

    // Adds the correct twitter prefix and suffix to given dropText
    private void addTwitterPrefixSuffix(String dropText, boolean addEllipses) {
        // Add twitter prefix
        dropTextForTwitter = selectedLocation.getTwitterPrefix();

        // Add real message
        dropTextForTwitter += dropText;

        // Add ellipse if we wanted it
        if (addEllipses) {
            // Used only on the cut path from the length warning dialog.
            dropTextForTwitter += "...";
        }

        // Add twitter suffix
        dropTextForTwitter += selectedLocation.getTwitterSuffix();

        // The final string to show
        SigmaLogger.d(TAG, "dropTextForTwitter: " + dropTextForTwitter);
        // The drop ID is appended to this string in onDropsNewDropComplete, after "/", before the
        // tweet is posted.
        SigmaLogger.i(TAG, "dropTextForTwitter length: " + dropTextForTwitter.length());
    }

}
