package com.ixterio.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixterio.tools.SigmaLogger;
import com.ixterio.tools.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for converting JSON response data into
 * wrapping objects that are easier to handle.
 */

public class APILocation extends APIModel
{
    /**
     * Tag used only by getDistance; the other getters log under class-name or APIUser tags.
     */
    private final static String TAG = APILocation.class.getSimpleName();

    /** Tells API the request refers to client user */
    public static int CLIENT_USER = 0;
    /** Tells API the request refers to a user other than client */
    public static int GENERAL_USER = 1;
    /**
     * Rebuilds locations from a Parcel via the APIModel parcel constructor.
     */
    public static final Parcelable.Creator<APILocation> CREATOR = new Parcelable.Creator<APILocation>() {
        public APILocation createFromParcel(Parcel in) {
            return new APILocation(in);
        }

        public APILocation[] newArray(int size) {
            return new APILocation[size];
        }
    };

    /**
     * Instantiates parcel object using the passed model's JSON data
     *
     * @param data incoming model object with JSON payload
     */
    public APILocation(final JSONObject data) {
        // Only assignments run in this try, so valid is always true here, even for null data.
        try {
            this.data = data;
            valid = true;
        } catch (Exception ex) {
            // Logs under the APIDrop tag even though this class is APILocation.
            SigmaLogger.e(APIDrop.class.getSimpleName(), ex.toString());
            this.data = null;
            valid = false;
        }
    }

    /**
     * All fields come from the APIModel parcel constructor.
     */
    public APILocation(final Parcel parcel) {
        super(parcel);
    }

    /**
     * Returns location ID
     *
     * @return location ID or 0 on failure
     */
    public int getID() {
        int value = 0;

        try {
            // getInt accepts numeric strings; a missing key or null data gives 0.
            value = data.getInt("id");
        } catch (Exception ex) {
            SigmaLogger.e(APILocation.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns service ID for given location
     *
     * @return service ID or null on failure
     */
    public String getServiceID() {
        // Returns null, not "", when missing, unlike the other string getters here.
        String serviceID = null;
        try {
            serviceID = data.getString("service_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return serviceID;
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
            SigmaLogger.e(APILocation.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns location description
     *
     * @return description or "" on failure
     */
    public String getDescription() {
        String value = "";

        try {
            value = data.getString("description");
        } catch (Exception ex) {
            SigmaLogger.e(APILocation.class.getSimpleName(), ex.toString());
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
            SigmaLogger.e(APILocation.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns location city
     *
     * @return city or "" on failure
     */
    public String getCity() {
        String value = "";

        try {
            value = data.getString("city");
        } catch (Exception ex) {
            SigmaLogger.e(APILocation.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns location state
     *
     * @return location state or "" on failure
     */
    public String getState() {
        String value = "";

        try {
            value = data.getString("state");
        } catch (Exception ex) {
            SigmaLogger.e(APILocation.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns location ZIP
     *
     * @return location ZIP code or "" on failure
     */
    public String getZip() {
        String value = "";

        try {
            // Read as text, so leading zeros in the zip are kept.
            value = data.getString("zip");
        } catch (Exception ex) {
            SigmaLogger.e(APILocation.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Compose a string with city, state and zip of a location
     *
     * @return a string composed of city, state and zip code
     */
    public String getCityStateZip() {
        // Each part is already "" when missing, so Utils always receives non-null strings.
        return Utils.getCityStateZip(getCity(), getState(), getZip());
    }

    /**
     * Returns location country
     *
     * @return location country or "" on failure
     */
    public String getCountry() {
        String value = "";

        try {
            value = data.getString("country");
        } catch (Exception ex) {
            SigmaLogger.e(APILocation.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns location latitude
     *
     * @return latitude or 0.00 on failure
     */
    public double getLat() {
        double value = 0.00;

        try {
            // getDouble accepts numeric strings; 0.00 on failure is also a valid coordinate.
            value = data.getDouble("lat");
        } catch (Exception ex) {
            SigmaLogger.e(APILocation.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns location longitude
     *
     * @return longitude or 0.00 on failure
     */
    public double getLng() {
        double value = 0.00;

        try {
            value = data.getDouble("lng");
        } catch (Exception ex) {
            SigmaLogger.e(APILocation.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns the distance of the location
     *
     * @return distance or 0 when not set
     */
    public double getDistance() {
        double distance = 0;
        try {
            // optDouble returns 0 for a missing or non-numeric value without logging; the catch
            // only sees null data.
            distance = data.optDouble("distance", 0);
        } catch (Exception e) {
            SigmaLogger.e(TAG, e.toString());
            e.printStackTrace();
        }

        return distance;
    }

    /**
     * Returns POI sentiment value
     *
     * @return sentiment value or "" on failure
     */
    public String getSentiment() {
        String value = "";

        try {
            // Sentiment as text; numbers are turned into their string form.
            value = data.getString("sentiment");
        } catch (Exception ex) {
            SigmaLogger.e(APILocation.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns location drop count
     *
     * @return location drop count or 0 on failure
     */
    public int getDropCount() {
        int value = 0;

        try {
            // 0 both for no drops and for a missing value.
            value = data.getInt("drop_count");
        } catch (Exception ex) {
            SigmaLogger.e(APIUser.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns picture URL of location
     *
     * @return location image URL or "" on failure
     */
    public String getPicture() {
        String value = "";

        try {
            value = data.getString("picture");
            // Relative paths get the base URL; a failure there keeps the raw value read just
            // above.
            value = BaseModel.addBaseUrlIfNeeded(value);
        } catch (Exception ex) {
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
            // Same base URL handling as getPicture.
            value = BaseModel.addBaseUrlIfNeeded(value);
        } catch (Exception ex) {
            SigmaLogger.e(APIUser.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns the timestamp of the last drop created at this location
     *
     * @return string representation of last drop timestamp
     */
    public String getLastDropCreated() {
        String value = "";

        try {
            // Timestamp is passed through as the server's string, with no parsing.
            value = data.getString("last_drop_created");
        } catch (Exception ex) {
            SigmaLogger.e(APIUser.class.getSimpleName(), ex.toString());
        }

        return value;
    }
}
