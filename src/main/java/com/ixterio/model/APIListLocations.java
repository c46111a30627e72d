package com.ixterio.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixterio.tools.SigmaLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for converting JSON response data into
 * wrapping objects that are easier to handle.
 */

public class APIListLocations extends APIModel
{
    /** Tells API the request refers to client user */
    public static int CLIENT_USER = 0;
    /** Tells API the request refers to a user other than client */
    public static int GENERAL_USER = 1;
    /**
     * Rebuilds list entries from a Parcel via the APIModel parcel constructor.
     */
    public static final Parcelable.Creator<APIListLocations> CREATOR = new Parcelable.Creator<APIListLocations>() {
        public APIListLocations createFromParcel(Parcel in) {
            return new APIListLocations(in);
        }

        public APIListLocations[] newArray(int size) {
            return new APIListLocations[size];
        }
    };

    /**
     * Instantiates parcel object using the passed model's JSON data
     *
     * @param data incoming model object with JSON payload
     */
    public APIListLocations(final JSONObject data) {
        // Only assignments run in this try, so valid is always true here, even for null data.
        try {
            this.data = data;
            valid = true;
        } catch (Exception ex) {
            SigmaLogger.e(APIListLocations.class.getSimpleName(), ex.toString());
            this.data = null;
            valid = false;
        }
    }

    /**
     * All fields come from the APIModel parcel constructor.
     */
    public APIListLocations(final Parcel parcel) {
        super(parcel);
    }

    /**
     * Returns service ID of the location
     *
     * @return service ID or "" on failure
     */
    public String getServiceID() {
        String value = "";

        try {
            value = data.getString("service_id");
        } catch (Exception ex) {
            SigmaLogger.e(APIListLocations.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns location name
     *
     * @return name or "" on failure
     */
    public String getName() {
        String value = "";

        try {
            value = data.getString("name");
        } catch (Exception ex) {
            SigmaLogger.e(APIListLocations.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns location address
     *
     * @return address or "" on failure
     */
    public String getAddress() {
        String value = "";

        try {
            value = data.getString("address");
        } catch (Exception ex) {
            SigmaLogger.e(APIListLocations.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns city where location is found
     *
     * @return city or "" on failure
     */
    public String getCity() {
        String value = "";

        try {
            value = data.getString("city");
        } catch (Exception ex) {
            SigmaLogger.e(APIListLocations.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns state where location is found
     *
     * @return state or "" on failure
     */
    public String getState() {
        String value = "";

        try {
            value = data.getString("state");
        } catch (Exception ex) {
            SigmaLogger.e(APIListLocations.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns ZIP code of location
     *
     * @return ZIP code or "" on failure
     */
    public String getZip() {
        String value = "";

        try {
            // Read as text, like the zip in the other location classes, so leading zeros and
            // letters are kept.
            value = data.getString("zip");
        } catch (Exception ex) {
            SigmaLogger.e(APIListLocations.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns country where location is found
     *
     * @return country or "" on failure
     */
    public String getCountry() {
        String value = "";

        try {
            value = data.getString("country");
        } catch (Exception ex) {
            SigmaLogger.e(APIListLocations.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns location latitude
     *
     * @return latitude or 0.00 on failure
     */
    public float getLat() {
        float value = 0.00f;

        try {
            // Narrowed to float, as are lng and distance, so some coordinate precision is lost.
            value = (float)data.getDouble("lat");
        } catch (Exception ex) {
            SigmaLogger.e(APIListLocations.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns location longitude
     *
     * @return longitude or 0.00 on failure
     */
    public float getLng() {
        float value = 0.00f;

        try {
            value = (float)data.getDouble("lng");
        } catch (Exception ex) {
            SigmaLogger.e(APIListLocations.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns location sentiment value
     *
     * @return sentiment or 0 on failure
     */
    public int getSentiment() {
        int value = 0;

        try {
            // Integer here, while APILocation and APIGetLocations return sentiment as a string.
            value = data.getInt("sentiment");
        } catch (Exception ex) {
            SigmaLogger.e(APIListLocations.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns the total number of drops posted at this location
     *
     * @return total number of drops or 0 on failure
     */
    public int getDropCount() {
        int value = 0;

        try {
            value = data.getInt("drop_count");
        } catch (Exception ex) {
            SigmaLogger.e(APIListLocations.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns the total number of posts by the requester
     *
     * @return total number of posts by client or 0 on failure
     */
    public int getUserDropCount() {
        int drops = 0;
        try {
            // getInt accepts numeric strings; missing gives 0.
            drops = data.getInt("user_drop_count");
        } catch (Exception e) {
            SigmaLogger.e(APIListLocations.class.getSimpleName(), e.toString());
        }
        return drops;
    }

    public String getUserLastDropCreated() {
        // Unlike the other getters this returns null, not "", when the key is missing.
        String last = null;
        try {
            last = data.getString("last_user_drop_created");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return last;
    }

    /**
     * Returns the distance of the location
     *
     * @return distance or 0 on failure
     */
    public float getDistance() {
        float value = 0;
        try {
            value = (float) data.getDouble("distance");
        } catch (Exception ex) {
            SigmaLogger.e(APIListLocations.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns picture URL of the location
     *
     * @return picture URL of location or "" on failure
     */
    public String getPicture() {
        String value = "";
        try {
            value = data.getString("picture");
            // Relative paths get the base URL; a failure there keeps the raw value read just
            // above.
            value = BaseModel.addBaseUrlIfNeeded(value);
        } catch (Exception ex) {
            // Logs under the APIUser tag rather than this class's name.
            SigmaLogger.e(APIUser.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns thumbnail picture URL of location
     *
     * @return thumbnail picture URL of location or "" on failure
     */
    public String getThumb() {
        String value = "";

        try {
            value = data.getString("thumb");
            value = BaseModel.addBaseUrlIfNeeded(value);
        } catch (Exception ex) {
            SigmaLogger.e(APIUser.class.getSimpleName(), ex.toString());
        }

        return value;
    }
}
