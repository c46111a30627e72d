/*
 * Shows the notifications screen by setting the notifications_activity layout after BaseActivity's
 * creation, with no logic of its own.
 */
package com.ixterio.activity;

import android.os.Bundle;

import com.ixterio.client.R;

public class NotificationsActivity extends BaseActivity {
	public static final String TAG = NotificationsActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifications_activity);
	}
}
