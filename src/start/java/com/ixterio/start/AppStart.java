package com.ixterio.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;

/**
 * The app's start here: runs the API stand-in, does the host's part and launches the manifest's
 * launcher activity under Robolectric, then prints what the screen shows. Run it with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The server comes first: it sets the system properties that point the app at it before
        // anything launches.
        ApiServer server = Host.server();
        Application app = RuntimeEnvironment.getApplication();
        Host.device(app);
        Host.giveLocation(app, 41.8827, -87.6233);
        // The screen is whatever activity the manifest names as launcher, started with that launch
        // intent.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        // The condition never holds, so the main looper always runs for the full two seconds and
        // background loads can land before the screen is read.
        Host.idleUntil(() -> false, 2000);
        System.out.println("API stand-in at " + server.getBaseUrl());
        System.out.println("== " + screen.getSimpleName() + " ==");
        System.out.print(Host.describe(activity.getWindow().getDecorView()));
        server.stop();
    }
}
