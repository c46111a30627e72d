package com.ixterio.model;

import com.ixterio.tools.SigmaLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for converting JSON response data into
 * wrapping objects that are easier to handle.
 */

public class APIError extends APIModel
{
    private String code;
    private String message;
    private static final String TAG = APIError.class.getSimpleName();


    public APIError() {
    }

    /**
     * Builds a local error without JSON; data stays unset, so non-empty code and message must be
     * given to avoid the JSON lookup.
     */
    public APIError(String errorCode, String errorMessage) {
        code = errorCode;
        message = errorMessage;
    }

    /**
     * We received an error from the API
     *
     * @param data the response object which has info on the error
     */
    public APIError(final JSONObject data) {
        // An object without the "Error" key leaves data unset and valid false, so the getters
        // below fall back to "".
        valid = data.has("Error");
        if (valid) {
            this.data = data;
        }
        // Empty code and message make the getters read from the JSON instead of these fields.
        code = "";
        message = "";
    }

    /**
     * Checks if object is an API error.
     *
     * @return instance of APIError when data object is an error,
     *         null otherwise.
     */
    public static APIError isError(final Object dataObject) {

        APIError result = null;
        JSONObject dataInfo;
        // Non-JSONObject input is parsed from its toString form, for example a raw response
        // string.
        if (dataObject instanceof JSONObject) {
            dataInfo = (JSONObject) dataObject;
        } else {
            try {
                // A null dataObject throws NullPointerException here rather than returning null.
                dataInfo = new JSONObject(dataObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                // Unparseable input returns null, the same as "not an error".
                return result;
            }
        }

        if (dataInfo.has("Error")) {
            result = new APIError(dataInfo);
        }
        return result;
    }

    /**
     * Fetches the error code from the underlying object
     * @return the error code
     */
    public String getCode() {
        // Compares references, not contents; only the "" literal set by the JSON constructor
        // matches reliably.
        if (code != "") {
            return code;
        }
        String result = "";
        try {
            // Expects {"Error":{"code":...,"message":...}}; any lookup failure is logged and gives
            // "".
            JSONObject errorInfo = this.data.getJSONObject("Error");
            result = errorInfo.getString("code");
        } catch(Exception e) {
            SigmaLogger.e(TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Get the error message from the underlying object
     * @return the error message
     */
    public String getMessage() {
        // Same reference comparison as getCode; the message field wins whenever it is not that
        // literal.
        if (message != "") {
            return message;
        }
        String result = "";
        try {
            JSONObject errorInfo = this.data.getJSONObject("Error");
            result = errorInfo.getString("message");
        } catch(Exception e) {
            SigmaLogger.e(TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
        return result;
    }
}
