/*
 * Builds a drop from one of three JSON envelopes: a plain drop, drop details with oldest and
 * newest comment pages, or details focused on some comments with counts of those before and after.
 * parseJSON picks the envelope, and each path sends the inner "drop" object through parseDrop
 * before adding its own nested user, location, props and comment lists. validData is set only when
 * the chosen path finishes without a JSONException. Fields read before a failure keep their
 * values.
 */
package com.ixterio.model.v2;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixterio.model.BaseModel;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Drop extends BaseModel implements Parcelable {

	public static final String ENDPOINT = "drops";
	public static final String ID = "_id";
	public static final String DROP_ID = "id";
	public static final String CREATED = "created";
	public static final String MODIFIED = "modified";
	public static final String USER_ID = "user_id";
	public static final String LOCATION_ID = "location_id";
	public static final String DESCRIPTION = "description";
	public static final String PICTURE = "picture";
	public static final String THUMB = "thumb";
	public static final String ANONYMOUS = "anonymous";
	public static final String BUSINESS = "is_business";
	public static final String PROPPED = "propped";
	public static final String PROPS = "prop";
	public static final String PROP_COUNT = "prop_count";
	public static final String PROP_LAST_CREATED = "last_prop_created";
	public static final String COMMENTS = "drop_comment";
	public static final String COMMENT_COUNT = "drop_comment_count";
	public static final String SENTIMENT = "sentiment";
	public static final String USER = "user";
	public static final String LOCATION = "location";
	
	public static final String COMMENTS_OLD = "oldest_comments";
	public static final String COMMENTS_NEW = "newest_comments";
	public static final String COMMENTS_FOCUS = "focused_comments";
	public static final String COMMENTS_BEFORE_FOCUS = "before_focused_collection_count";
	public static final String COMMENTS_AFTER_FOCUS = "after_focused_collection_count";
	
	public static final String TYPE = "drop";
	public static final String TYPE_DETAILS = "drop_details";
	public static final String TYPE_FOCUS = "drop_details_with_focus";

	public static final String TAG = Drop.class.getSimpleName();
	public static final String MIME = getMime(TYPE);
	public static final String MIME_DETAILS = getMime(TYPE_DETAILS);
	public static final String MIME_FOCUS = getMime(TYPE_FOCUS);
	public static final Uri CONTENT_URI = getContentURI(ENDPOINT);
	
	/**
	 * Unlike DROP_ID, the ID key "_id" is never read by parseJSON; the server id comes from "id".
	 */
	public static final String[] ALL = {
		ID, CREATED, MODIFIED, DROP_ID, USER_ID,
		LOCATION_ID, DESCRIPTION, PICTURE, THUMB, 
		SENTIMENT, ANONYMOUS, BUSINESS, PROPPED,
		PROP_COUNT, PROP_LAST_CREATED, COMMENT_COUNT
	};
	
	public long drop_id;
	public Date created;
	public Date modified;
	public long user_id;
	public long location_id;
	public String description;
	public String picture_url;
	public String thumb_url;
	public int sentiment;
	public boolean anonymous;
	public boolean business;
	public boolean propped;
	public int prop_count;
	public Date prop_last_created;
	public int comment_count;
	
	public User user;
	public Location location;
	public List<DropProp> props;
	/**
	 * comments is filled only from a plain drop's "drop_comment" array. The details and focus
	 * envelopes fill comments_old and comments_new, or comments_focus, instead.
	 */
	public List<DropComment> comments;
	public List<DropComment> comments_old;
	public List<DropComment> comments_new;
	public List<DropComment> comments_focus;
	/**
	 * These counts of comments outside the focused page are filled only by the focus envelope;
	 * otherwise they stay 0.
	 */
	public int comments_before_focus;
	public int comments_after_focus;
	
	public Drop(JSONObject json) {
		super(json);
	}
	
	public Drop(String jsonString) {
		super(jsonString);
	}

	@Override
	protected void parseJSON() {
		try {
			
			// Checks the wrappers in this order, so a payload holding both "drop" and
			// "drop_details" is parsed as a plain drop. With none of the three keys nothing is
			// read and the drop stays invalid.
			if (jsonData.has(TYPE)) {
				parseDrop(jsonData.getJSONObject(TYPE));
			} else if (jsonData.has(TYPE_DETAILS)) {
				parseDropDetails();
			} else if (jsonData.has(TYPE_FOCUS)) {
				parseDropFocus();
			} else {
				return;
			}
			validData = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the scalar fields with getX, so any missing or non-numeric required key throws and
	 * aborts the whole parse. The nested user, location, props and comments are optional at this
	 * level.
	 */
	private void parseDrop(JSONObject drop) throws JSONException {
		drop_id = drop.getInt(DROP_ID);
		user_id = drop.getInt(USER_ID);
		location_id = drop.getInt(LOCATION_ID);
		description = drop.getString(DESCRIPTION);
		picture_url = drop.getString(PICTURE);
		thumb_url = drop.getString(THUMB);
		sentiment = drop.getInt(SENTIMENT);
		// Flags arrive as integers and only exactly 1 reads as true, so 0, 2 or -1 all give false.
		anonymous = drop.getInt(ANONYMOUS) == 1;
		business = drop.getInt(BUSINESS) == 1;
		propped = drop.getInt(PROPPED) == 1;
		prop_count = drop.getInt(PROP_COUNT);
		comment_count = drop.getInt(COMMENT_COUNT);
		
		if (drop.has(USER)) {
			user = new User(drop.getJSONObject(USER));
		}
		if (drop.has(LOCATION)) {
			location = new Location(drop.getJSONObject(LOCATION));
		}
		
		if (drop.has(PROPS)) {
			parseProps(drop.getJSONArray(PROPS));
		}
		if (drop.has(COMMENTS)) {
			comments = parseComments(drop.getJSONArray(COMMENTS));
		}
		// The three dates share one try block. If "created" fails to parse, modified and
		// prop_last_created are skipped and stay null, yet the drop is still marked valid.
		try {
			created = dateFormatUTC.parse(drop.getString(CREATED));
			modified = dateFormatUTC.parse(drop.getString(MODIFIED));
			prop_last_created = dateFormatUTC.parse(drop.getString(PROP_LAST_CREATED));
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Expects {"drop_details": {"drop", "user", "location", "prop", "oldest_comments",
	 * "newest_comments"}}. Unlike a plain drop, all of these are required, and the user and
	 * location read here replace any that parseDrop built from the inner drop.
	 */
	private void parseDropDetails() throws JSONException {
		JSONObject details = jsonData.getJSONObject(TYPE_DETAILS);
		JSONObject drop = details.getJSONObject(TYPE);
		parseDrop(drop);
		user = new User(details.getJSONObject(USER));
		location = new Location(details.getJSONObject(LOCATION));
		parseProps(details.getJSONArray(PROPS));
		comments_old = parseComments(details.getJSONArray(COMMENTS_OLD));
		comments_new = parseComments(details.getJSONArray(COMMENTS_NEW));
		
	}
	
	/**
	 * Same shape as the details envelope, but under "drop_details_with_focus". It holds
	 * "focused_comments" plus the integer counts before and after that page, all required.
	 */
	private void parseDropFocus() throws JSONException {
		JSONObject details = jsonData.getJSONObject(TYPE_FOCUS);
		JSONObject drop = details.getJSONObject(TYPE);
		parseDrop(drop);
		user = new User(details.getJSONObject(USER));
		location = new Location(details.getJSONObject(LOCATION));
		parseProps(details.getJSONArray(PROPS));
		comments_focus = parseComments(details.getJSONArray(COMMENTS_FOCUS));
		comments_before_focus = details.getInt(COMMENTS_BEFORE_FOCUS);
		comments_after_focus = details.getInt(COMMENTS_AFTER_FOCUS);
	}
	
	private void parseProps(JSONArray props) {
	}
	
	private	List<DropComment> parseComments(JSONArray comments) {
		return null;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
}
