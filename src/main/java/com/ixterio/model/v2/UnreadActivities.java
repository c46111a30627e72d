package com.ixterio.model.v2;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.ixterio.IxterioApp;
import com.ixterio.model.BaseModel;
import com.ixterio.service.ixterio.IxterioProvider;
import com.ixterio.service.ixterio.IxterioREST;
import com.ixterio.service.ixterio.IxterioREST.Request;
import com.ixterio.service.ixterio.IxterioREST.Request.Method;
import com.ixterio.service.ixterio.IxterioREST.RequestBuilder;
import com.ixterio.tools.SigmaLogger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnreadActivities extends BaseModel {
    public static final String TAG = UnreadActivities.class.getSimpleName();
    public static final String ENDPOINT = "activities";
    public static final String MIME = getMime("unread_activities");
    public static final Uri CONTENT_URI = getContentURI("unread_activity");

    public static final String TYPE = "unread_activities";
    public static final String ID = BaseColumns._ID;
    public static final String PICTURE = "thumb";
    public static final String BUSINESS = "is_business";
    public static final String ANONYMOUS = "anonymous";
    public static final String MESSAGE = "message";
    public static final String MESSAGE_USER = "message_user";
    public static final String MESSAGE_VERB = "message_verb";
    public static final String MESSAGE_DROP_USER = "message_drop_user";
    public static final String MESSAGE_LOCATION = "message_location";
    public static final String SUBTYPE = "subtype";
    public static final String SUBTYPE_ID = "subtype_id";
    public static final String SUBTYPE_DROP = "unread_feed_drop";
    public static final String SUBTYPE_COMMENT = "unread_drop_comment";
    public static final String SUBTYPE_PROP = "unread_prop";
    public static final String SUBTYPE_TEXT = "subtype_text";
    public static final String SUBTYPE_DROP_LOCATION_ID = "location_id";
    public static final String SUBTYPE_DROP_TEXT = "drop_text";
    public static final String SUBTYPE_COMMENT_TEXT = "comment_text";
    public static final String SUBTYPE_COMMENT_ID = "drop_comment_id";
    public static final String SUBTYPE_PROP_ID = "prop_id";
    public static final String VIEWED = "viewed";
    public static final String DROP_ID = "drop_id";
    public static final String CREATED = "created";
    public static final String MODIFIED = "modified";

    public static final String[] ALL = { ID, CREATED, MODIFIED, VIEWED, SUBTYPE, SUBTYPE_ID, SUBTYPE_TEXT, PICTURE, BUSINESS, ANONYMOUS, MESSAGE, MESSAGE_USER, MESSAGE_VERB, MESSAGE_DROP_USER, MESSAGE_LOCATION };

    public static final String LAST_REQUEST_DATE = "last_unread_activity_reqeust_date";

    private static Date last_drop_received;
    private static Date last_prop_received;
    private static Date last_comment_received;

    public List<UnreadActivity> unread_activities;
    public int unread_drop_count, unread_comment_count, unread_prop_count;

	public UnreadActivities(String jsonString) {
		super(jsonString);
	}

    public UnreadActivities(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
	protected void parseJSON() {
        unread_activities = new ArrayList<UnreadActivity>();

        // unread_activities are wrapped
        if(jsonData.has(TYPE)) {
            try {
                jsonData = jsonData.getJSONObject(TYPE);
                unread_drop_count = jsonData.optInt(UnreadActivities.SUBTYPE_DROP + "_count", 0);
                unread_comment_count = jsonData.optInt(UnreadActivities.SUBTYPE_COMMENT + "_count", 0);
                unread_prop_count = jsonData.optInt(UnreadActivities.SUBTYPE_PROP + "_count", 0);

                parseDrops();
                parseComments();
                parseProps();

                if(unread_activities.size() > 0) {
                    validData = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

	}

    private void parseDrops() {
        JSONArray drops;
        JSONObject drop;
        UnreadActivity activity;
        int size, i;

        if(jsonData == null) return;

        if(jsonData.has(SUBTYPE_DROP)) {
            try {
                drops = jsonData.getJSONArray(SUBTYPE_DROP);
                size = drops.length();
                for(i = 0; i < size; i++) {
                    drop = drops.getJSONObject(i);
                    activity = new UnreadActivity();
                    activity.created = dateFormatUTC.parse(drop.getString(CREATED));
                    activity.modified = dateFormatUTC.parse(drop.getString(MODIFIED));
                    activity.drop_id = drop.getInt(DROP_ID);
                    activity.subtype = SUBTYPE_DROP;
                    activity.subtype_id = drop.getInt(SUBTYPE_DROP_LOCATION_ID);
                    activity.subtype_text = drop.getString(SUBTYPE_DROP_TEXT);
                    activity.business = drop.getInt(BUSINESS) == 1;
                    activity.anonymous = drop.getInt(ANONYMOUS) == 1;
                    if(!activity.anonymous) {
                        activity.picture = drop.getString(PICTURE);
                    }
                    activity.message = drop.getString(MESSAGE);
                    activity.message_user = drop.getString(MESSAGE_USER);
                    activity.message_verb = drop.getString(MESSAGE_VERB);
                    activity.message_location = drop.getString(MESSAGE_LOCATION);
                    unread_activities.add(activity);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    private void parseComments() {
        JSONArray comments;
        JSONObject comment;
        UnreadActivity activity;
        int size, i;

        if(jsonData == null) return;

        if(jsonData.has(SUBTYPE_COMMENT)) {
            try {
                comments = jsonData.getJSONArray(SUBTYPE_COMMENT);
                size = comments.length();
                for(i = 0; i < size; i++) {
                    comment = comments.getJSONObject(i);
                    activity = new UnreadActivity();
                    activity.created = dateFormatUTC.parse(comment.getString(CREATED));
                    activity.modified = dateFormatUTC.parse(comment.getString(MODIFIED));
                    activity.drop_id = comment.getInt(DROP_ID);
                    activity.subtype = SUBTYPE_COMMENT;
                    activity.subtype_id = comment.getInt(SUBTYPE_COMMENT_ID);
                    activity.subtype_text = comment.getString(SUBTYPE_COMMENT_TEXT);
                    activity.business = comment.getInt(BUSINESS) == 1;
                    activity.anonymous = comment.getInt(ANONYMOUS) == 1;
                    if(!activity.anonymous) {
                        activity.picture = comment.getString(PICTURE);
                    }
                    activity.message = comment.getString(MESSAGE);
                    activity.message_user = comment.getString(MESSAGE_USER);
                    activity.message_verb = comment.getString(MESSAGE_VERB);
                    activity.message_drop_user = comment.getString(MESSAGE_DROP_USER);
                    activity.message_location = comment.getString(MESSAGE_LOCATION);
                    unread_activities.add(activity);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }
    private void parseProps() {
        JSONArray props;
        JSONObject prop;
        UnreadActivity activity;
        int size, i;

        if(jsonData == null) return;

        if(jsonData.has(SUBTYPE_PROP)) {
            try {
                props = jsonData.getJSONArray(SUBTYPE_PROP);
                size = props.length();
                for(i = 0; i < size; i++) {
                    prop = props.getJSONObject(i);
                    activity = new UnreadActivity();
                    activity.created = dateFormatUTC.parse(prop.getString(CREATED));
                    activity.modified = dateFormatUTC.parse(prop.getString(MODIFIED));
                    activity.drop_id = prop.getInt(DROP_ID);
                    activity.subtype = SUBTYPE_PROP;
                    activity.subtype_id = prop.getInt(SUBTYPE_PROP_ID);
                    activity.business = prop.getInt(BUSINESS) == 1;
                    activity.picture = prop.getString(PICTURE);
                    activity.message = prop.getString(MESSAGE);
                    activity.message_user = prop.getString(MESSAGE_USER);
                    activity.message_verb = prop.getString(MESSAGE_VERB);
                    activity.message_location = prop.getString(MESSAGE_LOCATION);
                    unread_activities.add(activity);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public int getTotalUnread() {
        return unread_drop_count + unread_comment_count + unread_prop_count;
    }

    public static int getUnreadCount() {
        String[] columns = { ID, };
        String where = VIEWED + " IS NULL";
        Cursor c = IxterioApp.contentResolver.query(UnreadActivities.CONTENT_URI, columns, where, null, null);
        int size = c.getCount();
        c.close();

        return size; // always send a zero even when there are no results
    }

    public static void setAllViewed() {
        ContentValues cv = new ContentValues();
        cv.put(VIEWED, dateFormatUTC.format(new Date()));

        IxterioApp.contentResolver.update(UnreadActivities.CONTENT_URI, cv, null, null);
        IxterioApp.utils.saveToPreferencesInt("unread_activites", 0);
    }

    public void save() {
        Iterator it;
        UnreadActivity activity;
        String where;
        ContentValues cv;

        if(unread_activities == null || unread_activities.size() <= 0) return;

        it = unread_activities.iterator();
        while(it.hasNext()) {
            activity = (UnreadActivity) it.next();
            cv = getContentValues(activity);
            where = ID + " = " + activity.drop_id + " AND " + SUBTYPE + " = '" + activity.subtype + "' AND " + SUBTYPE_ID + " = " + activity.subtype_id;

            // update each of these
            int count = IxterioApp.contentResolver.update(CONTENT_URI, cv, where, null);
            if(count > 0) {
                SigmaLogger.d(TAG, "updated: " + where);
            } else {
                IxterioApp.contentResolver.insert(CONTENT_URI, cv);
                SigmaLogger.d(TAG, "inserted: " + where);
            }
        }

    }


    protected ContentValues getContentValues(UnreadActivity activity) {
        ContentValues cv = new ContentValues();
        cv.put(CREATED, dateFormatUTC.format(activity.created));
        cv.put(MODIFIED, dateFormatUTC.format(activity.modified));
        cv.put(ID, activity.drop_id);
        cv.put(SUBTYPE, activity.subtype);
        cv.put(SUBTYPE_ID, activity.subtype_id);
        if(activity.subtype_text != null) {
            cv.put(SUBTYPE_TEXT, activity.subtype_text);
        }
        cv.put(BUSINESS, activity.business);
        cv.put(ANONYMOUS, activity.anonymous);
        cv.put(MESSAGE, activity.message);
        cv.put(MESSAGE_USER, activity.message_user);
        cv.put(MESSAGE_VERB, activity.message_verb);
        cv.put(MESSAGE_LOCATION, activity.message_location);
        if(activity.message_drop_user != null) {
            cv.put(MESSAGE_DROP_USER, activity.message_drop_user);
        }
        if(activity.picture != null) {
            cv.put(PICTURE, activity.picture);
        }

        return cv;
    }

    public static UnreadActivity fromCursor(Cursor aCursor) {
        UnreadActivity result = null;

        int i = 0;
        if(IxterioProvider.isValidCursor(aCursor)) {
            result = new UnreadActivity();
            for(String column : aCursor.getColumnNames()) {
                try {
                    if(column.equals(UnreadActivities.ID)) result.drop_id = aCursor.getInt(i);
                    else if(column.equals(UnreadActivities.SUBTYPE)) result.subtype = aCursor.getString(i);
                    else if(column.equals(UnreadActivities.SUBTYPE_ID)) result.subtype_id = aCursor.getInt(i);
                    else if(column.equals(UnreadActivities.CREATED)) result.created = dateFormatUTC.parse(aCursor.getString(i));
                    else if(column.equals(UnreadActivities.MODIFIED)) result.modified = dateFormatUTC.parse(aCursor.getString(i));
                    else if(column.equals(UnreadActivities.VIEWED)) result.viewed = aCursor.isNull(i) ? null : dateFormatUTC.parse(aCursor.getString(i));
                    else if(column.equals(UnreadActivities.SUBTYPE_TEXT)) result.subtype_text = aCursor.getString(i);
                    else if(column.equals(UnreadActivities.BUSINESS)) result.business = aCursor.getInt(i) == 1;
                    else if(column.equals(UnreadActivities.ANONYMOUS)) result.anonymous = aCursor.getInt(i) == 1;
                    else if(column.equals(UnreadActivities.MESSAGE)) result.message = aCursor.getString(i);
                    else if(column.equals(UnreadActivities.MESSAGE_USER)) result.message_user = aCursor.getString(i);
                    else if(column.equals(UnreadActivities.MESSAGE_VERB)) result.message_verb = aCursor.getString(i);
                    else if(column.equals(UnreadActivities.MESSAGE_LOCATION)) result.message_location = aCursor.getString(i);
                    else if(column.equals(UnreadActivities.MESSAGE_DROP_USER)) result.message_drop_user = aCursor.getString(i);
                    else if(column.equals(UnreadActivities.PICTURE)) result.picture = aCursor.getString(i);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // go to next column
                i++;
            }
        }

        return result;
    }

    public static String getLastUnreadRequestDateTime() {
        String last = IxterioApp.utils.getFromPreferencesString(UnreadActivities.LAST_REQUEST_DATE);

        return last;
    }

    public static void setLastUnreadRequestDateTime(Date aDate) {
        if( aDate != null) {
            IxterioApp.utils.saveToPreferences(UnreadActivities.LAST_REQUEST_DATE, dateFormatUTC.format(aDate));
        }
    }

    public static Request getUnreadActivitiesRequest() {
        IxterioREST.RequestBuilder builder = new RequestBuilder(UnreadActivities.ENDPOINT);
        builder.setAcceptHeader(UnreadActivities.MIME);
        builder.addUserToken();

        String last = getLastUnreadRequestDateTime();
        if(last.length() > 0) {
            builder.setAfterFilter(last);
            builder.setSortAscending(UnreadActivities.CREATED);
        }

        return builder.build();
    }

    public static int parseUnreadActivitiesResponse(String response) {
        UnreadActivities unread = new UnreadActivities(response);
        unread.save();

        // set the last received dates since that will be submitted with a mark read request
        Iterator it = unread.unread_activities.iterator();
        UnreadActivity activity;
        while(it.hasNext()) {
            activity = (UnreadActivity) it.next();

            if(activity.subtype == UnreadActivities.SUBTYPE_DROP) {
                if(last_drop_received == null || last_drop_received.before(activity.created)) {
                    last_drop_received = activity.created;
                }
            } else if(activity.subtype == UnreadActivities.SUBTYPE_PROP) {
                if(last_prop_received == null || last_prop_received.before(activity.created)) {
                    last_prop_received = activity.created;
                }
            } else if (activity.subtype == UnreadActivities.SUBTYPE_COMMENT) {
                if(last_comment_received == null || last_comment_received.before(activity.created)) {
                    last_comment_received = activity.created;
                }
            }
        }

        return UnreadActivities.getUnreadCount();
    }

    // send the 3 latest received dates
    public static Request getMarkActivitiesReadRequest() {
        Request request = null;

        if(last_drop_received != null || last_prop_received != null || last_comment_received != null) {

            String user_token = IxterioApp.utils.getFromPreferencesString("ACCESS_TOKEN");

            if(!user_token.equals("")) {
                request = new Request(Method.DELETE, UnreadActivities.ENDPOINT);
                request.addHeader("Accept", UnreadActivities.MIME);
                request.addParameter("user_token", user_token);

                if(last_drop_received != null) request.addParameter("last_viewed_unread_feed_drop_date", dateFormatUTC.format(last_drop_received));
                if(last_comment_received != null) request.addParameter("last_viewed_unread_drop_comment_date", dateFormatUTC.format(last_comment_received));
                if(last_prop_received != null) request.addParameter("last_viewed_unread_prop_date", dateFormatUTC.format(last_prop_received));
            }

        }
        return request;
    }


    // gets the most recent drop_id for a type of activity
    private static long getLatestSubtypeId(String aSubType) {
        long id = 0;
        String[] projection = new String[] { ID };
        String selection = SUBTYPE + " = '" + aSubType + "'";
        String order = ID + " DESC";
        Cursor c = IxterioApp.contentResolver.query(CONTENT_URI, projection, selection, null, order);

        // cursor needs to go to first
        if(c != null && c.moveToFirst()) {
            id = c.getLong(0);
        }

        return id;
    }

    public static class UnreadActivity {
        public Date created, modified;
        public long drop_id;
        public String subtype;
        public int subtype_id;
        public String subtype_text;
        public boolean business, anonymous;
        public String message, message_user, message_verb, message_drop_user, message_location;
        public String picture;
        public Date viewed;
    }
}
