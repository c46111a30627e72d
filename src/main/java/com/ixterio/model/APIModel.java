package com.ixterio.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the API* models: the JSON object a model reads from, and whether it was valid. A model
 * travels in a Parcel as its JSON text.
 */
public abstract class APIModel implements Parcelable {
	protected JSONObject data;
	protected boolean valid;

	public APIModel() {
	}

	/**
	 * Reads in the order writeToParcel writes: the valid flag, then the JSON text.
	 */
	public APIModel(Parcel parcel) {
		valid = parcel.readInt() == 1;
		String json = parcel.readString();
		if (json != null) {
			try {
				data = new JSONObject(json);
			} catch (JSONException e) {
				data = null;
				valid = false;
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(valid ? 1 : 0);
		// Null data is written as a null string and read back as no data.
		dest.writeString(data == null ? null : data.toString());
	}
}
