/*
 * Parses a prop from JSON, bare or wrapped under "prop". Its id, user id and drop id are required
 * integers, while the nested user and drop are optional.
 */
package com.ixterio.model.v2;

import com.ixterio.model.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

public class DropProp extends BaseModel {
	
	public static final String TYPE = "prop";
	public static final String TAG = DropProp.class.getSimpleName();
	public static final String MIME = getMime(TYPE);
	
	public static final String ID = "_id";
	public static final String PROP_ID = "id";
	public static final String CREATED = "created";
	public static final String MODIFIED = "modified";
	
	public static final String DROP = "drop";
	public static final String DROP_ID = "drop_id";
	public static final String USER = "user";
	public static final String USER_ID = "user_id";
	
	public static final String ENDPOINT = "props";
	
	public static final String[] ALL = {
		ID, CREATED, MODIFIED, USER_ID, DROP_ID
	};
	
	public long prop_id;
	public long user_id;
	public long drop_id;
	
	public Drop drop;
	public User user;
	
	public DropProp(JSONObject json) {
		super(json);
	}

	@Override
	protected void parseJSON() {
		try {
			// Replacing jsonData means the required reads below expect the ids inside the wrapper
			// when one is present.
			if (jsonData.has(TYPE)) {
				jsonData = jsonData.getJSONObject(TYPE);
			}
			prop_id = jsonData.getInt(PROP_ID);
			user_id = jsonData.getInt(USER_ID);
			drop_id = jsonData.getInt(DROP_ID);
			
			if (jsonData.has(USER)) {
				user = new User(jsonData.getJSONObject(USER));
			}
			if (jsonData.has(DROP)) {
				// The nested object goes to Drop unchanged, and Drop's parseJSON reads only from
				// its envelope keys "drop", "drop_details" or "drop_details_with_focus". The
				// object needs one of them to fill the drop; this prop is marked valid either way.
				drop = new Drop(jsonData.getJSONObject(DROP));
			}
			
			validData = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
