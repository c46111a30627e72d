/*
 * Converts drop comments between server JSON, rows of the content provider at CONTENT_URI, and
 * DropComment objects. parseJSON fills the fields from one of two JSON shapes. getContentValues
 * turns the fields into a row, and save and bulkSave insert that row. fromCursor rebuilds an
 * object from the current cursor row, one column at a time, through setByCursorColumn. The static
 * helpers count rows whose viewed column is NULL and stamp every comment of a drop as viewed.
 * Dates are stored as strings written and parsed with the inherited dateFormatUTC, so both
 * directions rely on that one format.
 */
package com.ixterio.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ixterio.service.ixterio.IxterioProvider;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DropComment extends BaseModel {
	
	public static final String TAG = DropComment.class.getSimpleName();
	
	public static final String PATH = "/comment";
	
	public static final Uri CONTENT_URI = Uri.parse("content://com.ixterio.provider" + PATH);
	
	public static final String ID = "_ID";
    public static final String DROP_ID = "drop_id";
    public static final String CREATED = "created";
    public static final String RECIEVED = "recieved";
    public static final String VIEWED = "viewed";
    public static final String DESCRIPTION = "description";
    public static final String ANONYMOUS = "anonymous";
    public static final String USER_ID = "user_id";
    public static final String USER_DROPPED = "user_dropped";
    public static final String IS_ON_SITE = "is_on_site";
    public static final String IS_BUSINESS = "is_business";
    
    /**
     * UNREAD projects only the id, drop, created and received columns, while ALL names all eleven
     * column constants.
     */
    public static final String[] UNREAD = {ID, DROP_ID, CREATED, RECIEVED};
    
    public static final String[] ALL = {ID, DROP_ID, CREATED, RECIEVED, VIEWED, DESCRIPTION, ANONYMOUS, USER_ID, USER_DROPPED, IS_ON_SITE, IS_BUSINESS};

	/**
	 * These fields are public; parseJSON or setByCursorColumn fills them, and getContentValues
	 * reads them back.
	 */
	public Date created;
	public Date recieved;
	public Date viewed;
	public String description;
	public int id;
	public int drop_id;
	public boolean anonymous;
	public int user_id;
	public boolean user_dropped;
	public boolean is_on_site;
	public boolean is_business;
	
	public DropComment() {}

	public DropComment(JSONObject data) {
		super(data);
	}

	/**
	 * create object from json
	 */
	@Override
	protected void parseJSON() {
		// A JSON object with "description" is a full comment and supplies every field. Without it,
		// only drop_id, created and the id (from "drop_comment_id") are read, so the flags stay
		// false, user_id stays 0 and description stays null.
		try {
			drop_id = jsonData.getInt("drop_id");
			created = dateFormatUTC.parse(jsonData.getString("created"));
			// The received time comes from the inherited calendar and is not read from the JSON.
			recieved = calendar.getTime();
			if (jsonData.has("description")) {
				id = jsonData.getInt("id");
				description = jsonData.getString("description");
				anonymous = jsonData.getBoolean("anonymous");
				user_id = jsonData.getInt("user_id");
				// The JSON key "user_has_dropped_here" differs from the USER_DROPPED column name.
				user_dropped = jsonData.getBoolean("user_has_dropped_here");
				is_on_site = jsonData.getBoolean("is_on_site");
				is_business = jsonData.getBoolean("is_business");
			}
			else 
				id = jsonData.getInt("drop_comment_id");
			// This is reached only if every read above succeeded. An exception skips it and leaves
			// any fields already read in place.
			validData = true;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isViewed() {
		// A null viewed date marks the comment as unread, which is the same test the "IS NULL"
		// queries below apply.
		return viewed != null;
	}
	
	public void setViewed(Context aContext) {
		// The object stamps itself and then persists by calling save, which inserts the full row
		// again with the same id.
		viewed = calendar.getTime();
		save(aContext);
	}
	
	public static int getUnreadCount(Context aContext) {
		String[] columns = {"_id"};
		// The count is the cursor's row count, so projecting only the id column is enough.
		String selection = VIEWED + " IS NULL";
		Cursor unreadCursor = aContext.getContentResolver().query(CONTENT_URI, columns, selection, null, null);
		int unreadCount = unreadCursor.getCount();
		unreadCursor.close();
		return unreadCount;
	}
	
	public static int getUnreadForDrop(Context aContext, int aDropId) {
		String[] columns = {"_id"};
		// The int drop id is concatenated into the clause, so drop 7 gives "viewed IS NULL AND
		// drop_id = 7".
		String selection = VIEWED + " IS NULL AND " + DROP_ID + " = " + aDropId;
		Cursor unreadCursor = aContext.getContentResolver().query(CONTENT_URI, columns, selection, null, null);
		int unreadCount = unreadCursor.getCount();
		unreadCursor.close();
		return unreadCount;
	}
	
	public static void setViewedForDrop(Context aContext, int aDropId) {
		ContentValues cv = new ContentValues(1);
		// The where clause has no IS NULL test, so rows already viewed for this drop get a new
		// timestamp too.
		cv.put(VIEWED, dateFormatUTC.format(calendar.getTime()));
		String where = DROP_ID + " = " + aDropId;
		aContext.getContentResolver().update(CONTENT_URI, cv, where, null);
	}
	
	
	/**
	 * save comment to local db
	 * @param aContext - handle to application context
	 */
	public void save(Context aContext) {
		// Requires created and recieved to be non-null, because getContentValues formats both
		// unconditionally.
		ContentValues contentValues = getContentValues();
	    // save it!
	    aContext.getContentResolver().insert(CONTENT_URI, contentValues);
	}
	
	
	public static void bulkSave(Context aContext, Collection<DropComment> aCommentCollection) {
		// A null or empty collection returns without any provider call.
		if (aCommentCollection == null || aCommentCollection.size() <= 0)
			return;
		// convert to content values
		ContentValues[] contentValueArray = new ContentValues[aCommentCollection.size()];
		// index fills the array in the collection's iteration order, one ContentValues per
		// comment.
		int index = 0;
		for (DropComment comment : aCommentCollection)
			contentValueArray[index++] = comment.getContentValues();
	    // save it!
	    aContext.getContentResolver().bulkInsert(CONTENT_URI, contentValueArray);
	}

	protected ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(ID, id);
		cv.put(DROP_ID, drop_id);
		cv.put(CREATED, dateFormatUTC.format(created));
		cv.put(RECIEVED, dateFormatUTC.format(recieved));
		// viewed is left out when null, so its column stays NULL and the row counts as unread.
		if (viewed != null)
			cv.put(VIEWED, dateFormatUTC.format(viewed));
		if (description != null)
			cv.put(DESCRIPTION, description);
		// Booleans are put as Boolean values, and setByCursorColumn reads them back as the integer
		// 1 for true.
		cv.put(ANONYMOUS, anonymous);
		cv.put(USER_ID, user_id);
		cv.put(USER_DROPPED, user_dropped);
		cv.put(IS_ON_SITE, is_on_site);
		cv.put(IS_BUSINESS, is_business);
		return cv;
	}

	public static DropComment fromCursor(Cursor aCursor) {
		DropComment result = null;
		// Returns null when the provider rejects the cursor. Otherwise it reads only the current
		// row and does not move the cursor.
		if (IxterioProvider.isValidCursor(aCursor)) {
			result = new DropComment();
			int columnIndex = 0;
			// columnIndex follows the position in getColumnNames, so it matches the index that
			// getInt and getString expect.
			for (String columnName : aCursor.getColumnNames()) {
				try {
					result.setByCursorColumn(aCursor, columnName, columnIndex);
				} catch (ParseException e) {
					// A date that fails to parse leaves only that field unset, and the remaining
					// columns are still read.
					e.printStackTrace();
				}
				++columnIndex;
			}
		}
		return result;
	}

	protected void setByCursorColumn(Cursor aCursor, String aColumnName,
			int aColumnIndex) throws ParseException {
		// Column names are matched with exact, case-sensitive equals against the constants, and
		// names not listed here are ignored.
		if (aColumnName.equals(ID)) {
			id = aCursor.getInt(aColumnIndex);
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
			// A comment not viewed yet is stored with a NULL date.
			String value = aCursor.getString(aColumnIndex);
			viewed = (value != null) ? dateFormatUTC.parse(value) : null;
		}
		else if (aColumnName.equals(DESCRIPTION)) {
			description = aCursor.getString(aColumnIndex);
		}
		else if (aColumnName.equals(ANONYMOUS)) {
			// Only a stored 1 yields true, and any other integer yields false.
			anonymous = (aCursor.getInt(aColumnIndex) == 1);
		}
		else if (aColumnName.equals(USER_ID)) {
			user_id = aCursor.getInt(aColumnIndex);
		}
		else if (aColumnName.equals(USER_DROPPED)) {
			user_dropped = (aCursor.getInt(aColumnIndex) == 1);
		}
		else if (aColumnName.equals(IS_ON_SITE)) {
			is_on_site = (aCursor.getInt(aColumnIndex) == 1);
		}
		else if (aColumnName.equals(IS_BUSINESS)) {
			is_business = (aCursor.getInt(aColumnIndex) == 1);
		}
	}
	
}
