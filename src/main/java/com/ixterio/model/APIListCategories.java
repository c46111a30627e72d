package com.ixterio.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixterio.tools.SigmaLogger;

import org.json.JSONObject;

/**
 * Class for converting JSON response data into
 * wrapping objects that are easier to handle.
 */

public class APIListCategories extends APIModel
{
    /** Tells API the request refers to client user */
    public static int CLIENT_USER = 0;
    /** Tells API the request refers to a user other than client */
    public static int GENERAL_USER = 1;
    /**
     * Rebuilds categories from a Parcel via the APIModel parcel constructor.
     */
    public static final Parcelable.Creator<APIListCategories> CREATOR = new Parcelable.Creator<APIListCategories>() {
        public APIListCategories createFromParcel(Parcel in) {
            return new APIListCategories(in);
        }

        public APIListCategories[] newArray(int size) {
            return new APIListCategories[size];
        }
    };

    /**
     * Instantiates parcel object using the passed model's JSON data
     *
     * @param data incoming model object with JSON payload
     */
    public APIListCategories(final JSONObject data) {
        // Only assignments run in this try, so valid is always true here, even for null data.
        try {
            this.data = data;
            valid = true;
        } catch (Exception ex) {
            SigmaLogger.e(APIListCategories.class.getSimpleName(), ex.toString());
            this.data = null;
            valid = false;
        }
    }

    /**
     * All fields come from the APIModel parcel constructor.
     */
    public APIListCategories(final Parcel parcel) {
        super(parcel);
    }

    /**
     * Returns category ID
     *
     * @return category ID or 0 on failure
     */
    public int getID() {
        int value = 0;

        try {
            // getInt accepts numeric strings such as "7"; a missing key or null data gives 0.
            value = data.getInt("id");
        } catch (Exception ex) {
            SigmaLogger.e(APIListCategories.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns category service title
     *
     * @return category service or "" on failure
     */
    public String getService() {
        String value = "";

        try {
            // getString turns non-string values into text.
            value = data.getString("service");
        } catch (Exception ex) {
            SigmaLogger.e(APIListCategories.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns category service ID
     *
     * @return category service ID or "" on failure
     */
    public String getServiceID() {
        String value = "";

        try {
            value = data.getString("service_id");
        } catch (Exception ex) {
            SigmaLogger.e(APIListCategories.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns category name
     *
     * @return category name or "" on failure
     */
    public String getName() {
        String value = "";

        try {
            value = data.getString("name");
        } catch (Exception ex) {
            SigmaLogger.e(APIListCategories.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns location count of category
     *
     * @return location count or 0 on failure
     */
    public int getLocationCount() {
        int value = 0;

        try {
            // 0 is returned both for an empty category and for a missing value.
            value = data.getInt("location_count");
        } catch (Exception ex) {
            SigmaLogger.e(APIListCategories.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns picture URL of the category
     *
     * @return category image URL or "" on failure
     */
    public String getPicture() {
        String value = "";
        try {
            value = data.getString("picture");
            // Relative paths get the base URL; if that throws, the raw value read just above is
            // returned.
            value = BaseModel.addBaseUrlIfNeeded(value);
        } catch (Exception ex) {
            SigmaLogger.e(APIListCategories.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns thumbnail picture URL of the category
     *
     * @return thumbnail picture URL of category or "" on failure
     */
    public String getThumb() {
        String value = "";

        try {
            value = data.getString("thumb");
            // Same base URL handling as getPicture; the raw value survives a failure in that call.
            value = BaseModel.addBaseUrlIfNeeded(value);
        } catch (Exception ex) {
            SigmaLogger.e(APIListCategories.class.getSimpleName(), ex.toString());
        }

        return value;
    }
}
