/*
 * Tests that call WebServiceAPI directly for requests that no screen triggers. Each test seeds
 * data through api(...), using the tokens that register returns as user_token, then calls signIn
 * so that WebServiceAPI acts as that account. It then invokes one method with a small listener
 * that appends what it receives to a list, waits until the list fills, and compares the list with
 * an expected string. Every listener extends Listener, so an error callback throws an
 * AssertionError instead of passing silently.
 */
package com.ixterio;

import static org.junit.Assert.assertEquals;

import android.util.SparseArray;

import com.ixterio.model.APIDrop;
import com.ixterio.model.APIError;
import com.ixterio.model.APIListLocations;
import com.ixterio.model.APILocation;
import com.ixterio.model.APIUserArray;
import com.ixterio.model.Drop;
import com.ixterio.model.DropComment;
import com.ixterio.model.UserProp;
import com.ixterio.service.ixterio.WebServiceAPI;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The API calls that no screen makes, through WebServiceAPI against the stand-in. */
public class WebServiceApiTest extends AppTestCase {
    /**
     * Subclasses add only the success callback they need. An error with no APIError object is
     * reported as "no answer".
     */
    private abstract static class Listener implements WebServiceAPI.Delegate {
        @Override
        public void onErrorResponse(APIError apiError) {
            throw new AssertionError(apiError == null ? "no answer" : apiError.getMessage());
        }
    }

    @Test
    public void categoryLocationsComeNearestFirst() throws Exception {
        signIn(register("Ann", "Lee", "ann@example.com"));
        final List<APIListLocations> got = new ArrayList<APIListLocations>();
        // A local class lets the callback append to the final list declared just above.
        class L extends Listener implements WebServiceAPI.OnListLocationsCompleteListener {
            public void onListLocationsComplete(ArrayList<APIListLocations> locations) {
                got.addAll(locations);
            }
        }
        // No locations are created in this test, so the two expected names, in this order, come
        // from data the server already holds.
        new WebServiceAPI().getListLocations(new L(), "1", "37.79", "-122.39", "", 0);
        await(() -> !got.isEmpty());
        assertEquals("Golden Gate Grill", got.get(0).getName());
        assertEquals("Lakeside Diner", got.get(1).getName());
    }

    @Test
    public void alertsDataAndMarkingThemViewed() throws Exception {
        // For the first account the expected result is 1 drop, 1 prop and 1 comment. The drop is
        // the Picnic at the listened park, with commentCount 1 from "Bring rugs". The prop and the
        // comment ("Agreed") are both on the first account's own drop.
        String ann = register("Ann", "Lee", "ann@example.com"), bob = register("Bob", "Ray", "bob@example.com");
        int annDrop = drop(ann, "chi-loop-tavern", "Great jukebox", 1);
        api("locations/listen", "user_token", ann, "service_id", "chi-grant-park");
        int unpropped = drop(bob, "chi-grant-park", "Picnic", 1);
        api("drops/new_comment", "user_token", bob, "drop_id", String.valueOf(unpropped), "description", "Bring rugs", "anonymous", "0", "last_fetched_comment_id", "0");
        api("user_props/set_prop", "user_token", bob, "drop_id", String.valueOf(annDrop), "set_propped", "1");
        api("drops/new_comment", "user_token", bob, "drop_id", String.valueOf(annDrop), "description", "Agreed", "anonymous", "0", "last_fetched_comment_id", "0");
        signIn(ann);
        final List<Object> got = new ArrayList<Object>();
        class L extends Listener implements WebServiceAPI.OnGetAlertsDataDelegate, WebServiceAPI.OnSetAlertsViewedDelegate {
            public void onGetAlertsDataComplete(List<Drop> drops, List<UserProp> props, List<DropComment> comments) {
                got.add(drops.size() + " " + props.size() + " " + comments.size() + " " + comments.get(0).description + " " + props.get(0).getDropID()
                        + " " + drops.get(0).commentCount);
            }

            public void onSetAlertsViewedComplete(boolean success) {
                got.add(success);
            }
        }
        WebServiceAPI api = new WebServiceAPI();
        api.userGetAlertsData(new L());
        await(() -> got.size() == 1);
        assertEquals("a feed drop with no props yet keeps its comment count", "1 1 1 Agreed " + annDrop + " 1", got.get(0));
        // After the viewed call reports success, a second fetch must see no props and no comments;
        // drops are not checked.
        api.userSetAlertsDataViewed(new L(), 0, 1000, 1000);
        await(() -> got.size() == 2);
        assertEquals(true, got.get(1));
        // The list is cleared so that waiting for size 1 refers to the new answer and not the old
        // one.
        got.clear();
        // An anonymous subclass of L replaces the callback to record only the sum of props and
        // comments.
        api.userGetAlertsData(new L() {
            @Override
            public void onGetAlertsDataComplete(List<Drop> drops, List<UserProp> props, List<DropComment> comments) {
                got.add(props.size() + comments.size());
            }
        });
        await(() -> got.size() == 1);
        assertEquals(0, got.get(0));
    }

    /**
     * Four comments are made and the limit is 3. The expected answer is a total of 4, with "one"
     * and "two" among the oldest and "four" among the newest: three comments in all, and "three"
     * is left out.
     */
    @Test
    public void dropDetailsHoldAtMostTheCommentLimitOldestFirst() throws Exception {
        String ann = register("Ann", "Lee", "ann@example.com");
        int drop = drop(ann, "chi-loop-tavern", "Great jukebox", 1);
        for (String text : new String[] { "one", "two", "three", "four" }) {
            api("drops/new_comment", "user_token", ann, "drop_id", String.valueOf(drop), "description", text, "anonymous", "0", "last_fetched_comment_id", "0");
        }
        signIn(ann);
        final List<String> got = new ArrayList<String>();
        class L extends Listener implements WebServiceAPI.OnDropDetailsCompleteListener {
            public void onDropDetailsCompleteListener(int dropId, int props, int total, SparseArray<APIUserArray> users, ArrayList<UserProp> propList,
                    SparseArray<DropComment> newest, SparseArray<DropComment> oldest) {
                got.add(total + " " + descriptions(oldest) + " " + descriptions(newest));
            }
        }
        new WebServiceAPI().getDropDetails(new L(), drop, 3);
        await(() -> !got.isEmpty());
        assertEquals("4 [one, two] [four]", got.get(0));
    }

    /**
     * SparseArray keeps its keys in ascending order, so the list follows the keys the API
     * assigned, not the order in which they were added.
     */
    private static List<String> descriptions(SparseArray<DropComment> comments) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < comments.size(); i++) {
            list.add(comments.valueAt(i).description);
        }
        return list;
    }

    @Test
    public void dropsByRecentActivityPutTheLatestTalkFirst() throws Exception {
        // "First" was dropped before "Second", but the later comment on it makes it the most
        // recent activity, so it must come first.
        String ann = register("Ann", "Lee", "ann@example.com"), bob = register("Bob", "Ray", "bob@example.com");
        int first = drop(ann, "chi-loop-tavern", "First", 1);
        drop(ann, "chi-grant-park", "Second", 0);
        api("drops/new_comment", "user_token", bob, "drop_id", String.valueOf(first), "description", "Hi", "anonymous", "0", "last_fetched_comment_id", "0");
        signIn(ann);
        final List<String> got = new ArrayList<String>();
        new WebServiceAPI().userDropsByRecentActivity(new ActivityListener(got));
        await(() -> !got.isEmpty());
        assertEquals("[First, Second]", got.toString());
    }

    /**
     * A named nested class instead of a local one. It records descriptions in the order the API
     * returns them.
     */
    private static class ActivityListener extends Listener implements WebServiceAPI.OnDropsByRecentActivity {
        private final List<String> got;

        ActivityListener(List<String> got) {
            this.got = got;
        }

        public void onDropsByActivityComplete(List<APIDrop> drops, List<APIUserArray> users, List<APILocation> locations) {
            for (APIDrop drop : drops) {
                got.add(drop.getDescription());
            }
        }
    }
}
