package com.ixterio.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixterio.tools.SigmaLogger;

import org.json.JSONObject;

/**
 * 
 * Handles various response types for user data
 * 
 */
public class APIUser extends APIModel {

	public static final String TAG = APIUser.class.getSimpleName();
	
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
	public static final Parcelable.Creator<APIUser> CREATOR = new Parcelable.Creator<APIUser>() {
	    public APIUser createFromParcel(Parcel in) {
	        return new APIUser(in);
	    }

	    public APIUser[] newArray(int size) {
	        return new APIUser[size];
	    }
	};
	
	/**
	 * reads the "Success" object from the JSON response
	 * 
	 * @param {JSONObject} data - the JSON response
	 */
	public APIUser (JSONObject data) {
		
		// Only the presence of a "Success" key decides validity; its contents are checked in the
		// next step.
		try {
			this.valid = data.has("Success");
				
		} catch (Exception ex) {
			SigmaLogger.e(APIUser.class.getSimpleName(), ex.toString());
			this.valid = false;
		}
		
		// Validity is narrowed a second time here. If "Success" exists but is not an object, data
		// is null and valid is false.
		if (this.valid) {
			try {
				// Every getter below reads from this inner object, so the outer response keys are
				// never consulted again.
				this.data = data.getJSONObject("Success");
			} catch (Exception ex) {
				SigmaLogger.e(APIUser.class.getSimpleName(), ex.toString());
				this.data = null;
				this.valid = false;
			}
		}
		
	} // APIUser()
	
	/**
	 * passes the parcel to the parent class
	 * 
	 * @param {Parcel} parcel - the parcel object to recreate the class from
	 */
	public APIUser(Parcel parcel) {
		super(parcel);
	} // APIUser()
		
	/**
	 * Returns data
	 * 
	 * @property {JSONObject}
	 */
	public JSONObject getData () {
		return this.data;
		
	} // getData
	
	/**
	 * Returns the ID of the user returned
	 * 
	 * @property {int}
	 */
	public int getID () {
		// Zero is returned when the "User" object or its "id" is missing, so callers cannot tell a
		// missing user from an id of 0.
		int value = 0;
		
		try {
			// The getters here throw if data is null. The broad catch absorbs that and returns the
			// default, which also holds for an invalid instance.
			value = this.data.getJSONObject("User").getInt("id");	
		} catch (Exception ex) {
			SigmaLogger.e(APIUser.class.getSimpleName(), ex.toString());
		}
		
		return value;
		
	} // getID()
	
	/**
	 * Returns the first name of the user 
	 * 
	 * @property {String}
	 */
	public String getFirstName () {
		// An empty string is the fallback for any lookup failure. getFirstNameLastInitial relies
		// on this to avoid a null.
		String value = "";
		
		try {
			value = this.data.getJSONObject("User").getString("first_name");
		} catch (Exception ex) {
			SigmaLogger.e(APIUser.class.getSimpleName(), ex.toString());
		}
		
		return value;
		
	} // getFirstName()
	
	/**
	 * Returns the last name of the user 
	 * 
	 * @property {String}
	 */
	public String getLastName () {
		String value = "";
		
		try {
			value = this.data.getJSONObject("User").getString("last_name");
		} catch (Exception ex) {
			SigmaLogger.e(APIUser.class.getSimpleName(), ex.toString());
		}
		
		return value;
		
	} // getLastName()
	
	/**
	 * Returns the formatted name of the user 
	 * 
	 * @property {String}
	 */
	public String getFirstNameLastInitial () {
		String firstname = getFirstName();
		String lastname = getLastName();
		
		// A last name of "Smith" with first name "Ann" gives "Ann S.". With no last name, only the
		// first name is returned.
		if (lastname.length() > 0) {
			firstname += " " + lastname.charAt(0) + ".";
		}
		
		return firstname;
		
	} // getFirstNameLastInitial()
	
	/**
	 * Returns the email of the user 
	 * 
	 * @property {String}
	 */
	public String getEmail () {
		String value = "";
		
		try {
			value = this.data.getJSONObject("User").getString("email");
		} catch (Exception ex) {
			SigmaLogger.e(APIUser.class.getSimpleName(), ex.toString());
		}
		
		return value;
		
	} // getEmail()
	
	/**
	 * Returns the city of the user 
	 * 
	 * @property {String}
	 */
	public String getCity () {
		String value = "";
		
		try {
			value = this.data.getJSONObject("User").getString("city");
			// JSON null comes back from getString as the text "null", so it is turned into an
			// empty string here.
			value = BaseModel.setEmptyStringIfNull(value);
		} catch (Exception ex) {
			SigmaLogger.e(APIUser.class.getSimpleName(), ex.toString());
		}
		
		return value;
		
	} // getCity()
	
	/**
	 * Returns the state of the user 
	 * 
	 * @property {String}
	 */
	public String getState () {
		String value = "";
		
		try {
			value = this.data.getJSONObject("User").getString("state");
			value = BaseModel.setEmptyStringIfNull(value);
		} catch (Exception ex) {
			SigmaLogger.e(APIUser.class.getSimpleName(), ex.toString());
		}
		
		return value;
		
	} // getState()
	
	/**
	 * Returns the zip code of the user 
	 * 
	 * @property {String}
	 */
	public String getZip () {
		String value = "";
		
		try {
			value = this.data.getJSONObject("User").getString("zip");
			value = BaseModel.setEmptyStringIfNull(value);
		} catch (Exception ex) {
			SigmaLogger.e(APIUser.class.getSimpleName(), ex.toString());
		}
		
		return value;
		
	} // getZip()
	
	/**
	 * Returns the drop count for the user 
	 * 
	 * @property {String}
	 */
	public String getDropCount () {
		String value = "";
		
		try {
			// The count is read as a string, so a numeric JSON value is returned in its text form,
			// not converted to an int.
			value = this.data.getJSONObject("User").getString("drop_count");
		} catch (Exception ex) {
			SigmaLogger.e(APIUser.class.getSimpleName(), ex.toString());
		}
		
		return value;
		
	} // getDropCount()
	
	/**
	 * Returns the listen count for a user
	 * 
	 * @property {int}
	 */
	public int getListenCount () {
		
		int count = 0;
		
		// As in the other getters, a null data object gives the default too.
		try {
			count = this.data.getJSONObject("User").getInt("listen_count");
		} catch (Exception e) {
			SigmaLogger.e(TAG, e.toString());
		}
		
		return count;
		
	} // getListenCount()
	
	/**
	 * Returns the drop location count of the user
	 * 
	 * @property {int}
	 */
	public int getDropLocationCount () {
		
		int count = 0;
		
		try {
			count = this.data.getJSONObject("User").getInt("drop_location_count");
		} catch (Exception e) {
			// getLocalizedMessage may return null, unlike toString.
			SigmaLogger.e(TAG, e.getLocalizedMessage());
		}
		
		return count;
		
	} // getDropLocationCount()
	
	/**
	 * Returns the total number of props the user has received
	 * 
	 * @property {int}
	 */
	public int getPropsReceivedCount () {
		
		int count = 0;
		
		try {
			count = this.data.getJSONObject("User").getInt("total_props_received");
		} catch (Exception e) {
			SigmaLogger.e(TAG, e.getLocalizedMessage());
		}
		
		return count;
		
	} // getPropsReceivedCount()
	
	/**
	 * Returns the date of birth of the user 
	 * 
	 * @property {String}
	 */
	public String getDOB () {
		String value = "";
		
		try {
			value = this.data.getJSONObject("User").getString("dob");
		} catch (Exception ex) {
			SigmaLogger.e(APIUser.class.getSimpleName(), ex.toString());
		}
		
		return value;
		
	} // getDOB()
	
	/**
	 * Returns the gender of the user 
	 * 
	 * @property {String}
	 */
	public String getGender () {
		String value = "";
		
		try {
			value = this.data.getJSONObject("User").getString("gender");
		} catch (Exception ex) {
			SigmaLogger.e(APIUser.class.getSimpleName(), ex.toString());
		}
		
		return value;
		
	} // getGender()
	
	/**
	 * Returns the picture of the user 
	 * 
	 * @property {String}
	 */
	public String getPicture () {
		String value = "";
		
		try {
			value = this.data.getJSONObject("User").getString("picture");
			// Relative paths get the base URL prefixed. Absolute "http" and "https" values pass
			// through unchanged.
			value = BaseModel.addBaseUrlIfNeeded(value);
		} catch (Exception ex) {
			SigmaLogger.e(APIUser.class.getSimpleName(), ex.toString());
		}
		
		return value;
		
	} // getPicture()
	
	/**
	 * Returns the thumbnail of the user 
	 * 
	 * @property {String}
	 */
	public String getThumb () {
		String value = "";
		
		try {
			value = this.data.getJSONObject("User").getString("thumb");
			value = BaseModel.addBaseUrlIfNeeded(value);
		} catch (Exception ex) {
			SigmaLogger.e(APIUser.class.getSimpleName(), ex.toString());
		}
		
		return value;
		
	} // getThumb()
	
	/**
	 * Returns the connection token
	 * 
	 * @property {String}
	 */
	public String getToken () {
		String value = "";
		
		try {
			// The token is read from the sibling "UserToken" object, not from "User".
			value = this.data.getJSONObject("UserToken").getString("token");
		} catch (Exception ex) {
			SigmaLogger.e(APIUser.class.getSimpleName(), ex.toString());
		}
		
		return value;
		
	} // getToken()
		
}
