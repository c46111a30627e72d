package com.ixterio.model.v2;

import android.provider.BaseColumns;

import com.ixterio.model.BaseModel;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends BaseModel {
    public static final String TAG = User.class.getSimpleName();
    public static final String ENDPOINT = "users";
    public static final String MIME = getMime("user");
    public static final String MIME_FULL = getMime("full_user");

    public static final String TYPE = "user";
    public static final String TYPE_FULL = "full_user";
    public static final String TYPE_TOKEN = "user_token";

    public static final String ID = BaseColumns._ID;
    public static final String USER_ID = "id";
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String LAST_INITIAL = "last_initial";
    public static final String EMAIL = "email";
    public static final String DOB = "dob";
    public static final String GENDER = "gender";
    public static final String CITY = "city";
    public static final String STATE = "state";
    public static final String ZIP = "zip";
    public static final String PICTURE = "picture";
    public static final String THUMB = "thumb";
    public static final String DROP_COUNT = "drop_count";
    public static final String LISTEN_COUNT = "listen_count";
    public static final String MODIFIED = "modified";

    public static final String[] ALL = { ID, FIRST_NAME, LAST_NAME, LAST_INITIAL, EMAIL, DOB, GENDER, CITY, STATE, ZIP, PICTURE, THUMB, DROP_COUNT, LISTEN_COUNT };

    public String type;
    public long user_id;
    public String first_name, last_name, last_initial, email, dob, gender, city, state, zip, picture_url, thumb_url;
    public int drop_count, listen_count;
    public Date modified;
    public UserToken user_token;

	public User(String jsonString) {
		super(jsonString);
	}

    public User(JSONObject json) {
        super(json);
    }

	@Override
	protected void parseJSON() {
        try {
            type = TYPE;
            if(jsonData.has(TYPE_FULL) || jsonData.has(LAST_NAME)) {
                type = TYPE_FULL;
            }

            if(type.equals(TYPE)) {
                parseUser();
            } else if(type.equals(TYPE_FULL)) {
                parseUserFull();
            }

            validData = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

    private void parseUser() throws JSONException {

        if(jsonData.has(TYPE)) {
            jsonData = jsonData.getJSONObject(TYPE);
        }

        // get all the fields
        user_id = jsonData.getLong(USER_ID);
        first_name = jsonData.getString(FIRST_NAME);
        last_initial = jsonData.getString(LAST_INITIAL);
        picture_url = jsonData.getString(PICTURE);
        thumb_url = jsonData.getString(THUMB);


        try {
            modified = dateFormatUTC.parse(jsonData.getString(MODIFIED));
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    private void parseUserFull() throws JSONException {

        // may or may not be wrapped in full_user
        if(jsonData.has(TYPE_FULL)) {
            jsonData = jsonData.getJSONObject(TYPE_FULL);
        }

        // get all the fields
        user_id = jsonData.getLong(USER_ID);
        first_name = jsonData.getString(FIRST_NAME);
        last_name = jsonData.getString(LAST_NAME);
        picture_url = jsonData.getString(PICTURE);
        thumb_url = jsonData.getString(THUMB);
        email = jsonData.getString(EMAIL);
        dob = jsonData.getString(DOB);
        gender = jsonData.getString(GENDER);
        city = jsonData.getString(CITY);
        state = jsonData.getString(STATE);
        zip = jsonData.getString(ZIP);
        drop_count = jsonData.getInt(DROP_COUNT);
        listen_count = jsonData.getInt(LISTEN_COUNT);

        if(jsonData.has(TYPE_TOKEN)) {
            parseUserToken(jsonData.getJSONObject(TYPE_TOKEN));
        }

        try {
            modified = dateFormatUTC.parse(jsonData.getString(MODIFIED));
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    private void parseUserToken(JSONObject data) throws JSONException {
        user_token = new UserToken();
        user_token.token = data.getString(UserToken.TOKEN);
        try {
            user_token.expires = dateFormatUTC.parse(data.getString(UserToken.EXPIRES));
            user_token.modified = dateFormatUTC.parse(data.getString(UserToken.MODIFIED));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public static class UserToken {
        public static final String MODIFIED = "modified";
        public static final String EXPIRES = "expires";
        public static final String USER_ID = "user_id";
        public static final String TOKEN = "token";

        public String token;
        public Date expires, modified;
    }
}
