/*
 * Shows a filter form with a location field and a radio list of categories, and returns the chosen
 * pair to the activity that started it. onCreate reads the current category and location from the
 * launching intent, fills the location dropdown and asks the web service for categories.
 * onListCategoriesComplete rebuilds the radio group, fills the id-keyed category map and only then
 * wires the Go button. Go puts the field text and checked button id into the result and finishes,
 * while the cancel button finishes without setting a result.
 */
package com.ixterio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixterio.client.R;
import com.ixterio.model.APIListCategories;
import com.ixterio.service.ixterio.WebServiceAPI;
import com.ixterio.service.flurry.FlurryEvent;
import com.ixterio.tools.SigmaLogger;
import com.ixterio.tools.Utils;
import com.ixterio.view.widget.DropDownTextView;

import java.util.ArrayList;

/**
 * Display list of categories to filter results by
 */
public class RadarFilterActivity extends BaseActivity implements WebServiceAPI.OnListCategoriesCompleteListener {

	public static final String TAG = "RadarFilterActivity";
	
	/**
	 * Static, so it outlives this screen; Go sets it to true only when the location text equals
	 * the "everywhere" string.
	 */
	public static boolean showEverythingLocation = false;
	
	/**
	 * Defaults to 0 when the intent has no category, and 0 is the id of the "all" button, so that
	 * button starts checked.
	 */
	private long showingCategoryId;
	
	/**
	 * Null until categories arrive, so only Go, which is wired after that, reads it.
	 */
	private SparseArray<APIListCategories> categories;
	private DropDownTextView locationField;
	private RadioGroup groupCategories;
	private RadioGroup.LayoutParams radioButtonLayoutParams;
	/**
	 * Stays null when the custom title is unsupported, and then no Go listener is attached.
	 */
	private View filterGoButton;
	
	private WebServiceAPI webServiceAPI;
	private InputMethodManager keyboard;
	private ArrayList<String> locationDefaults;
	
	private int categoryNameColor;

	
	public static final int FILTER_REQUEST = 0;
	/**
	 * Equals Android's RESULT_FIRST_USER, so callers can tell it apart from the RESULT_CANCELED
	 * that a plain finish leaves.
	 */
	public static final int FILTER_RESULT = 1;
	public static final String FILTER_LOCATION = "location";
	public static final String FILTER_CATEGORY = "category";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set up custom window title
		final boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// requestWindowFeature must run before setContentView, so this order is required.
		setContentView(R.layout.radar_filter);
		
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.radar_filter_title);
			
			findViewById(R.id.radar_filter_cancel_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RadarFilterActivity.this.finish();
				}
			});
			
			filterGoButton = findViewById(R.id.radar_filter_go_button);
		} 

		keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		locationField          = (DropDownTextView)findViewById(R.id.radar_filter_location_field);
		groupCategories        = (RadioGroup)findViewById(R.id.radar_filter_categories_radio_group);
		// reuse the layout of the sample radio button from the xml for the generated ones
		radioButtonLayoutParams = (RadioGroup.LayoutParams)groupCategories.getChildAt(0).getLayoutParams();

		categoryNameColor = getResources().getColor(android.R.color.darker_gray);

		//init form with values from intent
		Intent intent = getIntent();

		showingCategoryId = intent.getLongExtra("radar_category", 0L);
		SigmaLogger.d(TAG, "showingCateogryId: " + showingCategoryId);

		if(intent.hasExtra("filter_locations")){
			String loc = intent.getStringExtra("filter_locations");
			SigmaLogger.d(TAG, "filterAddress: " + loc);
			// The "current location" string is left out of the field, so the field stays empty in
			// that case.
			if(loc.length() > 0 && !loc.equals(getString(R.string.location_history_current))){
				locationField.setText(loc);
			}
		}
		
		webServiceAPI = new WebServiceAPI();
		// Replies through onListCategoriesComplete, which builds the buttons.
		webServiceAPI.getListCategories(this);
		setupLocationHistoryDropDown();
	}
	
	/**
	 * The headers are always the current, everywhere and default entries in that order, followed
	 * by suggestions from the saved location history.
	 */
	private void setupLocationHistoryDropDown(){
		locationDefaults = new ArrayList<String>();
		locationDefaults.add(getString(R.string.location_history_current));
		locationDefaults.add(getString(R.string.location_history_everywhere)); 
		locationDefaults.add(getString(R.string.location_history_default)); 
		locationField.setHeaders(locationDefaults);
		Utils utils = new Utils(this);
		locationField.setSuggestions( utils.getLocationHistory() );
	}
	

	@Override
	public void onListCategoriesComplete(ArrayList<APIListCategories> categories_list) {
		// This also drops the sample button from the layout, whose layout params were saved in
		// onCreate.
		groupCategories.removeAllViews();
		groupCategories.addView(makeRadioButton(0, getString(R.string.radar_filter_category_all)));
		
		categories = new SparseArray<APIListCategories>();

		for(APIListCategories c : categories_list){
			groupCategories.addView(makeSeparator());
			// The button id is the category id, so the checked button id can be looked up directly
			// in the categories map.
			groupCategories.addView(makeRadioButton(c.getID(), c.getName()));
			categories.put(c.getID(), c);
		}

		if(filterGoButton != null){
			filterGoButton.setOnClickListener(new FilterGoClickListener());
		}
	}

	
	
	/**
	 * The int id is widened to compare with the long category id, so a stored 7 checks the button
	 * with id 7.
	 */
	private RadioButton makeRadioButton(int id, String name){
		RadioButton radio = new RadioButton(this);
		radio.setId(id);
		if(id == showingCategoryId){
			radio.setChecked(true);
		}
		// The leading spaces pad the label away from the radio drawable.
		radio.setText("  " + name);
		radio.setTextColor(categoryNameColor);
		radio.setButtonDrawable(R.drawable.radio_button);
		radio.setLayoutParams(radioButtonLayoutParams);
		return radio;
	}
	
	private ImageView makeSeparator(){
		ImageView separator = new ImageView(this);
		separator.setImageResource(R.drawable.sign_up_separator);
		separator.setClickable(false);
		return separator;
	}


	private class FilterGoClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent data = new Intent();
			data.putExtra(FILTER_LOCATION, locationField.getText().toString());
			showEverythingLocation = locationField.getText().toString().equals(getString(R.string.location_history_everywhere));
			
			// RadioGroup returns -1 when nothing is checked, and that value is sent as -1L.
			int categoryID = groupCategories.getCheckedRadioButtonId();
			data.putExtra(FILTER_CATEGORY, (long)categoryID );
			setResult(FILTER_RESULT, data);
			
			// This skips "all" (0) and -1, and logs only ids present in the map.
			if(categoryID > 0 && categories.get(categoryID) != null){
				FlurryEvent.viewCategory(categoryID, categories.get(categoryID).getName() );
			}
			
			// Hides the soft keyboard before the screen closes.
			keyboard.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			finish();
		}
	}
		
}
