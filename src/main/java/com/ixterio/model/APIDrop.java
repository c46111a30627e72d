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

public class APIDrop extends APIModel
{
    /**
     * Rebuilds drops from a Parcel through the Parcel constructor, so parcelled state is whatever
     * APIModel writes and reads.
     */
    public static final Parcelable.Creator<APIDrop> CREATOR = new Parcelable.Creator<APIDrop>() {
        public APIDrop createFromParcel(Parcel in) {
            return new APIDrop(in);
        }

        public APIDrop[] newArray(int size) {
            return new APIDrop[size];
        }
    };
    /** Tells API the request refers to client user */
    public static int CLIENT_USER = 0;
    /** Tells API the request refers to a user other than client */
    public static int GENERAL_USER = 1;
    private static final String TAG = "APIDrop";
    /**
     * Public flag kept outside the JSON data, so it is not part of data and is not restored from a
     * Parcel.
     */
    public boolean setPropRequestInProgress;

    /**
     * Instantiates parcel object using the passed model's JSON data
     *
     * @param data incoming model object with JSON payload
     */
    public APIDrop(final JSONObject data) {
        // Only field assignments run in this try, so valid is always true here, even when data is
        // null.
        try {
            this.data = data;
            valid = true;
        } catch (Exception ex) {
            SigmaLogger.e(APIDrop.class.getSimpleName(), ex.toString());
            this.data = null;
            valid = false;
        }
    }

    /**
     * All state comes from the APIModel parcel constructor; setPropRequestInProgress is not
     * restored and starts false.
     */
    public APIDrop(final Parcel parcel) {
        super(parcel);
    }

    /**
     * Returns drop ID
     *
     * @return drop ID or 0 on failure
     */
    public int getID() {
        int value = 0;

        try {
            // getInt also accepts numeric strings such as "42"; a missing key or null data falls
            // back to 0.
            value = data.getInt("id");
        } catch (Exception ex) {
            SigmaLogger.e(APIDrop.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    public boolean isBusiness() {
        boolean biz = false;
        try {
            // A missing or non-boolean value is logged with a stack trace and reported as false.
            biz = data.getBoolean("is_business");
        } catch (Exception e) {
            SigmaLogger.e(TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
        return biz;
    }

    /**
     * Returns user ID of drop posted
     *
     * @return user ID or 0 on failure
     */
    public int getUserID() {
        int value = 0;

        try {
            value = data.getInt("user_id");
        } catch (Exception ex) {
            SigmaLogger.e(APIDrop.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    public void setUserId(final int id) {
        try {
            // Writes straight into the shared JSON object, so every holder of the same data sees
            // the new user id.
            data.put("user_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns location ID of drop posted
     *
     * @return location ID or 0 on failure
     */
    public int getLocationID() {
        int value = 0;

        try {
            value = data.getInt("location_id");
        } catch (Exception ex) {
            SigmaLogger.e(APIDrop.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    public double getDistance() {
        double distance = 0;
        try {
            // optDouble returns 0 when the key is missing or not a number, so the catch only sees
            // a null data object.
            distance = data.optDouble("distance", 0);
        } catch (Exception e) {
            SigmaLogger.e(TAG, e.toString());
            e.printStackTrace();
        }
        return distance;
    }

    /**
     * Returns the description of the drop posted
     *
     * @return description or string with default "" value on failure
     */
    public String getDescription() {
        String value = "";
        try {
            // getString turns non-string values into text, so a number 5 comes back as "5".
            value = data.getString("description");
        } catch (Exception ex) {
            SigmaLogger.e(APIDrop.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns the sentiment enum value supplied with the drop
     *
     * @return sentiment value as an integer or 0 on failure
     */
    public int getSentiment() {
        int value = 0;
        try {
            value = data.getInt("sentiment");
        } catch (Exception ex) {
            SigmaLogger.e(APIDrop.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns whether or not drop is anonymous
     *
     * @return true for anonymous, false otherwise
     */
    public Boolean getAnonymous() {
        // Boxed Boolean, but it starts false and only a parsed value replaces it, so null is never
        // returned.
        Boolean value = false;
        try {
            value = data.getBoolean("anonymous");
        } catch (Exception ex) {
            SigmaLogger.e(APIDrop.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns the created timestamp of the drop
     *
     * @return created timestamp as string
     */
    public String getCreated() {
        String value = "";
        try {
            value = data.getString("created");
        } catch (Exception ex) {
            SigmaLogger.e(APIDrop.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns picture URL of drop posted
     *
     * @return picture URL or "" on failure
     */
    public String getPicture() {
        String value = "";
        try {
            value = data.getString("picture");
            // Relative paths get the base URL; if this call throws, the raw value read just above
            // is returned.
            value = BaseModel.addBaseUrlIfNeeded(value);
        } catch (Exception ex) {
            SigmaLogger.e(APIDrop.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns thumbnail picture URL of the drop posted
     *
     * @return thumbnail picture URL of drop or "" on failure
     */
    public String getThumb() {
        String value = "";

        try {
            value = data.getString("thumb");
            value = BaseModel.addBaseUrlIfNeeded(value);
        } catch (Exception ex) {
            SigmaLogger.e(APIDrop.class.getSimpleName(), ex.toString());
        }

        return value;
    }

    /**
     * Returns number of props received for provided user
     * on that drop.
     *
     * @return number of props for this user on drop.
     */
    public int getProppedCount() {
        int result = 0;

        try {
            // optInt gives 0 for a missing key or non-number, so absence is not logged; the catch
            // only sees null data.
            result = data.optInt("user_prop_count");
        } catch (Exception ex) {
            SigmaLogger.w("APIDrop", ex.getLocalizedMessage());
        }
        return result;
    }

    public void setProppedCount(int cnt) {
        try {
            // Kept in data so getProppedCount reads back the locally updated count.
            data.put("user_prop_count", cnt);
        } catch (JSONException e) {
            SigmaLogger.w("APIDrop", e.getLocalizedMessage());
        }
    }

    /**
     * Checks for propped state in the data and returns
     * true or false based on it.
     *
     * @return true when user has props for this drop, false otherwise
     */
    public boolean isPropped() {
        boolean result = false;
        try {
            // Only the integer 1 counts as propped; 0, other numbers or a missing key give false.
            result = data.getInt("propped") == 1;
        } catch (Exception ex) {
            SigmaLogger.w("APIDrop", "propped not set");
        }
        return result;
    }

    /**
     * Mirrors the propped state in drop data.
     *
     * @param state propped or not
     */
    public void setPropState(final boolean state) {
        try {
            // Stored as 1 or 0 to match the integer test in isPropped.
            data.put("propped", state ? 1 : 0);
        } catch (JSONException e) {
            SigmaLogger.w("APIDrop", e.getLocalizedMessage());
        }
    }

    public int getCommentCount() {
        int comments = 0;
        try {
            // Only JSONException is caught, so a null data object throws NullPointerException to
            // the caller.
            comments = data.getInt("drop_comment_count");
        } catch (JSONException e) {
            SigmaLogger.w("APIDrop", e.getLocalizedMessage());
        }
        return comments;
    }

    /**
     * Always 0 here.
     */
    public int getPinResource() {
        return 0;
    }
}
