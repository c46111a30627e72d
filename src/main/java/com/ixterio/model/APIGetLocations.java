package com.ixterio.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixterio.tools.SigmaLogger;

import org.json.JSONObject;

/**
 * Class for converting JSON response data into
 * wrapping objects that are easier to handle.
 */

public class APIGetLocations extends APIModel
{
    /** Tells API the request refers to client user */
    public static int CLIENT_USER = 0;
    /** Tells API the request refers to a user other than client */
    public static int GENERAL_USER = 1;
    /**
     * Rebuilds locations from a Parcel; state is whatever the APIModel parcel constructor
     * restores.
     */
    public static final Parcelable.Creator<APIGetLocations> CREATOR = new Parcelable.Creator<APIGetLocations>() {
        public APIGetLocations createFromParcel(Parcel in) {
            return new APIGetLocations(in);
        }

        public APIGetLocations[] newArray(int size) {
            return new APIGetLocations[size];
        }
    };
    public final static String TAG = APIGetLocations.class.getSimpleName();

    /**
     * Instantiates parcel object using the passed model's JSON data
     *
     * @param data incoming model object with JSON payload
     */
    public APIGetLocations(final JSONObject data) {
        // Only assignments run in this try, so valid is always true here, even for null data.
        try {
            this.data = data;
            valid = true;
        } catch (Exception ex) {
            // Logs under the APIDrop tag even though this class is APIGetLocations.
            SigmaLogger.e(APIDrop.class.getSimpleName(), ex.toString());
            this.data = null;
            valid = false;
        }
    }

    /**
     * All fields come from the APIModel parcel constructor.
     */
    public APIGetLocations(final Parcel parcel) {
        super(parcel);
    }

    /**
     * Returns service ID of location
     *
     * @return service ID or "" on failure
     */
    public String getServiceID() {
        String value = "";

        try {
            // getString converts numbers to text, so a numeric id comes back as its string form.
            value = data.getString("service_id");
        } catch (Exception ex) {
            SigmaLogger.e(APIGetLocations.class.getSimpleName(), ex.toString());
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
            SigmaLogger.e(APIGetLocations.class.getSimpleName(), ex.toString());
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
            SigmaLogger.e(APIGetLocations.class.getSimpleName(), ex.toString());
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
            SigmaLogger.e(APIGetLocations.class.getSimpleName(), ex.toString());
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
            value = data.getString("zip");
        } catch (Exception ex) {
            SigmaLogger.e(APIGetLocations.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns country city is found in
     *
     * @return country or "" on failure
     */
    public String getCountry() {
        String value = "";
        try {
            value = data.getString("country");
        } catch (Exception ex) {
            SigmaLogger.e(APIGetLocations.class.getSimpleName(), ex.toString());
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
            // getDouble accepts numeric strings; 0.00 on failure is also a real coordinate, so
            // callers cannot tell them apart.
            value = data.getDouble("lat");
        } catch (Exception ex) {
            SigmaLogger.e(APIGetLocations.class.getSimpleName(), ex.toString());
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
            SigmaLogger.e(APIGetLocations.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns location sentiment value
     *
     * @return sentiment or "" on failure
     */
    public String getSentiment() {
        String value = "";
        try {
            // Returned as text here, unlike the integer sentiment in APIListLocations.
            value = data.getString("sentiment");
        } catch (Exception ex) {
            SigmaLogger.e(APIGetLocations.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns total number of drops posted at this location
     *
     * @return total number of drops or "" on failure
     */
    public String getDropCount() {
        String value = "";
        try {
            // Count kept as text; a missing value gives "", not 0.
            value = data.getString("drop_count");
        } catch (Exception ex) {
            // Logs under the APIUser tag, not this class's TAG.
            SigmaLogger.e(APIUser.class.getSimpleName(), ex.toString());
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
            SigmaLogger.e(APIUser.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns the distance of the location
     *
     * @return distance or 0 on failure
     */
    public float getDistance() {
        float value = 0;
        try {
            // Narrowed to float, so some precision of the server value is lost.
            value = (float)data.getDouble("distance");
        } catch (Exception ex) {
            SigmaLogger.e(APIGetLocations.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns the prefix to be used for post to twitter
     *
     * @return the prefix set on the POI for posting to twitter
     */
    public String getTwitterPrefix() {
        String prefix = "";
        try {
            // Missing prefix gives "", so callers can concatenate without a null check.
            prefix = data.getString("twitter_prefix");
        } catch (Exception e) {
            SigmaLogger.e(TAG, e.toString());
        }

        return prefix;
    }

    /**
     * Returns the suffix to be used for post to twitter
     *
     * @return the suffix for posting to twitter
     */
    public String getTwitterSuffix() {
        String suffix = "";
        try {
            suffix = data.getString("twitter_suffix");
        } catch (Exception e) {
            SigmaLogger.e(TAG, e.toString());
        }
        return suffix;
    }

    /**
     * Returns the twitter suffix length
     *
     * @return twitter suffix length or 0 on failure
     */
    public int getTwitterSuffixLength() {
        int len = 0;
        try {
            // getInt accepts numeric strings; missing gives 0.
            len = data.getInt("twitter_suffix_length");
        } catch (Exception e) {
            SigmaLogger.e(TAG, e.toString());
        }
        return len;
    }
}
