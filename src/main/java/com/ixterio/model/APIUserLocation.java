package com.ixterio.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixterio.tools.SigmaLogger;

import org.json.JSONObject;

/**
 * 
 * Handles JSON data for user location data
 * 
 */
public class APIUserLocation extends APIModel {
	
	/**
	 * @static
	 * @property {int} CLIENT_USER - the user for the current client
	 */
	public static int CLIENT_USER = 0;
	
	/**
	 * @static
	 * @property {int} GENERAL_USER - a standard webservice user
	 */
	public static int GENERAL_USER = 1;
	
	/**
	 * @static
	 * @property {Parcelable.Creator} CREATOR - the class used to reinstantiate this class from a Parcel
	 */
	public static final Parcelable.Creator<APIUserLocation> CREATOR = new Parcelable.Creator<APIUserLocation>() {
	    public APIUserLocation createFromParcel(Parcel in) {
	        return new APIUserLocation(in);
	    }

	    public APIUserLocation[] newArray(int size) {
	        return new APIUserLocation[size];
	    }
	};
	
	/**
	 * stores the JSON data of a single user location
	 * 
	 * @param {JSONObject} data - the JSON user location object
	 */
	public APIUserLocation (JSONObject data) {
		
		// The object is stored without checks and always marked valid. With null data, every
		// getter returns its zero or empty default.
		try {
			this.data = data;
			this.valid = true;
		} catch (Exception ex) {
			// Errors are logged under the APIDrop tag, not APIUserLocation.
			SigmaLogger.e(APIDrop.class.getSimpleName(), ex.toString());
			this.data = null;
			this.valid = false;
		}
		
	} // APIUserLocation()
	
	/**
	 * passes the parcel to the parent class
	 * 
	 * @param {Parcel} parcel - the parcel object to recreate the class from
	 */
	public APIUserLocation(Parcel parcel) {
		super(parcel);
	} // APIUserLocation()
		
	/**
	 * Returns the ID of the record returned
	 * 
	 * @property {int}
	 */
	public int getID () {
		int value = 0;
		
		try {
			// This is the id of the user-location record itself, as distinct from getUserID and
			// getLocationID.
			value = this.data.getInt("id");
		} catch (Exception ex) {
			SigmaLogger.e(APIUserLocation.class.getSimpleName(), ex.toString());
		}
		
		return value;
		
	} // getID()
	
	/**
	 * Returns the users id
	 * 
	 * @property {int}
	 */
	public int getUserID () {
		int value = 0;
		
		try {
			// Zero is the fallback for missing or non-numeric values, so it cannot be told apart
			// from an id of 0.
			value = this.data.getInt("user_id");
		} catch (Exception ex) {
			SigmaLogger.e(APIUserLocation.class.getSimpleName(), ex.toString());
		}
		
		return value;
		
	} // getUserID()
	
	/**
	 * Returns the location ID
	 * 
	 * @property {int}
	 */
	public int getLocationID () {
		int value = 0;
		
		try {
			value = this.data.getInt("location_id");
		} catch (Exception ex) {
			SigmaLogger.e(APIUserLocation.class.getSimpleName(), ex.toString());
		}
		
		return value;
		
	} // getLocationID()
	
	/**
	 * Returns the name of the location
	 * 
	 * @property {String}
	 */
	public String getLocationName () {
		String value = "";
		
		try {
			value = this.data.getString("location_name");
		} catch (Exception ex) {
			SigmaLogger.e(APIUserLocation.class.getSimpleName(), ex.toString());
		}
		
		return value;
		
	} // getLocationName()
	
	/**
	 * Returns the number of the user's drops at this location
	 * 
	 * @property {int}
	 */
	public int getUserDropCount () {
		int value = 0;
		
		try {
			value = this.data.getInt("user_drop_count");
		} catch (Exception ex) {
			SigmaLogger.e(APIUserLocation.class.getSimpleName(), ex.toString());
		}
		
		return value;
		
	} // getUserDropCount()
	
	/**
	 * Returns the last drop ID created by the user at this location
	 * 
	 * @property {int}
	 */
	public int getLastUserDropID () {
		int value = 0;
		
		try {
			value = this.data.getInt("last_user_drop_id");
		} catch (Exception ex) {
			SigmaLogger.e(APIUserLocation.class.getSimpleName(), ex.toString());
		}
		
		return value;
		
	} // getLastUserDropID()
	
	/**
	 * Returns the last user drop create date
	 * 
	 * @property {String}
	 */
	public String getLastUserDropCreated () {
		String value = "";
		
		try {
			// The creation date comes back as the raw server string and is not parsed.
			value = this.data.getString("last_user_drop_created");
		} catch (Exception ex) {
			SigmaLogger.e(APIUserLocation.class.getSimpleName(), ex.toString());
		}
		
		return value;
		
	} // getLastUserDropCreated()
	
	/**
	 * Returns the last drop ID at the location
	 * 
	 * @property {int}
	 */
	public int getLastDropID () {
		int value = 0;
		
		try {
			value = this.data.getInt("last_drop_id");
		} catch (Exception ex) {
			SigmaLogger.e(APIUserLocation.class.getSimpleName(), ex.toString());
		}
		
		return value;
		
	} // getLastDropID()
	
	/**
	 * Returns the last drop create date at the location
	 * 
	 * @property {String}
	 */
	public String getLastDropCreated () {
		String value = "";
		
		try {
			value = this.data.getString("last_drop_created");
		} catch (Exception ex) {
			SigmaLogger.e(APIUserLocation.class.getSimpleName(), ex.toString());
		}
		
		return value;
		
	} // getLastDropCreated()
	
	/**
	 * Returns is currently listening
	 * 
	 * @property {String}
	 */
	public String getIsListening () {
		String value = "";
		
		try {
			// The flag is returned as a raw string, so a JSON boolean comes back as "true" or
			// "false" and a JSON null as "null".
			value = this.data.getString("is_listening");
		} catch (Exception ex) {
			SigmaLogger.e(APIUserLocation.class.getSimpleName(), ex.toString());
		}
		
		return value;
		
	} // getIsListening()
		
}
