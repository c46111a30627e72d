/*
 * Shows a user's location entries as list rows sorted by location name, filling each row from two
 * sparse arrays keyed by location ID. userLocations holds the entries that feed the list.
 * locations holds the venue details that getView looks up for each row's city, state, address,
 * drop count and thumbnail. addAllLocations should therefore run before a row is drawn for that
 * ID. Clicking a row opens the venue details screen for the row's location ID.
 */
package com.ixterio.view.adapters;

import android.app.Activity;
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

/**
 * Lists APIUserLocation entries, showing details from the matching APILocation objects
 *
 */
public class ByLocationListAdapter extends ArrayAdapter<APIUserLocation> {

	private static final String TAG = null;
	private FragmentActivity activity;
	private Utils utils = null;
	/**
	 * Keyed by each location's getID value, so getView can find a row's details from the entry's
	 * location ID.
	 */
	private SparseArray<APILocation> locations;
	/**
	 * Keyed by location ID, so an entry whose ID is already present replaces the old one and the
	 * list shows at most one row per location.
	 */
	private SparseArray<APIUserLocation> userLocations;
    private LayoutInflater inflater = null;

    private LocationAlphaComparator locationSorter;

	public ByLocationListAdapter(FragmentActivity activity) {
		super(activity, R.layout.find_list_item, R.id.find_list_item_description);
		this.activity = activity;
		utils = new Utils(activity);
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.userLocations = new SparseArray<APIUserLocation>();
        this.locations = new SparseArray<APILocation>();
        this.locationSorter = new LocationAlphaComparator();
 	}
  
	@Override
	public long getItemId(int position) {
		// Uses the location ID rather than the position, so row IDs stay the same after the list
		// is re-sorted.
		return getItem(position).getLocationID();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.find_list_item, null);
        }

		final TextView dropsTextView = (TextView) vi.findViewById(R.id.find_list_item_drops);
		final TextView nameTextView = (TextView) vi.findViewById(R.id.find_list_item_name);
		final TextView locationAddressTextView = (TextView) vi.findViewById(R.id.find_list_item_location_address);
		final TextView locationTextView = (TextView) vi.findViewById(R.id.find_list_item_location);
		final TextView descriptionTextView = (TextView) vi.findViewById(R.id.find_list_item_description);
		final TextView lastDroppedTextView = (TextView) vi.findViewById(R.id.find_list_item_last_dropped);
		final ImageView findLogoImageView = (ImageView) vi.findViewById(R.id.find_list_item_logo);

		APIUserLocation location = getItem(position);

		// pass the location ID to the listener so each click handler opens the right location
		vi.setOnClickListener(new LocationClickedListener(location.getLocationID()));

		// A zero drop count selects the "have not dropped" text and hides the last-dropped time.
		if (location.getUserDropCount() != 0) {
			descriptionTextView.setText("You've dropped here (" + location.getUserDropCount() + ") times");			
			String lastDroppedDate = Utils.makeLocalTimestamp(location.getLastUserDropCreated());
			lastDroppedTextView.setText(lastDroppedDate);
            // If the formatted timestamp comes back empty, the time field is hidden rather than
            // shown blank.
            if (lastDroppedDate.length() > 0){
                lastDroppedTextView.setVisibility(View.VISIBLE);
            } else {
                lastDroppedTextView.setVisibility(View.GONE);
            }
		} else {
            // they haven't dropped here
            descriptionTextView.setText(R.string.find_you_have_not);
            lastDroppedTextView.setVisibility(View.GONE);
        }

		nameTextView.setText(location.getLocationName());

		// Expects a location with this ID to have been added through addAllLocations, because
		// every field below reads from it.
		APILocation loc = locations.get(location.getLocationID());

		// i.e., "Plano, TX" or "Sterling, MA"
		String addressString = Utils.getAddress("", loc.getCity(), loc.getState());
		locationTextView.setText(addressString);

		// -- show drop count
		dropsTextView.setText(Integer.toString(loc.getDropCount()) + " Drops");

		// formatted address might be blank
		if (! loc.getAddress().equals("")){
			locationAddressTextView.setText(loc.getAddress());
            locationAddressTextView.setVisibility(View.VISIBLE);
		} else {
			// just don't show it
			locationAddressTextView.setVisibility(View.GONE);
		}

		String imgUrl = loc.getThumb();
		// tag the view with the image URL it is meant to show
		findLogoImageView.setTag(imgUrl);
		BaseActivity.imageFetcher.loadImage(imgUrl, findLogoImageView);

		return vi;
	}

	private class LocationClickedListener implements View.OnClickListener {

		private int location_id;

		public LocationClickedListener(int location_id){
			// The ID is captured when the row is bound, not looked up by position, so the click
			// opens the right venue even after sorting.
			this.location_id = location_id;
		}

		public void onClick(View v) {
            // open the venue details for this location
            Intent intent = new Intent(activity, VenueDetailsActivity.class);
            intent.putExtra("active_tab", 5);
            intent.putExtra("location_id", location_id);
            activity.startActivity(intent);
		}
	}

    public void addAllLocations(ArrayList<APILocation> locations){
        for(APILocation location : locations){
            this.locations.put(location.getID(), location);
        }
    }

    /**
     * For every incoming entry, the whole list is rebuilt from userLocations, sorted and redrawn.
     * Adding IDs 7 and then 3 gives [7] first, then both values in key order 3, 7, which the sort
     * then reorders by name.
     */
    public void addAllUserLocations(ArrayList<APIUserLocation> locations){
        for(APIUserLocation location : locations){
            this.userLocations.append(location.getLocationID(), location);
            // Calls super.clear and not the overridden clear, so both sparse arrays keep their
            // contents while the rows are rebuilt.
            super.clear();
            int myUserLocationsSize = this.userLocations.size();
            for (int i = 0; i < myUserLocationsSize; i++){
                add(this.userLocations.valueAt(i));
            }
            // Sorting by name replaces the ascending-ID order that valueAt returned.
            sort(this.locationSorter);
            notifyDataSetChanged();
        }
    }

    @Override
    public void clear() {
        // Removes the list rows first, then both lookup maps are emptied, so no row is left
        // pointing at a location that is gone.
        super.clear();
        this.userLocations.clear();
        this.locations.clear();
        notifyDataSetChanged();
    }


    private class LocationAlphaComparator implements Comparator<APIUserLocation>{
        @Override
        public int compare(APIUserLocation lhs, APIUserLocation rhs) {
            // String.compareTo is case-sensitive, so for example "Zoo" sorts before "apple",
            // because uppercase letters have lower character codes.
            return lhs.getLocationName().compareTo(rhs.getLocationName());
        }
    }
}
