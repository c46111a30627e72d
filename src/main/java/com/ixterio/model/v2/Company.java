/*
 * Parses a company from JSON, taking it either bare or wrapped under a "company" key, into public
 * fields. The id, name, twitter handle and modified keys are required: a missing or mistyped one
 * throws JSONException, which is printed and skips setting validData.
 */
package com.ixterio.model.v2;

import com.ixterio.model.BaseModel;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Company extends BaseModel {
	
	public static final String TAG = Company.class.getSimpleName();
	
	public static final String TYPE = "company";
	public static final String MIME = getMime(TYPE);
	public static final String ID = "_id";
	public static final String COMPANY_ID = "id";
	public static final String NAME = "name";
	public static final String TWITTER_HANDLE = "twitter handle";
	public static final String MODIFIED = "modified";
	
	public static final String[] ALL = { 
		ID, MODIFIED, NAME, TWITTER_HANDLE
	};
	
	public long company_id;
	public String name;
	public String twitter_handle;
	public Date modified;
	
	public Company(JSONObject json) {
		super(json);
	}

	@Override
	protected void parseJSON() {
		try {

			if (jsonData.has("company")) {
				// The wrapper replaces jsonData itself, so every read below uses the inner object.
				jsonData = jsonData.getJSONObject("company");
			}
			company_id = jsonData.getInt(COMPANY_ID);
			name = jsonData.getString(NAME);
			twitter_handle = jsonData.getString(TWITTER_HANDLE);
			try {
				// A bad modified date is only logged: modified stays null and the company is still
				// marked valid.
				modified = dateFormatUTC.parse(jsonData.getString(MODIFIED));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			validData = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
