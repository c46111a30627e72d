/*
 * Keeps the full list of locations plus a displayed list that leaves out one chosen entry.
 * getCount, getItem and getView all read the displayed list, so positions refer to it and not to
 * the full list. A new non-empty list selects index 0, which rebuilds the displayed list and
 * notifies the view.
 */
package com.ixterio.view.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixterio.client.R;
import com.ixterio.model.APIGetLocations;

import java.util.ArrayList;

public class NewDropDialogListAdapter extends ArrayAdapter<APIGetLocations> {
	private LayoutInflater inflater = null;
	private ArrayList<APIGetLocations> displayedLocations = new ArrayList<APIGetLocations>();
	private int chosenIndex = 0;
	private ArrayList<APIGetLocations> locationsList;

	public NewDropDialogListAdapter(Activity activity) {
		super(activity, R.layout.new_drop_dialog_list_item, R.id.new_drop_name);

		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		locationsList = new ArrayList<APIGetLocations>();
	}

	@Override
	public int getCount() {
		return displayedLocations.size();
	}

	@Override
	public APIGetLocations getItem(int position) {
		return displayedLocations.get(position);
	}

	// Remember, this is the displayed position and that can change
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (convertView == null) {
			view = inflater.inflate(R.layout.new_drop_dialog_list_item, null);
		}

		TextView nameTextView = (TextView) view.findViewById(R.id.new_drop_name);
		TextView locationTextView = (TextView) view.findViewById(R.id.new_drop_location);

		APIGetLocations loc = displayedLocations.get(position);

		nameTextView.setText(loc.getName());
		locationTextView.setText(loc.getAddress());

		return view;
	}

	public ArrayList<APIGetLocations> getLocationsList() {
		return locationsList;
	}

	public void setLocationsList(ArrayList<APIGetLocations> locationsList) {
		// Passing the same list again, or an empty one, is ignored, and the previous list and
		// display stay as they were.
		if (this.locationsList != locationsList && locationsList.size() > 0) {
			this.locationsList = locationsList;

			setCurrentChosenIndex(0);
		}
	}

	/**
	 * With a full list of 4 and index 1, displayed holds items 0, 2 and 3, so displayed position 1
	 * is full item 2; an index outside the list leaves every item shown.
	 */
	public void setCurrentChosenIndex(int index) {
		displayedLocations.clear();
		for (int x = 0; x < locationsList.size(); x++) {
			if (x != index) {
				displayedLocations.add(locationsList.get(x));
			}
		}

		notifyDataSetChanged();
	}
}
