package com.ixterio;

import static org.junit.Assert.assertNotNull;

import com.ixterio.activity.LoginActivity;
import com.ixterio.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void signInScreenOpens() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.login_sign_in_with_email));
    }
}
