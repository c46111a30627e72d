// Stand-in for Twitter's OAuth and status update (a sign-in service that can't be reached here),
// served by ApiServer: twitter4j reaches it through its own settings (see Host). It hands out
// request tokens, answers the authentication page with a redirect to the app's callback URL
// carrying oauth_token and oauth_verifier, swaps a verified request token for an access token,
// and keeps each status update so that a run can read what was tweeted.
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

class TwitterEndpoints {
    final List<String> tweets = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> callbacks = new HashMap<String, String>();
    private final Map<String, String> verifiers = new HashMap<String, String>();
    private final Map<String, String> accessTokens = new HashMap<String, String>();

    static class Answer {
        int status = 200;
        String body = "", type = "application/x-www-form-urlencoded", location;
    }

    /**
     * Unlike Twitter, no OAuth signature or consumer key is checked here; any request carrying a
     * known token is accepted.
     */
    Answer handle(String path, Map<String, String> params) {
        Answer answer = new Answer();
        // OAuth values come in the Authorization header or, as twitter4j sends some, in the form
        Map<String, String> oauth = oauthOf(params.get("Authorization"));
        for (String key : new String[] { "oauth_callback", "oauth_verifier", "oauth_token" }) {
            if (params.containsKey(key)) {
                oauth.put(key, params.get(key));
            }
        }
        if (path.equals("oauth/request_token")) {
            String token = "rt-" + UUID.randomUUID();
            callbacks.put(token, oauth.getOrDefault("oauth_callback", "oob"));
            answer.body = "oauth_token=" + token + "&oauth_token_secret=rs-" + token + "&oauth_callback_confirmed=true";
        } else if (path.equals("oauth/authenticate") || path.equals("oauth/authorize")) {
            String token = params.get("oauth_token");
            if (!callbacks.containsKey(token)) {
                return fail(answer, 401, "Unknown request token");
            }
            String verifier = "v-" + UUID.randomUUID();
            verifiers.put(token, verifier);
            answer.status = 302;
            answer.location = callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier;
        } else if (path.equals("oauth/access_token")) {
            String token = oauth.get("oauth_token");
            if (token == null || !oauth.getOrDefault("oauth_verifier", "").equals(verifiers.remove(token))) {
                return fail(answer, 401, "Invalid verifier");
            }
            String access = "at-" + UUID.randomUUID();
            accessTokens.put(access, "as-" + access);
            answer.body = "oauth_token=" + access + "&oauth_token_secret=as-" + access + "&user_id=42&screen_name=ixterio_user";
        } else if (path.endsWith("statuses/update.json")) {
            if (!accessTokens.containsKey(oauth.get("oauth_token"))) {
                return fail(answer, 401, "Invalid or expired token");
            }
            String text = params.getOrDefault("status", "");
            // Twitter refuses a duplicate status or one over its length limit, but this stub
            // stores any text.
            tweets.add(text);
            SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
            answer.type = "application/json";
            answer.body = ApiServer.obj("id", tweets.size(), "id_str", String.valueOf(tweets.size()), "text", text, "created_at", f.format(new Date()),
                    "user", ApiServer.obj("id", 42, "screen_name", "ixterio_user", "name", "Ixterio User", "created_at", f.format(new Date()))).toString();
        } else {
            return fail(answer, 404, "Not found");
        }
        return answer;
    }

    private static Answer fail(Answer answer, int status, String message) {
        answer.status = status;
        answer.type = "application/json";
        answer.body = ApiServer.obj("errors", new JSONArray().put(ApiServer.obj("message", message, "code", status))).toString();
        return answer;
    }

    /** The oauth_* values of an OAuth Authorization header. */
    private static Map<String, String> oauthOf(String header) {
        Map<String, String> values = new HashMap<String, String>();
        if (header != null && header.startsWith("OAuth ")) {
            for (String part : header.substring(6).split(",")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2) {
                    values.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }
}
