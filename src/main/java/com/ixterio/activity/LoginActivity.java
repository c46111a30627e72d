/*
 * Runs the app's sign-in screen. On creation, a stored access token skips the login UI and leads
 * to the push-approval prompt or the radar screen; otherwise the login layout is shown and the
 * latest drop is requested to fill a footer teaser. Email sign-in opens a dialog whose form is
 * validated before the web service login, while Facebook sign-in first asks for read permission
 * and then logs in with the session token. Each successful login stores the user id, token and
 * thumbnail, registers the device and ends in showPushApprovalThenGotoRadar; a failed Facebook
 * login opens sign-up instead.
 */
package com.ixterio.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixterio.IxterioApp;
import com.ixterio.client.R;
import com.ixterio.model.APIDrop;
import com.ixterio.model.APILocation;
import com.ixterio.model.APIUser;
import com.ixterio.model.APIUserArray;
import com.ixterio.model.APIUserLocation;
import com.ixterio.service.ixterio.WebServiceAPI;
import com.ixterio.service.facebook.FacebookUtil;
import com.ixterio.service.flurry.FlurryEvent;
import com.ixterio.tools.SigmaLogger;
import com.ixterio.view.widget.CircleImageView;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends BaseActivity implements WebServiceAPI.OnDropsLatestCompleteListener,
		WebServiceAPI.OnUserLoginCompleteListener, WebServiceAPI.OnUserFacebookLoginCompleteListener {
	public static final String TAG = "LoginActivity";
	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	public static final int DIALOG_LOGIN = 1;
	public static final int DIALOG_PUSH_APPROVAL = 2;
	public static final int FACEBOOK_SESSION_REQUEST_CODE = 3;

	/**
	 * Both edit texts stay null until makeLoginDialog runs, so validateForm and loginUserWithEmail
	 * only work once DIALOG_LOGIN has been created.
	 */
	private EditText loginEmailEditText;
	private EditText loginPasswordEditText;
	/**
	 * Assigned only in the no-token branch of onCreate; every later request and callback on this
	 * screen uses this instance.
	 */
	private WebServiceAPI webServiceAPI;
	/**
	 * Non-null while a Facebook permission request or login is pending, which stops a second tap
	 * from starting another request; it is cleared on denial and when the Facebook login answers.
	 */
	private FacebookSessionCallback facebookSessionCallback;

	// ----------------------------
	// ACTIVITY LIFE CYCLE
	// ----------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any non-empty stored token counts as a previous login; on this path no layout is set and
		// webServiceAPI is never created.
		if (!IxterioApp.utils.getFromPreferencesString("ACCESS_TOKEN").equals("")) {
			FlurryEvent.setUserDemographics(null);
			showPushApprovalThenGotoRadar();
		} else {
			setContentView(R.layout.login);

			TextView signInWithEmailTextView = (TextView) findViewById(R.id.login_sign_in_with_email);
			signInWithEmailTextView.setOnClickListener(new LoginWithEmailClickedListener());

			ImageButton facebookLoginButton = (ImageButton) findViewById(R.id.login_sign_in_with_facebook);
			facebookLoginButton.setOnClickListener(new FacebookLoginClickedListener());

			webServiceAPI = new WebServiceAPI();
			// The answer arrives in onDropsLatestComplete, which looks up footer views from the
			// login layout set just above.
			webServiceAPI.getDropsLatest(this);
		}
	}

	private void showPushApprovalThenGotoRadar() {
		// 0 means no answer has been stored yet; PushNotificationRequestListener stores 1 or -1
		// and then calls continueToRadar, so both branches end in the radar screen.
		if (IxterioApp.utils.getFromPreferencesInt("PUSH_APPROVED") == 0) {
			showDialog(DIALOG_PUSH_APPROVAL);
		} else {
			continueToRadar();
		}
	}

	private void continueToRadar() {
		Intent intent;
		// Only a stored value equal to RadarActivity.TAG opens the map-style radar; any other
		// value, empty included, opens the list.
		String lastVisitedRadar = IxterioApp.utils.getFromPreferencesString("radar_last_visited");

		if (lastVisitedRadar.equals(RadarActivity.TAG)) {
			intent = new Intent(this, RadarActivity.class);
		} else {
			intent = new Intent(this, RadarListActivity.class);
		}

		// setFlags replaces any flags on the intent rather than adding to them.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		// Finishing removes the login screen, so Back from the radar does not return here.
		finish();
	}

    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;

        switch(id) {
            case DIALOG_LOGIN:
                dialog = makeLoginDialog();
                break;
            case DIALOG_PUSH_APPROVAL:
            	dialog = makePushApprovalDialog();
            	break;
            default:
            	dialog = super.onCreateDialog(id);
            	break;
        }

        return dialog;
    }

    private Dialog makeLoginDialog() {
        Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.login_dialog);
        dialog.setCancelable(true);

        // Sign-in runs loginUserWithEmail; create-account leaves for SignUpActivity.
        dialog.findViewById(R.id.login_sign_in).setOnClickListener(new LoginButtonClickedListener());

        dialog.findViewById(R.id.login_create_account).setOnClickListener(new CreateAccountButtonClickedListener());

        loginEmailEditText = (EditText) dialog.findViewById(R.id.login_email);
        loginPasswordEditText = (EditText) dialog.findViewById(R.id.login_password);
        // The keyboard action on the password field submits the form just like the sign-in button.
        loginPasswordEditText.setOnEditorActionListener(new LoginPasswordActionListener());

        return dialog;
    }

    private Dialog makePushApprovalDialog() {
    	Resources res = getResources();
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);

    	String message = res.getString(R.string.request_push_notification_persmission);
    	String okButtonText = res.getString(R.string.request_push_notification_allow);
    	String cancelButtonText = res.getString(R.string.request_push_notification_deny);
    	PushNotificationRequestListener listener = new PushNotificationRequestListener();

    	builder.setMessage(message);
    	builder.setPositiveButton(okButtonText, listener);
    	builder.setNegativeButton(cancelButtonText, listener);
    	// Back cannot dismiss the prompt, so the user must pick allow or deny, and each choice
    	// stores an answer before continuing.
    	builder.setCancelable(false);

    	return builder.create();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Forwards the result to the active Facebook session so the permission request started by
		// FacebookUtil can complete; with no active session nothing is forwarded.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}

	// ----------------------------
	// WEB SERVICE RESPONSE HANDLERS
	// ----------------------------
	@Override
	public void onUserFacebookLoginComplete(Boolean result, APIUser user, ArrayList<APIDrop> dropArray,
			ArrayList<APILocation> locationArray, ArrayList<APIUserLocation> userLocationArray,
			ArrayList<APIUserLocation> userFavoriteArray) {
		SigmaLogger.i(TAG, "onUserFacebookLoginComplete api result = " + result);

		// Closes the loading dialog shown by FacebookSessionCallback before the request.
		dismissLoadingDialog();
		// Clearing the guard lets the Facebook button start a new attempt.
		facebookSessionCallback = null;

		// A false result opens sign-up with the facebook_signup extra; this activity is not
		// finished and stays behind it.
		if (!result) {
            Intent intent = new Intent(this, SignUpActivity.class);
            intent.putExtra("facebook_signup", true);
            startActivity(intent);
		} else {
			IxterioApp.utils.saveToPreferencesInt("user_id", user.getID());
			IxterioApp.utils.saveToPreferences("ACCESS_TOKEN", user.getToken());

			String thumbUrl = user.getThumb();
			// An empty thumbnail URL leaves any previously stored user_thumb as it was.
			if (thumbUrl.length() > 0) {
				IxterioApp.utils.saveToPreferences("user_thumb", thumbUrl);
			}

			SigmaLogger.i(TAG, "FIRSTNAME: " + user.getFirstName());
			SigmaLogger.i(TAG, " LASTNAME: " + user.getLastName());
			SigmaLogger.i(TAG, "      DOB: " + user.getDOB());
			SigmaLogger.i(TAG, "   GENDER: " + user.getGender());

			// Registers the stored UA_APID device id against the new token; no listener is passed,
			// so nothing waits for its answer.
			webServiceAPI.userPostRegister(user.getToken(), IxterioApp.utils.getFromPreferencesString("UA_APID"));

			FlurryEvent.setUserDemographics(user);

			showPushApprovalThenGotoRadar();
		}
	}

	private void loginUserWithEmail() {
		// When validation fails the dialog stays open with field errors and no request is sent.
		if(validateForm()) {
	        showLoadingDialog();

	        webServiceAPI.userLogin(this, loginEmailEditText.getText().toString(),
	                loginPasswordEditText.getText().toString());

	        // The login dialog closes as soon as the request is sent; the loading dialog remains
	        // until onUserLoginComplete dismisses it.
	        dismissDialog(DIALOG_LOGIN);
		}
	}

	/** @return True if email & password are valid, False otherwise. */
	private boolean validateForm() {
		boolean valid = true;
		// Requires one or more characters that are neither whitespace nor @, an @, then the same
		// again, over the whole string: "a@b" passes, while "a@b@c" and "a b@c" fail.
		Pattern emailRegEx = Pattern.compile("[^\\s@]+@[^\\s@]+");
		Matcher emailMatcher = emailRegEx.matcher(loginEmailEditText.getText().toString());

		// Both fields are checked independently, so both errors can be shown at once.
		if(loginEmailEditText.getText().toString().length() == 0 || !emailMatcher.matches()) {
			loginEmailEditText.setError("The email field can not be left empty and must be a valid email address.");
			valid = false;
		}

		if(loginPasswordEditText.getText().toString().length() == 0) {
			loginPasswordEditText.setError("The password field can not be left empty.");
			valid = false;
		}

		return valid;
	}

	@Override
	public void onUserLoginComplete(APIUser user, ArrayList<APIDrop> dropArray, ArrayList<APILocation> locationArray,
			ArrayList<APIUserLocation> userLocationArray, ArrayList<APIUserLocation> userFavoriteArray) {
		// Same storage steps as the Facebook path, plus LOGIN_FROM, which only this email path
		// sets.
		IxterioApp.utils.saveToPreferencesInt("user_id", user.getID());
		IxterioApp.utils.saveToPreferences("ACCESS_TOKEN", user.getToken());

		String thumbUrl = user.getThumb();
		if (thumbUrl.length() > 0) {
			IxterioApp.utils.saveToPreferences("user_thumb", thumbUrl);
		}

		IxterioApp.utils.saveToPreferencesInt("LOGIN_FROM", 2);

		String deviceId = IxterioApp.utils.getFromPreferencesString("UA_APID");
		webServiceAPI.userPostRegister(user.getToken(), deviceId);

		FlurryEvent.setUserDemographics(user);

		// The loading dialog shown in loginUserWithEmail is dismissed only here.
		dismissLoadingDialog();
		showPushApprovalThenGotoRadar();
	}

	@Override
	public void onDropsLatestComplete(ArrayList<APIDrop> drops, ArrayList<APIUserArray> users, ArrayList<APILocation> locations) {
		TextView lastDropFooterTitleTextView = (TextView) findViewById(R.id.login_footer_title);
		TextView lastDropFooterTextView = (TextView) findViewById(R.id.login_footer_text);
		TextView lastDropAuthorTextView = (TextView) findViewById(R.id.login_footer_author);
        CircleImageView lastDropCategoryImageView = (CircleImageView) findViewById(R.id.login_location_thumbnail);
        APIDrop drop = null;
        APILocation location = null;

        // The teaser uses only the first drop and the first location, and needs both lists
        // non-empty.
        if (drops != null && locations != null && drops.size() > 0 && locations.size() > 0) {
            drop = drops.get(0);
            location = locations.get(0);
        }

		if (drop != null && location != null) {
			lastDropFooterTitleTextView.setText(location.getName());
			lastDropFooterTextView.setText(drop.getDescription());

			String imgUrl = location.getThumb();
            // The view is tagged with the URL before imageFetcher loads into it.
            lastDropCategoryImageView.setTag(imgUrl);
            SigmaLogger.i(TAG, "last drop thumb url: " + imgUrl);
            imageFetcher.loadImage(imgUrl, lastDropCategoryImageView);

            findViewById(R.id.login_latest_drop_teaser).setVisibility(View.VISIBLE);
        } else {
        	findViewById(R.id.login_latest_drop_teaser).setVisibility(View.GONE);
        }

		// The author line is filled independently of the teaser, from the first user only.
		if (users != null && users.size() > 0) {
			APIUserArray user = users.get(0);
			String name = user.getFirstName() + " ";

			if (user.getLastName().length() > 0) {
				// Only the last name's initial is shown: "Ana" and "Lopez" give "Ana L."; an empty
				// last name leaves "Ana " with its trailing space.
				name += user.getLastName().charAt(0) + ".";
			}

			lastDropAuthorTextView.setText(name);
		} else {
			lastDropAuthorTextView.setText("Anonymous");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Prevent default options menu
		return true;
	}

	// ----------------------------
	// CLICK HANDLERS
	// ----------------------------
	private class LoginWithEmailClickedListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// The first call builds the dialog through onCreateDialog; later calls reshow the same
			// one.
			showDialog(DIALOG_LOGIN);
			FlurryAgent.logEvent("User Clicked Sign-in with Email");
		}
    }

    private class FacebookLoginClickedListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Ignores taps while an earlier request is still pending.
			if (facebookSessionCallback == null) {
				facebookSessionCallback = new FacebookSessionCallback();
				FacebookUtil.requestReadPermission(LoginActivity.this, facebookSessionCallback);
			}
		}
    }

    private class LoginButtonClickedListener implements android.view.View.OnClickListener {
		public void onClick(View view) {
			loginUserWithEmail();
		}
    }

    private class LoginPasswordActionListener implements TextView.OnEditorActionListener {
	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    	// Editor actions from the keyboard arrive with a null event; from a hardware key, only
	    	// the key-up event submits, so one press logs in once.
	    	if(event == null || event.getAction() == KeyEvent.ACTION_UP) {
				loginUserWithEmail();
	    	}

	        // Returning false leaves the action unconsumed, so the default handling still runs.
	        return false;
	    }
    }

    private class CreateAccountButtonClickedListener implements android.view.View.OnClickListener {
		public void onClick(View view) {
			Intent intent = new Intent(LoginActivity.this, SignUpActivity.class);
			// The dialog is dismissed before finish; finish only marks the activity to end, so the
			// following startActivity still runs from it.
			dismissDialog(DIALOG_LOGIN);
			finish();
			startActivity(intent);
		}
    }

    private class FacebookSessionCallback implements FacebookUtil.PermissionRequestCallback {
		@Override
		public void onResult(boolean permission) {
			// With permission granted, the session token is sent and the answer comes back in
			// onUserFacebookLoginComplete.
			if (permission) {
				showLoadingDialog();
				webServiceAPI.userFacebookLogin(LoginActivity.this, Session.getActiveSession().getAccessToken());
			} else {
				// On denial facebook_connected is set to 0 and the guard cleared so the button
				// works again.
				IxterioApp.utils.saveToPreferencesInt("facebook_connected", 0);
				facebookSessionCallback = null;
			}
		}
    }

    private class PushNotificationRequestListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the two buttons set here can arrive, so exactly one answer is stored.
			if (which == Dialog.BUTTON_POSITIVE) {
				IxterioApp.utils.saveToPreferencesInt("PUSH_APPROVED", 1);
			} else if (which == Dialog.BUTTON_NEGATIVE) {
				IxterioApp.utils.saveToPreferencesInt("PUSH_APPROVED", -1);
			}

			// Runs after the answer is stored, and both buttons continue to the radar.
			IxterioApp.enablePushIfAuthorized();
			continueToRadar();
		}
    }
}
