/*
 * Fills each category row, reusing a recycled row view when one is given, and sets the name text
 * and the thumbnail through the shared BaseActivity image fetcher.
 */
package com.ixterio.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixterio.activity.BaseActivity;
import com.ixterio.client.R;
import com.ixterio.model.APIListCategories;

import java.util.ArrayList;

/**
 * Rows of the find screen's categories: the category's picture and name.
 */
public class FindCategoriesListAdapter extends ArrayAdapter<APIListCategories> {
	private final LayoutInflater inflater;

	public FindCategoriesListAdapter(Context context, ArrayList<APIListCategories> categories) {
		super(context, R.layout.find_categories_list_item, categories);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, so both the text and the image are set on every call to
		// overwrite the previous row's data.
		View view = convertView != null ? convertView : inflater.inflate(R.layout.find_categories_list_item, parent, false);
		APIListCategories category = getItem(position);
		((TextView) view.findViewById(R.id.find_category)).setText(category.getName());
		ImageView logo = (ImageView) view.findViewById(R.id.find_logo);
		// Uses the static fetcher from BaseActivity, so a BaseActivity must have been created
		// before this list is drawn.
		BaseActivity.imageFetcher.loadImage(category.getThumb(), logo);
		return view;
	}
}
