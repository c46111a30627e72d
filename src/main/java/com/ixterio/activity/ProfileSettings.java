/*
 * Lists one group of user settings as checkbox rows and saves each change to the server. onResume
 * requests all settings; AllSettingsResponseListener keeps those whose group matches the
 * GROUP_NAME extra, and updateSettingsViews rebuilds the rows sorted by display_order. Toggling a
 * checkbox, directly or through its row, writes the new value into the shared userSettings entry
 * and POSTs it. OneSettingResponseListener then puts the server's copy back at the same index and
 * rebuilds the rows.
 */
package com.ixterio.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixterio.client.R;
import com.ixterio.model.v2.UserSettings;
import com.ixterio.service.ixterio.IxterioREST;
import com.ixterio.service.ixterio.IxterioService;
import com.qualafen.network.NetworkResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSettings extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    public static final String TAG = ProfileSettings.class.getSimpleName();
    public static final String GROUP_NAME = "group_name";

    LinearLayout settingsFrame;
    LayoutInflater inflater;
    /**
     * Null until the first settings response arrives; row indexes and OneSettingResponseListener
     * rely on its order after sorting.
     */
    List<UserSettings> userSettings;
    String settingsGroupName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean customTitle  = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.profile_settings_notifications);
        if (customTitle) getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_default);

        inflater = LayoutInflater.from(this);

        settingsFrame = (LinearLayout) findViewById(R.id.settings_frame_layout);
        settingsGroupName = getIntent().getStringExtra(GROUP_NAME);
        if (settingsGroupName == null) {
            settingsGroupName = "";
        }
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so returning to the screen reloads the settings from the server;
        // AllSettingsResponseListener closes the loading dialog.
        super.onResume();
        IxterioREST.RequestBuilder builder = new IxterioREST.RequestBuilder("settings");
        builder.setAcceptHeader(UserSettings.MIME)
                .addUserToken();
        IxterioREST.Request request = builder.build();
        request.setCompleteCallback(new AllSettingsResponseListener());
        mConnection.executeRequest(request);
        showLoadingDialog();
    }

    private void updateSettingsViews() {
        // The rows are rebuilt from scratch each time, so calling this after every server response
        // does not duplicate them.
        settingsFrame.removeAllViews();

        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.settings_group_layout, null);
        TextView header = (TextView) layout.findViewById(R.id.settings_group_header);
        header.setText(settingsGroupName);

        if (userSettings != null) {
            // Sorts userSettings in place by display_order. For example, orders 3 and 1 give 3 - 1
            // = 2, which puts the second setting first. The list order therefore matches the row
            // order that onClick indexes into.
            Collections.sort(userSettings, new Comparator<UserSettings>() {
                @Override
                public int compare(UserSettings lhs, UserSettings rhs) {
                    return lhs.display_order - rhs.display_order;
                }
            });

            for (UserSettings setting : userSettings) {

                RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.settings_item_layout, null);
                TextView button = (TextView) item.findViewById(R.id.settings_button);
                button.setText(setting.active_title);

                boolean on = false;
                // Only BOOLEAN settings show a value; the checkbox for any other type starts
                // unchecked. A null user_value falls back to default_value.
                if (setting.data_type == UserSettings.DataType.BOOLEAN) {
                    if (setting.setting.user_value != null) {
                        on = (Boolean) setting.setting.user_value;
                    } else {
                        on = (Boolean) setting.setting.default_value;
                    }
                }

                CheckBox toggle = (CheckBox) item.findViewById(R.id.settings_toggle);
                // setChecked runs before the listener is attached, so filling in the rows does not
                // post each setting back to the server.
                toggle.setChecked(on);
                toggle.setOnCheckedChangeListener(this);
                toggle.setTag(setting);
                // Only the last row gets the bottom-cell background; indexOf matches by equals, so
                // this check depends on how UserSettings defines equality.
                if (userSettings.indexOf(setting) == userSettings.size() - 1) {
                    item.setBackgroundResource(R.drawable.settings_bottom_cell);
                }

                item.setTag(setting);
                item.setOnClickListener(this);
                layout.addView(item);
            }
        }
        settingsFrame.addView(layout);
    }

    @Override
    public void onClick(View v) {
        // A row click finds the same setting's checkbox by its position in the group layout and
        // toggles it. This fires onCheckedChanged and posts the change, just like a direct
        // checkbox tap.
        UserSettings setting = (UserSettings) v.getTag();
        int index = userSettings.indexOf(setting) + 1; // Account for header view
        LinearLayout layout = (LinearLayout) settingsFrame.getChildAt(0);
        View view = layout.getChildAt(index);
        CheckBox toggle = (CheckBox) view.findViewById(R.id.settings_toggle);
        toggle.toggle();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        UserSettings setting = (UserSettings) compoundButton.getTag();
        // The shared entry is changed before posting, so postSetting sends the new value.
        setting.setting.user_value = b;
        postSetting(setting);
    }

    private void postSetting(UserSettings setting) {
        if (setting != null) {
            IxterioREST.RequestBuilder builder = new IxterioREST.RequestBuilder(IxterioREST.Request.Method.POST, "settings");
            builder.addUserToken()
                    .setAcceptHeader(UserSettings.MIME)
                    .addParameter("setting_id", setting.setting_id)
                    .addParameter("user_setting_value", setting.setting.user_value);
            IxterioREST.Request request = builder.build();
            // The listener captures the setting's current index when it is built here, before the
            // response comes back.
            request.setCompleteCallback(new OneSettingResponseListener(setting));

            mConnection.executeRequest(request);
        }
    }

    private class AllSettingsResponseListener implements IxterioService.RequestCompleteCallback {

        @Override
        public void onComplete(NetworkResponse response) {
            // Dismissed before parsing, so the dialog closes even when the result is not OK or the
            // JSON fails to parse.
            dismissLoadingDialog();

            boolean resultOk = IxterioREST.resultOk(response);
            try {
                if (resultOk) {
                    JSONObject json = new JSONObject(response.getResponse());
                    // Without a "user_setting" key, the list keeps its previous contents and the
                    // views are still rebuilt from it.
                    if (json.has("user_setting")) {
                        JSONArray settings = json.getJSONArray("user_setting");
                        final int count = settings.length();
                        // Sized for all returned settings, although only those in this screen's
                        // group are kept.
                        userSettings = new ArrayList<UserSettings>(count);

                        for (int i = 0; i < count; i++) {
                            UserSettings setting = new UserSettings(settings.getJSONObject(i));
                            if (setting.group_name.equals(settingsGroupName)) {
                                userSettings.add(setting);
                            }
                        }
                    }

                    updateSettingsViews();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class OneSettingResponseListener implements IxterioService.RequestCompleteCallback {

        int index;

        public OneSettingResponseListener(UserSettings setting) {
            // The index is taken when the request is built and used unchanged when the response
            // arrives.
            this.index = userSettings.indexOf(setting);
        }

        @Override
        public void onComplete(NetworkResponse response) {
            boolean resultOk = IxterioREST.resultOk(response);
            if (resultOk) {
                try {
                    JSONObject json = new JSONObject(response.getResponse());
                    if (json.has("user_setting")) {

                        // The replacement is parsed from the whole response object, not from its
                        // "user_setting" value. A non-OK result or a JSON error leaves the local
                        // entry holding the value onCheckedChanged already wrote.
                        UserSettings setting = new UserSettings(json);
                        userSettings.set(index, setting); // Replace the setting
                        updateSettingsViews();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
