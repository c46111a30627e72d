package com.ixterio;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.util.DisplayMetrics;

import com.ixterio.tools.Utils;

/**
 * The application: shared helpers made once at start.
 */
public class IxterioApp extends Application {
	/**
	 * Set once in onCreate; code that runs before the application is created sees null.
	 */
	public static Utils utils;
	public static ContentResolver contentResolver;
	public static DisplayMetrics displayMetrics;
	/** Whether push notifications are on; no push service runs here, so this is their state. */
	public static boolean pushEnabled;

	@Override
	public void onCreate() {
		super.onCreate();
		utils = new Utils(this);
		contentResolver = getContentResolver();
		displayMetrics = getResources().getDisplayMetrics();
		// Reads the preferences through utils, so it must run after utils is set above.
		enablePushIfAuthorized();
	}

	/**
	 * Push is on only when the user allowed it (PUSH_APPROVED 1) and is signed in.
	 */
	public static void enablePushIfAuthorized() {
		pushEnabled = utils.getFromPreferencesInt("PUSH_APPROVED") == 1 && !utils.getUserAccessToken().equals("");
	}

	/**
	 * Signs the user out: forgets everything stored for the user.
	 */
	public static void clearUserPreferences(Context context) {
		// commit writes before returning, so the push state recomputed next reads the cleared
		// preferences.
		context.getSharedPreferences("IXTERIO_PREFS", Context.MODE_PRIVATE).edit().clear().commit();
		enablePushIfAuthorized();
	}
}
