/*
 * Client for a JSON web service. Each public call collects form fields into a Parameters list and
 * packs them, the endpoint URL, a HandlerCodes value and the caller's listener into an
 * AsynRequestPkg. Without a picture the package is posted by an AsyncTask; with a Bitmap the
 * fields and image go through a multipart upload made directly on the calling thread. Both paths
 * end in handleServerResponse, which reports a missing or non-JSON reply and any APIError through
 * onErrorResponse, and otherwise posts the package to the Handler. The Handler switches on the
 * package's code and calls the matching handle method, which builds model objects from the reply's
 * Success value and invokes the typed listener. The user token is read once in the constructor and
 * sent by every call except registration, post-registration, the two logins and the latest-drops
 * request.
 */
package com.ixterio.service.ixterio;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.ixterio.IxterioApp;
import com.ixterio.activity.RadarActivity;
import com.ixterio.activity.RadarFilterActivity;
import com.ixterio.model.APIDrop;
import com.ixterio.model.APIError;
import com.ixterio.model.APIGetLocations;
import com.ixterio.model.APIListCategories;
import com.ixterio.model.APIListLocations;
import com.ixterio.model.APILocation;
import com.ixterio.model.APIUser;
import com.ixterio.model.APIUserArray;
import com.ixterio.model.APIUserLocation;
import com.ixterio.model.Drop;
import com.ixterio.model.DropComment;
import com.ixterio.model.UserProp;
import com.ixterio.tools.Const;
import com.ixterio.tools.SigmaLogger;
import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps the user token read at construction and a Handler bound to the constructing
 * thread, so a token that changes later is only picked up by a new instance.
 */
public class WebServiceAPI {
	
    @SuppressWarnings("unused")
	public static final String TAG = WebServiceAPI.class.getSimpleName();
	
	/**
	 * onErrorResponse receives null when no reply text arrived or the text was not a JSON object,
	 * and the parsed APIError when the server reported one; in both cases the typed success method
	 * is not called.
	 */
	public interface Delegate {
		// Common base of all API callbacks, so any of them can be passed into the AsyncApacheHttpRequest
		void onErrorResponse(APIError apiError);
	}
	/**
	 * On the form path the background task reports 0.33 before sending and 0.67 after the reply or
	 * a caught failure; on the upload path the updater is handed to the multipart helper instead.
	 */
	public interface ProgressUpdater
	{
		public void setProgress(float value);
	}
	
	//====================================================================================================
	//USER CALLBACK INTERFACES
	//====================================================================================================
	public interface OnUserLoginCompleteListener extends Delegate 
	{
		/**
		 * Called with an APIUser built from the whole reply object; the four lists are empty
		 * rather than null when the reply's arrays are empty, and user is null if Success could
		 * not be read.
		 */
		public void onUserLoginComplete(APIUser user, ArrayList<APIDrop> drops, ArrayList<APILocation> locations, ArrayList<APIUserLocation> userLocations, ArrayList<APIUserLocation> userFavorites);
	}
	public interface OnUserFacebookLoginCompleteListener extends Delegate
	{
		/**
		 * success is true exactly when an APIUser was built, which needs a User entry inside
		 * Success; when it is false every other argument is null.
		 */
		public void onUserFacebookLoginComplete(Boolean success, APIUser user, ArrayList<APIDrop> drops, ArrayList<APILocation> locations, ArrayList<APIUserLocation> userLocations, ArrayList<APIUserLocation> userFavorites);
	}
	public interface OnUserRegisterCompleteListener extends Delegate
	{
		/**
		 * accessToken comes from Success.UserToken.token; either argument can be null when that
		 * part of the reply failed to parse.
		 */
		public void onUserRegisterComplete(APIUser user, String accessToken);
	}
	public interface OnUserProfileCompleteListener extends Delegate 
	{
		/**
		 * Unlike the login listener, each list here is null, not empty, when the reply's array is
		 * empty.
		 */
		public void onUserProfileComplete(APIUser user, ArrayList<APIDrop> drops, ArrayList<APILocation> locations, ArrayList<APIUserLocation> userLocations, ArrayList<APIUserLocation> userFavorites);
	}
	public interface OnUserProfileEditCompleteListener extends Delegate 
	{
		/**
		 * success is true when the reply holds a Success key, with no further parsing.
		 */
		public void onUserProfileEditComplete(boolean success);
	}
	public interface OnGetAlertsDataDelegate extends Delegate
	{
		/**
		 * Lists are filled in the order drops, props, comments, so a parse failure leaves that
		 * list and the ones after it null.
		 */
		public void onGetAlertsDataComplete(List<Drop> drops, List<UserProp> props, List<DropComment> comments);
	}
	public interface OnSetAlertsViewedDelegate extends Delegate
	{
		public void onSetAlertsViewedComplete(boolean success);
	}
	public interface OnDropsByRecentActivity extends Delegate
	{
		/**
		 * Each list is empty, never null, including when the reply has no Success key.
		 */
		public void onDropsByActivityComplete(List<APIDrop> drops, List<APIUserArray> users, List<APILocation> locations);
	}
	//=================================================================================================
	//LOCATION CALLBACK INTERFACES
	//=================================================================================================
	public interface OnGetLocationCompleteListener extends Delegate
	{
		/**
		 * Receives one APIGetLocations per element of the Success array, cut short at the first
		 * element that fails to parse.
		 */
		public void onGetLocationComplete(ArrayList<APIGetLocations> Locations);
	}
	public interface OnLocationViewCompleteListener extends Delegate
	{
		/**
		 * drops is null when the Drop array is empty; isFAvorite is the raw IsFavorite string,
		 * left empty when parsing stopped before it was read.
		 */
		public void onLocationViewComplete(ArrayList<APIDrop> drops, ArrayList<APIUserArray> users, APILocation location, String isFAvorite);
		
	}
	public interface OnLocationListenCompleteListener extends Delegate
	{
		/**
		 * listening defaults to false whenever Success.listening cannot be read.
		 */
		public void onLocationListenComplete(boolean listening);
		
	}
	public interface OnLocationSearchCompleteListener extends Delegate
	{
		public void onLocationSearchComplete(ArrayList<APIListLocations> locations);
		
	}
	public interface OnLocationSplashCompleteListener extends Delegate
	{
		/**
		 * drops and locations are null when their arrays are empty while users is never null;
		 * mapCenter is null unless the reply had MapCenter or the show-everything flag supplied
		 * the US center.
		 */
		public void onLocationSplashComplete(ArrayList<APIDrop> drops, ArrayList<APIUserArray> users, ArrayList<APILocation> locations, GeoPoint mapCenter);
		
	}
	public interface OnListLocationsCompleteListener extends Delegate
	{
		public void onListLocationsComplete(ArrayList<APIListLocations> locations);
		
	}
	//=================================================================================================
	//CATEGORY CALLBACK INTERFACES
	//=================================================================================================
	public interface OnListCategoriesCompleteListener extends Delegate
	{
		public void onListCategoriesComplete(ArrayList<APIListCategories> listCategories);
	}
	
	//====================================================================================================
	//DROP CALLBACK INTERFACES
	//====================================================================================================
	public interface OnDropsNewDropCompleteListener extends Delegate
	{
		public void onDropsNewDropComplete(APIDrop drop, APILocation location);
	}
	public interface OnDropsLatestCompleteListener extends Delegate
	{
		public void onDropsLatestComplete(ArrayList<APIDrop> drops, ArrayList<APIUserArray> users, ArrayList<APILocation> locations);
	}
	public interface OnDropsListeningCompleteListener extends Delegate
	{
		public void onDropsListeningComplete(ArrayList<APIDrop> drops, ArrayList<APIUserArray> users, ArrayList<APILocation> locations);
	}
	public interface OnSetPropCompleteListener extends Delegate
	{
		public void onSetPropComplete(int dropId, boolean propped, int totalProps, List<UserProp> userProps);
	}
	public interface OnDropDetailsCompleteListener extends Delegate
	{
		/**
		 * users and both comment maps are keyed by id; dropId stays -1 and every collection null
		 * if Success or drop_id cannot be read.
		 */
		public void onDropDetailsCompleteListener(int dropId, int totalProps, int totalComments, SparseArray<APIUserArray> users, ArrayList<UserProp> userProps, SparseArray<DropComment> newestComments, SparseArray<DropComment> oldestComments);
	}
	public interface OnDropCommentsCompleteListener extends Delegate
	{
		/**
		 * Not called at all when the total comment count is zero or unreadable; numPages is the
		 * page count rounded up.
		 */
		public void onDropCommentsComplete(List<DropComment> comments, List<APIUserArray> users, int totalComments, int numPages);
	}
	public interface OnDropCommentCreatedListener extends Delegate
	{
		/**
		 * Only called when the reply has a Success key; totalComments is read before the lists, so
		 * it can be set while they are null.
		 */
		public void onDropCommentCreated(int totalComments, List<APIUserArray> users, List<DropComment> comments);
	}
	
	//====================================================================================================
	//INSTANCE BEHAVIOR 
	//====================================================================================================
	
	private String userToken 		= "";

	// the constructor
	public WebServiceAPI() 
	{
		// Read once here; requests that send user_token all use this value, so a later login or
		// logout does not reach this instance.
		userToken = IxterioApp.utils.getUserAccessToken();
		SigmaLogger.i(TAG, "userToken in WebServiceAPI loaded");
	}
	

	/**
	 * Name/value pair that is ordered by its name.
	 */
	private class ComparableNameValuePair extends BasicNameValuePair implements Comparable<ComparableNameValuePair>  {

		public ComparableNameValuePair(String theName, String theValue) {
			super(theName, theValue);
		}

		/**
		 * Orders by name alone using case-sensitive String.compareTo; two pairs with the same name
		 * compare as equal whatever their values.
		 */
		@Override
		public int compareTo(ComparableNameValuePair comparableNameValuePair) {

			return getName().compareTo(comparableNameValuePair.getName());
		}
	}
	
	
	/**
	 * This Class adds some special features to ArrayList in order to make parameter adding more elegant.
	 */
	private class Parameters extends ArrayList<ComparableNameValuePair>
	{
		private static final long serialVersionUID = 5215501491671405061L;

		/**
		 * Keeps at most one pair per name, the last value winning: add("page","1") then
		 * add("page","2") leaves a single page=2 at the end of the list. Pairs added with the
		 * inherited add(ComparableNameValuePair) skip this check and can repeat a name.
		 */
		public boolean add(String key, String value)
		{
			// replace any existing pair with the same name
			for (int i = size() - 1; i >= 0; i--) {
				if (get(i).getName().equals(key)) {
					remove(i);
				}
			}
			return super.add(new ComparableNameValuePair(key, value));
		}
		/**
		 * The boxed overloads resolve to String.valueOf(Object), so primitives are autoboxed and
		 * printed in decimal, e.g. drop_id 42 becomes "42", and a null value is sent as the text
		 * "null".
		 */
		public boolean add(String key, Integer value)
		{
			return add(key, String.valueOf(value));
			
		}
		public boolean add(String key, Long value)
		{
			return add(key, String.valueOf(value));
			
		}
		/**
		 * Float text comes from Float.toString, e.g. accuracy 12.5f is sent as "12.5".
		 */
		public boolean add(String key, Float value)
		{
			return add(key, String.valueOf(value));
		}
		public boolean add(String key, Double value)
		{
			return add(key, String.valueOf(value));
		}
		public boolean add(String key, Boolean value)
		{
			// Booleans are sent as "1" or "0"; value is unboxed, so it must not be null.
			return add(key, (value) ? "1":"0");
		}
	}
	
	
	//======================================================================================================
    //USER API CALLS
	//======================================================================================================
    public void userRegister(final OnUserRegisterCompleteListener callback, final String mFirstName, final String mLastName, final String mEmail, final String mPassword, final String mDob, final String mGender, final String mZip, final String accessToken, final Bitmap picture)    
    {	
    	// One package serves both branches below; the picture decides whether it travels through
    	// the AsyncTask or through the multipart helper on this thread.
    	AsynRequestPkg req = new AsynRequestPkg(callback);
    	req.url = Const.USERS_REGISTER;
		req.handlerCode = HandlerCodes.USER_REGISTER;
		
		// Without a picture the fields are URL-encoded and posted in the background; every string
		// argument must be non-null since accessToken.equals is called and null values would be
		// encoded.
		if (picture==null)
		{
			Parameters parameters = new Parameters();
	    	
	    	parameters.add("first_name", mFirstName);
	    	parameters.add("last_name", mLastName);
	    	parameters.add("email", mEmail);
	    	parameters.add("password", mPassword);
	    	parameters.add("dob", mDob);
	    	parameters.add("gender",(mGender));
	    	parameters.add("zip", mZip);
			
	    	// An empty accessToken omits the field; no access_token pair exists yet, so appending
	    	// without the duplicate check cannot create a second one.
	    	if (!accessToken.equals(""))
			{
	    		parameters.add(new ComparableNameValuePair("access_token", accessToken));
			}
			req.parameters = parameters;
			new AsyncApacheHttpRequest(req).execute();
		}
		else //picture is not null, make file upload request
		{
			final HashMap<String, String> mHashMap;
			if (!accessToken.equals(""))
			{
				// The initial capacity only sizes the map for eight or seven entries; it does not
				// limit how many can be stored.
				mHashMap= new HashMap<String, String>(8);
				mHashMap.put("access_token", accessToken);
			}
			else //no access token
			{
				mHashMap= new HashMap<String, String>(7);
			}
	    	
	    	mHashMap.put("first_name", mFirstName);
	    	mHashMap.put("last_name", mLastName);
	    	mHashMap.put("email", mEmail);
	    	mHashMap.put("password", mPassword);
	    	mHashMap.put("dob", mDob);
	    	mHashMap.put("gender",(mGender));
	    	mHashMap.put("zip", mZip);
					
			final String url = Const.USERS_REGISTER;
					
			SigmaLogger.d(TAG, "Post: " + url);
			// Logs only the key set, each space turned into a newline so names land on separate
			// lines; values, including the password, are not logged.
			SigmaLogger.d(TAG, mHashMap.keySet().toString().replace(' ', '\n'));
			
			// The helper's return value is taken as the raw reply text and goes through the same
			// checks as a background reply; a null return is reported as onErrorResponse(null).
			req.response = IxterioApp.utils.multipartPostFilesNamed(picture, "image.jpg", url, mHashMap, null);
			// Runs on the calling thread, so error callbacks for uploads arrive synchronously
			// here, while a successful reply still reaches the listener through the Handler.
			handleServerResponse(req);
		}
    }
	/**
	 * New Registration has been completed
	 * @param user_token
	 */
	public void userPostRegister(
		String user_token,
		String device_token
	) {	
		Parameters parameters = new Parameters();
	    	
		parameters.add("user_token", user_token);
		parameters.add("device_token", device_token);
	    
	    // With a null callback handleServerResponse returns at once, so the reply is discarded and
	    // no handler code is needed.
	    AsynRequestPkg req = new AsynRequestPkg(null);
	    req.url = Const.USERS_POST_REGISTER;
	    req.parameters = parameters;
	    new AsyncApacheHttpRequest(req).execute();
	}
    /**
     * Sends only email and password, without any user_token; the reply goes to
     * handleUserLoginResponse.
     */
    public void userLogin(final OnUserLoginCompleteListener callback, String mEmail, String mPassword)
    {
		Parameters parameters = new Parameters();
    	
    	parameters.add("email", mEmail);
    	parameters.add("password", mPassword);
    	
    	AsynRequestPkg req = new AsynRequestPkg(callback);
		req.url = Const.USERS_LOGIN;
		req.parameters = parameters;
		req.handlerCode = HandlerCodes.USER_LOGIN;
		new AsyncApacheHttpRequest(req).execute();
    }
    /**
     * The access token is the caller's third-party token, sent as the only field; no user_token
     * accompanies it.
     */
    public void userFacebookLogin(final OnUserFacebookLoginCompleteListener callback, String accessToken)
    {
		Parameters parameters = new Parameters();
		
		parameters.add("access_token", accessToken);
    	
    	AsynRequestPkg req = new AsynRequestPkg(callback);
		req.url = Const.USERS_FACEBOOK_LOGIN;
		req.parameters = parameters;
		req.handlerCode = HandlerCodes.USER_FACEBOOK_LOGIN;
		new AsyncApacheHttpRequest(req).execute();
    	
    }
    public void userProfile(final OnUserProfileCompleteListener callback, final String page)
    {
		Parameters parameters = new Parameters();
    	
    	parameters.add("user_token", userToken);
    	// page must be non-null; an empty string omits the field, any other value is appended
    	// without the duplicate check.
    	if (!page.equals(""))
		{
    		//passing in page is OPTIONAL
    		parameters.add(new ComparableNameValuePair("page", page));
		}
    	
    	AsynRequestPkg req = new AsynRequestPkg(callback);
		req.url = Const.USERS_PROFILE;
		req.parameters = parameters;
		req.handlerCode = HandlerCodes.USER_PROFILE;
		new AsyncApacheHttpRequest(req).execute();
    }
    /**
     * Same two-branch shape as userRegister: form fields through the AsyncTask without a picture,
     * a multipart upload on this thread with one.
     */
    public void userProfileEdit(final OnUserProfileEditCompleteListener callback, String first_name, String last_name, String email, String password, String dob, String gender, String zip, Bitmap picture)
    {    	
    	AsynRequestPkg req = new AsynRequestPkg(callback);
    	req.url = Const.USERS_PROFILE_EDIT;
		req.handlerCode = HandlerCodes.USER_PROFILE_EDIT;
    	
		final String url = Const.USERS_PROFILE_EDIT;
		
		if (picture==null)
		{
			SigmaLogger.d(TAG, "userProfileEdit (no new image)");

			Parameters parameters = new Parameters();

			parameters.add("user_token", userToken);
			parameters.add("first_name", first_name);
			parameters.add("last_name", last_name);
			parameters.add("email", email);
			// The empty-string test means password must be non-null; an empty one leaves the field
			// out instead of sending an empty value.
			if (!password.equals("")) //password is OPTIONAL
			{
				parameters.add(new ComparableNameValuePair("password", password));
			}
			parameters.add("dob", dob);
			parameters.add("gender",(gender));
			parameters.add("zip", zip);
			req.parameters = parameters;
			new AsyncApacheHttpRequest(req).execute();
		}
		else //picture is not null, make file upload request
		{
			SigmaLogger.d(TAG, "userProfileEdit w/ new image)");
			
			HashMap<String, String> postData = new HashMap<String, String>();
			postData.put("user_token", userToken);
			postData.put("first_name", first_name);
			postData.put("last_name", last_name);
			postData.put("email", email);
			if (!password.equals("")) //password is OPTIONAL
			{
				postData.put("password", password);
			}
			postData.put("dob", dob);
			postData.put("gender",(gender));
			postData.put("zip", zip);
			// Uses the same multipart helper as registration but passes no ProgressUpdater.
			req.response = IxterioApp.utils.multipartPostFilesNamed(picture, "pofile.png", url, postData, null);
			handleServerResponse(req);
		}
    }
    public void userGetAlertsData(final OnGetAlertsDataDelegate callback)
    {
    	AsynRequestPkg req = new AsynRequestPkg(callback);
		req.url = Const.USER_ALERTS_DATA;
		// Each request gets its own Parameters; the package owns it until the background task
		// encodes it.
		req.parameters = new Parameters();
		req.parameters.add("user_token", userToken);
		req.handlerCode = HandlerCodes.USER_GET_ALERTS_DATA;
		new AsyncApacheHttpRequest(req).execute();
    }
    /**
     * The three ids pass through the Integer overload and are sent as decimal strings, e.g. 17
     * becomes "17".
     */
    public void userSetAlertsDataViewed(final OnSetAlertsViewedDelegate callback, int newest_unread_feed_drop_id, int newest_unread_user_prop_id, int newest_unread_drop_comment_id)
    {
    	AsynRequestPkg req = new AsynRequestPkg(callback);
		req.url = Const.USER_SET_ALERTS_VIEWED;
		req.parameters = new Parameters();
		req.parameters.add("user_token", userToken);
		req.parameters.add("newest_unread_feed_drop_id", newest_unread_feed_drop_id);
		req.parameters.add("newest_unread_user_prop_id", newest_unread_user_prop_id);
		req.parameters.add("newest_unread_drop_comment_id", newest_unread_drop_comment_id);
		req.handlerCode = HandlerCodes.USER_SET_ALERTS_VIEWED;
		new AsyncApacheHttpRequest(req).execute();
    }
    public void userDropsByRecentActivity(final OnDropsByRecentActivity callback)
    {
    	AsynRequestPkg req = new AsynRequestPkg(callback);
		req.url = Const.USER_DROPS_BY_ACTIVITY;
		req.parameters = new Parameters();
		req.parameters.add("user_token", userToken);
		req.handlerCode = HandlerCodes.USER_DROPS_BY_ACTIVITY;
		new AsyncApacheHttpRequest(req).execute();
    }
    
    //=========================================================================================================
    //DROP API CALLS
    //=========================================================================================================
    public void getDropsLatest(final OnDropsLatestCompleteListener callback)
    {	
    	// No user_token is sent here; the empty list still encodes to an empty form body.
    	Parameters parameters = new Parameters();
    	
    	AsynRequestPkg req = new AsynRequestPkg(callback);
		req.url = Const.DROPS_LATEST;
		req.parameters = parameters;
		req.handlerCode = HandlerCodes.DROP_LATEST;
		new AsyncApacheHttpRequest(req).execute();
    }
    public void getDropsNewDrop(final OnDropsNewDropCompleteListener callback, 
    		String service_id, 
    		String description, 
    		String lat, 
    		String lng, 
    		String accuracy, 
    		String sentiment, 
    		String anonymous, 
    		Bitmap picture, 
    		boolean shared_to_facebook, 
    		boolean shared_to_twitter,
    		ProgressUpdater progressUpdater
    )
    {

		// progressUpdater is stored on the package for the form path, where onProgressUpdate
		// forwards 0.33 and 0.67; the upload branch passes it straight to the helper.
		final AsynRequestPkg request = new AsynRequestPkg(callback);
		request.url = Const.DROPS_NEW_DROP;
		request.handlerCode = HandlerCodes.DROPS_NEW_DROP;
		request.progressUpdater = progressUpdater;

    	if(picture == null){
        	Parameters parameters = new Parameters();
        	
        	parameters.add("user_token", userToken);
        	parameters.add("service_id", service_id);
        	parameters.add("description", description);
        	parameters.add("lat", lat);
        	parameters.add("lng", lng);
        	parameters.add("accuracy", accuracy);
        	parameters.add("sentiment", sentiment);
        	parameters.add("anonymous", anonymous);
        	// The flags are spelled out as "1" and "0" here, which gives the same text as the
        	// Boolean overload.
        	parameters.add("shared_to_facebook", shared_to_facebook? "1" : "0" );
        	parameters.add("shared_to_twitter", shared_to_twitter ? "1" : "0");
        	
        	request.parameters = parameters;
			new AsyncApacheHttpRequest(request).execute();
		}
    	else
    	{
    		final HashMap<String, String> postData = new HashMap<String, String>();
    		postData.put("user_token", userToken);
        	postData.put("service_id", service_id);
        	postData.put("description", description);
        	postData.put("lat", lat);
        	postData.put("lng", lng);
        	postData.put("accuracy", accuracy);
        	postData.put("sentiment", sentiment);
        	postData.put("anonymous", anonymous);
        	postData.put("shared_to_facebook", shared_to_facebook? "1" : "0" );
        	postData.put("shared_to_twitter", shared_to_twitter ? "1" : "0");

			final String url = Const.DROPS_NEW_DROP;
			
			// The upload completes on the calling thread before handleServerResponse parses the
			// reply; only a successful reply is posted to the Handler.
			request.response = IxterioApp.utils.multipartPostFilesNamed(picture, "image.jpg", url, postData, progressUpdater);
			handleServerResponse(request);
    	}
    }    
    /**
     * type and dropId must be non-null; each empty one is omitted, so passing two empty strings
     * sends user_token alone.
     */
    public void getDropsListening(final OnDropsListeningCompleteListener callback, final String type, final String dropId)
    {	
    	//type and drop_id are both optional
    	Parameters parameters = new Parameters();
    	
    	parameters.add("user_token", userToken);
    	if (!type.equals(""))
		{
    		parameters.add(new ComparableNameValuePair("type", type));
		}
    	if (!dropId.equals(""))
		{
    		parameters.add(new ComparableNameValuePair("drop_id", dropId));
		}
    	
    	AsynRequestPkg req = new AsynRequestPkg(callback);
    	req.url = Const.DROPS_LISTENING;
		req.parameters = parameters;
		req.handlerCode = HandlerCodes.DROPS_LISTENING;
		new AsyncApacheHttpRequest(req).execute();
    }
    public void userPropsSetProp(OnSetPropCompleteListener callback, int dropId, boolean propped)
    {
    	// Zero for props_to_return makes the longer overload leave that field out.
    	userPropsSetProp(callback, dropId, propped, 0);
    }
    public void userPropsSetProp(OnSetPropCompleteListener callback, int dropId, boolean propped, int props_to_return)
    {
    	Parameters parameters = new Parameters();
    	
    	parameters.add("user_token", userToken);
    	parameters.add("drop_id", String.valueOf(dropId));
    	parameters.add("set_propped", propped ? "1" : "0");
    	
    	// Only a positive count is sent, e.g. 10 adds props_to_return=10; zero or negative omits
    	// it.
    	if (props_to_return > 0){
	    	parameters.add(new ComparableNameValuePair("props_to_return", String.valueOf(props_to_return)));
    	}
    	
    	AsynRequestPkg req = new AsynRequestPkg(callback);
		req.url = Const.USER_PROPS_SET_PROP;
		req.parameters = parameters;
		req.handlerCode = HandlerCodes.USER_SET_PROP;
		new AsyncApacheHttpRequest(req).execute();
    }
    
    public void getDropDetails(OnDropDetailsCompleteListener callback, int drop_id)
    {
    	// Zero for max_comments leaves comment_limit unset.
    	getDropDetails(callback, drop_id, 0);
    }
    public void getDropDetails(OnDropDetailsCompleteListener callback, int drop_id, int max_comments)
    {
    	Parameters parameters = new Parameters();
    	
    	parameters.add("user_token", userToken);
    	parameters.add("drop_id", drop_id);
    	
    	// Only positive limits are sent, e.g. 5 sends comment_limit=5; zero or negative leaves the
    	// field out.
    	if (max_comments>0){
	    	parameters.add("comment_limit", max_comments);
    	}
    	
    	AsynRequestPkg req = new AsynRequestPkg(callback);
		req.url = Const.DROP_DETAILS;
		req.parameters = parameters;
		req.handlerCode = HandlerCodes.DROP_DETAILS;
		new AsyncApacheHttpRequest(req).execute();
    }
    
    public void getDropComments(OnDropCommentsCompleteListener callback, int drop_id)
    {
    	// A relative id of -1 skips both relative fields, so this request carries only user_token
    	// and drop_id.
    	getDropComments(callback, drop_id, -1, null);
    }
    
    public void getDropComments(OnDropCommentsCompleteListener callback, int drop_id, int relative_comment_id, String relative_direction)
    {
    	Parameters parameters = new Parameters();
    	
    	parameters.add("user_token", userToken);
    	parameters.add("drop_id", drop_id);
    	
    	// relative_direction is sent only with a positive relative_comment_id and falls back to
    	// "newer" when null, e.g. (120, null) sends relative_comment_id=120 and
    	// relative_direction=newer.
    	if (relative_comment_id>0)
    	{
    		//relative_comment_id is optional
    		parameters.add("relative_comment_id", relative_comment_id);
    		if (relative_direction!=null){
    			parameters.add("relative_direction", relative_direction);
    		}
    		else{
    			parameters.add("relative_direction", "newer");
    		}
    	}
    	
    	AsynRequestPkg req = new AsynRequestPkg(callback);
		req.url = Const.DROP_COMMENTS;
		req.parameters = parameters;
		req.handlerCode = HandlerCodes.DROP_COMMENTS_GET;
		new AsyncApacheHttpRequest(req).execute();
    }
    
    public void postNewDropComment(OnDropCommentCreatedListener callback, int drop_id, String decription, boolean anonymous, int last_fetched_comment_id)
    {
    	// Passes zero coordinates and zero accuracy to the longer overload.
    	postNewDropComment(callback, drop_id, decription, anonymous, last_fetched_comment_id, 0.0, 0.0, 0.0f);
    }
    
    public void postNewDropComment(OnDropCommentCreatedListener callback, int drop_id, String decription, boolean anonymous, int last_fetched_comment_id, double lat, double lon, float accuracy)
    {
    	Parameters parameters = new Parameters();
    	
    	parameters.add("user_token", userToken);
    	parameters.add("drop_id", drop_id);
    	parameters.add("description", decription);
    	// anonymous goes through the Boolean overload and is sent as "1" or "0".
    	parameters.add("anonymous", anonymous);
    	parameters.add("last_fetched_comment_id", last_fetched_comment_id);
    	
    	// lat, lng and accuracy are sent for any position but the zero defaults from the shorter
    	// overload, which omit all three.
    	if (lat != 0 || lon != 0){
	    	//Make sure that the lat/lon you are passing in is an altual #, if not don't even add it
	    	parameters.add("lat", lat);
	    	// lat and lng are boxed to Double and printed by Double.toString, e.g. 40.5 is sent as
	    	// "40.5"; accuracy uses the Float overload.
	    	parameters.add("lng", lon);
	    	parameters.add("accuracy", accuracy);
    	}
    	
    	AsynRequestPkg req = new AsynRequestPkg(callback);
		req.url = Const.DROP_POST_NEW_COMMENT;
		req.parameters = parameters;
		req.handlerCode = HandlerCodes.DROP_COMMENT_CREATE;
		new AsyncApacheHttpRequest(req).execute();
    }
    
    //=========================================================================================================
    //LOCATION API CALLS
    //=========================================================================================================
    public void getListCategories(final OnListCategoriesCompleteListener callback)
    {	
    	//Gets the list of location categories
    	
    	Parameters parameters = new Parameters();
    	
    	parameters.add("user_token", userToken);
    	
    	AsynRequestPkg req = new AsynRequestPkg(callback);
    	req.url = Const.CAT_CATEGORIES;
		req.parameters = parameters;
		req.handlerCode = HandlerCodes.CATEGORY_CATEGORIES;
		new AsyncApacheHttpRequest(req).execute();
    }
    /**
     * category_id, lat and lng are always sent, even when empty; page must be non-null and is
     * omitted when empty.
     */
    public void getListLocations(final OnListLocationsCompleteListener callback, String category_id, String lat, String lng, String page, int progressBarParams)
    {	
    	Parameters parameters = new Parameters();
    	
    	parameters.add("user_token", userToken);
    	parameters.add("category_id", category_id);
    	parameters.add("lat", lat);
    	parameters.add("lng", lng);
    	if (!page.equals(""))
		{
    		parameters.add(new ComparableNameValuePair("page", page));
		}
    	
    	AsynRequestPkg req = new AsynRequestPkg(callback);
    	req.url = Const.CAT_LOCATIONS;
		req.parameters = parameters;
		req.handlerCode = HandlerCodes.CATEGORY_LOCATIONS;
		new AsyncApacheHttpRequest(req).execute();
    }
    public void getLocation(final OnGetLocationCompleteListener callback, String search, String lat, String lng, String page)
    {	
    	Parameters parameters = new Parameters();
    	
    	parameters.add("user_token", userToken);
    	parameters.add("lat", lat);
    	parameters.add("lng", lng);
    	// search and page are each dropped when empty and both must be non-null; lat and lng are
    	// always sent.
    	if (!search.equals(""))
		{
    		parameters.add(new ComparableNameValuePair("search", search));
		}
    	if (!page.equals(""))
		{
    		parameters.add(new ComparableNameValuePair("page", page));
		}    	
        
    	AsynRequestPkg req = new AsynRequestPkg(callback);
		req.url = Const.LOCATIONS_GET;
		req.parameters = parameters;
		req.handlerCode = HandlerCodes.LOCATIONS_GET;
		new AsyncApacheHttpRequest(req).execute();
    }
    
    public void getLocationView(final OnLocationViewCompleteListener callback, String service_id, String type, String dropId)
    {		
    	// Passing -1 as location_id makes the private overload fall back to service_id.
    	getLocationView(callback, -1, service_id, type, dropId);
    }
   	public void getLocationView(final OnLocationViewCompleteListener callback, int location_id, String type, String dropId)
   	{		
   		// A null service_id means only location_id identifies the place; a location_id of zero or
   		// less then sends neither identifier.
   		getLocationView(callback, location_id, null, type, dropId);
   	}
    private void getLocationView(final OnLocationViewCompleteListener callback, int location_id, String service_id, String type, String dropId)
    {		
    	Parameters parameters = new Parameters();
    	
    	parameters.add("user_token", userToken);
    	
    	// location_id wins whenever it is positive, so service_id is sent only when location_id is
    	// zero or negative.
    	if (location_id > 0){
    		parameters.add("location_id", location_id);
    	}
    	else if (service_id!=null){
    		parameters.add("service_id", service_id);
    	}
		// type and drop_id travel together: both must be non-empty or neither is sent, and both
		// arguments must be non-null.
		if (!type.equals("") && !dropId.equals(""))
		{
			parameters.add("type", type);
			parameters.add("drop_id", dropId);
		}
		
    	AsynRequestPkg req = new AsynRequestPkg(callback);
		req.url = Const.LOCATIONS_VIEW;
		req.parameters = parameters;
		req.handlerCode = HandlerCodes.LOCATIONS_VIEW;
		new AsyncApacheHttpRequest(req).execute();
    }
    public void getLocationDropsFiltered(final OnLocationSplashCompleteListener callback, long category_id, Double lat, Double lng, String addr)
    {	
    	Parameters parameters = new Parameters();
    	
    	parameters.add("user_token", userToken);
    	
    	// The boxed coordinates are unboxed for this test, so neither may be null; (0.0, 0.0) is
    	// treated as no position and sends empty lat and lng, while (0.0, 5.0) sends both numbers.
    	if (lat==0 && lng==0){
    		//No position known: send empty lat/lng
    		parameters.add("lat", "");
    		parameters.add("lng", "");
    	}
    	else{
	    	parameters.add("lat", lat);
	    	parameters.add("lng", lng);
    	}
    	
    	// Null and empty addresses are both left out.
    	if(addr!=null && !addr.equals("")){
    		parameters.add("search_address", addr);
    	}
    	
    	// category_id goes through the Long overload; zero or negative leaves it out.
    	if (category_id>0){
    		parameters.add("category_id", category_id);
    	}
    	
    	AsynRequestPkg req = new AsynRequestPkg(callback);
		req.url = Const.LOCATIONS_SPLASH;
		req.parameters = parameters;
		req.handlerCode = HandlerCodes.LOCATIONS_SPLASH;
		new AsyncApacheHttpRequest(req).execute();
    }
    public void getLocationSetListen(OnLocationListenCompleteListener callback, int location_id, String service_id, boolean set_listening)
    {	
    	Parameters parameters = new Parameters();
    	
    	parameters.add("user_token", userToken);
    	
    	String url = Const.LOCATIONS_SET_LISTEN;
    	// A non-null service_id switches to the LOCATIONS_LISTEN endpoint and ignores location_id
    	// and set_listening; otherwise LOCATIONS_SET_LISTEN receives id and the flag as "1" or
    	// "0".
    	if (service_id != null){
    		//use service_id if present
    		parameters.add("service_id", service_id);
			url = Const.LOCATIONS_LISTEN;
    	}
    	else{
    		//else we use id and set_listening bool
			parameters.add("id", String.valueOf(location_id));
			parameters.add("set_listening", set_listening ? "1" : "0");
    	}    	
    	
    	AsynRequestPkg req = new AsynRequestPkg(callback);
		req.url = url;
		req.parameters = parameters;
		req.handlerCode = HandlerCodes.LOCATIONS_LISTEN;
		new AsyncApacheHttpRequest(req).execute();
    }
   
    public void locationSearch(final OnLocationSearchCompleteListener callback, String searchAddress, String search, int categoryId, int page)    	
    {		
    	// The int arguments are always converted, so page is never empty here and is always sent,
    	// e.g. page 0 sends page=0; the null lat and lng are replaced by empty strings because
    	// searchAddress is set.
    	locationSearch(callback, searchAddress, null, null, search, String.valueOf(categoryId), String.valueOf(page));
    }
    public void locationSearch(final OnLocationSearchCompleteListener callback, String lat, String lng, String search, String categoryId, String page)
    {		
    	// A null searchAddress selects the coordinate branch of the private overload.
    	locationSearch(callback, null, lat, lng, search, categoryId, page);
    }
    private void locationSearch(final OnLocationSearchCompleteListener callback, String searchAddress, String lat, String lng, String search, String categoryId, String page)
    {		
    	Parameters parameters = new Parameters();
    	
    	parameters.add("user_token", userToken);
    	// With an address, search_address is sent and lat and lng still go as empty strings;
    	// without one, the given coordinates are sent.
    	if (searchAddress == null){
    		parameters.add("lat", lat);
			parameters.add("lng", lng);
    	}
    	else{
    		parameters.add("search_address", searchAddress);
    		parameters.add("lat", "");
    		parameters.add("lng", "");
    	}
		parameters.add("search", search);
		parameters.add("category_id", categoryId);
    	// page must be non-null; search and category_id are always sent.
    	if (!page.equals(""))
    	{
    		//aditional params
    		parameters.add("page", page); 
    	}
    	
		AsynRequestPkg req = new AsynRequestPkg(callback);
		req.url = Const.LOCATIONS_SEARCH;
		req.parameters = parameters;
		req.handlerCode = HandlerCodes.LOCATIONS_SEARCH;
		new AsyncApacheHttpRequest(req).execute();
    }
    
    //==========================================================================================================
    //SHARED 
    //==========================================================================================================
    private enum HandlerCodes {
    	/**
    	 * The Handler has no case for ERROR or USER_POST_REGISTER, so a package carrying either
    	 * falls to default and no listener method runs.
    	 */
    	ERROR,
    	USER_REGISTER,
    	USER_POST_REGISTER,
    	USER_LOGIN,
    	USER_FACEBOOK_LOGIN,
    	USER_PROFILE,
    	USER_PROFILE_EDIT,
    	USER_SET_PROP,
    	USER_DROPS_BY_ACTIVITY,
    	USER_GET_ALERTS_DATA,
    	USER_SET_ALERTS_VIEWED,
    	DROP_LATEST,
    	DROPS_LISTENING,
    	DROPS_NEW_DROP,
    	DROP_DETAILS,
    	DROP_COMMENTS_GET,
    	DROP_COMMENT_CREATE,
    	LOCATIONS_GET,
    	LOCATIONS_VIEW,
    	LOCATIONS_SPLASH,
    	LOCATIONS_LISTEN,
    	LOCATIONS_SEARCH,
    	CATEGORY_CATEGORIES,
    	CATEGORY_LOCATIONS,
    }
    /**
     * Carries one request from start to finish: the API call sets callback, url, parameters and
     * handlerCode, the network step sets response, and handleServerResponse sets json before
     * handing it to a handle method.
     */
    private static class AsynRequestPkg {
    	
    	public Delegate callback;
    	public String response; //from the server.
    	public JSONObject json; //parsed from the server repsonse
    	
    	public String url;
    	public Parameters parameters; //name,value pairs
    	public HandlerCodes handlerCode; //depedning on how we process the response on the UI Thread, this will match to a case statement in the main handler.
    	
    	public ProgressUpdater progressUpdater;
    	
    	public AsynRequestPkg(Delegate callback)
    	{
    		this.callback = callback;
    	}
    }  
    
    

    /**
     * Posts the form in doInBackground and passes the package to handleServerResponse in
     * onPostExecute, which AsyncTask runs on the UI thread.
     */
    private class AsyncApacheHttpRequest extends AsyncTask <Void, Float, Void>
    {

    	private AsynRequestPkg mPackage;

    	public AsyncApacheHttpRequest (AsynRequestPkg aPackage) {
    		mPackage = aPackage;
    	}

    	@Override
    	protected Void doInBackground (Void... params) {

    		// Without a network the request is skipped, response stays null and onPostExecute
    		// reports onErrorResponse(null); no progress is published in that case.
    		if(IxterioApp.utils.isNetworkAvailable()){
    			
    			publishProgress(.33f);
    			
    			SigmaLogger.d(TAG, "Post: " + mPackage.url);
    			
	    		// Create a new HttpClient and Post Header
	    		HttpClient httpClient = new DefaultHttpClient();
	    		// A fresh DefaultHttpClient per request means no connections or cookies are shared
	    		// between calls.
	    		HttpPost httpPost = new HttpPost(mPackage.url);
	    		httpPost.addHeader("User-Agent", IxterioApp.utils.getUserAgent());
	
	    		try {
	    			// Fields are URL-encoded as UTF-8 in list order.
	    			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(mPackage.parameters, "UTF-8");
	    			httpPost.setEntity(entity);
	    			// Get the response
	    			HttpResponse response = httpClient.execute(httpPost);
	    			HttpEntity httpEntity = response.getEntity();
	    			// The status line is read but not checked, so a reply with an error status and
	    			// a body is parsed like any other.
	    			response.getStatusLine();
	    			// Each caught exception below leaves response null, which handleServerResponse
	    			// turns into onErrorResponse(null).
	    			mPackage.response = EntityUtils.toString(httpEntity); //Convert the response to a string
	    		} catch (UnsupportedEncodingException e) {
	    			// writing error to Log
	    			e.printStackTrace();
	    		} catch (ClientProtocolException e) {
	    			// writing exception to log
	    			e.printStackTrace();
	    		} catch (IOException e) {
	    			// writing exception to log
	    			e.printStackTrace();
	    		}
	    		
    			// Published even after a caught exception, so reaching 0.67 does not mean the
    			// request succeeded.
    			publishProgress(.67f);
	    	
    		}
    		return null;

    	} // end doInBackground ()
    	
    	@Override
    	protected void onPostExecute (Void result) {
    		super.onPostExecute(result);
    		// Error callbacks are delivered here on the UI thread; a successful reply still hops
    		// through the Handler.
    		handleServerResponse(mPackage);
    	} 
    	
    	@Override
    	protected void onProgressUpdate(Float... values){
			// Only getDropsNewDrop sets a ProgressUpdater, so for every other request the
			// published values are dropped here.
			if(mPackage.progressUpdater != null)
			{
				SigmaLogger.d("AsyncApacheHttpRequest.onProgressUpdate: ", String.valueOf(values[0]));
				mPackage.progressUpdater.setProgress(values[0]);
			}
		}

    } // end class AsyncApacheHttpRequest
    

    
    /**
     * Created by the field initializer, so it binds to the Looper of the thread that constructs
     * this object; that thread must have a Looper and is where every typed success callback runs.
     */
    private Handler handler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg)
        {
        	
        	AsynRequestPkg aPackage = null;
            try {
            	// msg.what carries the code's ordinal, but dispatch below uses the package's own
            	// handlerCode.
            	aPackage = (AsynRequestPkg)msg.obj;
            }
            catch (ClassCastException e)
            {
            	SigmaLogger.e(TAG, "Service handler objects must be a RequestResponsePackage!");
            }
            
            if (aPackage != null && aPackage.handlerCode!=null) 
            {
            	// only dispatch when the handler code is not null

            	switch (aPackage.handlerCode) {
            		//----------------------------------------------------------------------
            		case USER_REGISTER:
            			handleUserRegistrationResponse(aPackage);
            			break;
            		case USER_LOGIN:
            			handleUserLoginResponse(aPackage);
            			break;
            		case USER_FACEBOOK_LOGIN:
            			handleFacebookLoginResponse(aPackage);
            			break;
            		case USER_PROFILE:
            			handleUserProfileFetchResponse(aPackage);
            			break;
            		case USER_PROFILE_EDIT:
            			handleProfileEditResponse(aPackage);
            			break;
            		case USER_SET_PROP:
            			handleSetPropResponse(aPackage);
            			break;
            		case USER_DROPS_BY_ACTIVITY:
            			handleUserDropsByActivity(aPackage);
            			break;
            		case USER_GET_ALERTS_DATA:
            			handleUserGetAlertsDataResponse(aPackage);
            			break;
            		case USER_SET_ALERTS_VIEWED:
            			handleUserSetAlertsViewedResponse(aPackage);
            			break;
            		case DROP_LATEST:
            			handleLatestDropsFetchResponse(aPackage);
            			break;
            		case DROPS_LISTENING:
            			handleListeningFetchResponse(aPackage);
            			break;
            		case DROPS_NEW_DROP:
            			handleNewDropResponse(aPackage);
            			break;
            		case DROP_DETAILS:
            			handleDropDetailsResponse(aPackage);
            			break;
            		case DROP_COMMENTS_GET:
            			handleDropCommentsResponse(aPackage);
            			break;
            		case DROP_COMMENT_CREATE:
            			handleDropCommentCreateResponse(aPackage);
            			break;
            		case LOCATIONS_GET:
            			handleLocationsFetchResponse(aPackage);
            			break;
            		case LOCATIONS_VIEW:
            			handleLocationsViewResponse(aPackage);
            			break;
            		case LOCATIONS_SPLASH:
            			handleSplashLocationsFetchResponse(aPackage);
            			break;
            		case LOCATIONS_LISTEN:
            			handleListenResponse(aPackage);
            			break;
            		case LOCATIONS_SEARCH:
            			handleLocationSearchResponse(aPackage);
						break;
            		case CATEGORY_CATEGORIES:
            			handleGetCategoriesResponse(aPackage);
						break;
            		case CATEGORY_LOCATIONS:
            			handleCategoryLocationsFetchResponse(aPackage);
                        break;
                    default:
                        break;
            	}
            } 
        }
    };
    
    /**
     * Builds one APIListLocations per element of the Success array and passes the list even when
     * it is empty.
     */
    private void handleLocationSearchResponse(AsynRequestPkg aPackage) {

    	if(aPackage.callback != null){
			ArrayList<APIListLocations> mLocationsArray = new ArrayList<APIListLocations>();
			JSONArray mLoactionJSONArray;

			try {
				// Success must be an array here; a missing key or a bad element stops parsing, and
				// the listener gets the entries built so far.
				mLoactionJSONArray = aPackage.json.getJSONArray("Success");

				if(mLoactionJSONArray.length() > 0){
					for(int i=0; i<mLoactionJSONArray.length(); i++){
						APIListLocations mTempLocations = new APIListLocations(mLoactionJSONArray.getJSONObject(i));
						mLocationsArray.add(mTempLocations);
					}
				}

			}catch (JSONException e) {
				e.printStackTrace();
			}

			((OnLocationSearchCompleteListener)aPackage.callback).onLocationSearchComplete(mLocationsArray);
		}
	}
    private void handleListenResponse(AsynRequestPkg aPackage) {
    	
			if(aPackage.callback != null)
			{
				boolean listening = false;
				try {
					// Any failure leaves listening false, so a parse error is indistinguishable
					// from not listening.
					listening = aPackage.json.getJSONObject("Success").getBoolean("listening");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				((OnLocationListenCompleteListener)aPackage.callback).onLocationListenComplete(listening);
			}
    	
    }
    /**
     * Turns the map reply into drops, users, locations and an optional map center; it reads and
     * may clear the static show-everything flag.
     */
    private void handleSplashLocationsFetchResponse(AsynRequestPkg aPackage) {
    	//The map callback!!!
		if(aPackage.callback != null){
			ArrayList<APIDrop> dropList = new ArrayList<APIDrop>();
			ArrayList<APIUserArray> userList = new ArrayList<APIUserArray>();
			ArrayList<APILocation> locationList = new ArrayList<APILocation>();
			GeoPoint mapCenter = null;
			try {
				JSONObject json = aPackage.json;
				
				json = json.getJSONObject("Success");
				
				JSONArray dropJSONArray = json.getJSONArray("Drop");
				JSONArray userJSONArray = json.getJSONArray("User");
				JSONArray locationJSONArray = json.getJSONArray("Location");
				
				//Responses when there's no data are stupid....
				if(dropJSONArray.length() == 0){
					dropList = null;
				}else{
					int i;
					for(i=0; i<dropJSONArray.length(); i++){
						APIDrop mTempDrop = new APIDrop(dropJSONArray.getJSONObject(i));
						dropList.add(mTempDrop);
					}
				}
				
				for(int i=0; i<userJSONArray.length(); i++){
					APIUserArray mTempUser = new APIUserArray(userJSONArray.getJSONObject(i));
					userList.add(mTempUser);
				}
				
				//Responses when there's no data are stupid....
				if(locationJSONArray.length() == 0){
					locationList = null;
				}else{
					int i;
					for(i=0; i<locationJSONArray.length(); i++){
						APILocation mTempLocation = new APILocation(locationJSONArray.getJSONObject(i));
						locationList.add(mTempLocation);
					}
				}
				
				// MapCenter is optional; degrees are scaled to the integer microdegrees GeoPoint
				// takes and truncated, e.g. lat 40.7128 becomes 40712800.
				if(json.has("MapCenter")){
					JSONObject joCoords = json.getJSONObject("MapCenter");
					double lat = joCoords.getDouble("lat");
					double lon = joCoords.getDouble("lng");
						
					mapCenter = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
				}
				
				//In the event that the map center is null
				//Set it to the map center of the US and clear the show-everything flag
				if(mapCenter == null && RadarFilterActivity.showEverythingLocation){
					mapCenter = RadarActivity.USA_CENTER;
					RadarFilterActivity.showEverythingLocation = false;
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			((OnLocationSplashCompleteListener)aPackage.callback).onLocationSplashComplete(dropList, userList, locationList, mapCenter);
		}
	}
    /**
     * Builds a single place's drops, users, location and favorite string from Success, where
     * Location is one object rather than an array.
     */
    private void handleLocationsViewResponse(AsynRequestPkg aPackage) {
		
		//The map callback!!!
				if(aPackage.callback != null){
					ArrayList<APIDrop> dropList = new ArrayList<APIDrop>();
					ArrayList<APIUserArray> userList = new ArrayList<APIUserArray>();
					APILocation tempLocation = null;
					String favorite = "";
					try {
						JSONObject jsonUser = aPackage.json.getJSONObject("Success");
						JSONArray dropJSONArray = jsonUser.getJSONArray("Drop");
						JSONArray userJSONArray = jsonUser.getJSONArray("User");
						JSONObject locationJSONObject = jsonUser.getJSONObject("Location");
						// Read after the three containers, so a missing Drop, User or Location
						// leaves favorite as an empty string.
						favorite = jsonUser.getString("IsFavorite");
						
						//Responses when there's no data are stupid....
						if(dropJSONArray.length() == 0){
							dropList = null;
						}else{
							for(int i=0; i<dropJSONArray.length(); i++){
								APIDrop tempDrop = new APIDrop(dropJSONArray.getJSONObject(i));
								dropList.add(tempDrop);
							}
						}
						
						
						for(int i=0; i<userJSONArray.length(); i++){
							APIUserArray tempUser = new APIUserArray(userJSONArray.getJSONObject(i));
							userList.add(tempUser);
						}
						
						// Built last, so any earlier failure passes a null location.
						tempLocation = new APILocation(locationJSONObject);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					((OnLocationViewCompleteListener)aPackage.callback).onLocationViewComplete(dropList, userList, tempLocation, favorite);
				}

	
	}
    /**
     * Builds one APIGetLocations per element of the Success array; a failure keeps the entries
     * built before it.
     */
    private void handleLocationsFetchResponse(AsynRequestPkg aPackage) {
		if(aPackage.callback != null){
			ArrayList<APIGetLocations> locationsList = new ArrayList<APIGetLocations>();
			try {
				JSONArray mJsonArray = aPackage.json.getJSONArray("Success");
				int i;
				
				for(i=0; i<mJsonArray.length(); i++){
					APIGetLocations mLocations = new APIGetLocations(mJsonArray.getJSONObject(i));

					locationsList.add(mLocations);
				}
				
			} catch (JSONException ex) {
				ex.printStackTrace();
			} 
			
			((OnGetLocationCompleteListener)aPackage.callback).onGetLocationComplete(locationsList);
		}
	}
    /**
     * Same shape as the location search handler but for category listings; a parse failure stops
     * the loop and the partial list is delivered.
     */
    private void handleCategoryLocationsFetchResponse(AsynRequestPkg aPackage) {
		
		if(aPackage.callback != null){
			ArrayList<APIListLocations> locationsList = new ArrayList<APIListLocations>();
			try {
				JSONArray mLoactionJSONArray = aPackage.json.getJSONArray("Success");
				
				int i;
				for(i=0; i<mLoactionJSONArray.length(); i++){
					APIListLocations mLocations = new APIListLocations(mLoactionJSONArray.getJSONObject(i));
					
					locationsList.add(mLocations);
				}
				
			} catch (JSONException ex) {
				ex.printStackTrace();
			} 
			
			((OnListLocationsCompleteListener)aPackage.callback).onListLocationsComplete(locationsList);
		}
	}
    /**
     * Builds one APIListCategories per element of the Success array, stopping at the first element
     * that fails.
     */
    private void handleGetCategoriesResponse(AsynRequestPkg aPackage) {

		
		if(aPackage.callback != null){
			ArrayList<APIListCategories> categoryList = new ArrayList<APIListCategories>();
			try {
				JSONArray mCategoriesJSONArray = aPackage.json.getJSONArray("Success");
				int i;
				
				for(i=0; i<mCategoriesJSONArray.length(); i++){
					APIListCategories mCategories = new APIListCategories(mCategoriesJSONArray.getJSONObject(i));
					categoryList.add(mCategories);
				}
				
			} catch (JSONException ex) {
				ex.printStackTrace();
			} 
			((OnListCategoriesCompleteListener)aPackage.callback).onListCategoriesComplete(categoryList);
		}
	}

    
    /**
     * Drop is parsed before Location, so a failure on Location still passes the drop with a null
     * location.
     */
    private void handleNewDropResponse(AsynRequestPkg aPackage) {

		if(aPackage.callback != null){

			APIDrop drop = null;
			APILocation loc = null;
			try {
				JSONObject success = aPackage.json.getJSONObject("Success");
				drop = new APIDrop(success.getJSONObject("Drop"));
				loc = new APILocation(success.getJSONObject("Location"));
			}catch(JSONException e){
				e.printStackTrace();
			}
			((OnDropsNewDropCompleteListener)aPackage.callback).onDropsNewDropComplete(drop, loc);
		}
	}
    private void handleLatestDropsFetchResponse(AsynRequestPkg aPackage) {

		if(aPackage.callback != null){
			
			ArrayList<APIDrop> dropList = new ArrayList<APIDrop>();
			ArrayList<APIUserArray> userList = new ArrayList<APIUserArray>();
			ArrayList<APILocation> locationList = new ArrayList<APILocation>();
			try {
				// The reply holds a single Drop, Location and User object, each wrapped in a
				// one-element list; a failure part way leaves the later lists empty.
				JSONObject json = aPackage.json.getJSONObject("Success");
				JSONObject jsonDrop = json.getJSONObject("Drop");
				APIDrop apiDrop = new APIDrop(jsonDrop);
				dropList.add(apiDrop);
				JSONObject jsonLocation = json.getJSONObject("Location");
				APILocation apiLocation = new APILocation(jsonLocation);
				locationList.add(apiLocation);
				JSONObject jsonUser = json.getJSONObject("User");
				APIUserArray apiUserArray = new APIUserArray(jsonUser);
				userList.add(apiUserArray);
			}catch(JSONException e){
				e.printStackTrace();
			}
			((OnDropsLatestCompleteListener)aPackage.callback).onDropsLatestComplete(dropList, userList, locationList);
		}
	}
    private void handleSetPropResponse(final AsynRequestPkg aPackage) {
    	if(aPackage.callback != null){
    		int drop_id = -1;
    		boolean propped = false;
    		int total_props = 0;
    		ArrayList<UserProp> user_props = null;
    		
    		final JSONObject json = aPackage.json;
    		// Without Success the listener still runs, with drop_id -1, propped false, zero props
    		// and a null list.
    		if (json.has("Success"))
			{
    			try {
					JSONObject result = json.getJSONObject("Success");
					drop_id = result.getInt("drop_id");
					propped = result.getBoolean("propped");
					total_props = result.getInt("total_prop_count");
					
					// The list is created only after the three scalars parse, so user_props stays
					// null if any of them fails.
					user_props = new ArrayList<UserProp>();
	    			JSONArray jUserProps = result.getJSONArray("UserProp");
	    			for(int j =0; j < jUserProps.length(); j++){
	    				UserProp up = new UserProp(jUserProps.getJSONObject(j));
	    				user_props.add(up);
	    			}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			((OnSetPropCompleteListener)aPackage.callback).onSetPropComplete(drop_id, propped, total_props, user_props);
    	}
    }
    
    private void handleDropDetailsResponse(AsynRequestPkg aPackage) {
		
    	if(aPackage.callback != null){
    		int drop_id = -1;
    		int total_comments = 0;
    		int total_props = 0;
    		SparseArray<APIUserArray> users = null;
    		ArrayList<UserProp> props = null;
    		SparseArray<DropComment> comments_newest = null;
    		SparseArray<DropComment> comments_oldest = null;
    		try {
    			JSONObject json = aPackage.json.getJSONObject("Success");
    			drop_id = json.getInt("drop_id");
    			total_props = json.getInt("total_prop_count");
    			total_comments = json.getInt("total_comment_count");
    			
    			JSONArray jsonUsers = json.getJSONArray("User");
    			// Users are keyed by id; append is fastest with ascending ids, and for a repeated
    			// id the later entry replaces the earlier one.
    			users = new SparseArray<APIUserArray>(jsonUsers.length());
    			for (int j = 0; j< jsonUsers.length(); j++){
    				APIUserArray user = new APIUserArray(jsonUsers.getJSONObject(j));
    				users.append(user.getID(), user);
    			}
    			
    			JSONArray jsonProps = json.getJSONArray("UserProp");
    			props = new ArrayList<UserProp>(jsonProps.length());
    			for (int j = 0; j< jsonProps.length(); j++){
    				props.add(new UserProp(jsonProps.getJSONObject(j)));
    			}
    			
    			JSONArray jsonNewest = json.getJSONArray("newest_comments");
    			comments_newest = new SparseArray<DropComment>(jsonNewest.length());
    			for (int j = 0; j< jsonNewest.length(); j++){
    				DropComment comment = new DropComment(jsonNewest.getJSONObject(j));
    				// Comments are keyed by comment id under the same replace rule for repeated
    				// ids.
    				comments_newest.append(comment.id, comment);
    			}
    			
    			JSONArray jsonOldest = json.getJSONArray("oldest_comments");
    			comments_oldest = new SparseArray<DropComment>(jsonOldest.length());
    			for (int j = 0; j< jsonOldest.length(); j++){
    				DropComment comment = new DropComment(jsonOldest.getJSONObject(j));
    				comments_oldest.append(comment.id, comment);
    			}
    			
    		}catch(JSONException e){
				e.printStackTrace();
			}
    		
    		((OnDropDetailsCompleteListener)aPackage.callback).onDropDetailsCompleteListener(drop_id, total_props, total_comments, users, props, comments_newest, comments_oldest);
    	}
	}
    
    private void handleDropCommentsResponse(AsynRequestPkg aPackage) {
		
    	if(aPackage.callback != null){
    		
    		List<DropComment> comments = null;
    		List<APIUserArray> users = null;
    		int total_comments = 0;
    		int page_size = 0;
    		int page_count = 0;
    		
    		
    		try {
    			JSONObject json = aPackage.json.getJSONObject("Success");
    			total_comments = json.getInt("total_drop_comments");
    			page_size = json.getInt("page_size");
    			// Pages are rounded up: 45 comments with page_size 20 give 45 / 20 = 2 whole pages
    			// plus a partial one, so 3.
    			page_count = total_comments/page_size;
    			if (total_comments%page_size > 0){
    				page_count++; //partial last page
    			}
    			
    			JSONArray jsonComments = json.getJSONArray("DropComment");
    			JSONArray jsonUsers = json.getJSONArray("User");
    			
    			comments = new ArrayList<DropComment>();
    			for (int j = 0; j<jsonComments.length(); j++){
    				comments.add(new DropComment(jsonComments.getJSONObject(j)));
    			}
    			
    			users = new ArrayList<APIUserArray>();
    			for (int j = 0; j<jsonUsers.length(); j++){
    				users.add(new APIUserArray(jsonUsers.getJSONObject(j)));
    			}
    			
    		}catch(JSONException e){
				e.printStackTrace();
			} catch (ClassCastException e) {
	    		e.printStackTrace();
			}
    		
    		// With a zero or unreadable total the listener is never called, so a drop without
    		// comments produces no callback at all.
    		if (total_comments>0){
    			((OnDropCommentsCompleteListener)aPackage.callback).onDropCommentsComplete(comments, users, total_comments, page_count);
    		}
    	}
	}
    
    private void handleDropCommentCreateResponse(final AsynRequestPkg aPackage) {
		
    	if(aPackage.callback != null){
    		int total_comments = 0;
    		List<APIUserArray> users = null;
    		List<DropComment> comments = null;
    		
    		final JSONObject json = aPackage.json;
    		// Without Success nothing is delivered to the listener.
    		if (json.has("Success"))
			{
	    		try {
	    			JSONObject result = json.getJSONObject("Success");
	    			total_comments = result.getInt("total_comment_count");
	    			
	    			JSONArray jsonUsers = result.getJSONArray("User");
	    			users = new ArrayList<APIUserArray>();
	    			for (int j = 0; j<jsonUsers.length(); j++){
	    				users.add(new APIUserArray(jsonUsers.getJSONObject(j)));
	    			}
	    			
	    			JSONArray jsonComments = result.getJSONArray("DropComment");
	    			comments = new ArrayList<DropComment>();
	    			for (int j = 0; j<jsonComments.length(); j++){
	    				comments.add(new DropComment(jsonComments.getJSONObject(j)));
	    			}
	    			
	    		}catch(JSONException e){
					e.printStackTrace();
				}
    		
				((OnDropCommentCreatedListener)aPackage.callback).onDropCommentCreated(total_comments, users, comments);
			}
    	}
	}
    
    private void handleListeningFetchResponse(AsynRequestPkg aPackage) {
		
    	if(aPackage.callback != null){
    		// Unlike the map and place handlers, empty arrays give empty lists here, never null.
    		ArrayList<APIDrop> dropList = new ArrayList<APIDrop>();
			ArrayList<APIUserArray> userList = new ArrayList<APIUserArray>();
			ArrayList<APILocation> locationList = new ArrayList<APILocation>();
			try {
				JSONObject jsonUser = aPackage.json.getJSONObject("Success");
				JSONArray dropJSONArray = jsonUser.getJSONArray("Drop");
				JSONArray userJSONArray = jsonUser.getJSONArray("User");
				JSONArray locationJSONArray = jsonUser.getJSONArray("Location");
				
				if(dropJSONArray.length() > 0){
					for(int i=0; i<dropJSONArray.length(); i++){
						APIDrop apiDrop = new APIDrop(dropJSONArray.getJSONObject(i));
						dropList.add(apiDrop);
					}
				}
				
				for(int i=0; i<userJSONArray.length(); i++){
					APIUserArray apiUserArray = new APIUserArray(userJSONArray.getJSONObject(i));
					userList.add(apiUserArray);
				}
				
				for(int i=0; i<locationJSONArray.length(); i++){
					APILocation apiLocation = new APILocation(locationJSONArray.getJSONObject(i));
					locationList.add(apiLocation);
				}
				
			}catch(JSONException e){
				e.printStackTrace();
			}
			((OnDropsListeningCompleteListener)aPackage.callback).onDropsListeningComplete(dropList, userList, locationList);
    	}
	}
    private void handleProfileEditResponse(AsynRequestPkg aPackage) {
		
		if(aPackage.callback != null){
			// Replies reaching this point already passed the APIError check, so only the Success
			// key is tested.
			boolean success = aPackage.json.has("Success");
			((OnUserProfileEditCompleteListener)aPackage.callback).onUserProfileEditComplete(success);
		}
	}
    private void handleUserProfileFetchResponse(AsynRequestPkg aPackage) {
		
		if(aPackage.callback != null){
			JSONObject jsonUser = aPackage.json;
			APIUser user = null;
			ArrayList<APIDrop> dropList = new ArrayList<APIDrop>();
			ArrayList<APILocation> locationList = new ArrayList<APILocation>();
			ArrayList<APIUserLocation> userLocationList = new ArrayList<APIUserLocation>();
			ArrayList<APIUserLocation> userFavoriteList = new ArrayList<APIUserLocation>();
			try {
				JSONObject json = jsonUser.getJSONObject("Success");
				// APIUser receives the whole reply object, while the lists come from the Success
				// part.
				user = new APIUser(jsonUser);
				JSONArray dropJSONArray = json.getJSONArray("Drop");
				JSONArray locationJSONArray = json.getJSONArray("Location");
				JSONArray userLocationJSONArray = json.getJSONArray("UserLocation");
				JSONArray userFavoriteJSONArray = json.getJSONArray("UserFavorite");
				
				//Responses when there's no data are stupid....
				if(dropJSONArray.length() == 0){
					dropList = null;
				}else{
					for(int i=0; i<dropJSONArray.length(); i++){
						APIDrop apiDrop = new APIDrop(dropJSONArray.getJSONObject(i));
						dropList.add(apiDrop);
					}
				}
				
				if(locationJSONArray.length() == 0){
					locationList = null;
				}else{
					for(int i=0; i<locationJSONArray.length(); i++){
						APILocation apiLocation = new APILocation(locationJSONArray.getJSONObject(i));
						locationList.add(apiLocation);
					}
				}
				
				if(userLocationJSONArray.length() == 0){
					userLocationList = null;
				}else{
					for(int i=0; i<userLocationJSONArray.length(); i++){
						
						// Logs each raw UserLocation entry at info level before it is parsed.
						SigmaLogger.i("userLocations.getJSONObject(i)", "userLocations.getJSONObject(i) = " + userLocationJSONArray.getJSONObject(i).toString());
						
						APIUserLocation apiUserLocation = new APIUserLocation(userLocationJSONArray.getJSONObject(i));
						userLocationList.add(apiUserLocation);
					}
				}
				
				if(userFavoriteJSONArray.length() == 0){
					userFavoriteList = null;
				}else{
					for(int i=0; i<userFavoriteJSONArray.length(); i++){
						APIUserLocation apiUserLocation = new APIUserLocation(userFavoriteJSONArray.getJSONObject(i));
						userFavoriteList.add(apiUserLocation);
					}
				}
								
			}catch (JSONException e) {
				e.printStackTrace();
			}
			((OnUserProfileCompleteListener)aPackage.callback).onUserProfileComplete(user, dropList, locationList, userLocationList, userFavoriteList);
		}
	}
    private void handleFacebookLoginResponse(AsynRequestPkg aPackage) {
    	
		if(aPackage.callback != null){
			
			APIUser user = null;
			ArrayList<APIDrop> dropList = new ArrayList<APIDrop>();
			ArrayList<APILocation> locationList = new ArrayList<APILocation>();
			ArrayList<APIUserLocation> userLocationList = new ArrayList<APIUserLocation>();
			ArrayList<APIUserLocation> userFavoriteList = new ArrayList<APIUserLocation>();
			try {
				JSONObject jsonResponse = aPackage.json;
				JSONObject jsonSuccess = jsonResponse.getJSONObject("Success");
				// A Success without User counts as a failed login: the listener then receives
				// false and nulls.
				if(jsonSuccess.has("User")){ //If we have a user, it worked
					
					user = new APIUser(jsonResponse);
					
					JSONArray dropJSONArray = jsonSuccess.getJSONArray("Drop");
					JSONArray locationJSONArray = jsonSuccess.getJSONArray("Location");
					JSONArray userLocationJSONArray = jsonSuccess.getJSONArray("UserLocation");
					JSONArray userFavoriteJSONArray = jsonSuccess.getJSONArray("UserFavorite");
					
					for(int i=0; i<dropJSONArray.length(); i++){
						APIDrop apiDrop = new APIDrop(dropJSONArray.getJSONObject(i));
						dropList.add(apiDrop);
					}
					for(int i=0; i<locationJSONArray.length(); i++){
						APILocation apiLocation = new APILocation(locationJSONArray.getJSONObject(i));
						locationList.add(apiLocation);
					}
					for(int i=0; i<userLocationJSONArray.length(); i++){
						APIUserLocation apiUserLocation = new APIUserLocation(userLocationJSONArray.getJSONObject(i));
						userLocationList.add(apiUserLocation);
					}
					for(int i=0; i<userFavoriteJSONArray.length(); i++){
						APIUserLocation apiUserLocation = new APIUserLocation(userFavoriteJSONArray.getJSONObject(i));
						userFavoriteList.add(apiUserLocation);
					}
				}
				
			}catch (JSONException e) {
				e.printStackTrace();
			}
			
			// A user built before a later parse error still reports true, with the lists holding
			// whatever was parsed.
			if(user != null){
				((OnUserFacebookLoginCompleteListener)aPackage.callback).onUserFacebookLoginComplete(true, user, dropList, locationList, userLocationList, userFavoriteList);
			}else{
				((OnUserFacebookLoginCompleteListener)aPackage.callback).onUserFacebookLoginComplete(false, null, null, null, null, null);
			}
		}
	}
    
    private void handleUserLoginResponse(AsynRequestPkg aPackage) {
		
		if(aPackage.callback != null){
			
			APIUser user = null;
			ArrayList<APIDrop> dropList = new ArrayList<APIDrop>();
			ArrayList<APILocation> locationList = new ArrayList<APILocation>();
			ArrayList<APIUserLocation> userLocationList = new ArrayList<APIUserLocation>();
			ArrayList<APIUserLocation> userFavoriteList = new ArrayList<APIUserLocation>();
			try {
				JSONObject jsonUser = aPackage.json;
				JSONObject json = jsonUser.getJSONObject("Success");
				
				// The user is built before the arrays are read, so a bad array still delivers the
				// user with partial lists.
				user = new APIUser(jsonUser);
				
				JSONArray dropJSONArray = json.getJSONArray("Drop");
				JSONArray locationJSONArray = json.getJSONArray("Location");
				JSONArray userLocationJSONArray = json.getJSONArray("UserLocation");
				JSONArray userFavoriteJSONArray = json.getJSONArray("UserFavorite");
				
				
				for(int i=0; i<dropJSONArray.length(); i++){
					APIDrop apiDrop = new APIDrop(dropJSONArray.getJSONObject(i));
					dropList.add(apiDrop);
				}
				for(int i=0; i<locationJSONArray.length(); i++){
					APILocation apiLocation = new APILocation(locationJSONArray.getJSONObject(i));
					locationList.add(apiLocation);
				}
				for(int i=0; i<userLocationJSONArray.length(); i++){
					APIUserLocation apiUserLocation = new APIUserLocation(userLocationJSONArray.getJSONObject(i));
					userLocationList.add(apiUserLocation);
				}
				for(int i=0; i<userFavoriteJSONArray.length(); i++){
					APIUserLocation apiUserLocation = new APIUserLocation(userFavoriteJSONArray.getJSONObject(i));
					userFavoriteList.add(apiUserLocation);
				}
				
			}catch (JSONException e) {
				e.printStackTrace();
			}
			((OnUserLoginCompleteListener)aPackage.callback).onUserLoginComplete(user, dropList, locationList, userLocationList, userFavoriteList);
		}
	}
	
    private void handleUserRegistrationResponse(AsynRequestPkg aPackage) {
		
		if(aPackage.callback != null){
			
			APIUser user = null;
			String accessToken = null;
			try {
				SigmaLogger.w(TAG, "PARSING User Registration Response");
				JSONObject json = aPackage.json;
				JSONObject success = json.getJSONObject("Success");
				SigmaLogger.w(TAG, "  Success received");
				JSONObject userToken = success.getJSONObject("UserToken");
				SigmaLogger.w(TAG, "UserToken received");
				// Steps run in the order token, user, id, so the listener can receive a token even
				// when the later steps fail.
				accessToken = userToken.getString("token");
				SigmaLogger.w(TAG, "    token received");
				user = new APIUser(json);
				int userId = success.getJSONObject("User").getInt("id");
    			// The id is saved under the key user_id only when every step before it succeeded.
    			IxterioApp.utils.saveToPreferencesInt("user_id",userId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			((OnUserRegisterCompleteListener)aPackage.callback).onUserRegisterComplete(user, accessToken);
		}
	}
    
    private void handleUserGetAlertsDataResponse(AsynRequestPkg aPackage) {
    	
		if(aPackage.callback != null){
			List<Drop> drops = null;
			List<DropComment> comments = null;
			List<UserProp> props = null;
			
			final JSONObject json = aPackage.json;
    		// Without Success all three lists stay null.
    		if (json.has("Success"))
			{
	    		try {
	    			JSONObject result = json.getJSONObject("Success");
	    			JSONArray jDrops = result.getJSONArray("UnreadFeedDrop");
					int numDrops = jDrops.length();
					SigmaLogger.d(TAG, "Unread Drop Count: " + numDrops);
					// Capacity is sized from the array length; each unread count is logged at
					// debug level.
					drops = new ArrayList<Drop>(numDrops);
					for(int j =0; j < numDrops; j++){
						drops.add(new Drop(jDrops.getJSONObject(j)));
					}
				
					JSONArray jProps = result.getJSONArray("UnreadUserProp");
					int numProps = jProps.length();
					SigmaLogger.d(TAG, "Unread Prop Count: " + numProps);
					props = new ArrayList<UserProp>(numProps);
					for(int j =0; j < numProps; j++){
						props.add(new UserProp(jProps.getJSONObject(j)));
					}
					
					JSONArray jComments = result.getJSONArray("UnreadDropComment");
					int numComments = jComments.length();
					SigmaLogger.d(TAG, "Unread Comment Count: " + numComments);
					comments = new ArrayList<DropComment>(numComments);
					for(int j =0; j < numComments; j++){
						comments.add(new DropComment(jComments.getJSONObject(j)));
					}
					
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
    		
			((OnGetAlertsDataDelegate)aPackage.callback).onGetAlertsDataComplete(drops, props, comments);
		}
	}
    
    private void handleUserSetAlertsViewedResponse(AsynRequestPkg aPackage) {
    	if(aPackage.callback != null){
    		((OnSetAlertsViewedDelegate)aPackage.callback).onSetAlertsViewedComplete(aPackage.json.has("Success"));
    	}
	}
    
    private void handleUserDropsByActivity(AsynRequestPkg aPackage) {

    	if(aPackage.callback != null){
			ArrayList<APIDrop> dropList = new ArrayList<APIDrop>();
			ArrayList<APIUserArray> userList = new ArrayList<APIUserArray>();
			ArrayList<APILocation> locationList = new ArrayList<APILocation>();
			final JSONObject json = aPackage.json;
    		// Without Success the listener receives three empty lists.
    		if (json.has("Success"))
			{
	    		try {
	    			JSONObject result = json.getJSONObject("Success");
	    			
	    			JSONArray jsonDrops = result.getJSONArray("Drop");
	    			for (int j = 0; j < jsonDrops.length(); j++){
	    				dropList.add(new APIDrop(jsonDrops.getJSONObject(j)));
	    			}
	    			
	    			JSONArray jsonUsers = result.getJSONArray("User");
	    			for (int j = 0; j < jsonUsers.length(); j++){
	    				userList.add(new APIUserArray(jsonUsers.getJSONObject(j)));
	    			}
	    			
	    			JSONArray jsonLocations = result.getJSONArray("Location");
	    			for (int j = 0; j < jsonLocations.length(); j++){
	    				locationList.add(new APILocation(jsonLocations.getJSONObject(j)));
	    			}
					
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
    		
			((OnDropsByRecentActivity)aPackage.callback).onDropsByActivityComplete(dropList, userList, locationList);
		}

	}

 //==========================================================================================================
 //ERROR HANDLING
 //==========================================================================================================
    
    private void handleServerResponse(AsynRequestPkg aPackage)
    {
    	// Without a callback nothing is parsed or dispatched, so fire-and-forget requests end
    	// here.
    	if (aPackage.callback != null)
    	{
    		// A null response covers a missing network, caught I/O failures and a null return from
    		// the upload helper.
    		if (aPackage.response == null)
    		{
    			aPackage.callback.onErrorResponse(null);
    			return; 
    		}
    		
    		try 
    		{
				// A body that is not a JSON object, such as an HTML page or a bare array, fails
				// here and is reported as onErrorResponse(null).
				aPackage.json = new JSONObject(aPackage.response);
			}
    		catch (JSONException e) 
    		{
    			aPackage.callback.onErrorResponse(null);
				return; // exit
			}
    		
    		//*********************************************
    		//ERROR CHECK
    		//*********************************************
    		APIError error = APIError.isError(aPackage.json);
            // A non-null APIError stops processing after logging its code and message. Otherwise
            // the package is posted to the Handler with its code's ordinal as what, so the typed
            // listener always runs on the Handler's thread, even when this method was already
            // called there.
            if (error!=null)
            {
            	SigmaLogger.e(TAG, "API ERROR CODE: " + error.getCode());
                SigmaLogger.e(TAG, "API ERROR MSG: " + error.getMessage());
            	aPackage.callback.onErrorResponse(error);
                return; // exit
            }
    		
            //Successful call
    		if (aPackage.json != null)
    		{
    			//CALL in main thread
    			handler.sendMessage(Message.obtain(handler, aPackage.handlerCode.ordinal(), aPackage));
    	    	return; // exit
    		}
    	}
    }
}
