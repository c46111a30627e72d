package com.ixterio.model;

import android.net.Uri;
import android.os.Parcel;

import com.ixterio.tools.Const;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Abstract class for all model objects
 * 
 */
public abstract class BaseModel {
	
	public static final String TAG = BaseModel.class.getSimpleName();
	
	public static final String HEADER_KEY_ACCEPT = "Accept";
	public static final String MIME_VERSION_V1 = "v1";	
	public static final String MIME_FORMAT_JSON = "json";
	
	/**
	 * SimpleDateFormat is not thread-safe, and this single instance is shared by every model.
	 */
	public static final SimpleDateFormat dateFormatUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	/**
	 * This Calendar is shared, and getTime returns the moment set when it was created, not the
	 * current time.
	 */
	public static final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")); 

	protected JSONObject jsonData;
	
	protected boolean validData = false;
	
	static {
		// Parsing and formatting are done in UTC, so stored strings carry no zone of their own.
		dateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Base creator
	 */
	public BaseModel() {}
	
	/**
	 * Base constructor for String
	 * 
	 * @param {String} jsonString - the JSON data string
	 */
	public BaseModel(String jsonString) {
		try {
			jsonData = new JSONObject(jsonString);
			// A JSONObject constructor never returns null, so parseJSON always runs when parsing
			// succeeds. On a JSONException, jsonData stays null and parseJSON is skipped.
			if (jsonData!=null) parseJSON();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Base constructor for JSONObject
	 * 
	 * @param {JSONObject} aObj - the JSON data object
	 */
	public BaseModel(JSONObject aObj) {
		jsonData = aObj;
		// Subclass parseJSON runs during the superclass constructor, before the subclass field
		// initializers. Values it assigns to fields that have initializers are overwritten
		// afterward.
		if (jsonData!=null) parseJSON();
	}
	
	/**
	 * Base constructor for Parcelable
	 * 
	 * @param {Parcel} parcel - the parcel data object
	 */
	public BaseModel(Parcel parcel) {
		try {
			// The model travels as its JSON text, as in APIModel.
			jsonData = new JSONObject(parcel.readString());
			if (jsonData!=null) parseJSON();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the MIME value for the type of data required from the API
	 * 
	 * @param {String} object_type - the object type requested from the server.
	 * @return {String} returns the MIME string to use
	 */
	public static String getMime(String object_type) {
		return getMime(object_type, MIME_VERSION_V1, MIME_FORMAT_JSON);
	}

	/**
	 * Returns the MIME value for the type of data required from the API fully formatted
	 * 
	 * @param {String} object_type - the object type requested from the server.
	 * @param {String} mime_ver - the API version to call
	 * @param {String} mime_format - the data format type required
	 * @return {String} returns the fully formatted MIME string to use
	 */
	public static String getMime(String object_type, String mime_ver, String mime_format) {
		// Calling getMime("drop") gives "application/vnd.ixterio.drop-v1+json".
		return String.format("application/vnd.ixterio.%s-%s+%s", object_type, mime_ver, mime_format);
		
	} // End getMime()
	
	/**
	 * Returns the Content URI for the given object type, useful for storing data in content providers
	 * 
	 * @param {String} object_type - the object type to use the the URI path (usually lower case version of class name)
	 * @return {Uri} returns the URI to be used by the current model object
	 */
	public static Uri getContentURI (String object_type) {
		return Uri.parse(String.format("content://%s/%s", "com.ixterio.provider", object_type));
	}
	
	/**
	 * Returns the string passed in, unless it is null or "null"
	 * 
	 * @param {String} value - the string to check
	 * @return {String} returns the string, or an empty string
	 */
	public static String setEmptyStringIfNull(String value) {
		if (value == null) {
			value = "";
		} else if (value.equals("null")) {
			value = "";
		}
		
		return value;
		
	} // setEmptyStringIfNull()
	
	/**
	 * Makes sure the Base URL is prepended where needed
	 * 
	 * @param {String} value - the string to check
	 * @return {String} returns the fully formatted URL string to use
	 */
	public static String addBaseUrlIfNeeded (String value) {		
		String val = BaseModel.setEmptyStringIfNull(value);
		
		// The check is a plain prefix test, so anything starting with "http" is left as is.
		if (val.length() > 0 && !val.startsWith("http")) {
			val = Const.BASE_URL + val;
		}
		
		return val;
		
	} // addBaseUrlIfNeeded()
	
	/**
	 * Abstract method used to parse JSON passed into various objects.
	 */
	abstract protected void parseJSON();
}
