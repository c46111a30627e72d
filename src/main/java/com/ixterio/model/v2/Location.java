/*
 * Parses a location from JSON, bare or wrapped under "location". Required keys (service id, name,
 * images, address parts, coordinates, modified) are read with getX and optional ones with optX. A
 * missing required key throws JSONException, which is printed and skips setting validData.
 * Optional numbers default to 0, and optional dates stay null when they are absent or unparseable.
 * Nested drops, the company and the user location are built as separate models when their keys are
 * present.
 */
package com.ixterio.model.v2;

import com.ixterio.model.BaseModel;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Location extends BaseModel {
	
	public static final String TYPE = "location";
	public static final String TAG = Location.class.getSimpleName();
	public static final String MIME = getMime(TYPE);
	public static final String ID = "_id";
	public static final String LOCATION_ID = "id";
	public static final String COMPANY_ID = "company_id";
	public static final String SERVICE_ID = "service_id";
	public static final String NAME = "name";
	public static final String PICTURE = "picture";
	public static final String THUMB = "thumb";
	public static final String ADDRESS = "address";
	public static final String CITY = "city";
	public static final String STATE = "state";
	public static final String ZIP = "zip";
	public static final String COUNTRY = "country";
	public static final String LATITUDE = "lat";
	public static final String LONGITUDE = "lng";
	public static final String SENTIMENT = "sentiment";
	public static final String DROP_COUNT = "drop_count";
	public static final String LISTEN_COUNT = "listen_count";
	public static final String LAST_DROP_CREATED = "last_drop_created";
	public static final String LAST_DROP_ID = "last_drop_id";
	public static final String USER_DROP_LAST_CREATED = "last_user_drop_created";
	public static final String USER_DROP_COUNT = "user_drop_count";
	public static final String USER_LISTENING = "user_is_listening";
	public static final String USER_DISTANCE = "distance";
	public static final String TRENDING_COUNT = "trending_count";
	public static final String TRENDING_EXPIRATION = "trending_expiration";
	
	public static final String COMPANY = "company";
	public static final String USER_LOCATION = "user_location";
	public static final String DROP_ARRAY = "drop";
	public static final String ENDPOINT = "locations";
	
	public static final String MODIFIED = "modified";
	/**
	 * This key list includes "_id", which parseJSON never reads; the location's own id comes from
	 * "id".
	 */
	public static final String[] ALL = {
		ID, MODIFIED, COMPANY_ID, SERVICE_ID, NAME, 
		ADDRESS, CITY, STATE, ZIP, COUNTRY, 
		LATITUDE, LONGITUDE, PICTURE, THUMB, SENTIMENT, 
		DROP_COUNT, LISTEN_COUNT, LAST_DROP_CREATED, LAST_DROP_ID, USER_DROP_LAST_CREATED, USER_DROP_COUNT, 
		USER_LISTENING, USER_DISTANCE, TRENDING_COUNT, TRENDING_EXPIRATION
	};
	
	public long location_id;
	public long company_id;
	public String service_id;
	public String name;
	public String address;
	public String city;
	public String state;
	public String zip;
	public String country;
	public double latitude;
	public double longitude;
	public String picture_url;
	public String thumb_url;
	public int sentiment;
	public int drop_count;
	public int listen_count;
	public int user_drop_count;
	public long last_drop_id;
	public long user_distance;
	public Date last_drop_created;
	public Date user_last_drop_created;
	public Date modified;
	public Date trending_expiration;
	public int trending_count;
	public boolean user_listening;
	public List<Drop> drops;
	public Company company;
	public UserLocation user_location;
	
	public Location(JSONObject json) {
		super(json);
	}
	
	@Override
	protected void parseJSON() {
		try {
			
			if (jsonData.has(TYPE)) {
				jsonData = jsonData.getJSONObject(TYPE);
			}
			// optInt means a missing or non-numeric id becomes 0 instead of invalidating the
			// location.
			location_id = jsonData.optInt(LOCATION_ID);
			company_id = jsonData.optInt(COMPANY_ID);
			service_id = jsonData.getString(SERVICE_ID);
			name = jsonData.getString(NAME);
			picture_url = jsonData.getString(PICTURE);
			thumb_url = jsonData.getString(THUMB);
			address = jsonData.getString(ADDRESS);
			city = jsonData.getString(CITY);
			state = jsonData.getString(STATE);
			zip = jsonData.getString(ZIP);
			country = jsonData.getString(COUNTRY);
			// Coordinates are required: a missing or non-numeric lat or lng fails the whole parse.
			latitude = jsonData.getDouble(LATITUDE);
			longitude = jsonData.getDouble(LONGITUDE);
			
			sentiment = jsonData.optInt(SENTIMENT);
			drop_count = jsonData.optInt(DROP_COUNT);
			listen_count = jsonData.optInt(LISTEN_COUNT);
			last_drop_id = jsonData.optInt(LAST_DROP_ID);
			// Date parse failures here are swallowed with no log, unlike in Company and Drop, and
			// the date stays null.
			try {
				last_drop_created = dateFormatUTC.parse(jsonData.optString(LAST_DROP_CREATED));
			} catch (ParseException e) { }
			trending_count = jsonData.optInt(TRENDING_COUNT);
			try {
				trending_expiration = dateFormatUTC.parse(jsonData.optString(TRENDING_EXPIRATION));
			} catch (ParseException e) { }
			user_drop_count = jsonData.optInt(USER_DROP_COUNT);
			user_listening = jsonData.optInt(USER_LISTENING) == 1;
			// optInt truncates toward zero before the value widens to long, so a distance of 2.7
			// is stored as 2.
			user_distance = jsonData.optInt(USER_DISTANCE);
			try {
				user_last_drop_created = dateFormatUTC.parse(jsonData.optString(USER_DROP_LAST_CREATED));
			} catch (ParseException e) { }
			try {
				// getString makes the modified key required, but an unparseable value is ignored
				// and the location can still be valid.
				modified = dateFormatUTC.parse(jsonData.getString(MODIFIED));
			} catch (ParseException e) { }
			
			
			// The list is presized to the array length. An element that is not a JSON object
			// throws and aborts the location parse, leaving validData unset while the drops
			// already added stay in the list.
			if (jsonData.has(DROP_ARRAY)) {
				JSONArray drop_array = jsonData.getJSONArray(DROP_ARRAY);
				int count = drop_array.length();
				drops = new ArrayList<Drop>(count);
				for(int i=0; i<count; i++) {
					// Each element is handed to Drop unchanged, so it only parses when it holds
					// one of Drop's envelope keys, such as "drop".
					drops.add(new Drop(drop_array.getJSONObject(i)));
				}
			}
			// Company and user location are optional and stay null when their keys are absent.
			if (jsonData.has(COMPANY)) {
				company = new Company(jsonData.getJSONObject(COMPANY));
			}
			if (jsonData.has(USER_LOCATION)) {
				user_location = new UserLocation(jsonData.getJSONObject(USER_LOCATION));
			}
			
			validData = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
