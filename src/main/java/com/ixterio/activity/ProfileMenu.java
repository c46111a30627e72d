/*
 * Settings menu opened from the profile screen. It keeps the user passed as an APIUser parcel and
 * sends each tapped row to its screen: profile editing, notification settings, a Facebook share
 * dialog or logout. onResume shows the social settings block only while FacebookUtil reports
 * publish permission, so the block updates whenever the user returns here.
 */
package com.ixterio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.ixterio.IxterioApp;
import com.ixterio.client.R;
import com.ixterio.model.APIUser;
import com.ixterio.service.facebook.FacebookUtil;
import com.flurry.android.FlurryAgent;

public class ProfileMenu extends BaseActivity  implements View.OnClickListener {

    public static final String TAG = ProfileMenu.class.getSimpleName();
    private APIUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean customTitle  = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.profile_settings_menu);
        if (customTitle) getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.edit_profile_title);

        findViewById(R.id.edit_profile_logout).setOnClickListener(this);
        findViewById(R.id.settings_edit_profile_button).setOnClickListener(this);
        findViewById(R.id.settings_notifications_button).setOnClickListener(this);
        findViewById(R.id.settings_share_facebook_button).setOnClickListener(this);

        // The user extra is optional; without it, EditProfileActivity starts with no user.
        if (getIntent().hasExtra(APIUser.TAG)) {
            user = getIntent().getParcelableExtra(APIUser.TAG);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (FacebookUtil.checkPublishPermission()) {
            findViewById(R.id.layout_social_settings).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_social_settings).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.edit_profile_logout:
                logout();
                break;
            case R.id.settings_edit_profile_button:
                launchEditProfile();
                break;
            case R.id.settings_notifications_button:
                launchNotificationSettings();
                break;
            case R.id.settings_share_facebook_button:
                showFacebookShareDialog();
                break;
        }
    }

    private void launchEditProfile() {
        Intent intent = new Intent(this, EditProfileActivity.class);
        if (user != null) {
            intent.putExtra(APIUser.TAG, user);
            // The user is passed only once, so a second tap on edit profile starts that screen
            // without the extra.
            user = null;
        }
        startActivity(intent);
    }

    private void launchNotificationSettings() {
        Intent intent = new Intent(this, ProfileSettings.class);
        // ProfileSettings keeps only settings whose group name equals this string and also shows
        // it as the section header.
        intent.putExtra(ProfileSettings.GROUP_NAME, "Notifications");
        startActivity(intent);
    }

    private void logout() {
        // Clears stored user data first, then broadcasts the logout action through
        // broadcastManager so listening screens can react before the login screen opens.
        IxterioApp.clearUserPreferences(this);
        broadcastManager.sendBroadcast(new Intent("com.ixterio.client.LOGOUT"));
        startActivity(new Intent(this, LoginActivity.class));
        FlurryAgent.logEvent("User Signed Out");
    }
}
