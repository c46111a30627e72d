/*
 * Shows the locations the user listens to, sorted by name, and opens venue details when a row is
 * tapped. addLocations indexes location details by ID and user entries by location ID in two
 * SparseArrays, then rebuilds the adapter's items from the user entries. getView looks each row's
 * details up by that location ID, so every user entry needs a matching location passed in. clear
 * empties the items and both maps.
 */
package com.ixterio.view.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixterio.activity.BaseActivity;
import com.ixterio.activity.VenueDetailsActivity;
import com.ixterio.client.R;
import com.ixterio.model.APILocation;
import com.ixterio.model.APIUserLocation;
import com.ixterio.tools.Utils;

import java.util.ArrayList;
import java.util.Comparator;

public class PlacesListeningListAdapter extends ArrayAdapter<APIUserLocation> {
	public static final String TAG = "PlacesListeningListAdapter";
	public static final String UTC_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private LayoutInflater inflater;
	private SparseArray<APIUserLocation> placesListening = new SparseArray<APIUserLocation>();
	private SparseArray<APILocation> locationsList = new SparseArray<APILocation>();
	private LocationAlphaComparator alphaSorter;
	private Context context;

	public PlacesListeningListAdapter(FragmentActivity activity) {
		super(activity, R.layout.find_list_item, R.id.find_list_item_description);

		context = activity;
		inflater = LayoutInflater.from(activity);
		alphaSorter = new LocationAlphaComparator();
	}

	/**
	 * A row's id is its location ID rather than its position, so it stays the same after sorting.
	 */
	@Override
	public long getItemId(int position) {
		return getItem(position).getLocationID();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (convertView == null) {
			view = inflater.inflate(R.layout.find_list_item, null);
		}

		TextView dropsTextView = (TextView) view.findViewById(R.id.find_list_item_drops);
		TextView nameTextView = (TextView) view.findViewById(R.id.find_list_item_name);
		TextView locationAddressTextView = (TextView) view.findViewById(R.id.find_list_item_location_address);
		TextView locationTextView = (TextView) view.findViewById(R.id.find_list_item_location);
		TextView descriptionTextView = (TextView) view.findViewById(R.id.find_list_item_description);
		TextView lastDroppedTextView = (TextView) view.findViewById(R.id.find_list_item_last_dropped);
		ImageView findLogoImageView = (ImageView) view.findViewById(R.id.find_list_item_logo);	

		APIUserLocation userLoc = getItem(position);

		// With no drops by this user the description says so, also in a recycled row.
		if (userLoc.getUserDropCount() != 0) {
			descriptionTextView.setText("You've dropped here (" + userLoc.getUserDropCount() + ") times");

			// An empty timestamp string hides the last-dropped line instead of showing the bare
			// label.
			String lastDropped =  Utils.makeLocalTimestamp(userLoc.getLastDropCreated());
			if (!lastDropped.equals("")) {
				lastDroppedTextView.setText("Last Dropped: " + lastDropped);
				lastDroppedTextView.setVisibility(View.VISIBLE);
			} else {
				lastDroppedTextView.setVisibility(View.GONE);
			}
		} else {
			descriptionTextView.setText(R.string.find_you_have_not);
			lastDroppedTextView.setVisibility(View.GONE);
		}

		nameTextView.setText(userLoc.getLocationName());

		// Details come from the map filled by addLocations, keyed by the same location ID as the
		// user entry.
		final APILocation loc = locationsList.get(userLoc.getLocationID());
		String addressString = Utils.getAddress("", loc.getCity(), loc.getState());
		locationTextView.setText(addressString);
		dropsTextView.setText(Integer.toString(loc.getDropCount()) + " Drops");

		if (!loc.getAddress().equals("")) {
			locationAddressTextView.setText(loc.getAddress());
			locationAddressTextView.setVisibility(View.VISIBLE);
		} else {
			locationAddressTextView.setVisibility(View.GONE);
		}

		String imgUrl = loc.getThumb();
		findLogoImageView.setTag(imgUrl);
		BaseActivity.imageFetcher.loadImage(imgUrl, findLogoImageView);

		// Setting a new listener on each bind replaces the one a recycled view had, so a tap
		// always opens this row's location.
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, VenueDetailsActivity.class);
				// The extras carry the tab to open and the location's ID for the details screen.
				i.putExtra("active_tab", 5);
				i.putExtra("location_id", loc.getID());
				context.startActivity(i);
			}
		});

		return view;
	}

	public void addLocations(ArrayList<APIUserLocation> userLocationList, ArrayList<APILocation> locationsList) {
		// Index these by ID so we can pull them from a sparsearray
		for (APILocation loc : locationsList) {
			// SparseArray.append replaces an entry whose key is already present, and neither map
			// is cleared here, so entries build up across calls with one per ID.
			this.locationsList.append(loc.getID(), loc);
		}
		
		for (APIUserLocation loc : userLocationList) {
			placesListening.append(loc.getLocationID(), loc);
		}
		
		// The base class clear is used so the two maps keep their entries; the items are then
		// rebuilt from every user entry held so far.
		super.clear();
		int n = placesListening.size();
		for (int i = 0; i < n; ++i) {
			add(placesListening.valueAt(i));
		}

		// ArrayAdapter.sort reorders the items in place with the name comparator.
		sort(alphaSorter);

		notifyDataSetChanged();
	}

	/**
	 * Also empties both maps, so the next addLocations starts from nothing instead of adding to
	 * old entries.
	 */
	@Override
	public void clear() {
		  super.clear();
		  
		  locationsList.clear();
		  placesListening.clear();
		  
		  notifyDataSetChanged();
	}
	/**
	 * String.compareTo is case-sensitive, so "Zoo" sorts before "apple" because upper-case letters
	 * have lower code points.
	 */
	private class LocationAlphaComparator implements Comparator<APIUserLocation> {
		@Override
		public int compare(APIUserLocation lhs, APIUserLocation rhs) {
			return lhs.getLocationName().compareTo(rhs.getLocationName());
		}
	}
}
