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
public class APIUserArray extends APIModel {
	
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
	public static final Parcelable.Creator<APIUserArray> CREATOR = new Parcelable.Creator<APIUserArray>() {
	    public APIUserArray createFromParcel(Parcel in) {
	        return new APIUserArray(in);
	    }

	    public APIUserArray[] newArray(int size) {
	        return new APIUserArray[size];
	    }
	};
	
	/**
	 * stores the JSON data of a single user
	 * 
	 * @param {JSONObject} data - the JSON user object
	 */
	public APIUserArray (JSONObject data) {
		
		// The argument is stored as given and the instance is always marked valid, even when data
		// is null. A null data makes every getter fall back to its default.
		try {
			this.data = data;
			this.valid = true;
		} catch (Exception ex) {
			// Errors are logged under the APIDrop tag, not APIUserArray.
			SigmaLogger.e(APIDrop.class.getSimpleName(), ex.toString());
			this.data = null;
			this.valid = false;
		}
		
	} // APIUserArray()
	
	/**
	 * passes the parcel to the parent class
	 * 
	 * @param {Parcel} parcel - the parcel object to recreate the class from
	 */
	public APIUserArray(Parcel parcel) {
		super(parcel);
	} // APIUserArray()
		
	/**
	 * Returns the ID of the user returned
	 * 
	 * @property {int}
	 */
	public int getID () {
		int value = 0;
		
		try {
			// The fields are read straight from the user object, with no "User" wrapper as in
			// APIUser.
			value = this.data.getInt("id");
		} catch (Exception ex) {
			SigmaLogger.e(APIUserArray.class.getSimpleName(), ex.toString());
		}
		
		return value;
		
	} // getID()
	
	/**
	 * Returns the first name of the user 
	 * 
	 * @property {String}
	 */
	public String getFirstName () {
		String value = "";
		
		try {
			// Any failure, including a null data, yields an empty string.
			value = this.data.getString("first_name");
		} catch (Exception ex) {
			SigmaLogger.e(APIUserArray.class.getSimpleName(), ex.toString());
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
			value = this.data.getString("last_name");
		} catch (Exception ex) {
			SigmaLogger.e(APIUserArray.class.getSimpleName(), ex.toString());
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
		
		// The format is first name, a space, then the last initial and a period, as in "Ann S.".
		// If there is no last name, the first name is returned alone.
		if (lastname.length() > 0) {
			firstname += " " + lastname.charAt(0) + ".";
		}
		
		return firstname;
		
	} // getFirstNameLastInitial()
	
	/**
	 * Returns the city of the user 
	 * 
	 * @property {String}
	 */
	public String getCity () {
		String value = "";
		
		try {
			// Unlike APIUser, the city, state and zip are not passed through setEmptyStringIfNull.
			// A JSON null therefore comes back as the text "null".
			value = this.data.getString("city");
		} catch (Exception ex) {
			SigmaLogger.e(APIUserArray.class.getSimpleName(), ex.toString());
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
			value = this.data.getString("state");
		} catch (Exception ex) {
			SigmaLogger.e(APIUserArray.class.getSimpleName(), ex.toString());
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
			value = this.data.getString("zip");
		} catch (Exception ex) {
			SigmaLogger.e(APIUserArray.class.getSimpleName(), ex.toString());
		}
		
		return value;
		
	} // getZip()
	
	/**
	 * Returns the picture of the user 
	 * 
	 * @property {String}
	 */
	public String getPicture () {
		String value = "";
		
		try {
			value = this.data.getString("picture");
			// An empty or "null" path becomes an empty string. Relative paths get the base URL
			// prefixed.
			value = BaseModel.addBaseUrlIfNeeded(value);
		} catch (Exception ex) {
			SigmaLogger.e(APIUserArray.class.getSimpleName(), ex.toString());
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
			value = this.data.getString("thumb");
			value = BaseModel.addBaseUrlIfNeeded(value);
		} catch (Exception ex) {
			SigmaLogger.e(APIUserArray.class.getSimpleName(), ex.toString());
		}
		
		return value;
		
	} // getThumb()
		
}
