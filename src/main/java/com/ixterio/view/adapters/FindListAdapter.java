/*
 * Renders one row per location in an internal list, filling in drop counts, name, city and state,
 * street address and a logo image. getCount and getView both read the same list, which
 * setLocationsList replaces as a whole. The logo comes from FindCategoriesActivity's static
 * categoryImageUrl when that is non-empty, otherwise from each location's thumbnail. It is loaded
 * through the shared BaseActivity.imageFetcher.
 */
package com.ixterio.view.adapters;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixterio.activity.BaseActivity;
import com.ixterio.activity.FindCategoriesActivity;
import com.ixterio.client.R;
import com.ixterio.model.APIListLocations;
import com.ixterio.tools.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class FindListAdapter extends ArrayAdapter<Void> {
	public static final String UTC_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private LayoutInflater inflater = null;
	private SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mmaa");
	private SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd");
	private SimpleDateFormat utcFormatter = new SimpleDateFormat(UTC_DATE_FORMAT);
	private Calendar gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	private Calendar calendar = Calendar.getInstance();
	private ArrayList<APIListLocations> locationsList;
	private String noDropsHereYet;
	private Utils utils;

	/**
	 * The layout and text view ids are handed to ArrayAdapter, and the message for rows the user
	 * has never dropped at is read from resources once here.
	 */
	public FindListAdapter(FragmentActivity activity) {
		super(activity, R.layout.find_list_item, R.id.find_list_item_description);

		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		locationsList = new ArrayList<APIListLocations>();
		noDropsHereYet = activity.getString(R.string.find_you_have_not);
		utils = new Utils(activity);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// Rows are recycled, so a layout is inflated only when there is no old view to reuse;
		// every field below is set on each call so values from a previous row never carry over.
		if(convertView == null) {
			view = inflater.inflate(R.layout.find_list_item, null);
		}

		TextView drops = (TextView) view.findViewById(R.id.find_list_item_drops);
		TextView name = (TextView) view.findViewById(R.id.find_list_item_name);
		TextView locationAddress = (TextView) view.findViewById(R.id.find_list_item_location_address);
		TextView location = (TextView) view.findViewById(R.id.find_list_item_location);
		TextView description = (TextView) view.findViewById(R.id.find_list_item_description);
		TextView lastDropTime = (TextView) view.findViewById(R.id.find_list_item_last_dropped);

		APIListLocations loc = locationsList.get(position);

		// A count of 3 gives "You've dropped here (3) times"; a count of zero shows the stored
		// resource message instead, and both branches hide the last-dropped line.
		if(locationsList.get(position).getUserDropCount() != 0)	{
			description.setText("You've dropped here (" + locationsList.get(position).getUserDropCount() + ") times");
			lastDropTime.setVisibility(View.GONE);
		} else {
			description.setText(noDropsHereYet);
			lastDropTime.setVisibility(View.GONE);
		}
		
		drops.setText(Integer.toString(loc.getDropCount()) + " Drops");
		name.setText(loc.getName());
		// City and state are joined with an empty street part, because the street address goes in
		// its own view just below.
		String addressString = Utils.getAddress("", loc.getCity(), loc.getState());
		location.setText(addressString);
		
		// An empty street address hides its view rather than leaving the text a recycled row had
		// before.
		if (!loc.getAddress().equals("")) {
			locationAddress.setText(loc.getAddress());
			locationAddress.setVisibility(View.VISIBLE);
		} else {
			locationAddress.setVisibility(View.GONE);
		}

		ImageView findLogoImageView = (ImageView) view.findViewById(R.id.find_list_item_logo);	
		String imgUrl;
		// A non-empty category image overrides every location's own thumbnail, so in that case all
		// rows show the same image.
		if (!FindCategoriesActivity.categoryImageUrl.equals("")) {
			imgUrl = FindCategoriesActivity.categoryImageUrl;
		} else {
			imgUrl = locationsList.get(position).getThumb();	
		}
		findLogoImageView.setTag(imgUrl);
		BaseActivity.imageFetcher.loadImage(imgUrl, findLogoImageView);	

		return view;
	}

	/** One row for each location in locationsList. */
	@Override
	public int getCount() {
		return locationsList.size();
	}

	public ArrayList<APIListLocations> getLocationsList() {
		return locationsList;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so getCount and getView read whatever
	 * that list holds from then on.
	 */
	public void setLocationsList(ArrayList<APIListLocations> locationsList) {
		this.locationsList = locationsList;
	}
}
