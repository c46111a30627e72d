/*
 * Picks the API host once, when the class first loads: debug builds use the dev host and release
 * builds the www host, unless the system property overrides it. Every endpoint is BASE_URL with
 * its path appended, so all requests follow whichever host was chosen. The property is read only
 * in the static initializer, so setting it after Const has loaded changes nothing.
 */
package com.ixterio.tools;

import com.ixterio.client.BuildConfig;

/**
 * The environment and the addresses of the Ixterio API. BASE_URL is the production address unless
 * the system property "ixterio.base_url" names another one (it must end in "/").
 */
public class Const {
	public enum Environment {
		dev,
		www
	}

	/**
	 * BuildConfig.DEBUG is fixed at build time, so the environment can't change while the app
	 * runs.
	 */
	public static final Environment ENV = BuildConfig.DEBUG ? Environment.dev : Environment.www;

	public static final String BASE_URL = System.getProperty("ixterio.base_url",
			ENV == Environment.dev ? "https://dev.ixterio.com/" : "https://www.ixterio.com/");

	/**
	 * Each address is plain concatenation, e.g. BASE_URL followed by "users/login", which is why
	 * BASE_URL needs its trailing slash.
	 */
	public static final String USERS_REGISTER = BASE_URL + "users/register";
	public static final String USERS_POST_REGISTER = BASE_URL + "users/post_register";
	public static final String USERS_LOGIN = BASE_URL + "users/login";
	public static final String USERS_FACEBOOK_LOGIN = BASE_URL + "users/facebook_login";
	public static final String USERS_PROFILE = BASE_URL + "users/profile";
	public static final String USERS_PROFILE_EDIT = BASE_URL + "users/profile_edit";
	public static final String USER_ALERTS_DATA = BASE_URL + "users/alerts_data";
	public static final String USER_SET_ALERTS_VIEWED = BASE_URL + "users/set_alerts_viewed";
	public static final String USER_DROPS_BY_ACTIVITY = BASE_URL + "users/drops_by_activity";
	public static final String USER_PROPS_SET_PROP = BASE_URL + "user_props/set_prop";
	public static final String DROPS_LATEST = BASE_URL + "drops/latest";
	public static final String DROPS_NEW_DROP = BASE_URL + "drops/new_drop";
	public static final String DROPS_LISTENING = BASE_URL + "drops/listening";
	public static final String DROP_DETAILS = BASE_URL + "drops/details";
	public static final String DROP_COMMENTS = BASE_URL + "drops/comments";
	public static final String DROP_POST_NEW_COMMENT = BASE_URL + "drops/new_comment";
	public static final String CAT_CATEGORIES = BASE_URL + "categories/categories";
	public static final String CAT_LOCATIONS = BASE_URL + "categories/locations";
	public static final String LOCATIONS_GET = BASE_URL + "locations/get";
	public static final String LOCATIONS_VIEW = BASE_URL + "locations/view";
	public static final String LOCATIONS_SPLASH = BASE_URL + "locations/splash";
	public static final String LOCATIONS_LISTEN = BASE_URL + "locations/listen";
	public static final String LOCATIONS_SET_LISTEN = BASE_URL + "locations/set_listen";
	public static final String LOCATIONS_SEARCH = BASE_URL + "locations/search";
}
