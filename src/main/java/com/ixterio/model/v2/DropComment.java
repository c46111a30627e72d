/*
 * Parses one drop comment from JSON, either bare or wrapped under "drop_comment", reading ids,
 * text and four integer flags into public fields. Every scalar key is required: a missing or
 * mistyped one throws JSONException, which is printed and skips setting validData.
 */
package com.ixterio.model.v2;

import com.ixterio.model.BaseModel;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DropComment extends BaseModel {
	
	public static final String TYPE = "drop_comment";
	public static final String TAG = DropComment.class.getSimpleName();
	public static final String MIME = getMime(TYPE);
	public static final String ENDPOINT = "";
	
	public static final String ID = "_id";
	public static final String COMMENT_ID = "id";
	public static final String CREATED = "created";
	public static final String MODIFIED = "modified";
	public static final String DROP_ID = "drop_id";
	public static final String USER_ID = "user_id";
	public static final String USER_DROPPED_HERE = "user_has_dropped_here";
	public static final String ANONYMOUS = "anonymous";
	public static final String BUSINESS = "is_business";
	public static final String DESCRIPTION = "description";
	public static final String ON_SITE = "is_on_site";
	public static final String USER = "user";
	
	public static final String[] ALL = {
		ID, CREATED, MODIFIED, USER_ID, DROP_ID,
		DESCRIPTION, ON_SITE, ANONYMOUS, BUSINESS, 
		USER_DROPPED_HERE
	};
	
	public long comment_id;
	public Date created;
	public Date modified;
	public long drop_id;
	public long user_id;
	public boolean anonymous;
	public boolean business;
	public boolean on_site;
	public boolean user_dropped_here;
	public String description;
	
	public User user;
	
	public DropComment(JSONObject json) {
		super(json);
	}

	@Override
	protected void parseJSON() {
		try {
			if (jsonData.has(TYPE)) {
				// Unwrapping replaces jsonData itself, so all reads below use the inner object.
				jsonData = jsonData.getJSONObject(TYPE);
			}
			comment_id = jsonData.getInt(COMMENT_ID);
			user_id = jsonData.getInt(USER_ID);
			drop_id = jsonData.getInt(DROP_ID);
			description = jsonData.getString(DESCRIPTION);
			// Each flag is true only for exactly 1; for example, is_on_site of 2 or 0 gives false.
			on_site = jsonData.getInt(ON_SITE) == 1;
			anonymous = jsonData.getInt(ANONYMOUS) == 1;
			business = jsonData.getInt(BUSINESS) == 1;
			user_dropped_here = jsonData.getInt(USER_DROPPED_HERE) == 1;
			// The author is optional: when the key is absent, user stays null and the parse does
			// not fail.
			if (jsonData.has(USER)) {
				user = new User(jsonData.getJSONObject(USER));
			}
			
			validData = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
