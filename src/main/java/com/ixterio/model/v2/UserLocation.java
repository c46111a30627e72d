package com.ixterio.model.v2;

import com.ixterio.model.BaseModel;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLocation extends BaseModel {
    public static final String TAG = UserLocation.class.getSimpleName();
    public static final String ENDPOINT = "user_locations";
    public static final String MIME = getMime("user_location");

    public static final String TYPE = "user_location";
    public static final String USER_ID = "user_id";
    public static final String LOCATION_ID = "location_id";
    public static final String LOCATION_NAME = "location_name";
    public static final String LOCATION = "location";
    public static final String USER = "user";
    public static final String MODIFIED = "modified";
    public static final String LISTENING = "is_listening";
    public static final String ALLOW_EMAIL = "allow_email";
    public static final String ALLOW_PUSH = "allow_push";
    public static final String USER_DROP_COUNT = "user_drop_count";
    public static final String USER_LAST_DROP_ID = "last_user_drop_id";
    public static final String USER_LAST_DROP_CREATED = "last_user_drop_created";

    public static final String[] ALL = { MODIFIED, USER_ID, LOCATION_ID, LOCATION_NAME, LISTENING, ALLOW_EMAIL, ALLOW_PUSH, USER_DROP_COUNT, USER_LAST_DROP_ID, USER_LAST_DROP_CREATED };

    public long user_id;
    public long location_id;
    public String name;
    public Date modified;
    public User user;
    public Location location;
    public boolean listening, allow_email, allow_push;
    public int drop_count;
    public long last_drop_id;
    public Date last_drop_created;

	public UserLocation(JSONObject json) {
        super(json);
	}

    @Override
	protected void parseJSON() {
        try {
            // one is wrapped the other isn't
            if(jsonData.has(TYPE)) {
                jsonData = jsonData.getJSONObject(TYPE);
            }

            user_id = jsonData.getInt(USER_ID);
            location_id = jsonData.getInt(LOCATION_ID);
            name = jsonData.getString(LOCATION_NAME);

            listening = jsonData.getInt(LISTENING) == 1;
            allow_email = jsonData.getInt(ALLOW_EMAIL) == 1;
            allow_push = jsonData.getInt(ALLOW_PUSH) == 1;

            drop_count = jsonData.getInt(USER_DROP_COUNT);
            last_drop_id = jsonData.getInt(USER_LAST_DROP_ID);

            try {
                last_drop_created = dateFormatUTC.parse(jsonData.getString(USER_LAST_DROP_CREATED));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            try {
                modified = dateFormatUTC.parse(jsonData.getString(MODIFIED));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if(jsonData.has(LOCATION)) {
                location = new Location(jsonData.getJSONObject(LOCATION));
            }

            if(jsonData.has(USER)) {
                user = new User(jsonData.getJSONObject(USER));
            }

            validData = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

}
