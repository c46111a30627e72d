/*
 * Shows a list of drops as rows, each with a venue header, user and venue thumbnails, a
 * description, the drop's age, its distance, and prop and comment counts. Drops, users and
 * locations are held in SparseArrays keyed by id and filled through the set and append methods,
 * and getView joins each drop to its location and user by id. getView points shared view fields at
 * the row being drawn, and the private set helpers then write into those fields, so they only work
 * during a getView pass. Click listeners open the detail, venue or image screens and record the
 * drop id, which getLastClickedDropPosition turns back into a row position; the props button sends
 * a toggle through WebServiceAPI and updates the drop when the reply arrives. setDropList calls
 * clear, which also empties users and locations, so users and locations must be set after the
 * drops.
 */
package com.ixterio.view.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixterio.activity.BaseActivity;
import com.ixterio.activity.DropDetail;
import com.ixterio.activity.ImageViewActivity;
import com.ixterio.activity.VenueDetailsActivity;
import com.ixterio.client.R;
import com.ixterio.model.APIDrop;
import com.ixterio.model.APIError;
import com.ixterio.model.APILocation;
import com.ixterio.model.APIUser;
import com.ixterio.model.APIUserArray;
import com.ixterio.model.DropComment;
import com.ixterio.model.UserProp;
import com.ixterio.service.ixterio.WebServiceAPI;
import com.ixterio.tools.SigmaLogger;
import com.ixterio.tools.Utils;
import com.ixterio.view.widget.CircleImageView;
import com.flurry.android.FlurryAgent;
import com.qualafen.async_image_cache.ImageFetcher;
import com.qualafen.utils.LocationAwareness;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The adapter's items are the drops in display order; dropArray indexes the same drops by id, and
 * appendToDropList and clear keep the two in step.
 */
public class FeedListAdapter extends ArrayAdapter<APIDrop>
{

	public static final String TAG = "FeedListAdapter";

	public static final String UTC_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Number of milliseconds in a minute.
	 */
	public static final int MILLISECONDS_IN_MINUTE = 60000;
	/**
	 * getMinutesSinceDrop returns this when the time check is off; 1000 is not below 10, so such
	 * drops always get the normal time color.
	 */
	public static final int DEFAULT_TIME_SINCE_DROP = 1000;

	/**
	 * getMinutesSinceDrop computes the real elapsed minutes only when this is 1; with any other
	 * value no drop's time is ever shown in the recent color.
	 */
	private int								redColorParam;

	private LayoutInflater					inflater			= null;
	private Resources						resources			= null;

	/**
	 * Map {@link APIDrop} id to {@link APIDrop}
	 */
	private SparseArray<APIDrop>			dropArray			= new SparseArray<APIDrop>();
	/**
	 * Map {@link APIUserArray} id to {@link APIUserArray}
	 */
	private SparseArray<APIUserArray>		userArray			= new SparseArray<APIUserArray>();
	/**
	 * Map {@link APILocation} id to {@link APILocation}
	 */
	private SparseArray<APILocation>		locationArray		= new SparseArray<APILocation>();

	/**
	 * Id of the drop whose row, photo or venue header was tapped last; 0 means none, because
	 * getLastClickedDropPosition only looks it up when it is greater than 0.
	 */
	private int								lastDropClickedId;
	/**
	 * External reference to the current user, set through setUser
	 */
	private APIUser							user;
	/**
	 * true if the location header is shown on each drop
	 */
	private boolean							displayLocationHeader	= true;
	/**
	 * true if the secondary image view is shown on each drop
	 */
	private boolean							displaySecondaryImage	= true;

	private BaseActivity					activity;
	/**
	 * Passed unchanged as the "active_tab" extra to the drop detail and venue screens.
	 */
	private int								tabId;

	/**
	 * These views belong to the row being bound; getView reassigns all of them on every call, and
	 * the helpers below write into whichever row was bound last.
	 */
	private CircleImageView					thumbImageMain;
	private CircleImageView					thumbImageSecondary;
	private ImageView						businessLabel;
	private TextView						userTextView;
	private TextView						locationAddressTextView;
	private RelativeLayout					dropImageLayout;
	private ImageView						dropImageView;
	private ImageView						sentimentImageView;
	private TextView						titleTextView;
	private TextView						descriptionTextView;
	private TextView						timeTextView;
	private TextView						distanceTextView;
	private TextView						numPropsTextView;
	private ImageView						givePropsButton;
	private ImageView						commentButton;
	private TextView						commentCount;

	/**
	 * Pixel sizes from dimension resources, truncated to int, set on the shared fetchers before
	 * each avatar or venue load.
	 */
	private int								thumbSizeMain;
	private int								thumbSizeSecondary;

	private WebServiceAPI					webServiceAPI;

	private ImageFetcher					dropImageThumbFetcher;

	/**
	 * Read once in the constructor; distances use this fix for the adapter's whole life and are
	 * hidden if it was null.
	 */
	private Location						userLocation;
	private double							userLatitude;
	private double							userLongitude;

	private SimpleDateFormat				utcFormatter		= new SimpleDateFormat(UTC_DATE_FORMAT, Locale.US);
	private Calendar						gmtCalendar			= Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	private Calendar						calendar			= Calendar.getInstance();

	/**
	 * The current user's id from preferences; drops posted by this user can't be propped from the
	 * list.
	 */
	private int								userId;
	private Utils							utils;

	private Comparator<APIDrop>				sortDescendingDropId;
	private int								textColorTimeNormal;
	private int								textColorTimeRecent;

	/**
	 * The layout and text id passed to super go unused in practice, because getView inflates and
	 * binds the row itself.
	 */
	public FeedListAdapter(BaseActivity activity, int redColorParam, int tabId)
	{
		super(activity, R.layout.my_feed_list_item, R.id.my_feed_list_description);

		utils = new Utils(activity);

		resources = activity.getResources();
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.redColorParam = redColorParam;

		this.activity = activity;
		this.tabId = tabId;

		userId = utils.getFromPreferencesInt("user_id");

		webServiceAPI = new WebServiceAPI();

		userLocation = LocationAwareness.getBestLocation();
		if (userLocation != null)
		{
			userLatitude = userLocation.getLatitude();
			userLongitude = userLocation.getLongitude();
		}

		Resources res = activity.getResources();

		// Subtracting the ids puts larger ids first: for ids 5 and 9, compare(5, 9) = 9 - 5 = 4,
		// so 9 sorts ahead of 5.
		sortDescendingDropId = new Comparator<APIDrop>()
		{
			@Override
			public int compare(APIDrop lhs, APIDrop rhs)
			{
				return rhs.getID() - lhs.getID();
			}
		};

		thumbSizeMain = (int) res.getDimension(R.dimen.drop_cell_main_image_size);
		thumbSizeSecondary = (int) res.getDimension(R.dimen.drop_cell_secondary_image_size);
		SigmaLogger.d(TAG, "thumb main size: " + thumbSizeMain);
		SigmaLogger.d(TAG, "thumb 2nd size: " + thumbSizeSecondary);

		// The formatter reads and writes times in UTC, not in the device's zone.
		utcFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		textColorTimeNormal = activity.getResources().getColor(R.color.drop_list_time_normal);
		textColorTimeRecent = activity.getResources().getColor(R.color.drop_list_time_recent);

		int dropImageThumbWidth = (int) res.getDimension(R.dimen.drop_cell_image_thumb_width);
		int dropImageThumbHeight = (int) res.getDimension(R.dimen.drop_cell_image_thumb_height);

		// A separate fetcher for drop photo thumbnails, with its own cache and a fixed width and
		// height; avatars and venue thumbnails use the fetchers held in BaseActivity.
		dropImageThumbFetcher = new ImageFetcher(activity);
		dropImageThumbFetcher.addImageCache(activity);
		dropImageThumbFetcher.setImageSize(dropImageThumbWidth, dropImageThumbHeight);
	}

	/**
	 * @param display true to display the location name and address on top of
	 *            each drop, false to hide
	 */
	public void setDisplayLocationHeader(boolean display)
	{
		displayLocationHeader = display;
	}

	/**
	 * @param display true to display the small circular image on each drop
	 */
	public void setDisplaySecondaryImage(boolean display)
	{
		displaySecondaryImage = display;
	}

	/**
	 * ArrayAdapter.sort reorders the items only; dropArray needs no change because it is keyed by
	 * id.
	 */
	public void sortNewestFirst()
	{
		sort(sortDescendingDropId);
	}

	/**
	 * Returns the drop id, not the position, so an id stays with its drop after sorting or
	 * insertion.
	 */
	@Override
	public long getItemId(int position)
	{
		return getItem(position).getID();
	}

	/**
	 * Looks the drop up by id in dropArray and gives null for an unknown id; the long is cast to
	 * int to match the keys.
	 */
	public APIDrop getItemById(long id)
	{
		return dropArray.get((int) id);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (convertView == null)
		{
			view = inflater.inflate(R.layout.my_feed_list_item, null);
		}

		final APIDrop drop = getItem(position);
		final APILocation location = locationArray.get(drop.getLocationID());

		view.setOnClickListener(new DropDetailsClickListener(drop, location, false));

		dropImageLayout = (RelativeLayout) view.findViewById(R.id.my_feed_list_image_form);
		businessLabel = (ImageView) view.findViewById(R.id.image_business_label);

		thumbImageMain = (CircleImageView) view.findViewById(R.id.my_feed_list_main_photo);
		thumbImageSecondary = (CircleImageView) view.findViewById(R.id.my_feed_list_secondary_photo);
		titleTextView = (TextView) view.findViewById(R.id.my_feed_list_name);
		locationAddressTextView = (TextView) view.findViewById(R.id.my_feed_list_location_address);
		distanceTextView = (TextView) view.findViewById(R.id.drop_distance);
		descriptionTextView = (TextView) view.findViewById(R.id.my_feed_list_description);
		userTextView = (TextView) view.findViewById(R.id.my_feed_list_user);
		timeTextView = (TextView) view.findViewById(R.id.my_feed_list_time);
		sentimentImageView = (ImageView) view.findViewById(R.id.my_feed_list_sentiment);
		dropImageView = (ImageView) view.findViewById(R.id.my_feed_list_image);

		numPropsTextView = (TextView) view.findViewById(R.id.prop_count);
		givePropsButton = (ImageView) view.findViewById(R.id.give_props_button);


		commentButton = (ImageView) view.findViewById(R.id.comment_button);
		commentCount = (TextView) view.findViewById(R.id.comment_count);

		// The minutes are worked out first; the coloring step reads only that number.
		final long timeSinceDropInMinutes = getMinutesSinceDrop(drop);
		initializeViewsBasedOnDropTime(timeSinceDropInMinutes);

		setBusiness(drop.isBusiness());
		// The image level is the sentiment plus one, which picks the matching level of the
		// sentiment drawable.
		sentimentImageView.setImageLevel(drop.getSentiment() + 1);
		setDropUserText(drop);

		// location is null if its id was never added through setLocationList or
		// appendToLocationList; the header is then left out.
		if (displayLocationHeader && location != null)
		{
			setLocationDisplayInformation(location);
			
			View location_header = view.findViewById(R.id.drop_item_header);
			location_header.setVisibility(View.VISIBLE);
			location_header.setOnClickListener(new VenueDetailsClickListener(drop.getLocationID(), drop.getID()));
		}
		else
		{
			view.findViewById(R.id.drop_item_header).setVisibility(View.GONE);
		}

		setImage(location, drop);
		descriptionTextView.setText(drop.getDescription());

		setDropImageIfOneExists(drop);

		String timestamp = Utils.makeLocalTimestamp(drop.getCreated());
		timeTextView.setText(timestamp);

		setDropDistance(drop, location);

		// Props can be given only on a drop posted by someone else whose user id is not -2;
		// otherwise the button shows level 0 and is disabled.
		if (drop.getUserID() != userId && drop.getUserID() != -2)
		{
			givePropsButton.setImageLevel(drop.isPropped() ? 1 : 0);
			givePropsButton.setEnabled(true);

			givePropsButton.setOnClickListener(new GivePropsClickListener(position));
			// The count view goes on the button's tag so GivePropsClickListener.onClick can update
			// the number without finding the view again.
			givePropsButton.setTag(numPropsTextView);
		}
		else
		{
			givePropsButton.setImageLevel(0);
			givePropsButton.setEnabled(false);
		}

		int prop_count = drop.getProppedCount();
		// getQuantityString picks the plural form for the count and fills the number in, so a
		// count of 1 uses the singular text.
		numPropsTextView.setText(resources.getQuantityString(R.plurals.prop_count, prop_count, prop_count));

		// Any unread props for this drop show the count in the recent color; the comment count
		// below follows the same rule.
		int unreadProps = UserProp.getUnreadForDrop(activity, drop.getID());
		if (unreadProps > 0)
		{
			numPropsTextView.setTextColor(textColorTimeRecent);
		}
		else
		{
			numPropsTextView.setTextColor(textColorTimeNormal);
		}

		int comment_count = drop.getCommentCount();
		commentCount.setText(resources.getQuantityString(R.plurals.comment_count, comment_count, comment_count));

		int unreadComments = DropComment.getUnreadForDrop(activity, drop.getID());
		if (unreadComments > 0)
		{
			commentCount.setTextColor(textColorTimeRecent);
		}
		else
		{
			commentCount.setTextColor(textColorTimeNormal);
		}

		// Opens the same detail screen as a row tap, but with commenting set to true.
		commentButton.setOnClickListener(new DropDetailsClickListener(drop, location, true));

		return view;
	}

	private void setDropImageIfOneExists(final APIDrop drop)
	{
		final String thumbUrl = drop.getThumb();
		final String fullPicUrl = drop.getPicture();

		// With no thumbnail the whole photo area is hidden, so a recycled row does not keep
		// showing the previous drop's photo.
		if (!thumbUrl.equals(""))
		{
			dropImageLayout.setVisibility(View.VISIBLE);
			// The full-size URL is kept on the tag; the click handler uses its own captured copy
			// to open ImageViewActivity.
			dropImageView.setTag(fullPicUrl);
			dropImageThumbFetcher.loadImage(thumbUrl, dropImageView);

			final int drop_id = drop.getID();
			dropImageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(activity, ImageViewActivity.class);
					intent.putExtra("url", fullPicUrl);

					activity.startActivity(intent);

					lastDropClickedId = drop_id;
				}
			});
		}
		else
		{
			dropImageLayout.setVisibility(View.GONE);
		}
	}

	private void setLocationDisplayInformation(APILocation location)
	{
		// The venue name fills the title; the address line is hidden when Utils.getAddress gives
		// an empty string.
		titleTextView.setText(location.getName());
		String str = Utils.getAddress(location.getAddress(), location.getCity(), location.getState());
		if (!str.equals(""))
		{
			locationAddressTextView.setText(str);
			locationAddressTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			locationAddressTextView.setVisibility(View.GONE);
		}
	}

	private void setBusiness(boolean business)
	{
		// Business drops hide the secondary thumbnail, use the business border and show the label;
		// setImage runs later and hides the secondary image again when displaySecondaryImage is
		// false.
		if (business)
		{
			thumbImageSecondary.setVisibility(View.GONE);
			thumbImageMain.setBorderDrawable(R.drawable.image_border_business_feed_main);
			businessLabel.setVisibility(View.VISIBLE);
		}
		else
		{
			thumbImageSecondary.setVisibility(View.VISIBLE);
			thumbImageMain.setBorderDrawable(R.drawable.image_border_feed_main);
			businessLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * Set the main and secondary thumbnail images from the location and the
	 * drop's user
	 * 
	 * @param location The location to get the image from
	 * @param drop The drop being displayed
	 */
	private void setImage(final APILocation location, final APIDrop drop)
	{
		String imgUrl = "";

		// With secondary images on, the main thumbnail is always the venue's and the secondary is
		// the poster's; with them off, the main one is the venue's for business drops, the anon
		// drawable for anonymous drops, and otherwise the poster's.
		if (displaySecondaryImage)
		{
			imgUrl = location != null ? location.getThumb() : "";

			if (drop.getAnonymous())
			{
				thumbImageSecondary.setImageResource(R.drawable.anon);
			}
			else
			{
				// The poster is looked up in userArray first, then falls back to the user given to
				// setUser.
				APIUserArray user = userArray.get(drop.getUserID());

				String secondaryUrl = "";
				if (user != null)
				{
					secondaryUrl = user.getThumb();
				}
				else if (this.user != null)
				{
					secondaryUrl = this.user.getThumb();
				}

				if (secondaryUrl.length() > 0)
				{
					BaseActivity.imageFetcherSmall.setImageSize(thumbSizeSecondary);
					BaseActivity.imageFetcherSmall.loadImage(secondaryUrl, thumbImageSecondary);
				}
			}
		}
		else
		{
			thumbImageSecondary.setVisibility(View.GONE);

			if (drop.isBusiness())
			{
				imgUrl = location != null ? location.getThumb() : "";
			}
			else
			{
				if (drop.getAnonymous())
				{
					thumbImageMain.setImageResource(R.drawable.anon);
				}
				else
				{
					APIUserArray user = userArray.get(drop.getUserID());

					if (user != null)
					{
						imgUrl = user.getThumb();
					}
				}
			}
		}

		// An empty URL starts no load, so the main thumbnail keeps whatever it already showed.
		if (imgUrl.length() > 0)
		{
			BaseActivity.imageFetcher.setImageSize(thumbSizeMain);
			BaseActivity.imageFetcher.loadImage(imgUrl, thumbImageMain);
		}
	}

	private void setDropUserText(APIDrop drop)
	{
		// Anonymous drops and drops with user id -2 show the anonymous label, unless they are
		// business drops, whose user line is hidden.
		if (drop.getAnonymous() || drop.getUserID() == -2)
		{
			if (drop.isBusiness())
			{
				userTextView.setVisibility(View.GONE);
			}
			else
			{
				userTextView.setText(R.string.user_anonymous);
				userTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			final APIUserArray user = userArray.get(drop.getUserID());

			if (user != null)
			{
				// The name is shown as first name plus last initial, e.g. "Ann L.", or the first
				// name alone when there is no last name.
				userTextView.setText(user.getFirstNameLastInitial());
			}
			else if (this.user != null)
			{
				userTextView.setText(this.user.getFirstNameLastInitial());
			}
			else
			{
				userTextView.setText("");
			}

			userTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Below 10 minutes the time uses the recent color: 9 gives the recent color and 10 the normal
	 * one.
	 */
	private void initializeViewsBasedOnDropTime(long timeSinceDropInMinutes)
	{
		int colorText = textColorTimeNormal;

		// Red if we have valid time and its less than 10 minutes
		if (timeSinceDropInMinutes < 10)
		{
			colorText = textColorTimeRecent;
		}

		timeTextView.setTextColor(colorText);
	}

	/**
	 * Elapsed minutes are whole minutes by integer division: a drop created 7.5 minutes ago gives
	 * 450000 / 60000 = 7, which is recent.
	 */
	private long getMinutesSinceDrop(APIDrop drop)
	{
		long timeSinceDrop = DEFAULT_TIME_SINCE_DROP;

		if (redColorParam == 1)
		{
			String createdDate = drop.getCreated();
			Date created = Utils.convertUTCTimeToLocale(createdDate);
			long msElapsed = System.currentTimeMillis() - created.getTime();
			timeSinceDrop = msElapsed / MILLISECONDS_IN_MINUTE;
		}
		return timeSinceDrop;
	}

	/**
	 * The distance runs from the location captured in the constructor to the venue; it is hidden
	 * without either one.
	 */
	private void setDropDistance(APIDrop drop, APILocation location)
	{
		if (userLocation != null && location != null)
		{

			double miles = Utils.getDistance(userLatitude, userLongitude, location.getLat(), location.getLng());
			// A distance of zero or less is hidden; INVISIBLE keeps the view's space in the
			// layout.
			if (miles > 0)
			{
				// 0.189394 mi times 5280 is about 1000 ft, the point where feet give way to miles.
				// Examples: 0.1 gives "528 ft", 3.456 gives "3.46 mi", 45.67 gives "45.7 mi",
				// 250.9 gives "250 mi".
				if (miles < 0.189394)
				{
					distanceTextView.setText(String.format("%d ft", (int) (miles * 5280)));
				}
				else if (miles < 10)
				{
					distanceTextView.setText(String.format("%.2f mi", miles));
				}
				else if (miles < 100)
				{
					distanceTextView.setText(String.format("%.1f mi", miles));
				}
				else if (miles < 10000)
				{
					distanceTextView.setText(String.format("%d mi", (int) miles));
				}
				else
				{
					distanceTextView.setText("10000+ mi");
				}

				distanceTextView.setVisibility(View.VISIBLE);
			}
			else
			{
				distanceTextView.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			distanceTextView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Gives 0 when no click is recorded or the drop is no longer in dropArray; otherwise gives the
	 * drop's current index from getPosition.
	 */
	public int getLastClickedDropPosition()
	{
		int position = 0;
		if (lastDropClickedId > 0)
		{
			APIDrop drop = dropArray.get(lastDropClickedId);
			if (drop != null)
			{
				SigmaLogger.d(TAG, "last drop clicked [" + drop.getID() + "]: " + drop.getDescription());
				position = getPosition(drop);
			}
		}

		return position;
	}

	/**
	 * Used as the fallback user for thumbnails, names and the detail intent when a drop's poster
	 * is not in userArray.
	 */
	public void setUser(APIUser user)
	{
		this.user = user;
	}

	/**
	 * The clear override also empties the user and location maps, so setUserList and
	 * setLocationList must be called after this.
	 */
	public void setDropList(ArrayList<APIDrop> dropList)
	{
		clear();
		dropArray.clear();
		appendToDropList(dropList);
	}

	/**
	 * A new id is added at the end; an id already present is swapped in place at the same index.
	 * For example, drop 7 at index 2 replaced by a newer copy stays at index 2. A repeated id
	 * within one list ends with its last copy.
	 */
	public void appendToDropList(List<APIDrop> dropList)
	{
		if (dropList != null)
		{
			for (APIDrop drop : dropList)
			{
				APIDrop existing = dropArray.get(drop.getID());
				if (existing == null)
				{
					add(drop);
				}
				else
				{
					int index = getPosition(existing);
					remove(existing);
					insert(drop, index);
				}
				dropArray.put(drop.getID(), drop);
			}
		}
	}

	/**
	 * Replaces all users; drops and locations stay as they are. A repeated id keeps its last
	 * entry.
	 */
	public void setUserList(ArrayList<APIUserArray> userList)
	{
		userArray.clear();
		appendToUserList(userList);
	}

	public void appendToUserList(List<APIUserArray> userList)
	{
		if (userList != null)
		{
			for (APIUserArray user : userList)
			{
				userArray.put(user.getID(), user);
			}
		}
	}

	public APILocation getLocation(int locationId)
	{
		return locationArray.get(locationId);
	}

	public void setLocationList(ArrayList<APILocation> locationList)
	{
		locationArray.clear();
		appendToLocationList(locationList);
	}

	public void appendToLocationList(List<APILocation> locationList)
	{
		if (locationList != null)
		{
			for (APILocation loc : locationList)
			{
				locationArray.put(loc.getID(), loc);
			}
		}
	}

	/**
	 * Empties the items and all three id maps, then notifies so the list redraws empty.
	 */
	@Override
	public void clear()
	{
		dropArray.clear();
		locationArray.clear();
		userArray.clear();
		super.clear();
		notifyDataSetChanged();
	}

	/**
	 * The position is turned into a drop id when the listener is made, so the right drop is used
	 * even if rows move before the tap.
	 */
	private class GivePropsClickListener implements View.OnClickListener, WebServiceAPI.OnSetPropCompleteListener
	{
		private int			dropId;
		private int			dropUserId;
		private int			dropPropCount;

		private TextView	numPropsText;

		private ImageView	propButton;

		public GivePropsClickListener(int position)
		{
			this.dropId = (int) getItemId(position);
		}

		/**
		 * Updates the screen at once, before the server answers: a drop not yet propped with 4
		 * props shows as propped with 5. The button stays disabled until the reply comes.
		 */
		@Override
		public void onClick(View view)
		{
			APIDrop drop = dropArray.get(dropId);
			dropUserId = drop.getUserID();
			dropPropCount = drop.getProppedCount();

			boolean propped = !drop.isPropped();
			int count = dropPropCount + (propped ? 1 : -1);

			SigmaLogger.d(TAG, "Prop Toggle Drop ID: " + dropId + ", Prop: " + propped + " Count After: " + count);

			numPropsText = (TextView) view.getTag();
			numPropsText.setText(resources.getQuantityString(R.plurals.prop_count, count, count));

			propButton = (ImageView) view;
			propButton.setImageLevel(propped ? 1 : 0);
			propButton.setEnabled(false);

			drop.setPropRequestInProgress = true;

			// The request returns through onSetPropComplete or onErrorResponse on this same
			// listener.
			webServiceAPI.userPropsSetProp(this, drop.getID(), propped);

			FlurryAgent.logEvent("Drop Toggle Propped");
		}

		@Override
		public void onErrorResponse(APIError error)
		{
			// Errors go to the hosting activity's handler.
			activity.onErrorResponse(error);
		}

		/**
		 * Uses the reply's drop_id when it is positive, else the stored id. It writes the server's
		 * total and state into the drop and re-enables the button unless drop_id is -2 or lower;
		 * notifyDataSetChanged then redraws the rows from the updated drop.
		 */
		@Override
		public void onSetPropComplete(int drop_id, boolean propped, int total_props, List<UserProp> user_props)
		{
			SigmaLogger.d(TAG, "Prop Toggle Complete: " + drop_id + ", Propped: " + propped);

			APIDrop drop;

			if (drop_id > 0)
			{
				drop = dropArray.get(drop_id);
			}
			else
			{
				drop = dropArray.get(dropId);
			}

			if (drop != null)
			{
				drop.setPropRequestInProgress = false;
				drop.setPropState(propped);

				drop.setProppedCount(total_props);

				// propButton is the view saved by this listener's last onClick.
				propButton.setImageLevel(propped ? 1 : 0);
				if (drop_id > -2)
				{
					propButton.setEnabled(true);
				}

				SigmaLogger.d(TAG, "Drop Updated Propped: " + propped);
			}
			else
			{
				SigmaLogger.w(TAG, "Couldn't get drop to set prop state!");
			}

			notifyDataSetChanged();
		}
	}
	
	/**
	 * Opens the venue screen for the drop's location and records the drop as the last one tapped.
	 */
	private class VenueDetailsClickListener implements View.OnClickListener
	{
		int location_id;
		int drop_id;
		
		public VenueDetailsClickListener(int location_id, int drop_id)
		{
			this.location_id = location_id;
			this.drop_id = drop_id;
		}
		
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(activity, VenueDetailsActivity.class);
			intent.putExtra("active_tab", tabId);
			intent.putExtra("location_id", this.location_id);
			
			activity.startActivity(intent);
			lastDropClickedId = this.drop_id;
		}
	}

	/**
	 * Holds the drop and location as they were when the row was bound; the location may be null
	 * when its id was never loaded.
	 */
	private class DropDetailsClickListener implements View.OnClickListener
	{
		APIDrop drop;
		APILocation location;
		boolean comment;

		public DropDetailsClickListener(APIDrop drop, APILocation location, boolean comment)
		{
			this.drop = drop;
			this.location = location;
			this.comment = comment;
		}

		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(activity, DropDetail.class);
			// CLEAR_TOP brings back an existing DropDetail on the task stack instead of stacking
			// another one above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("active_tab", tabId);
			intent.putExtra("drop_id", drop.getID());
			intent.putExtra("drop", drop);

			intent.putExtra("location", location);
			intent.putExtra("commenting", comment);

			int user_id = drop.getUserID();
			intent.putExtra("user_id", user_id);

			// The current user and the poster are added only when they are known, so DropDetail
			// must handle either extra being missing.
			if (user != null)
			{
				intent.putExtra("user", user);
			}

			APIUserArray drop_user = userArray.get(drop.getUserID());

			if (drop_user != null)
			{
				intent.putExtra("drop_user", drop_user);
			}
			else
			{
				SigmaLogger.w(TAG, "user == null, cannot put in drop detail intent");
			}

			activity.startActivity(intent);

			lastDropClickedId = drop.getID();
		}
	}

}
