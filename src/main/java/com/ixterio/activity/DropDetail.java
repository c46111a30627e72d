/*
 * Shows one drop on a single screen: a venue header, a drop header with a props strip, a list of
 * comments, and a box for posting a new comment. onCreate wires the views, and processIntent (also
 * used by onNewIntent) reads the intent extras, rebuilds the headers and sets firstLoad. The next
 * onResume then either uses the drop passed in or fetches it by ID and converts the result into
 * the older models. In both cases it asks for the drop's details, and that callback builds the
 * comment adapter and the props strip. Later resumes, posted comments and gap taps all go through
 * idNewestComment and commentAdapter, which only exist once the details have arrived.
 */
package com.ixterio.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixterio.IxterioApp;
import com.ixterio.client.R;
import com.ixterio.model.APIDrop;
import com.ixterio.model.APIError;
import com.ixterio.model.APILocation;
import com.ixterio.model.APIUser;
import com.ixterio.model.APIUserArray;
import com.ixterio.model.APIUserLocation;
import com.ixterio.model.BaseModel;
import com.ixterio.model.DropComment;
import com.ixterio.model.UserProp;
import com.ixterio.model.v2.Drop;
import com.ixterio.service.ixterio.IxterioREST;
import com.ixterio.service.ixterio.IxterioService;
import com.ixterio.service.ixterio.WebServiceAPI;
import com.ixterio.service.ixterio.WebServiceAPI.OnDropCommentCreatedListener;
import com.ixterio.service.ixterio.WebServiceAPI.OnDropCommentsCompleteListener;
import com.ixterio.service.ixterio.WebServiceAPI.OnDropDetailsCompleteListener;
import com.ixterio.service.ixterio.WebServiceAPI.OnUserProfileCompleteListener;
import com.ixterio.tools.SigmaLogger;
import com.ixterio.tools.Utils;
import com.ixterio.view.adapters.DropCommentAdapter;
import com.ixterio.view.widget.CircleImageView;
import com.flurry.android.FlurryAgent;
import com.qualafen.network.NetworkResponse;
import com.qualafen.utils.LocationAwareness;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, item-click and scroll listener, and as the callback for drop details,
 * comment fetches and comment creation; the other request callbacks are inner classes.
 */
public class DropDetail extends BaseActivity implements OnClickListener, OnItemClickListener, OnScrollListener, OnDropDetailsCompleteListener, OnDropCommentsCompleteListener, OnDropCommentCreatedListener {

    /**
     * Used as the log tag and also sent as the "caller" extra when the venue screen is opened.
     */
    public static String TAG = DropDetail.class.getSimpleName();

    private APIUser user;
    private APIDrop drop;
    /**
     * Worked out in setUserCommentImage and sent with every comment posted from this screen.
     */
    private boolean anonymous;
    private UserProp mostRecentProp;
    private WebServiceAPI webService;
    /**
     * idNewestComment is the adapter's newest comment ID, used as the cursor for "newer" fetches
     * and sent with new comments. numPropImagesShowing counts the prop images actually added to
     * the strip.
     */
    private int drop_user_id,
                user_id,
                tabId,
                idNewestComment,
                numPropImagesShowing,
                totalDropProps;
    /**
     * Held as a long but cast to int for every web service call.
     */
    private long drop_id;
    private APIUserArray drop_user;
    private APILocation location;
    private ListView commentList;
    private DropCommentAdapter commentAdapter;
    private ImageView userGivePropsButton,
                      commentUserImage;
    private LinearLayout userProppedImagesLayout;
    private TextView userProppedMoreCount;
    private EditText commentEditText;
    private Button commentPostButton;
    private Utils utils;
    /**
     * Each header is inflated at most once and then refilled for later drops, so ListView headers
     * do not pile up across intents.
     */
    private View headerViewLocation,
                 headerViewDrop;
    /**
     * Pixel offset kept below the top edge when scrolling to the drop cell.
     */
    private int headerHeight;
    /**
     * Set back to true by every processIntent, so the following onResume does a full load instead
     * of a comment refresh.
     */
    private boolean firstLoad = true;
    /**
     * Read from the intent and cleared once the details arrive, after focus has moved to the
     * comment box.
     */
    private boolean commenting;
    private InputMethodManager keyboardManager;
    private LayoutInflater layoutInflater;
    /**
     * Both flags are kept up to date by onScroll and read when the comment field is tapped.
     */
    private boolean lastCommentVisible;
    private boolean venueDetailsVisible;
    /**
     * Blocks a second gap request while one is still running.
     */
    private boolean loadingGapComments = false;

    @Override
    protected void onCreate(Bundle aBundle) {
        super.onCreate(aBundle);
        // The window feature has to be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.drop_detail_view);

        if (customTitleSupported) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_default);
        }

        utils = new Utils(this);
        webService = new WebServiceAPI();
        keyboardManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // getDimension returns pixels as a float, and the cast drops the fraction.
        headerHeight = (int) getResources().getDimension(R.dimen.blue_header_height);
        commentList = (ListView)findViewById(R.id.drop_detail_comment_list);
        // The scroll listener keeps lastCommentVisible and venueDetailsVisible current.
        commentList.setOnScrollListener(this);

        commentEditText = (EditText)findViewById(R.id.drop_detail_comment_text_field);
        commentEditText.setOnClickListener(this);
        // The watcher turns the post button on and off as the text changes.
        commentEditText.addTextChangedListener(new CommentBoxWatcher());

        commentPostButton = (Button)findViewById(R.id.drop_detail_comment_submit);
        commentPostButton.setOnClickListener(this);

        // Defaults to -1 and is only passed on to the venue screen.
        tabId = getIntent().getIntExtra("active_tab", -1);
        user_id = utils.getFromPreferencesInt("user_id");

        // The same routine runs for new intents, so the setup here has to come first:
        // processIntent uses commentList, commentEditText and commentPostButton.
        processIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // When a new intent reaches this instance, processIntent resets the state and firstLoad,
        // so the next onResume loads the new drop from scratch.
        super.onNewIntent(intent);
        SigmaLogger.d(TAG, "onNewIntent");
        processIntent(intent);
    }

    /**
     * Only drop is cleared when its extra is missing; location, user and drop_user keep their
     * earlier values unless the new intent carries them.
     */
    private void processIntent(Intent intent) {

        if (intent.hasExtra("drop")) {
            drop = intent.getParcelableExtra("drop");
            drop_id = drop.getID();
            drop_user_id = drop.getUserID();
        } else {
            // Without a drop extra only the ID is known, and -1 is used when that is absent too.
            // The previous drop is let go, so onResume fetches this one by its ID.
            drop = null;
            drop_id = intent.getLongExtra("drop_id", -1);
        }

        SigmaLogger.i(TAG, "DropDetail View, Drop ID:" + drop_id);

        if (intent.hasExtra("location")) {
            location = intent.getParcelableExtra("location");
        }

        if (intent.hasExtra("user")) {
            user = intent.getParcelableExtra("user");
            SigmaLogger.d(TAG, "user: " + user.getFirstNameLastInitial());
        }

        if (intent.hasExtra("drop_user")) {
            drop_user = intent.getParcelableExtra("drop_user");
            SigmaLogger.d(TAG, "drop_user: " + drop_user.getFirstNameLastInitial());
        }

        commenting = intent.getBooleanExtra("commenting", false);

        // Removing the adapter clears the previous drop's comments before the headers are
        // refilled; a new adapter is only built when the details arrive.
        if (commentAdapter != null) {
            commentList.setAdapter(null);
        }

        // The location header is added before the drop header, so on the first build it sits above
        // it in the list.
        addLocationHeader();
        addDropHeader();

        commentEditText.setText("");
        // The post button starts disabled because the box has just been emptied.
        commentPostButton.setEnabled(false);
        firstLoad = true;
    }


    /**
     * Fills the venue header only when a location is known, inflating it the first time and
     * reusing it afterwards.
     */
    private void addLocationHeader() {
        if (location != null) {

            if (headerViewLocation == null) {
                headerViewLocation = layoutInflater.inflate(R.layout.venue_details_list_header, null);
                commentList.addHeaderView(headerViewLocation);
            }

            ImageView logo = (ImageView)headerViewLocation.findViewById(R.id.venue_details_location_image);
            // Clears the previous image so an old venue logo does not stay on screen while the new
            // one loads.
            logo.setImageDrawable(null);
            BaseActivity.imageFetcher.loadImage(location.getThumb(), logo);

            ((TextView)headerViewLocation.findViewById(R.id.venue_details_name)).setText(location.getName());
            ((TextView)headerViewLocation.findViewById(R.id.venue_details_address)).setText(location.getAddress());
            String loc = Utils.getAddress("", location.getCity(), location.getState());
            ((TextView)headerViewLocation.findViewById(R.id.venue_details_location)).setText(loc);

            Button venue = (Button)headerViewLocation.findViewById(R.id.venue_details_listen);
            // The drop count picks the plural form and is also formatted into the text, so a count
            // of 1 and a count of 5 can read differently.
            String view_all = getResources().getQuantityString(R.plurals.drop_detail_view_venue_details, location.getDropCount(), location.getDropCount());
            venue.setText(view_all);
            venue.setOnClickListener(this);

            TextView separator = (TextView) headerViewLocation.findViewById(R.id.venue_details_drops_here);
            // Html.fromHtml renders the venue name in bold inside the separator text.
            String title = String.format("Drop at <b>%s</b>", location.getName());
            separator.setText(Html.fromHtml(title));
        }
    }

    /**
     * Reuses the feed list row layout as the drop header and hides the parts of it this screen
     * does not use.
     */
    @SuppressWarnings("deprecation")
    private void addDropHeader() {
        if (drop != null) {
            if (headerViewDrop == null) {
                headerViewDrop = layoutInflater.inflate(R.layout.my_feed_list_item, null);
                commentList.addHeaderView(headerViewDrop);
            }
            headerViewDrop.findViewById(R.id.drop_item_header).setVisibility(View.GONE);
            headerViewDrop.findViewById(R.id.my_feed_list_secondary_photo).setVisibility(View.GONE);

            CircleImageView thumb = (CircleImageView)headerViewDrop.findViewById(R.id.my_feed_list_main_photo);
            View bizTag = headerViewDrop.findViewById(R.id.image_business_label);
            TextView name = (TextView) headerViewDrop.findViewById(R.id.my_feed_list_user);
            name.setVisibility(View.VISIBLE);

            // Business drops get a business border and tag and show the location's thumbnail; an
            // anonymous business drop also hides the name.
            if (drop.isBusiness()) {
                thumb.setBorderDrawable(R.drawable.image_border_business_feed_main);
                bizTag.setVisibility(View.VISIBLE);
                if(location != null) {
                    BaseActivity.imageFetcher.loadImage(location.getThumb(), thumb);
                }
                if (drop.getAnonymous()) {
                    name.setVisibility(View.GONE);
                }

            } else {
                bizTag.setVisibility(View.GONE);

                // Shows the anonymous avatar when the viewer owns the drop and it is anonymous, or
                // when the drop's user ID is -2. For example, with user_id 7, drop_user_id 7 and
                // anonymous set, the anonymous avatar shows; with drop_user_id 9, drop_user's
                // picture and name show. If neither drop_user nor user is known, the thumb and
                // name are left as they were.
                if ((drop_user_id == user_id && drop.getAnonymous()) || drop_user_id == -2) {
                    thumb.setImageResource(R.drawable.anon);
                    name.setText(R.string.user_anonymous);

                } else if (drop_user != null) {
                    BaseActivity.imageFetcher.loadImage(drop_user.getThumb(), thumb);
                    name.setText(drop_user.getFirstNameLastInitial());

                } else if (user != null) {
                    BaseActivity.imageFetcher.loadImage(user.getThumb(), thumb);
                    name.setText(user.getFirstNameLastInitial());
                }
            }

            ((TextView)headerViewDrop.findViewById(R.id.my_feed_list_description)).setText(drop.getDescription());
            String timestamp = Utils.makeLocalTimestamp(drop.getCreated());
            ((TextView)headerViewDrop.findViewById(R.id.my_feed_list_time)).setText(timestamp);
            ((ImageView) headerViewDrop.findViewById(R.id.my_feed_list_sentiment)).setImageLevel(drop.getSentiment() + 1);

            // The comment count, the comment button and the prop count are hidden because this
            // screen shows the comments and props itself.
            headerViewDrop.findViewById(R.id.comment_count).setVisibility(View.GONE);
            headerViewDrop.findViewById(R.id.comment_button).setVisibility(View.GONE);
            headerViewDrop.findViewById(R.id.prop_count).setVisibility(View.GONE);

            // These references are taken again each time and are later used by addUserProps, so
            // that method depends on this one having run with a drop.
            userGivePropsButton = (ImageView) headerViewDrop.findViewById(R.id.give_props_button);
            userProppedImagesLayout = (LinearLayout) headerViewDrop.findViewById(R.id.propped_by_user_images);
            userProppedMoreCount = (TextView) headerViewDrop.findViewById(R.id.more_props_count);

            View imageLayout = headerViewDrop.findViewById(R.id.my_feed_list_image_form);
            final String thumbUrl = drop.getThumb();

            // An empty thumbnail URL hides the whole image section.
            if (!thumbUrl.equals("")) {
                final String fullPicUrl = drop.getPicture();
                imageLayout.setVisibility(View.VISIBLE);
                ImageView image = (ImageView) headerViewDrop.findViewById(R.id.my_feed_list_image);
                BaseActivity.imageFetcher.setImageSize(image.getWidth(), image.getHeight());
                BaseActivity.imageFetcher.loadImage(thumbUrl, image);

                // Tapping the thumbnail opens the full-size picture URL in ImageViewActivity.
                image.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(DropDetail.this, ImageViewActivity.class);
                        intent.putExtra("url", fullPicUrl);
                        startActivity(intent);
                    }

                });

            } else {
                imageLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expects drop to be set. It also decides the anonymous flag used when posting.
     */
    private void setUserCommentImage() {
        commentUserImage = (ImageView)findViewById(R.id.drop_detail_user_image);

        // The same anonymous rule as the drop header, worked out again for each drop shown; it is
        // sent with every comment this screen posts.
        anonymous = (drop_user_id == user_id && drop.getAnonymous()) || drop_user_id == -2;
        if (anonymous) {
            commentUserImage.setImageResource(R.drawable.anon);
        }

        if (!anonymous) {
            String userThumbUrl;
            // Uses the thumb of the user extra if there is one, otherwise the one stored in
            // preferences.
            if (user != null) {
                userThumbUrl = user.getThumb();
            } else {
                userThumbUrl = utils.getFromPreferencesString("user_thumb");
            }

            // With no thumb known, a profile request is made; its callback loads the image and
            // stores the URL, so later calls can use the stored value.
            if(userThumbUrl.length() == 0) {
                webService.userProfile(new GetUserProfileComplete(), "1");
            } else {
                BaseActivity.imageFetcher.loadImage(userThumbUrl, commentUserImage);
            }
        }
    }

    /**
     * On first load, shows the passed-in drop or fetches it by ID and then loads its details;
     * on later resumes only fetches newer comments.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (firstLoad) {
            showLoadingDialog();

            // A drop passed in through the intent lets the details be requested at once. Without
            // one, the drop is first fetched by ID.
            if (drop != null) {
                setUserCommentImage();
                webService.getDropDetails(this, (int) drop_id);

            } else {
                // Builds a "drops" request that accepts the v2 drop MIME type, carries the user
                // token, includes the related location and user, and filters by drop_id.
                IxterioREST.RequestBuilder builder = new IxterioREST.RequestBuilder("drops");
                builder.setAcceptHeader(Drop.MIME);
                builder.addUserToken().setRelatedObjects("location", "user");
                IxterioREST.Request request = builder.build();
                request.addParameter("drop_id", drop_id);
                request.setCompleteCallback(new IxterioService.RequestCompleteCallback() {
                    @Override
                    public void onComplete(NetworkResponse response) {
                        // When the result is not OK, the loading dialog is dismissed and the server's
                        // error, or a network one, is shown.
                        if (IxterioREST.resultOk(response)) {
                            Drop apiDrop = new Drop(response.getResponse());
                            // The ID and owner are taken from the response, which replaces
                            // whatever processIntent set.
                            DropDetail.this.drop_id = apiDrop.drop_id;
                            DropDetail.this.drop_user_id = (int)apiDrop.user_id;
                            // convert the v2 drop into the older models used by this screen
                            JSONObject dropJson = new JSONObject();
                            try {
                                // The creation date is written with BaseModel's UTC format, so
                                // APIDrop reads it the same way as any other drop JSON.
                                dropJson.put("created", BaseModel.dateFormatUTC.format(apiDrop.created));
                                dropJson.put("description", apiDrop.description);
                                dropJson.put("sentiment", apiDrop.sentiment);
                                dropJson.put("anonymous", apiDrop.anonymous);
                                dropJson.put("is_business", apiDrop.business);
                                dropJson.put("propped", apiDrop.propped ? 1 : 0);
                                dropJson.put("thumb", apiDrop.thumb_url);
                                dropJson.put("picture", apiDrop.picture_url);
                                DropDetail.this.drop = new APIDrop(dropJson);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Each conversion has its own try block, so a JSON failure in one
                            // still lets the others be built.
                            JSONObject locJson = new JSONObject();
                            try {
                                locJson.put("id", apiDrop.location_id);
                                locJson.put("name", apiDrop.location.name);
                                locJson.put("address", apiDrop.location.address);
                                locJson.put("city", apiDrop.location.city);
                                locJson.put("state", apiDrop.location.state);
                                locJson.put("drop_count", apiDrop.location.drop_count);
                                locJson.put("thumb", apiDrop.location.thumb_url);
                                DropDetail.this.location = new APILocation(locJson);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            JSONObject userJson = new JSONObject();
                            try {
                                userJson.put("id", apiDrop.user.user_id);
                                userJson.put("first_name", apiDrop.user.first_name);
                                // The last initial is stored under the last_name key.
                                userJson.put("last_name", apiDrop.user.last_initial);
                                userJson.put("thumb", apiDrop.user.thumb_url);
                                DropDetail.this.drop_user = new APIUserArray(userJson);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The headers are rebuilt here because processIntent ran before the
                            // drop, location and user existed.
                            addLocationHeader();
                            addDropHeader();

                            setUserCommentImage();
                            // From here the flow joins the direct path: the same details request
                            // and the same callback.
                            webService.getDropDetails(DropDetail.this, (int) DropDetail.this.drop_id);
                        } else {
                            // A null response leads to a null error passed to the shared error
                            // handler.
                            DropDetail.this.onErrorResponse(response == null ? null : APIError.isError(response.getResponse()));
                        }
                    }
                });
                // The request is handed to the inherited connection's executeOnBind.
                mConnection.executeOnBind(request);
            }
            // Cleared as soon as the requests start, not when they finish, so a resume before the
            // answer arrives takes the else branch; commentAdapter is still null there, so nothing
            // is requested twice.
            firstLoad = false;

            FlurryAgent.logEvent("View Drop Details");

        } else if (commentAdapter != null) {
            // Comments are refreshed only once the details have built the adapter. With no
            // comment ID yet, all comments are requested instead of only newer ones.
            if(idNewestComment > 0) {
                webService.getDropComments(this, (int) drop_id, idNewestComment , "newer");
            } else {
                webService.getDropComments(this, (int) drop_id);
            }
        }
    }

    /**
     * Builds a new adapter from the newest and oldest comment sets each time it is called, then
     * takes the newest comment ID from it as the cursor for later fetches.
     */
    @Override
    public void onDropDetailsCompleteListener(
            int drop_id,
            int total_props,
            int total_comments,
            SparseArray<APIUserArray> users,
            ArrayList<UserProp> props,
            SparseArray<DropComment> comments_newest,
            SparseArray<DropComment> comments_oldest
    ) {
        dismissLoadingDialog();

        commentAdapter = new DropCommentAdapter(DropDetail.this, total_comments, users, comments_newest, comments_oldest);
        commentList.setAdapter(commentAdapter);
        commentList.setOnItemClickListener(DropDetail.this);

        idNewestComment = commentAdapter.getNewestCommentId();
        totalDropProps = total_props;

        // Fills the props strip, which needs the drop header's views and the drop itself.
        addUserProps(props);

        if (commenting) {
            commenting = false;
            // Runs 250 ms later, after the adapter has been set, then focuses the box, forces the
            // keyboard up and scrolls to the drop cell.
            commentList.postDelayed(new Runnable() {

                @Override
                public void run() {
                    SigmaLogger.d(TAG, "commenting: show keyboard");
                    commentEditText.requestFocus();
                    keyboardManager.showSoftInput(commentEditText, InputMethodManager.SHOW_FORCED);
                    delayedScrollToDropCell();
                }
            }, 250);

        } else {
            delayedScrollToDropCell();
        }

        // Marks the drop's comments and props as viewed on a background thread.
        new SetDropActivityViewedTask().start();
    }

    /**
     * Reads user_id again from preferences into a local that hides the field of the same name.
     */
    private void addUserProps(List<UserProp> props) {

        int user_id = utils.getFromPreferencesInt("user_id");
        // The give-props button is enabled only when the viewer is not the drop's owner and the
        // drop's user ID is not -2. Level 1 shows that the drop is already propped.
        if (user_id != drop_user_id && drop_user_id != -2) {
            userGivePropsButton.setImageLevel(drop.isPropped() ? 1 : 0);
            userGivePropsButton.setEnabled(true);
            userGivePropsButton.setOnClickListener(new GivePropsClickListener());

        } else {
            userGivePropsButton.setImageLevel(0);
            userGivePropsButton.setEnabled(false);
        }

        // A null list leaves the strip as it is; only the button state above is updated.
        if (props != null) {
            userProppedImagesLayout.removeAllViews();

            int size = (int) getResources().getDimension(R.dimen.drop_detail_propped_image_size);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 4, 0, 0, 0);

            // Each image takes its size plus a left margin of a quarter of that size. For example,
            // size 40 gives a margin of 10 and widthOne 50; a 720 px screen minus an 80 dp button
            // at density 2 (160 px) leaves 560 px, so canShow is 11.
            int widthOne = size + (size / 4);

            int prop_button_width = (int) (80 * IxterioApp.displayMetrics.density);

            SigmaLogger.d(TAG, "prop button width: " + prop_button_width);

            int availableWidth = IxterioApp.displayMetrics.widthPixels - prop_button_width;

            int canShow = availableWidth / widthOne;

            // When there are more props than fit, one slot is given up for the "more" label. In
            // the example above, 15 props show 10 images; 8 props show all 8.
            if (props.size() > canShow) {
                canShow--;
                userProppedMoreCount.setVisibility(View.VISIBLE);
            } else {
                canShow = props.size();
                userProppedMoreCount.setVisibility(View.GONE);
            }

            for (int p = 0; p < canShow; p++) {
                View child = layoutInflater.inflate(R.layout.drop_detail_propped_user_image, null);
                ImageView circle = (ImageView)child.findViewById(R.id.drop_detail_user_prop_image);
                String url = props.get(p).getPictureUrl();

                // Props without a picture URL are skipped, so fewer images can appear than
                // canShow; the real number is read back from the child count.
                if (url.length() > 0) {
                    imageFetcher.loadImage(url, circle);
                    userProppedImagesLayout.addView(child, params);
                }
            }

            numPropImagesShowing = userProppedImagesLayout.getChildCount();

            if (numPropImagesShowing > 0) {
                // The remainder comes from the server total, not from the list size: 25 total with
                // 10 shown gives "+ 15 more".
                int more = totalDropProps - numPropImagesShowing;

                if (more > 0) {
                    userProppedMoreCount.setText("+ " + more + " more");
                    userProppedMoreCount.setVisibility(View.VISIBLE);
                }

                userProppedImagesLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Toggles the viewer's prop on the drop and rebuilds the strip from the props list the server
     * returns.
     */
    private class GivePropsClickListener implements OnClickListener, WebServiceAPI.OnSetPropCompleteListener {

        @Override
        public void onClick(View v) {
            boolean doProp = !drop.isPropped();

            // Sends the opposite of the current prop state, together with the number of images now
            // showing plus one.
            DropDetail.this.webService.userPropsSetProp(this, (int) drop_id, doProp, numPropImagesShowing + 1);
        }

        @Override
        public void onErrorResponse(APIError error) {
            DropDetail.this.onErrorResponse(error);
        }

        @Override
        public void onSetPropComplete(int drop_id, boolean propped, int total_props, List<UserProp> user_props) {
            // Updates the drop model and the total before redrawing, because addUserProps reads
            // both.
            drop.setPropState(propped);
            drop.setProppedCount(total_props);
            totalDropProps = total_props;
            addUserProps(user_props);
        }

    }

    /**
     * Adds the newer comments, moves the cursor to the new newest ID and marks them viewed.
     */
    @Override
    public void onDropCommentsComplete(List<DropComment> comments, List<APIUserArray> users, int total_comments, int num_pages) {
        commentAdapter.appendNewComments(comments, users);
        idNewestComment = commentAdapter.getNewestCommentId();
        new SetDropActivityViewedTask().start();
    }

    /**
     * Errors from the profile request are ignored, so the comment box image simply stays unset.
     */
    private class GetUserProfileComplete implements OnUserProfileCompleteListener {

        @Override
        public void onErrorResponse(APIError error) {
        }

        @Override
        public void onUserProfileComplete(APIUser user, ArrayList<APIDrop> dropArray, ArrayList<APILocation> locationArray, ArrayList<APIUserLocation> user_locations_array, ArrayList<APIUserLocation> favorite_locations_array) {
            // The returned profile only fills user and user_id when no user extra was given; the
            // thumb is loaded either way.
            if (DropDetail.this.user == null) {
                DropDetail.this.user = user;
                DropDetail.this.user_id = user.getID();
            }

            String thumbUrl = user.getThumb();

            if (thumbUrl.length() > 0) {
                BaseActivity.imageFetcher.loadImage(thumbUrl, commentUserImage);
                // Storing the thumb lets later calls of setUserCommentImage skip the profile
                // request.
                utils.saveToPreferences("user_thumb", thumbUrl);
            }
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // Opens the venue screen with the tab, the location ID and the caller, using the
            // reorder-to-front flag, and then closes this screen.
            case R.id.venue_details_listen:
                Intent venue = new Intent(this, VenueDetailsActivity.class);
                venue.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                venue.putExtra("active_tab", tabId);
                venue.putExtra("location_id", location.getID());
                venue.putExtra("caller", TAG);
                startActivity(venue);
                finish();
                break;

            case R.id.drop_detail_comment_text_field:
                // Tapping the box scrolls to the last comment when it is on screen, or to the drop
                // cell when the top row is on screen, so the keyboard does not hide what was being
                // read.
                if (lastCommentVisible) {
                    delayedScrollToLast();

                } else if (venueDetailsVisible) {
                    delayedScrollToDropCell();
                }
                break;

            case R.id.drop_detail_comment_submit:
                SigmaLogger.d(TAG, "POST Comment Clicked.");
                postNewDropComment();
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only gap rows react. The row's item ID is used as the cursor for fetching older comments
        // into the gap.
        if (view.getId() == R.id.drop_detail_list_gap) {

            // The flag blocks repeat taps while a gap request is in flight; it is reset when the
            // request answers.
            if (!loadingGapComments) {
                loadingGapComments = true;
                commentAdapter.showGapLoadingSpinner();
                webService.getDropComments(new FillCommentGapResponse(), (int) drop_id, (int) id, "older");
            }
        }
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int state) { }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With firstVisibleItem 3, visibleItemCount 5 and totalItemCount 8, the bottom position is
        // 8, so the last row counts as visible. venueDetailsVisible means row 0 is at the top.
        int posBottomVisibleComment = firstVisibleItem + visibleItemCount;
        lastCommentVisible = posBottomVisibleComment == totalItemCount;
        venueDetailsVisible = firstVisibleItem == 0;
    }

    /**
     * Enables posting only for 1 to 140 characters after trimming: "   " counts as 0 and keeps the
     * button off, and so do 141 characters.
     */
    private class CommentBoxWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String comment = commentEditText.getText().toString().trim();
            int len = comment.length();
            commentPostButton.setEnabled(len > 0 && len <= 140);
        }

        @Override
        public void afterTextChanged(Editable s) { }

    }

    /**
     * Both outcomes clear loadingGapComments, so another gap tap works after an error.
     */
    private class FillCommentGapResponse implements OnDropCommentsCompleteListener {

        @Override
        public void onErrorResponse(APIError error) {
            loadingGapComments = false;
            DropDetail.this.onErrorResponse(error);
        }

        @Override
        public void onDropCommentsComplete(List<DropComment> comments, List<APIUserArray> users, int total_comments, int num_pages) {
            loadingGapComments = false;
            commentAdapter.addGapComments(comments, users);
        }
    }

    /**
     * After 250 ms, smoothly scrolls to the last list row, at index count - 1.
     */
    private void delayedScrollToLast() {
        commentList.postDelayed(new Runnable() {

            @Override
            public void run() {
                commentList.smoothScrollToPosition(commentList.getCount() - 1);
                SigmaLogger.i(TAG, "scrolled to last");
            }
        }, 250);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void delayedScrollToDropCell() {
        commentList.postDelayed(new Runnable() {

            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    commentList.smoothScrollToPositionFromTop(1, headerHeight, 333);

                } else {
                    commentList.smoothScrollToPosition(commentList.getCount() - 1, 1);
                }
            }
        }, 250);
    }

    /**
     * Checks the trimmed length again, then posts through the callback onDropCommentCreated, which
     * dismisses the loading dialog shown here.
     */
    private void postNewDropComment() {
        String comment = commentEditText.getText().toString();
        int length = comment.trim().length();

        // The same trimmed length as the button rule.
        if (length == 0 || length > 140) {
            SigmaLogger.w(TAG, "can't submit comment: length zero or over 140 chars");

        } else {
            // When a best location is available, its latitude, longitude and accuracy are sent
            // with the comment; otherwise the shorter call is used.
            Location location = LocationAwareness.getBestLocation();

            if (location != null) {
                // The comment is sent as typed, without trimming; trimming only applies to the
                // length check.
                webService.postNewDropComment(this, (int) drop_id, comment, anonymous, idNewestComment, location.getLatitude(), location.getLongitude(), location.getAccuracy());
            } else {
                webService.postNewDropComment(this, (int) drop_id, comment, anonymous, idNewestComment);
            }

            keyboardManager.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
            showLoadingDialog();
        }
    }

    /**
     * Marks the drop's comments and then its props as viewed, off the UI thread. It is started
     * after the details arrive and after each fetch of newer comments.
     */
    private class SetDropActivityViewedTask extends Thread {

        @Override
        public void run() {
            DropComment.setViewedForDrop(DropDetail.this, (int) drop_id);

            UserProp.setViewedForDrop(DropDetail.this, (int) drop_id);
        }
    }

    @Override
    public void onDropCommentCreated(int total_comments, List<APIUserArray> users, List<DropComment> comments) {
        dismissLoadingDialog();
        commentEditText.setText("");
        commentAdapter.appendNewComments(comments, users);
        idNewestComment = commentAdapter.getNewestCommentId();
        delayedScrollToLast();
    }

}
