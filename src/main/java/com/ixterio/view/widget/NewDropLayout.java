package com.ixterio.view.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.ixterio.client.R;

/**
 * The new-drop screen's content: new_drop, or its form for low or high density screens.
 */
public class NewDropLayout extends FrameLayout {
	public NewDropLayout(Context context) {
		super(context);
		// Below 160 dpi the low layout is used, and from 240 dpi up the high one. At 213 dpi, for
		// example, new_drop stays.
		int density = getResources().getDisplayMetrics().densityDpi;
		int layout = R.layout.new_drop;
		if (density < DisplayMetrics.DENSITY_MEDIUM) {
			layout = R.layout.new_drop_density_low;
		} else if (density >= DisplayMetrics.DENSITY_HIGH) {
			layout = R.layout.new_drop_density_high;
		}
		LayoutInflater.from(context).inflate(layout, this, true);
	}
}
