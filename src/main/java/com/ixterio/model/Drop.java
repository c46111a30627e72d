package com.ixterio.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixterio.service.ixterio.IxterioProvider;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Model for drops associated to a location
 * 
 */
public class Drop extends BaseModel implements Parcelable {
	
	public static final String TAG = Drop.class.getSimpleName();
	
	// Table name
	public static final String PATH = "/drop";
	
	// URI for interfacing with Content Providers
	public static final Uri CONTENT_URI = Uri.parse("content://com.ixterio.provider/drop");

	// Columns for table
	public static final String ID = "_ID";
	public static final String CREATED = "created";
	public static final String RECIEVED = "recieved";
	public static final String VIEWED = "viewed";
	public static final String USER_ID = "user_id";
	public static final String LOCATION_ID = "location_id";
	public static final String IS_BUSINESS = "is_business";
	public static final String DESCRIPTION = "description";
	public static final String SENTIMENT = "sentiment";
	public static final String ANONYMOUS = "anonymous";
	public static final String PROPPED = "propped";
	public static final String PROP_COUNT = "user_prop_count";
	public static final String PROP_LAST = "last_user_prop_created";
	public static final String COMMENT_COUNT = "drop_comment_count";
	public static final String THUMB = "thumb";
	public static final String PICTURE = "picture";
	
	// columns needed for checking new drops
	public static final String[] UNREAD = {ID, CREATED, RECIEVED};
	
	// all columns for list
	public static final String[] ALL = {ID, CREATED, RECIEVED, VIEWED, USER_ID, LOCATION_ID, IS_BUSINESS, 
			DESCRIPTION, SENTIMENT, ANONYMOUS, PROPPED, PROP_COUNT, PROP_LAST, COMMENT_COUNT, THUMB, PICTURE};

	// internal ID of drop
	public int drop_id;
	
	// dates of drop
	public Date created;
	public Date recieved;
	public Date viewed;

	// user id of drop author
	public int user_id;
	
	// id of location where drop was associated
	public int location_id;
	
	// Boolean if business
	public boolean business;
	
	// Drop description
	public String description;
	
	// Sentiment flag of drop
	public int sentiment;
	
	// Anonymous flag
	public boolean anonymous;
	
	// Flag if current user has propped
	public boolean propped;
	
	// Number of props on drop
	public int propCount;
	
	// Last prop date
	public Date propDateLast;
	
	// Drop comment count
	public int commentCount;
	
	// Drop thumbnail path
	public String thumb;
	
	// Drop picture path
	public String picture;

	/**
	 * Base constructor
	 */
	public Drop () {
		
	}
	
	/**
	 * Constructor for model with required JSONObject 
	 * 
	 * @param {JSONObject} aObj - the JSONObject data needed to populate the parent class
	 */
	public Drop(JSONObject aObj){
		super(aObj);
	}
	
	/**
	 * Parses the JSON object into related properties
	 */
	@Override
	protected void parseJSON(){
		try {

			// If "created" is missing or unparseable, the exception skips every later field,
			// including drop_id.
			created = dateFormatUTC.parse(jsonData.getString("created"));
			// The received time is the local parse moment, not a server value.
			recieved = new Date();

			// A full drop record is recognised by its "description" key. A record without it
			// carries only "drop_id", and the other fields keep their defaults.
			if (jsonData.has("description")) {
				drop_id = jsonData.getInt("id");
				user_id = jsonData.getInt("user_id");
				location_id = jsonData.getInt("location_id");
				business = jsonData.getBoolean("is_business");
				description = jsonData.getString("description");
				sentiment = jsonData.getInt("sentiment");
				anonymous = jsonData.getBoolean("anonymous");
				propped = jsonData.getBoolean("propped");
				propCount = jsonData.getInt("user_prop_count");
				// A drop with no props yet has a null last prop date.
				propDateLast = jsonData.isNull("last_user_prop_created") ? null : dateFormatUTC.parse(jsonData.getString("last_user_prop_created"));
				commentCount = jsonData.getInt("drop_comment_count");
				thumb = jsonData.getString("thumb");
				picture = jsonData.getString("picture");
			} else {
				drop_id = jsonData.getInt("drop_id");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Returns the drop views state
	 */
	public boolean isViewed () {
		return (viewed != null);
	}
	
	/**
	 * Stores the current date/time in the viewed parameter, then saves record
	 * 
	 * @param aContext - the application context used for database interaction
	 */
	public void setViewed (Context aContext) {		
		viewed = new Date();
		
		// save with new date
		save(aContext);
	}
	
	/**
	 * Returns count of unviewed drops
	 * 
	 * @param aContext - the application context used for database interaction
	 */
	public static int getUnreadCount (Context aContext) {
		String[] columns = new String[] { "_id" };
		// Unviewed drops are stored with a NULL viewed column, as written by getContentValues.
		String selection = VIEWED + " IS NULL";
		
		Cursor cursor = aContext.getContentResolver().query(Drop.CONTENT_URI, columns, selection, null, null);
		// The query may return null, in which case getCount throws.
		int total = cursor.getCount();
		cursor.close();
		return total;
		
	} // getUnreadCount()
	
	/**
	 * Default describeContents
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Default writeToParcel
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	/**
	 * Save a single drop model object
	 * 
	 * @param aContext - the application context used for database interaction
	 */
	public void save(Context aContext){
		ContentValues values = getContentValues();
		aContext.getContentResolver().insert(CONTENT_URI, values);		
	}
	
	/**
	 * Bulk insert
	 * 
	 * @param aContext - the application context used for database interaction
	 */
	public static void bulkSave(Context aContext, Collection<Drop> drops) {
		// An empty or null collection skips the provider call entirely.
		if (drops!=null && drops.size()>0) {
			ContentValues[] values = new ContentValues[drops.size()];
			int i=0;
			for (Drop l : drops) {
				values[i++] = l.getContentValues();
			}
			aContext.getContentResolver().bulkInsert(CONTENT_URI, values);
		}
	}
	
	/**
	 * Returns a list of key/values for each property in the object
	 * 
	 * @return {ContentValues} returns the data to be saved
	 */
	protected ContentValues getContentValues (){
		ContentValues values = new ContentValues();
		values.put(ID, drop_id);			
		// Both created and recieved must be non-null here, or format throws. A Drop from the
		// no-argument constructor fails at this point.
		values.put(CREATED, dateFormatUTC.format(created));
		values.put(RECIEVED, dateFormatUTC.format(recieved));
		
		if (viewed!=null) {
			values.put(VIEWED, dateFormatUTC.format(viewed));
		} else {
			// An explicit NULL keeps the unviewed state, which getUnreadCount queries for.
			values.putNull(VIEWED);
		}
		
		values.put(USER_ID, user_id);
		values.put(LOCATION_ID, location_id);
		values.put(IS_BUSINESS, business);
		// Null optional values are left out, not written as NULL, so the provider's column
		// defaults apply.
		if (description!=null) values.put(DESCRIPTION, description);
		values.put(SENTIMENT, sentiment);
		values.put(ANONYMOUS, anonymous);
		values.put(PROPPED, propped);
		values.put(PROP_COUNT, propCount);
		
		if (propDateLast!=null) values.put(PROP_LAST, dateFormatUTC.format(propDateLast));
		
		values.put(COMMENT_COUNT, commentCount);
		if (thumb!=null) values.put(THUMB, thumb);
		if (picture != null) values.put(PICTURE, picture);
		return values;
	}
	
	/**
	 * Returns a Drop object populated with Cursor data
	 * 
	 * @param {Cursor} aCursor - the data to populate the object with
	 * @return {Drop} returns populated object
	 */
	public static Drop fromCursor (Cursor aCursor) {
		
		Drop aDrop = null;
			
		// A null Drop is returned when the cursor fails isValidCursor.
		if (IxterioProvider.isValidCursor(aCursor)) {
			
			aDrop = new Drop();
			
			String name = "";
			int index = 0;
			
			for (String key : aCursor.getColumnNames()) {
				name = key;
				
				try {
					// A bad date stops only the column that failed. The other columns are still
					// read.
					aDrop.setByCursorColumn(aCursor, name, index);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				index++;
			}
		
		}
		
		return aDrop;
		
	}
	
	/**
	 * Sets the property matching the given cursor column
	 * 
	 * @param {Cursor} aCursor - Cursor containing data to set as properties
	 * @param {String} aName - Column name for the value to be set
	 * @param {int} index - position of column
	 */
	protected void setByCursorColumn (Cursor aCursor, String aName, int index) throws ParseException {
		
		// Only the columns handled here are restored.
		if (aName.equals(ID)) {
			
			drop_id = aCursor.getInt(index);
			
		} else if (aName.equals(CREATED)) {
			
			created = dateFormatUTC.parse(aCursor.getString(index));
			
		} else if (aName.equals(RECIEVED)) {
			
			recieved = dateFormatUTC.parse(aCursor.getString(index));
			
		} else if (aName.equals(VIEWED)) {
			
			// unviewed drops are stored with a NULL date
			String value = aCursor.getString(index);
			viewed = (value != null) ? dateFormatUTC.parse(value) : null;
			
		} else if (aName.equals(USER_ID)) {
			
			user_id = aCursor.getInt(index);
			
		} else if (aName.equals(LOCATION_ID)) {
			
			location_id = aCursor.getInt(index);
			
		} else if (aName.equals(IS_BUSINESS)) {
			
			// Booleans are stored as integers, and only 1 is read as true.
			business = (aCursor.getInt(index) == 1) ? true : false;
			
		} else if (aName.equals(DESCRIPTION)) {
			
			description = aCursor.getString(index);
			
		} else if (aName.equals(SENTIMENT)) {
			
			sentiment = aCursor.getInt(index);
			
		} else if (aName.equals(ANONYMOUS)) {
			
			anonymous = (aCursor.getInt(index) == 1) ? true : false;
			
		} else if (aName.equals(PROPPED)) {
			
			propped = (aCursor.getInt(index) == 1) ? true : false;
			
		} else if (aName.equals(PROP_COUNT)) {
			
			propCount = aCursor.getInt(index);
			
		} else if (aName.equals(PROP_LAST)) {
			
			// the last prop date is not stored when missing
			String value = aCursor.getString(index);
			propDateLast = (value != null) ? dateFormatUTC.parse(value) : null;
			
		} else if (aName.equals(COMMENT_COUNT)) {
			
			commentCount = aCursor.getInt(index);
			
		} else if (aName.equals(THUMB)) {
			
			thumb = aCursor.getString(index);
			
		} else if (aName.equals(PICTURE)) {
			
			picture = aCursor.getString(index);
			
		} 
		
	}
}
