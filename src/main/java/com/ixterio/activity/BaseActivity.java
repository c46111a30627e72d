/*
 * Every screen that extends this class, on creation, makes the two shared image fetchers if they
 * don't exist yet, listens for the logout broadcast, and binds to IxterioService. Requests go
 * through mConnection, which holds them in a queue until the binding is up and then passes them to
 * the service binder. On each resume, a screen that has the notifications badge asks for the
 * unread count if the user is signed in, and the answer sets the badge's text and background.
 * onDestroy undoes the dialog, the receiver and the binding that onCreate set up.
 */
package com.ixterio.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixterio.IxterioApp;
import com.ixterio.client.R;
import com.ixterio.model.APIError;
import com.ixterio.model.v2.UnreadActivities;
import com.ixterio.service.facebook.FacebookUtil;
import com.ixterio.service.ixterio.IxterioREST;
import com.ixterio.service.ixterio.IxterioService;
import com.ixterio.service.ixterio.WebServiceAPI;
import com.qualafen.async_image_cache.ImageFetcher;
import com.qualafen.network.NetworkResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen: the image loaders, the connection to IxterioService, the loading dialog,
 * API errors, the title's activity badge, and closing on logout.
 */
public class BaseActivity extends FragmentActivity implements WebServiceAPI.Delegate {
	public static final String LOGOUT_ACTION = "com.ixterio.client.LOGOUT";
	/**
	 * Static, so one pair of fetchers is shared by all screens and by adapters such as
	 * FindCategoriesListAdapter; both stay null until the first BaseActivity is created.
	 */
	public static ImageFetcher imageFetcher;
	public static ImageFetcher imageFetcherSmall;

	protected LocalBroadcastManager broadcastManager;
	/**
	 * Bound in onCreate and unbound in onDestroy, so requests sent through it are only valid
	 * during that span.
	 */
	protected final IxterioServiceConnection mConnection = new IxterioServiceConnection();
	private ProgressDialog loadingDialog;

	/**
	 * Registered with LocalBroadcastManager, so only LOGOUT_ACTION broadcasts sent inside this
	 * process close the screen.
	 */
	private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The null check keeps the first pair for every later screen instead of making new caches
		// each time.
		if (imageFetcher == null) {
			imageFetcher = new ImageFetcher(getApplicationContext());
			imageFetcher.addImageCache(getApplicationContext());
			imageFetcherSmall = new ImageFetcher(getApplicationContext());
			imageFetcherSmall.addImageCache(getApplicationContext());
		}
		broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.registerReceiver(logoutReceiver, new IntentFilter(LOGOUT_ACTION));
		// BIND_AUTO_CREATE creates the service if it isn't running; until onServiceConnected runs,
		// executeRequest only queues.
		bindService(new Intent(this, IxterioService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Screens whose layout has no badge view skip both the click handler and the unread
		// request.
		View badge = findViewById(R.id.notifications_badge);
		if (badge != null) {
			badge.setOnClickListener(new BadgeClickedListener());
			// An empty access token means signed out, so no unread request is sent.
			if (!IxterioApp.utils.getUserAccessToken().equals("")) {
				IxterioREST.Request request = UnreadActivities.getUnreadActivitiesRequest();
				request.setCompleteCallback(new UnreadActivitiesListener());
				mConnection.executeRequest(request);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before the window goes away so it isn't left attached to a
		// destroyed activity.
		dismissLoadingDialog();
		broadcastManager.unregisterReceiver(logoutReceiver);
		unbindService(mConnection);
		super.onDestroy();
	}

	public void showLoadingDialog() {
		showLoadingDialog(getString(R.string.loading_dialog_message));
	}

	/** May be called from any thread; a null message shows the default one. */
	public void showLoadingDialog(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A screen that is already closing gets no dialog.
				if (isFinishing()) {
					return;
				}
				// One dialog is made per screen and reused; it can't be cancelled with back, so
				// only dismissLoadingDialog closes it.
				if (loadingDialog == null) {
					loadingDialog = new ProgressDialog(BaseActivity.this);
					loadingDialog.setCancelable(false);
				}
				loadingDialog.setMessage(message != null ? message : getString(R.string.loading_dialog_message));
				// Calling again while it is showing only changes the message.
				if (!loadingDialog.isShowing()) {
					loadingDialog.show();
				}
			}
		});
	}

	/**
	 * Unlike showLoadingDialog, this touches the dialog directly on the calling thread.
	 */
	public void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/** May be called from any thread (uploads answer on the thread that sent them). */
	@Override
	public void onErrorResponse(APIError apiError) {
		// A null error means no API answer, so the generic connection message is shown instead.
		final String message = apiError != null ? apiError.getMessage() : getString(R.string.error_internet);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
				Toast.makeText(BaseActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void showFacebookShareDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.facebook_share_title)
				.setMessage(R.string.facebook_share_message)
				.setPositiveButton(R.string.facebook_share_positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FacebookUtil.shareToFacebook(BaseActivity.this);
					}
				})
				.setNegativeButton(R.string.facebook_share_negative, null)
				.show();
	}

	/**
	 * For example, a count of 3 shows "3" on the active background and hides the inactive view; 0
	 * or less blanks the text, uses the inactive background and shows the inactive view.
	 */
	private void showUnreadCount(int count) {
		TextView badge = (TextView) findViewById(R.id.notifications_badge);
		View inactive = findViewById(R.id.notification_badge_inactive);
		if (badge != null) {
			badge.setText(count > 0 ? String.valueOf(count) : "");
			badge.setBackgroundResource(count > 0 ? R.drawable.activity_badge_active : R.drawable.activity_badge_inactive);
		}
		if (inactive != null) {
			inactive.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
		}
	}

	private class UnreadActivitiesListener implements IxterioService.RequestCompleteCallback {
		@Override
		public void onComplete(NetworkResponse response) {
			// A failed response leaves the badge as it was.
			if (IxterioREST.resultOk(response)) {
				showUnreadCount(UnreadActivities.parseUnreadActivitiesResponse(response.getResponse()));
			}
		}
	}

	private class BadgeClickedListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			IxterioREST.Request request = UnreadActivities.getMarkActivitiesReadRequest();
			// A null request only skips marking as read; the notifications screen still opens.
			if (request != null) {
				mConnection.executeRequest(request);
			}
			startActivity(new Intent(BaseActivity.this, NotificationsActivity.class));
		}
	}

	/**
	 * The connection to IxterioService; requests made before it is bound wait for it.
	 */
	public class IxterioServiceConnection implements ServiceConnection {
		/**
		 * Null before the first connection and after a disconnect; either way, requests go to
		 * pending.
		 */
		private IxterioService.IxterioServiceBinder binder;
		private final List<IxterioREST.Request> pending = new ArrayList<IxterioREST.Request>();

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = (IxterioService.IxterioServiceBinder) service;
			// Queued requests are sent in the order they were made.
			for (IxterioREST.Request request : pending) {
				binder.executeRequest(request);
			}
			// Cleared so a later reconnection doesn't send the same requests again.
			pending.clear();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Requests made after this point queue again until the service reconnects.
			binder = null;
		}

		public void executeRequest(IxterioREST.Request request) {
			if (binder != null) {
				binder.executeRequest(request);
			} else {
				pending.add(request);
			}
		}

		/**
		 * Does the same as executeRequest: sends now if bound, otherwise queues.
		 */
		public void executeOnBind(IxterioREST.Request request) {
			executeRequest(request);
		}
	}
}
