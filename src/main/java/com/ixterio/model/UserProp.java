/*
 * Converts user props between server JSON, rows of the content provider at CONTENT_URI, and
 * UserProp objects. parseJSON accepts a full prop carrying user details or a short one carrying
 * only ids. It also turns a relative picture path into an absolute URL. getContentValues, save and
 * bulkSave write rows, while fromCursor and setByCursorColumn read one back column by column.
 * Static helpers count unviewed props and mark a drop's props viewed. The getters hide field
 * values behind validData and return -1, an empty string or the epoch when it is false.
 */
package com.ixterio.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ixterio.service.ixterio.IxterioProvider;
import com.ixterio.tools.Const;
import com.ixterio.tools.SigmaLogger;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * manages user prop json data. 
 *
 */
public class UserProp extends BaseModel {
	
	/**
	 * The tag labels the JSON errors that SigmaLogger logs in parseJSON.
	 */
	private static final String TAG = UserProp.class.getSimpleName();
	
	public static final String ID = "_id";
	public static final String DROP_ID = "drop_id";
	public static final String CREATED = "created";
	public static final String RECIEVED = "recieved";
	public static final String VIEWED = "viewed";
	public static final String USER_ID = "user_id";
	public static final String DISPLAY_NAME = "display_name";
	public static final String PICTURE_URL = "picture_url";
	
	public static final String PATH = "/prop";
	
	public static final Uri CONTENT_URI = Uri.parse("content://com.ixterio.provider" + PATH);


    /**
     * ALL lists all eight column constants, and UNREAD lists the four id and date columns.
     */
    public static final String[] ALL = {ID, DROP_ID, CREATED, RECIEVED, VIEWED, USER_ID, DISPLAY_NAME, PICTURE_URL};
    
    public static final String[] UNREAD = {ID, DROP_ID, CREATED, RECIEVED};

	/**
	 * prop_id is stored in the "_id" column, and getID exposes it.
	 */
	private int prop_id;
	private int drop_id;
	private Date created;
	private Date recieved;
	private Date viewed;
	private int user_id;
	private String display_name;
	private String picture_url;

	public UserProp() {}
	
	public UserProp(JSONObject aJsonObject) {
		super(aJsonObject);
	}

	@Override
	protected void parseJSON() {
		try {
			// The created and received dates are read first, so a failure there skips both
			// branches below.
			created = dateFormatUTC.parse(jsonData.getString("created"));
			recieved = calendar.getTime();
			// A full prop, marked by "id", carries user details but no drop_id, which therefore
			// stays 0. The short shape reads "user_prop_id" and drop_id and leaves the name and
			// picture null.
			if(jsonData.has("id")) {
				prop_id = jsonData.getInt("id");
				user_id = jsonData.getInt("user_id");
				display_name = jsonData.getString("display_name");
				picture_url = jsonData.getString("picture_url");
				// A relative path such as "/img/a.png" becomes Const.BASE_URL + "/img/a.png". An
				// empty string stays empty, and both "http" and "https" URLs pass through
				// unchanged.
				if(!picture_url.startsWith("http") && picture_url.length() > 0) {
					picture_url = Const.BASE_URL + picture_url;
				}
			} else {
				prop_id = jsonData.getInt("user_prop_id");
				drop_id = jsonData.getInt("drop_id");
			}
			// This is reached only when every read succeeded. A JSONException is logged, a
			// ParseException is printed, and neither sets it.
			validData = true;
		} catch (JSONException e) {
			SigmaLogger.e(TAG, e.toString());
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	
	public void setViewed(Context aContext) {
		// The object stamps its viewed time from the inherited calendar and then inserts the full
		// row again through save.
		viewed = calendar.getTime();
		save(aContext);
	}
	
	
	public static int getUnreadCount(Context aContext) {
		String[] columns = {ID};
		// The count is the cursor's row count of props whose viewed column is NULL.
		String selection = VIEWED + " IS NULL";
		Cursor unreadCursor = aContext.getContentResolver().query(CONTENT_URI, columns, selection, null, null);
		int unreadCount = unreadCursor.getCount();
		unreadCursor.close();
		return unreadCount;
	}
	
	public static int getUnreadForDrop(Context aContext, int aDropId) {
		String[] columns = {ID};
		// The int drop id is concatenated into the clause, so drop 12 gives "viewed IS NULL AND
		// drop_id = 12".
		String selection = VIEWED + " IS NULL AND " + DROP_ID + " = " + aDropId;
		Cursor unreadCursor = aContext.getContentResolver().query(CONTENT_URI, columns, selection, null, null);
		int unreadCount = unreadCursor.getCount();
		unreadCursor.close();
		return unreadCount;
	}
	
	public static void setViewedForDrop(Context aContext, int aDropId) {
		ContentValues cv = new ContentValues(1);
		// Every prop row of the drop gets the same timestamp, including rows already viewed.
		cv.put(VIEWED, dateFormatUTC.format(calendar.getTime()));
		String where = DROP_ID + " = " + aDropId;
		aContext.getContentResolver().update(CONTENT_URI, cv, where, null);
	}

	
	/**
	 * save prop to local db
	 * @param aContext - handle to application context
	 */
	public void save(Context aContext) {
		// Requires created and recieved to be non-null, because getContentValues formats both
		// without a check.
		ContentValues contentValues = getContentValues();
	    // save it!
	    aContext.getContentResolver().insert(CONTENT_URI, contentValues);
	}
	
	
	
	public static void bulkSave(Context aContext, Collection<UserProp> aUserPropCollection) {
		// A null or empty collection returns before any provider call, and otherwise all rows go
		// in one bulkInsert.
		if (aUserPropCollection == null || aUserPropCollection.size() <= 0)
			return;
		// convert to content values
		ContentValues[] contentValueArray = new ContentValues[aUserPropCollection.size()];
		int index = 0;
		for (UserProp userProp : aUserPropCollection)
			contentValueArray[index++] = userProp.getContentValues();
	    // save it!
	    aContext.getContentResolver().bulkInsert(CONTENT_URI, contentValueArray);
	}

	protected ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(ID, prop_id);
		cv.put(DROP_ID, drop_id);
		cv.put(CREATED, dateFormatUTC.format(created));
		cv.put(RECIEVED, dateFormatUTC.format(recieved));
		// Null viewed, display_name and picture_url are left out, so those columns stay NULL.
		if (viewed != null)
			cv.put(VIEWED, dateFormatUTC.format(viewed));
		cv.put(USER_ID, user_id);
		if(display_name != null)
			cv.put(DISPLAY_NAME, display_name);
		if(picture_url != null)
			cv.put(PICTURE_URL, picture_url);
		return cv;
	}

	public static UserProp fromCursor(Cursor aCursor) {
		UserProp result = null;
		// Returns null for a cursor the provider rejects. fromCursor never sets validData, so what
		// the getters return for a cursor-built object rests on the value validData already holds.
		if (IxterioProvider.isValidCursor(aCursor)) {
			result = new UserProp();
			int columnIndex = 0;
			// columnIndex tracks the position in getColumnNames, and a column whose date fails to
			// parse is skipped while the rest are still read.
			for (String columnName : aCursor.getColumnNames()) {
				try {
					result.setByCursorColumn(aCursor, columnName, columnIndex);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				++columnIndex;
			}
		}
		return result;
	}

	protected void setByCursorColumn(Cursor aCursor, String aColumnName,
			int aColumnIndex) throws ParseException {
		// Names are matched with exact equals against the constants, and any other column is
		// ignored.
		if (aColumnName.equals(ID)) {
			prop_id = aCursor.getInt(aColumnIndex);
		}
		else if (aColumnName.equals(DROP_ID)) {
			drop_id = aCursor.getInt(aColumnIndex);
		}
		else if (aColumnName.equals(CREATED)) {
			created = dateFormatUTC.parse(aCursor.getString(aColumnIndex));
		}
		else if (aColumnName.equals(RECIEVED)) {
			recieved = dateFormatUTC.parse(aCursor.getString(aColumnIndex));
		}
		else if (aColumnName.equals(VIEWED)) {
			// A prop not viewed yet is stored with a NULL date.
			String value = aCursor.getString(aColumnIndex);
			viewed = (value != null) ? dateFormatUTC.parse(value) : null;
		}
		else if (aColumnName.equals(USER_ID)) {
			user_id = aCursor.getInt(aColumnIndex);
		}
		else if (aColumnName.equals(DISPLAY_NAME)) {
			display_name = aCursor.getString(aColumnIndex);
		}
		else if (aColumnName.equals(PICTURE_URL)) {
			picture_url = aCursor.getString(aColumnIndex);
		}
	}

	/**
	 * return the user prop id
	 * @return (valiData) id (int) : -1
	 */
	public int getID() {
		// -1 stands for "no valid data" in this getter and in the id getters below.
		return validData ? prop_id : -1;
	}
	
	/**
	 * return the drop id for this prop
	 * @return (validData) drop_id (int) : -1
	 */
	public int getDropID() {
		return validData ? drop_id : -1;
	}
	
	/**
	 * 
	 * @return (validData) user_id (int) : -1
	 */
	public int getUserID() {
		return validData ? user_id : -1;
	}
	
	/**
	 * 
	 * @return (validData) display_name (string) : ""
	 */
	public String getDisplayName() {
		// With valid data this can still return null when the short JSON shape was parsed, because
		// display_name was never set.
		return validData ? display_name : "";
	}
	
	/**
	 * 
	 * @return (validData) picture_url (string) : ""
	 */
	public String getPictureUrl() {
		return validData ? picture_url : "";
	}
	
	/**
	 * return creation date of user prop
	 * @return (valiData) creation date (date) : new date 0(1970)
	 */
	public Date getCreatedDate() {
		// An invalid object reports the epoch, new Date(0), rather than null.
		return validData ? created : new Date(0);
	}



}
