package com.ixterio.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixterio.service.ixterio.IxterioService;

import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.ApiServer;

/**
 * Does what Android and the outside world do for the app here: runs the API stand-in and points
 * the app, Facebook's pictures and twitter4j at it, binds IxterioService, plays media, gives the
 * location fix, runs the main looper, and reads the screen back.
 */
public final class Host {
    private static ApiServer server;

    private Host() {}

    /** The API stand-in, started on first use; the app's and twitter4j's settings point at it. */
    public static synchronized ApiServer server() throws IOException {
        // The server starts once per JVM and every test shares it. The properties are set only at
        // that first start.
        if (server == null) {
            // Port 0 lets the system pick a free port, and the base URL is read from the server
            // afterwards.
            server = new ApiServer(0, new File("stubs/data/places.json")).start();
            String base = server.getBaseUrl();
            System.setProperty("ixterio.base_url", base);
            System.setProperty("facebook.graph_url", base + "graph/");
            System.setProperty("twitter4j.http.useSSL", "false");
            System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
            System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
            System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
            System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
            System.setProperty("twitter4j.restBaseURL", base + "1.1/");
        }
        return server;
    }

    /**
     * Lets bindService reach IxterioService, and the media player play the app's sounds, as Android
     * would; the screen is used by touch, so no view takes the focus that its layout does not ask for.
     */
    public static void device(Application app) {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IxterioService.class),
                new IxterioService.IxterioServiceBinder());
        // Every source reports a 100 ms length and prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Lets getCurrentFocus answer the view that holds the focus in the screen's own view tree, as Android's does. */
    public static void focus(Activity activity) {
        // The shadow answers only what was last set here, so call this again after the focus
        // moves.
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
    }

    /** The device's last known fix, from GPS. */
    public static Location giveLocation(Context context, double lat, double lng) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Accuracy is 10 m. Time and elapsed realtime are now, so code that checks the fix's age
        // sees it as fresh.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The provider is enabled before the fix is given.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
        return location;
    }

    /** Runs the main looper until the condition holds; false when it did not within the time. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // The condition is checked after each pass, so it is checked at least once even with
            // zero time.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The pause lets executor threads, such as network calls, finish and post their
                // results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // This restores the interrupt flag for the caller and gives up.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The visible views of a screen, one a line, indented by depth. */
    public static String describe(View view) {
        StringBuilder out = new StringBuilder();
        describe(view, 0, out);
        return out.toString();
    }

    private static void describe(View view, int depth, StringBuilder out) {
        // INVISIBLE and GONE both skip the view and its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = null;
        // EditText is a TextView, so it is matched first. An empty field with hint Name prints "[
        // | Name]".
        if (view instanceof EditText) {
            CharSequence hint = ((EditText) view).getHint();
            line = "[" + ((EditText) view).getText() + (hint != null ? " | " + hint : "") + "]";
        } else if (view instanceof Checkable && view instanceof TextView) {
            line = (((Checkable) view).isChecked() ? "[x] " : "[ ] ") + ((TextView) view).getText();
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line = ((TextView) view).getText().toString();
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            line = "(" + view.getContentDescription() + ")";
        }
        if (line != null) {
            // Line breaks become spaces, so each view stays on one line.
            out.append("  ".repeat(depth)).append(line.replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children of a view that printed nothing keep its depth, so containers add no
                // indent.
                describe(group.getChildAt(i), depth + (line != null ? 1 : 0), out);
            }
        }
    }
}
