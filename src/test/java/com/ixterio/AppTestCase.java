package com.ixterio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.ixterio.model.v2.UnreadActivities;
import com.ixterio.start.Host;
import com.ixterio.tools.Utils;
import com.qualafen.utils.LocationAwareness;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.ApiServer;

/**
 * Each test starts with an empty API stand-in and an app that remembers nothing: the statics that
 * the app keeps for its whole process are cleared, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ApiServer server;
    protected Application app;

    /**
     * Runs before each test: the server is emptied and the process-wide statics are nulled, then a
     * new Utils and the service binding are set up.
     */
    @Before
    public void startHost() throws Exception {
        server = Host.server();
        // The server is shared across tests, so its data is dropped here.
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // The field names must match the declarations. A renamed field makes getDeclaredField
        // throw, and every test fails.
        clear(Utils.class, "appContext", "locationManager", "connectivityManager", "userPrefs", "locationHistory", "keywordHistory");
        clear(LocationAwareness.class, "sInstance", "sManager", "sMonitors", "sBestLocation");
        clear(UnreadActivities.class, "last_drop_received", "last_prop_received", "last_comment_received");
        IxterioApp.utils = new Utils(app);
        // The active session and the refusal flag are reset, whatever the last test left.
        Session.setActiveSession(null);
        Session.standInRefuses = false;
        Host.device(app);
    }

    private static void clear(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // Setting null only suits reference fields; a primitive static would throw here.
            field.set(null, null);
        }
    }

    /** A multipart POST to the API stand-in, as set-up for a test; a "picture" pair attaches a small JPEG. */
    protected JSONObject api(String path, String... pairs) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // pairs alternate names and values.
        for (int i = 0; i < pairs.length; i += 2) {
            // A picture's value is ignored, and a 64x64 black JPEG is sent in its place.
            boolean picture = pairs[i].equals("picture");
            // The boundary is the fixed "b", so no value may contain a line break followed by
            // "--b".
            body.write(("--b\r\nContent-Disposition: form-data; name=\"" + pairs[i] + "\"" + (picture ? "; filename=\"p.jpg\"" : "")
                    + "\r\n\r\n").getBytes("UTF-8"));
            if (picture) {
                ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", body);
            } else {
                body.write(pairs[i + 1].getBytes("UTF-8"));
            }
            body.write("\r\n".getBytes("UTF-8"));
        }
        body.write("--b--\r\n".getBytes("UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        // Sending output makes HttpURLConnection use POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        OutputStream out = connection.getOutputStream();
        body.writeTo(out);
        out.close();
        // A status of 400 or more throws here, so a failed set-up call fails the test.
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /** Registers a user with the stand-in; answers the user's token. */
    protected String register(String first, String last, String email, String... more) throws Exception {
        String[] pairs = { "first_name", first, "last_name", last, "email", email, "password", "secret1", "dob", "1990-04-15", "gender", "f", "zip", "60601" };
        // The extra pairs go after the defaults in the body.
        return api("users/register", java.util.stream.Stream.concat(java.util.Arrays.stream(pairs), java.util.Arrays.stream(more)).toArray(String[]::new))
                .getJSONObject("Success").getJSONObject("UserToken").getString("token");
    }

    /** Makes the app signed in as the user with this token, as a past sign-in leaves it. */
    protected void signIn(String token) throws Exception {
        // The user id comes from the profile, so this call must succeed before anything is stored.
        JSONObject user = api("users/profile", "user_token", token).getJSONObject("Success").getJSONObject("User");
        IxterioApp.utils.saveToPreferences("ACCESS_TOKEN", token);
        IxterioApp.utils.saveToPreferencesInt("user_id", user.getInt("id"));
        IxterioApp.utils.saveToPreferencesInt("PUSH_APPROVED", 1);
    }

    /** Drops at a place through the stand-in; answers the drop's id. */
    protected int drop(String token, String serviceId, String text, int sentiment) throws Exception {
        return api("drops/new_drop", "user_token", token, "service_id", serviceId, "description", text, "sentiment", String.valueOf(sentiment),
                "anonymous", "0", "lat", "0", "lng", "0", "accuracy", "0").getJSONObject("Success").getJSONObject("Drop").getInt("id");
    }

    protected <T extends Activity> T launch(Class<T> screen, Intent intent) {
        // setup drives the activity through create, start and resume, so its first loads have
        // begun when it returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent(app, screen));
    }

    protected static void await(BooleanSupplier condition) {
        // Fails with "timed out" after 15 seconds of looping.
        assertTrue("timed out", Host.idleUntil(condition, 15000));
    }

    /** The class name of the screen that the activity started last. */
    protected static String started(Activity activity) {
        // This takes the intent off Robolectric's list, so a second call returns the next one, or
        // null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Answers Twitter's authorisation page that the latest dialog shows, as the user's approval
     * would: the stand-in redirects to the app's callback URL, which is handed to the page's client.
     */
    protected static void approveTwitter() throws Exception {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class) != null);
        WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        // The redirect is not followed, so its Location header, the callback URL, can be read.
        // Asking for the header sends the request.
        connection.setInstanceFollowRedirects(false);
        String callback = connection.getHeaderField("Location");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback);
    }

    protected static <T extends View> T find(View root, Class<T> type) {
        // The search is depth-first with the root included, and the first match in child order
        // wins.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Scrolls the list to its last rows, as the user's swipe to the end would. */
    protected static void scrollToEnd(ListView list) {
        int total = list.getAdapter().getCount();
        // For 20 rows this reports first row 15, five visible, total 20. Fewer than five rows
        // gives a negative first row.
        shadowOf(list).getOnScrollListener().onScroll(list, total - 5, 5, total);
    }

    /** Runs what is waiting on the main looper, as a click's follow-up. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the view with this id in each row of the list that has one. */
    protected static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // Footers are assumed to sit at the end, so the last getFooterViewsCount rows are left
        // out.
        for (int i = 0; adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            // A null convertView builds every row anew.
            View row = adapter.getView(i, null, list);
            if (row != null && row.findViewById(id) != null) {
                texts.add(text(row.findViewById(id)));
            }
        }
        return texts;
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
