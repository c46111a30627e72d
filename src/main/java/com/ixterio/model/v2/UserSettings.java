/*
 * Maps one user-setting record from a JSON object onto public fields, with the setting's value
 * typed by the record's data type. parseJSON works on the inherited jsonData. It first unwraps the
 * payload when it is nested under the "user_setting" key, then reads the fixed fields and builds a
 * Setting whose type follows data_type. validData is set true only after every required key has
 * been read. A missing required key raises JSONException, which is printed and leaves validData as
 * it was.
 */
package com.ixterio.model.v2;

import com.ixterio.model.BaseModel;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSettings extends BaseModel
{
    public static final String TAG = UserSettings.class.getSimpleName();

    public static final String ID = "_id";
    public static final String CREATED = "created";
    public static final String MODIFIED = "modified";
    public static final String USER_ID = "user_id";
    public static final String SETTING_ID = "setting_id";
    public static final String GROUP_ID = "settings_group_id";
    public static final String GROUP_NAME = "settings_group_name";
    public static final String ACTIVE_TITLE = "setting_active_title";
    public static final String INACTIVE_TITLE = "setting_inactive_title";
    public static final String DISPLAY_ORDER = "setting_display_order";
    public static final String DISPLAY_TYPE = "setting_display_type";
    public static final String DATA_TYPE = "setting_data_type";
    public static final String DEFAULT_VALUE = "setting_default_value";
    public static final String USER_VALUE = "user_setting_value";

    public static final String TYPE     = "user_setting";
    public static final String MIME     = getMime(TYPE);
    public static final String ENDPOINT = "settings";

    /**
     * Every JSON key constant declared above, including created and modified, which parseJSON does
     * not read.
     */
    public static final String[] ALL =
    {
        CREATED,
        MODIFIED,
        ID,
        USER_ID,
        SETTING_ID,
        GROUP_ID,
        GROUP_NAME,
        ACTIVE_TITLE,
        INACTIVE_TITLE,
        DISPLAY_ORDER,
        DISPLAY_TYPE,
        DATA_TYPE,
        DEFAULT_VALUE,
        USER_VALUE,
    };

    /**
     * Integer codes held in display_type; parseJSON stores whatever number arrives without
     * checking it against this list.
     */
    public static class DisplayType
    {
        public static final int NONE = 0;
        public static final int GROUP_PARENT = 1;
        public static final int LINK_STUB = 2;
        public static final int LINK_LEADING = 3;
        public static final int ACTIVATE = 4;
        public static final int SELECT = 5;
        public static final int TOGGLE = 6;
    }

    /**
     * Codes in data_type that choose the Setting type in parseJSON; numbering starts at 1, so 0
     * matches no case.
     */
    public static class DataType
    {
        public static final int STRING = 1;
        public static final int BOOLEAN = 2;
        public static final int INTEGER = 3;
        public static final int FLOAT = 4;
    }

    /**
     * Holds a setting's default and user value of one type; the setting field is declared raw, so
     * any Setting<T> built in parseJSON can be assigned to it.
     */
    public static class Setting<T>
    {
        public T default_value;
        public T user_value;
    }

    // Fixed data fields
    public long user_id;
    public long setting_id;
    public long group_id;
    public String  group_name;
    public String active_title;
    public String inactive_title;
    public int display_order;
    public int display_type;
    public int data_type;
    public Date created;
    public Date modified;
    // Variable data
    public Setting setting;

    public UserSettings(JSONObject json)
    {
        super(json);
    }

    @Override
    protected void parseJSON()
    {
        try
        {
            // A record may arrive either bare or wrapped as {"user_setting": {...}}; after this
            // step every read below uses the inner object.
            if (jsonData.has(UserSettings.TYPE))
            {
                jsonData = jsonData.getJSONObject(UserSettings.TYPE);
            }
            // getInt and getString throw when the key is missing or not convertible, so each of
            // these fields is required.
            user_id = jsonData.getInt(UserSettings.USER_ID);
            setting_id = jsonData.getInt(UserSettings.SETTING_ID);
            group_id = jsonData.getInt(UserSettings.GROUP_ID);
            group_name = jsonData.getString(UserSettings.GROUP_NAME);
            active_title = jsonData.getString(UserSettings.ACTIVE_TITLE);
            inactive_title = jsonData.getString(UserSettings.INACTIVE_TITLE);
            display_order = jsonData.getInt(UserSettings.DISPLAY_ORDER);
            display_type = jsonData.getInt(UserSettings.DISPLAY_TYPE);
            data_type = jsonData.getInt(UserSettings.DATA_TYPE);
            // For a data_type outside 1 to 4 no case matches, setting stays null, and validData is
            // still set true.
            switch (data_type)
            {
                case DataType.STRING:
                    setting = new Setting<String>();
                    setting.default_value = jsonData.getString(UserSettings.DEFAULT_VALUE);
                    // The default value is required, but the user value is optional. When it is
                    // absent, optString yields "", optBoolean false, optInt 0 and optDouble NaN in
                    // the branches below.
                    setting.user_value = jsonData.optString(UserSettings.USER_VALUE);
                    break;
                case DataType.BOOLEAN:
                    setting = new Setting<Boolean>();
                    setting.default_value = jsonData.getBoolean(UserSettings.DEFAULT_VALUE);
                    setting.user_value  = jsonData.optBoolean(UserSettings.USER_VALUE);
                    break;
                case DataType.INTEGER:
                    setting = new Setting<Integer>();
                    setting.default_value = jsonData.getInt(UserSettings.DEFAULT_VALUE);
                    setting.user_value  = jsonData.optInt(UserSettings.USER_VALUE);
                    break;
                case DataType.FLOAT:
                    // FLOAT values are held as Double because they are read with getDouble and
                    // optDouble.
                    setting = new Setting<Double>();
                    setting.default_value = jsonData.getDouble(UserSettings.DEFAULT_VALUE);
                    setting.user_value  = jsonData.optDouble(UserSettings.USER_VALUE);
                    break;
            }
            // Reached only when no read above threw.
            validData = true;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
