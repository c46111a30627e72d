/*
 * Wraps the Facebook SDK session and Graph requests the app uses: opening a session with the
 * environment's app ID, asking for read or publish permissions, reading the user's profile,
 * sharing to the feed and posting a custom drop action. The permission helpers either open a new
 * active session or extend the current one, and PermissionStatusRequestListener reports back once
 * the SDK changes session state. Every request uses Session.getActiveSession(), so a session must
 * already be active. The drop action runs on an AsyncTask because it waits for its response.
 */
package com.ixterio.service.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.ixterio.IxterioApp;
import com.ixterio.client.R;
import com.ixterio.model.facebook.DropAction;
import com.ixterio.model.facebook.DropGraphObject;
import com.ixterio.model.facebook.LocationGraphObject;
import com.ixterio.tools.Const;
import com.ixterio.tools.SigmaLogger;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FacebookUtil {

	public static final String TAG = FacebookUtil.class.getSimpleName();
	
	/**
	 * Picked once at class load from Const.ENV: the www environment gets the first ID, every other
	 * environment gets the second.
	 */
	public static final String FACEBOOK_APP_ID = Const.ENV == Const.Environment.www ? "YOUR_FACEBOOK_APP_ID"
			: "YOUR_FACEBOOK_DEV_APP_ID";

	public static final String FACEBOOK_EMAIL_PERMISSION = "email";
	public static final String FACEBOOK_BIRTHDAY_PERMISSION = "user_birthday";
	public static final String FACEBOOK_PUBLISH_PERMISSION = "publish_stream";
	public static final String FACEBOOK_PUBLISH_ACTIONS_PERMISSION = "publish_actions";

	public static final String FACEBOOK_NEW_DROP_ACTION_PATH = Const.ENV == Const.Environment.www ? "me/ixterio:drop"
			: "me/ixterio-dev:drop";

	/**
	 * The first format takes the location service ID and then the drop ID, so "abc" and 7 give
	 * Const.BASE_URL + "locations/view/abc/7". The second takes only the location ID.
	 */
	public static final String FACEBOOK_DROP_URL_PARAM = Const.BASE_URL + "locations/view/%s/%d";
	public static final String FACEBOOK_LOCATION_URL_PARAM = Const.BASE_URL + "locations/view/%s";

	/**
	 * Blocks the calling thread on a /me request through executeAndWait. It returns the inner JSON
	 * of the response, or null if the response, its graph object or its JSON is missing.
	 */
	public static JSONObject getUserInfo() {
		Request request = new Request(Session.getActiveSession(), "me");
		Response response = Request.executeAndWait(request);
		SigmaLogger.d(TAG, "/me response object: " + response);
		return response != null && response.getGraphObject() != null && response.getGraphObject().getInnerJSONObject() != null ? response
				.getGraphObject().getInnerJSONObject() : null;
	}

	/**
	 * True only when an active session is open and its permissions include both publish_stream and
	 * publish_actions. Holding just one of them, or having no open session, gives false.
	 */
	public static boolean checkPublishPermission() {
		boolean hasPublish = false;
		if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
			SigmaLogger.d(TAG, "Session Permissions: " + Session.getActiveSession().getPermissions());
			List<String> requestedPermissions = Arrays.asList(
				FacebookUtil.FACEBOOK_PUBLISH_PERMISSION,
				FacebookUtil.FACEBOOK_PUBLISH_ACTIONS_PERMISSION
			);
			hasPublish = Session.getActiveSession().getPermissions().containsAll(requestedPermissions);
		}
		return hasPublish;
	}

	/**
	 * Creates a new session bound to FACEBOOK_APP_ID and opens it with the given permissions and
	 * callback. A list containing either publish permission goes to openForPublish, and any other
	 * list opens for read.
	 */
	public static void openFacebookSession(Activity activity, List<String> requestedPermissions,
			Session.StatusCallback callback) {
		Session.Builder builder = new Session.Builder(activity.getApplicationContext());
		builder.setApplicationId(FACEBOOK_APP_ID);
		Session session = builder.build();
		Session.OpenRequest openRequest = new Session.OpenRequest(activity);
		openRequest.setPermissions(requestedPermissions);
		openRequest.setCallback(callback);

		// Made active before opening so that Session.getActiveSession(), which
		// PermissionStatusRequestListener checks, already returns this session when the callback
		// fires.
		Session.setActiveSession(session);

		if (requestedPermissions.contains(FacebookUtil.FACEBOOK_PUBLISH_ACTIONS_PERMISSION)
				|| requestedPermissions.contains(FacebookUtil.FACEBOOK_PUBLISH_PERMISSION)) {
			SigmaLogger.d(TAG, "Opening FB Session for Publish: " + requestedPermissions);
			session.openForPublish(openRequest);
		} else {
			SigmaLogger.d(TAG, "Opening FB Session for Read: " + requestedPermissions);
			session.openForRead(openRequest);
		}

	}

	/**
	 * Ensures the active session holds both publish permissions, in one of three ways. With no
	 * session or a closed one, it opens a new session for publish. With a session that is not
	 * closed but lacks either permission, it asks for both. When both are already granted, it
	 * calls back with true at once without reaching the SDK.
	 */
	public static void requestPostPermission(Activity activity, final PermissionRequestCallback callback) {
		// check for facebook session
		List<String> requestedPermissions = Arrays.asList(FacebookUtil.FACEBOOK_PUBLISH_PERMISSION,
				FacebookUtil.FACEBOOK_PUBLISH_ACTIONS_PERMISSION);
		SigmaLogger.d(TAG, "Session: " + Session.getActiveSession());
		if (Session.getActiveSession() != null) {
			SigmaLogger.d(TAG, "Session Permissions: " + Session.getActiveSession().getPermissions());
		}
		if (Session.getActiveSession() == null || Session.getActiveSession().isClosed()) {
			openFacebookSession(activity, requestedPermissions,
					new PermissionStatusRequestListener(callback, requestedPermissions));
		} else if (!Session.getActiveSession().getPermissions().containsAll(requestedPermissions)) {
			// request publish permission
			SigmaLogger.d(TAG, "Requesting Publish Permissions: " + requestedPermissions);
			Session.NewPermissionsRequest publishPermissions = new Session.NewPermissionsRequest(activity, requestedPermissions);

			// The listener is added before the request so it sees the state change that the
			// request triggers.
			Session.getActiveSession().addCallback(new PermissionStatusRequestListener(callback, requestedPermissions));
			Session.getActiveSession().requestNewPublishPermissions(publishPermissions);
		} else {
			callback.onResult(true);
		}
	}

	/**
	 * Same three cases as requestPostPermission, but for email and user_birthday, and it asks for
	 * new read permissions on an existing session.
	 */
	public static void requestReadPermission(Activity activity, final PermissionRequestCallback callback) {
		// check for facebook session
		List<String> requestedPermissions = Arrays.asList(FacebookUtil.FACEBOOK_EMAIL_PERMISSION,
				FacebookUtil.FACEBOOK_BIRTHDAY_PERMISSION);
		SigmaLogger.d(TAG, "Session: " + Session.getActiveSession());
		if (Session.getActiveSession() != null) {
			SigmaLogger.d(TAG, "Session Permissions: " + Session.getActiveSession().getPermissions());
		}
		if (Session.getActiveSession() == null || Session.getActiveSession().isClosed()) {
			openFacebookSession(activity, requestedPermissions,
					new PermissionStatusRequestListener(callback, requestedPermissions));
		} else if (!Session.getActiveSession().getPermissions().containsAll(requestedPermissions)) {
			// request read permission
			SigmaLogger.d(TAG, "Requesting Read Permissions: " + requestedPermissions);
			Session.NewPermissionsRequest requestPermissions = new Session.NewPermissionsRequest(activity, requestedPermissions);

			Session.getActiveSession().addCallback(new PermissionStatusRequestListener(callback, requestedPermissions));
			Session.getActiveSession().requestNewReadPermissions(requestPermissions);
		} else {
			callback.onResult(true);
		}
	}

	public interface PermissionRequestCallback {
		public void onResult(boolean success);
	}

	public static class PermissionStatusRequestListener implements Session.StatusCallback {
		public static final String TAG = "PermissionStatusRequestListener";

		private PermissionRequestCallback callback;
		private List<String> requestedPermissions;

		public PermissionStatusRequestListener(PermissionRequestCallback callback, List<String> requestedPermissions) {
			this.callback = callback;
			this.requestedPermissions = requestedPermissions;
		}

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			boolean success = false;
			SigmaLogger.d(TAG, "session: " + session);
			SigmaLogger.d(TAG, "state: " + state);
			SigmaLogger.d(TAG, "exception: " + exception);

			// Only when the active session is open does the listener detach itself and compare
			// permissions. Otherwise success stays false and the listener stays registered, so a
			// later state change can call it again.
			if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
				Session.getActiveSession().removeCallback(this);
				SigmaLogger.d(TAG, "Session Permissions: " + Session.getActiveSession().getPermissions());
				success = Session.getActiveSession().getPermissions().containsAll(requestedPermissions);
			}
			if (success) {
				// A successful grant records facebook_connected = 1 in preferences before the
				// caller hears the result.
				IxterioApp.utils.saveToPreferencesInt("facebook_connected", 1);
			}
			callback.onResult(success);
		}
	}

	/**
	 * Posts the share text and Const.BASE_URL to the user's feed as an asynchronous POST on
	 * me/feed. It then shows a short toast with the SDK's error message, or a long toast with the
	 * success string.
	 */
	public static void shareToFacebook(Context context) {
		SigmaLogger.d(TAG, "share to facebook HERE!");
		// The callback's toasts use the application context, not the context passed in.
		final Context appContext = context.getApplicationContext();
		Bundle params = new Bundle();
		params.putString("message", context.getString(R.string.facebook_share_description));
		params.putString("link", Const.BASE_URL);
		
		 Request.Callback requestCallback = new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				FacebookRequestError error = response.getError();
				if (error != null) {
					Toast.makeText(appContext, error.getErrorMessage(),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(appContext, appContext.getString(R.string.facebook_share_success),
							Toast.LENGTH_LONG).show();
				}
			}
		};
		
		Request request = new Request(Session.getActiveSession(), "me/feed", params,
				HttpMethod.POST, requestCallback);
		RequestAsyncTask task = new RequestAsyncTask(request);
		task.execute();
	}

	/**
	 * Runs postDropAction on a DropAsyncTask because that method waits for the network response.
	 */
	public static void postDropActionAsync(String locationServiceId, int dropId, String imageUrl, String dropText){
		new DropAsyncTask(locationServiceId, dropId, imageUrl, dropText).execute();
	}
	
	/**
	 * Builds a drop action whose drop and place objects point to the app's location pages and
	 * whose message is the drop text. It attaches that object as the request's graph object and
	 * posts it synchronously to FACEBOOK_NEW_DROP_ACTION_PATH, returning true when the response
	 * carries no error.
	 */
	private static boolean postDropAction(String locationServiceId, int dropId, String imageUrl, String dropText) {
		DropGraphObject drop = GraphObject.Factory.create(DropGraphObject.class);
		String url = String.format(FACEBOOK_DROP_URL_PARAM, locationServiceId, dropId);
		drop.setUrl(url);

		LocationGraphObject location = GraphObject.Factory.create(LocationGraphObject.class);
		url = String.format(FACEBOOK_LOCATION_URL_PARAM, locationServiceId);
		location.setUrl(url);

		DropAction dropAction = GraphObject.Factory.create(DropAction.class);
		dropAction.setDrop(drop);
		dropAction.setPlace(location);
		dropAction.setMessage(dropText);

		Bundle params = new Bundle();
		// Marks the action as explicitly shared. The image fields are sent only for a non-null,
		// non-empty URL, as the first image flagged user-generated.
		params.putBoolean("fb:explicitly_shared", true);
		
		if (imageUrl != null && imageUrl.length() > 0) {
			params.putBoolean("image[0][user_generated]", true);
			params.putString("image[0][url]", imageUrl);
		}
		
		Request request = new Request(Session.getActiveSession(), FACEBOOK_NEW_DROP_ACTION_PATH, params,
				HttpMethod.POST);
		request.setGraphObject(dropAction);
		
		SigmaLogger.d(TAG, "About to send FB Action Post request: " + request);
		
		Response response = request.executeAndWait();
		SigmaLogger.d(TAG, "Drop Action Response error: " + response.getError());
		return response.getError() == null;
	}

	/**
	 * Carries the four drop arguments from the caller to doInBackground, where postDropAction runs
	 * off the main thread; onPostExecute only logs.
	 */
	private static class DropAsyncTask extends AsyncTask<Void, Void, Integer> {
		private int dropId;
		private String locationServiceId;
		private String imageUrl;
		private String dropText;
		public DropAsyncTask(String locationServiceId, int dropId, String imageUrl, String dropText) {
			super();
			this.dropId = dropId;
			this.locationServiceId = locationServiceId;
			this.imageUrl = imageUrl;
			this.dropText = dropText;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			SigmaLogger.i(TAG, "Calling postDropAction");
			//run post drop action to facebook
			FacebookUtil.postDropAction(locationServiceId, dropId,imageUrl, dropText);
			return 0;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			SigmaLogger.i(TAG, "POST DROP ACTION TO FACEBOOK DONE");
		}
	}
}
