/*
 * Shows the categories fetched from the web service and starts FindActivity for a search, either
 * in one tapped category or, from the search button or a keyboard action, across all categories.
 * onCreate sends the request, and onListCategoriesComplete fills the list and keeps the categories
 * so that a tapped position can be mapped back to its category. Both routes go through
 * onItemClick, which copies any text in the location and keyword fields into the intent as filter
 * extras. A search started from the fields also stores that text in the history that feeds the
 * fields' suggestions.
 */
package com.ixterio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.ixterio.client.R;
import com.ixterio.model.APIListCategories;
import com.ixterio.service.ixterio.WebServiceAPI;
import com.ixterio.service.ixterio.WebServiceAPI.OnListCategoriesCompleteListener;
import com.ixterio.tools.InitTabs;
import com.ixterio.tools.SigmaLogger;
import com.ixterio.tools.Utils;
import com.ixterio.view.adapters.FindCategoriesListAdapter;
import com.ixterio.view.widget.DropDownTextView;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

/**
 * Find Categories activity
 *
 */
public class FindCategoriesActivity extends BaseActivity implements
		OnItemClickListener, OnListCategoriesCompleteListener {

	public static final String TAG = "FindCategoriesActivity";

	private ListView categoryListView;

	private DropDownTextView locationField;
	private DropDownTextView keywordsField;

	private Utils utils;

	private WebServiceAPI webServiceAPI;

	private TextView notFoundTextView;

	public static String categoryImageUrl = "";

	// default location headers that will always show in the drop down, then
	// followed by history
	private ArrayList<String> locationDefaults;

	/**
	 * Set by onListCategoriesComplete and indexed by list position in onItemClick; it stays null
	 * until then, so before the reply only the all-categories path (position -1) can be used.
	 */
	private ArrayList<APIListCategories> categories;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set up custom title
		boolean windowIsUsingCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		// set the content view
		setContentView(R.layout.find_categories);
		
		if ( windowIsUsingCustomTitle ) {
			// set the custom title, overriding whatever was set as custom prior
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title_default); 
		}
		
		Intent intent = getIntent();

		notFoundTextView = (TextView) findViewById(R.id.categories_not_found);
		categoryListView = (ListView) findViewById(R.id.categories_list);
		categoryListView.setOnItemClickListener(this);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View pullToRefreshFooterView = inflater.inflate(
				R.layout.pull_to_refresh_footer, null, false);
		// The footer is added before the adapter is set, and passing false for selectable keeps it
		// from producing item clicks, so positions reaching onItemClick index only categories.
		categoryListView.addFooterView(pullToRefreshFooterView, null, false);

		webServiceAPI = new WebServiceAPI();
		// The list is filled only when onListCategoriesComplete is called back with the reply.
		webServiceAPI.getListCategories(this);
		
		utils = new Utils(this);

		// These two fixed entries sit above the location history; choosing the first makes
		// FindActivity search around the device's position, because it compares the location text
		// with the same string.
		locationDefaults = new ArrayList<String>();
		locationDefaults.add(getString(R.string.location_history_current));
		locationDefaults.add(getString(R.string.location_history_default));

		locationField = (DropDownTextView) findViewById(R.id.categories_location_form);
		locationField.setHeaders(locationDefaults);
		locationField.setSuggestions(utils.getLocationHistory());

		// Fields are pre-filled from the same extra keys that onItemClick passes on to
		// FindActivity.
		if (intent.hasExtra("filter_locations")) {
			locationField.setText(intent.getStringExtra("filter_locations"));
		}

		// keywords search form field
		keywordsField = (DropDownTextView) findViewById(R.id.categories_search_form);
		keywordsField.setSuggestions(utils.getKeywordHistory());

		if (intent.hasExtra("filter_keywords")) {
			keywordsField.setText(intent.getStringExtra("filter_keywords"));
		}

		// search button
		ImageButton findWordButton = (ImageButton) findViewById(R.id.categories_search_button);
		findWordButton.setOnClickListener(new SearchButtonClickedListener());

		// action listener for the full search form
		SearchTextEditActionListener fieldListener = new SearchTextEditActionListener();
		locationField.setOnEditorActionListener(fieldListener);
		keywordsField.setOnEditorActionListener(fieldListener);
		FlurryAgent.logEvent("View Find");

		SigmaLogger.d(TAG, "Find Categories View Created.");
	}

	private class SearchTextEditActionListener implements OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView textView, int actionId,
				KeyEvent event) {
			// Each of these actions, including IME_NULL for the Enter key, runs the search and
			// returns true to consume it; other actions return false so the default handling still
			// applies.
			if ( actionId == EditorInfo.IME_NULL ||
					actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
					actionId == EditorInfo.IME_ACTION_SEND ||
					actionId == EditorInfo.IME_ACTION_DONE ||
					actionId == EditorInfo.IME_ACTION_GO ||
					actionId == EditorInfo.IME_ACTION_NEXT ||
					actionId == EditorInfo.IME_ACTION_SEARCH
					) {
				searchListener();
				return true;
			}
			return false;
		}
	}

	private class SearchButtonClickedListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			searchListener();
		}
		
	}
	
	/**
	 * Position -1 tells onItemClick to send category_id 0 and no category name, which FindActivity
	 * treats as no category, so it logs no category event and sets no results heading. History is
	 * saved after the activity is started, from the text read beforehand.
	 */
	private void searchListener() {
		String location = locationField.getText().toString();
		String keywords = keywordsField.getText().toString();
		// search across all categories
		onItemClick(categoryListView, null, -1, 0);

		if ( keywords.length() > 0 ) {
			utils.addKeywordToHistory(keywords);
			keywordsField.setSuggestions(utils.getKeywordHistory());
		}
		
		if ( location.length() > 0 ) {
			utils.addLocationToHistory(location);
			locationField.setSuggestions(utils.getLocationHistory());
		}
	}

	// Enable the correct tab.
	@Override
	protected void onResume() {
		super.onResume();
		InitTabs.init(this, 2);
	}

	@Override
	public void onItemClick(AdapterView<?> item, View view, int position, long id) {
		SigmaLogger.i(TAG, "click on position: " + position);
		if (item == categoryListView) {
			Intent currentIntent = new Intent(this, FindActivity.class);
			currentIntent.putExtra("active_tab", 2);

			// -1 is never a real list position, so this branch needs no loaded categories.
			if ( position == -1  ) { 
				currentIntent.putExtra("category_id", 0);
			} else {
				APIListCategories category = categories.get(position);
				currentIntent.putExtra("category_id", category.getID());
				currentIntent.putExtra("category_name", category.getName());
			}

			// check for filters
			if (locationField.getText().length() > 0) {
				currentIntent.putExtra("filter_locations", locationField.getText()
						.toString());
			}

			if (keywordsField.getText().length() > 0) {
				currentIntent.putExtra("filter_keywords", keywordsField.getText()
						.toString());
			}

			startActivity(currentIntent);
			SigmaLogger.i(TAG, "click on position: " + position);
		}
	}

	@Override
	public void onListCategoriesComplete(ArrayList<APIListCategories> categories) {
		// Kept for later clicks; an empty list shows the not-found text instead of the list, and
		// an adapter is set either way.
		this.categories = categories;
		if ( categories.size() != 0 ) {
			notFoundTextView.setVisibility(View.INVISIBLE);
			categoryListView.setVisibility(View.VISIBLE);
		} else {
			notFoundTextView.setVisibility(View.VISIBLE);
			categoryListView.setVisibility(View.INVISIBLE);
		}
		FindCategoriesListAdapter listAdapter = new FindCategoriesListAdapter(this, categories);
		categoryListView.setAdapter(listAdapter);
	}
	
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(categoryListView.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS); 
	}
}
