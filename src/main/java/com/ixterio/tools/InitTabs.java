package com.ixterio.tools;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ixterio.IxterioApp;
import com.ixterio.activity.DropActivity;
import com.ixterio.activity.FindCategoriesActivity;
import com.ixterio.activity.MyFeedActivity;
import com.ixterio.activity.ProfileActivity;
import com.ixterio.activity.RadarActivity;
import com.ixterio.activity.RadarListActivity;
import com.ixterio.client.R;

/**
 * The bottom tab bar: marks the screen's tab and opens a tab's screen when it is tapped.
 * Tabs: 1 radar, 2 find, 3 drop, 4 feed, 5 profile.
 */
public class InitTabs {
	/**
	 * Order matters: index i is tab number i + 1.
	 */
	private static final int[] TAB_IDS = {
		R.id.tab_radar_button, R.id.tab_find_button, R.id.tab_drop_button, R.id.tab_feed_button, R.id.tab_profile_button
	};

	public static void init(final Activity activity, int activeTab) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			View tab = activity.findViewById(TAB_IDS[i]);
			// A screen without this tab button skips it.
			if (tab == null) {
				continue;
			}
			// A final copy for the listener, since the loop index cannot be captured.
			final int number = i + 1;
			tab.setSelected(number == activeTab);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, screenOf(number));
					// Reuses an open screen of that tab instead of stacking a new one.
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					activity.startActivity(intent);
				}
			});
		}
	}

	private static Class<?> screenOf(int tab) {
		switch (tab) {
			case 1:
				// The radar opens as whichever of its views was seen last.
				return IxterioApp.utils.getFromPreferencesString("radar_last_visited").equals(RadarActivity.TAG)
						? RadarActivity.class : RadarListActivity.class;
			case 2:
				return FindCategoriesActivity.class;
			case 3:
				return DropActivity.class;
			case 4:
				return MyFeedActivity.class;
			// Any number other than 1 to 4 opens the profile.
			default:
				return ProfileActivity.class;
		}
	}
}
