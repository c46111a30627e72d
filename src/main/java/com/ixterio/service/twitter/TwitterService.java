/*
 * Runs the OAuth handshake in two steps, getOAuthRequestToken and then getOAuthAccessToken, and
 * posts tweets; each network call runs on a new thread. The token steps hand their result back to
 * the listener on the main thread, with null when the call failed, so callers check for null
 * rather than catch errors. The access step uses the client that the last getOAuthRequestToken
 * call created, or the one the constructor made. submitTweetAsync builds its own client from the
 * token and secret it is given, and only logs whether it worked.
 */
package com.ixterio.service.twitter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixterio.tools.SigmaLogger;
import com.ixterio.tools.Utils;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Connects the user's Twitter account through OAuth and posts tweets, on twitter4j. The token and
 * secret are kept in the preferences "accessToken" and "accessTokenSecret".
 */
public class TwitterService {
	public static final String TAG = TwitterService.class.getSimpleName();
	public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	public interface TwitterAuthListener {
		void onRequestTokenRecieved(RequestToken requestToken);

		void onAccessTokenRecieved(AccessToken accessToken);
	}

	private final Utils utils;
	/**
	 * Results are posted through this handler so listeners can touch views directly.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Twitter twitter;

	public TwitterService(Context context) {
		utils = new Utils(context);
		twitter = newTwitter();
	}

	/**
	 * Every client gets the same consumer key and secret; the user's tokens are set separately.
	 */
	private static Twitter newTwitter() {
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		return twitter;
	}

	/**
	 * Both values must be non-empty; disconnectTwitter empties them, so this then returns false.
	 */
	public boolean isAuthorized() {
		return !utils.getFromPreferencesString("accessToken").equals("")
				&& !utils.getFromPreferencesString("accessTokenSecret").equals("");
	}

	public void disconnectTwitter() {
		utils.saveToPreferences("accessToken", "");
		utils.saveToPreferences("accessTokenSecret", "");
	}

	public void getOAuthRequestToken(final String callbackUrl, final TwitterAuthListener listener) {
		// A fresh client, so that a screen whose earlier connection was disconnected can connect again.
		twitter = newTwitter();
		new Thread(new Runnable() {
			@Override
			public void run() {
				RequestToken token = null;
				try {
					token = twitter.getOAuthRequestToken(callbackUrl);
				} catch (Exception e) {
					SigmaLogger.e(TAG, "request token failed: " + e.getMessage());
				}
				// Copied into a final local so the main-thread runnable can read it.
				final RequestToken result = token;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onRequestTokenRecieved(result);
					}
				});
			}
		}).start();
	}

	public void getOAuthAccessToken(final RequestToken requestToken, final String verifier, final TwitterAuthListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AccessToken token = null;
				try {
					// Runs on the client made by the last getOAuthRequestToken, so the two calls
					// belong to the same handshake.
					token = twitter.getOAuthAccessToken(requestToken, verifier);
				} catch (Exception e) {
					SigmaLogger.e(TAG, "access token failed: " + e.getMessage());
				}
				final AccessToken result = token;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onAccessTokenRecieved(result);
					}
				});
			}
		}).start();
	}

	public void submitTweetAsync(final String token, final String secret, final String text) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A separate client, so posting doesn't change the field used by the
					// handshake.
					Twitter twitter = newTwitter();
					twitter.setOAuthAccessToken(new AccessToken(token, secret));
					twitter.updateStatus(text);
					SigmaLogger.i(TAG, "tweeted: " + text);
				} catch (Exception e) {
					SigmaLogger.e(TAG, "tweet failed: " + e.getMessage());
				}
			}
		}).start();
	}
}
