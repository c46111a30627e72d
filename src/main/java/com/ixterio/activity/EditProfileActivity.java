/*
 * Shows and saves the signed-in user's profile form, and also manages push-notification consent,
 * logout, and Facebook and Twitter linking. On creation it wires every widget, then fills the form
 * either from an APIUser passed in the intent or from an asynchronous profile request answered by
 * onUserProfileComplete. Saving runs validateForm, then an AsyncTask that sends the fields and an
 * optional camera photo; onUserProfileEditComplete closes the screen on success. Login state is
 * shared through the preferences held by utils, namely push approval, login origin, Twitter token
 * and secret, and the Facebook flag.
 */
package com.ixterio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.ixterio.IxterioApp;
import com.ixterio.client.R;
import com.ixterio.model.APIDrop;
import com.ixterio.model.APILocation;
import com.ixterio.model.APIUser;
import com.ixterio.model.APIUserLocation;
import com.ixterio.service.ixterio.WebServiceAPI;
import com.ixterio.service.ixterio.WebServiceAPI.OnUserProfileCompleteListener;
import com.ixterio.service.ixterio.WebServiceAPI.OnUserProfileEditCompleteListener;
import com.ixterio.service.facebook.FacebookUtil;
import com.ixterio.service.facebook.FacebookUtil.PermissionRequestCallback;
import com.ixterio.service.twitter.TwitterService;
import com.ixterio.service.twitter.TwitterService.TwitterAuthListener;
import com.ixterio.tools.SigmaLogger;
import com.ixterio.tools.Utils;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Registers itself as both web-service listener, so profile fetch and profile edit results arrive
 * on the methods implemented here.
 */
public class EditProfileActivity extends BaseActivity implements OnUserProfileCompleteListener, OnUserProfileEditCompleteListener {
	public static final String TAG = "EditProfileActivity";
	
	/**
	 * Created in onCreate and used for both the profile fetch and the profile edit calls.
	 */
	private WebServiceAPI webServiceAPI;
	
	private EditText firstName;
	private EditText lastName;
	private EditText email;
	private EditText password;
	private EditText passwordConfirmation;
	private EditText birthday;
	private EditText zipcode;
	private ImageButton maleButton;
	private ImageButton femaleButton;
	private ImageView userImage;
	
	private InputMethodManager keyboard;
	
	/**
	 * Holds the date chosen in the picker; its time-of-day fields are cleared in onCreate, and
	 * onDateSet overwrites only the year, month and day.
	 */
	private Calendar birthDate;
	/**
	 * Stays null until setForms builds it, so every caller checks for null before showing it.
	 */
	private DatePickerDialog dob;
	
	/**
	 * Starts as "Male" and is later changed by setForms or the two gender buttons; it is sent
	 * verbatim with the profile edit.
	 */
	private String userGender = "Male";
	
	private CheckBox allowPushNotifications;
	
	/**
	 * Path of the file the camera writes to; it is set by the picture button and read back in
	 * onActivityResult.
	 */
	private String photoFilename;
	/**
	 * The full-size captured photo, kept apart from the smaller preview; it stays null until a
	 * capture succeeds, and in that case the save sends no image.
	 */
	private Bitmap userPhoto = null;
	/**
	 * Request code for the camera intent, used in onActivityResult to tell its result apart from
	 * Facebook's.
	 */
	public static final int CAMERA_REQUEST = 0;
	
	private Utils utils;
	
		@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Android requires the custom title feature to be requested before setContentView, and the
		// title layout to be installed after it.
		boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.edit_profile);
		if(customTitle){
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.edit_profile_title);
		}
		
		// utils, twitterService and keyboard must exist before initAll, because initAll reads
		// preferences through utils straight away.
		webServiceAPI = new WebServiceAPI();
		utils = new Utils(this);
		twitterService = new TwitterService(this);
		keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initAll();
		
		// birthDate is created after initAll; this works because setForms never touches it, and
		// only onDateSet does, on a later user action.
		birthDate = Calendar.getInstance();
		birthDate.clear(Calendar.HOUR);
		birthDate.clear(Calendar.HOUR_OF_DAY);
		birthDate.clear(Calendar.MINUTE);
		birthDate.clear(Calendar.SECOND);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any other result, including a cancelled camera capture, is handed to the active Facebook
		// session if one exists, so its login flow can finish.
		if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
		      // The helper can return null, for example when the file cannot be read; in that case
		      // the preview stays unchanged.
		      userPhoto = utils.rotateScaleBitmap(photoFilename, false);
		      if (userPhoto != null) {
		    	  int width = userPhoto.getWidth(), height = userPhoto.getHeight();
		    	  
		    	  SigmaLogger.d(TAG, String.format("profile iamge (%d, %d)", width, height));
		    	  
		    	  // Shrink the preview so it fits within 320x320
		    	  if (width > 320) {
		    		  float divisor = 320f / (float) width;
		    		  
		    		  width = (int)((float)width * divisor);
		    		  height = (int)((float)height * divisor);
		    	  }
		    	  
		    	  // The second check catches tall images that are still too high after the width
		    	  // pass; for example, 640x1280 becomes 320x640 and then 160x320.
		    	  if (height > 320) {
		    		  float divisor = 320f / (float)height;
		    		  
		    		  width = (int)((float)width * divisor);
		    		  height = (int)((float)height * divisor);
		    	  }

		    	  SigmaLogger.d(TAG,  String.format("profile thumbnail (%d, %d)", width, height));
		    	  
		    	  // Only the preview is scaled here; userPhoto keeps its full size for the upload
		    	  // step.
		    	  Bitmap bmp = Bitmap.createScaledBitmap(userPhoto, width, height, false);
		    	  userImage.setImageBitmap(bmp);
		      }
		  } else if( Session.getActiveSession() != null ) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
		
	}
	
	/**
	 * Binds widgets and listeners, restores toggle state from preferences, then starts filling the
	 * form.
	 */
	private void initAll() {
		allowPushNotifications = (CheckBox)findViewById(R.id.edit_profile_allow_push_checkbox);
		connectFacebookButton = (LinearLayout)findViewById(R.id.sign_up_facebook_button);
		connectTwitterButton = (LinearLayout)findViewById(R.id.sign_up_twitter_button);
		connectFacebookText = (TextView)findViewById(R.id.sign_up_facebook_text);
		connectTwitterText = (TextView)findViewById(R.id.sign_up_twitter_text);
		connectFacebookImage = (ImageView)findViewById(R.id.sign_up_facebook_icon);
		connectTwitterImage = (ImageView)findViewById(R.id.sign_up_twitter_icon);
		
		// Push counts as enabled only when the stored value is 1; the dialog handlers store -1 for
		// a refusal.
		boolean isPushEnabled = (utils.getFromPreferencesInt("PUSH_APPROVED") == 1);
		
		allowPushNotifications.setChecked(isPushEnabled);
		allowPushNotifications.setOnClickListener(new AllowPushCheckboxClicked());
		
		LinearLayout passwordBarLayout = (LinearLayout)findViewById(R.id.edit_profile_password_bar);
		
		// A LOGIN_FROM value of 1 hides the password section, so those fields stay empty and pass
		// the password check in validateForm.
		if (utils.getFromPreferencesInt("LOGIN_FROM") == 1
				&& passwordBarLayout.getVisibility() == View.VISIBLE)
			passwordBarLayout.setVisibility(View.GONE);

		Button logoutButton = (Button) findViewById(R.id.edit_profile_logout);
		logoutButton.setOnClickListener(new LogoutButtonClickedListener());
		
		updateFacebookConnectivityStatus();
		
		// A stored Twitter token and secret are enough to show the connected state, without
		// contacting Twitter.
		if (!utils.getFromPreferencesString("accessToken").equals("") && !utils.getFromPreferencesString("accessTokenSecret").equals(""))
			postTwitterLogin();
		
		connectFacebookButton.setOnClickListener(new ConnectFacebookClickedListener());
		connectTwitterButton.setOnClickListener(new ConnectTwitterClickedListener());
		
		Button saveButton = (Button)findViewById(R.id.edit_profile_save_button);
		saveButton.setOnClickListener(new SaveButtonClickedListener());
		
		firstName = (EditText)findViewById(R.id.edit_profile_first_name);
		lastName = (EditText)findViewById(R.id.edit_profile_last_name);
		email = (EditText)findViewById(R.id.edit_profile_email);
		password = (EditText)findViewById(R.id.edit_profile_password);
		passwordConfirmation = (EditText)findViewById(R.id.edit_profile_confirm_password);
		birthday = (EditText)findViewById(R.id.edit_profile_birthdate);
		zipcode = (EditText)findViewById(R.id.edit_profile_post_code);
		userImage = (ImageView)findViewById(R.id.edit_profile_user_photo);
		
		firstName.addTextChangedListener(new ClearErrorWatcher(firstName));
		lastName.addTextChangedListener(new ClearErrorWatcher(lastName));
		email.addTextChangedListener(new ClearErrorWatcher(email));
		password.addTextChangedListener(new ClearErrorWatcher(password));
		passwordConfirmation.addTextChangedListener(new ClearErrorWatcher(passwordConfirmation));
		birthday.addTextChangedListener(new ClearErrorWatcher(birthday));
		zipcode.addTextChangedListener(new ClearErrorWatcher(zipcode));
		
		birthday.setOnClickListener(new BirthdayEditListener());
		birthday.setOnFocusChangeListener(new BirthdayFocusChangedListener());

		ImageButton takePictureImageButton = (ImageButton)findViewById(R.id.edit_profile_do_user_photo);
		takePictureImageButton.setOnClickListener(new TakePictureButtonClickedListener());

		maleButton = (ImageButton)findViewById(R.id.edit_profile_male_button);
		femaleButton = (ImageButton)findViewById(R.id.edit_profile_female_button);
		
		maleButton.setOnClickListener(new MaleButtonClickedListener());
		femaleButton.setOnClickListener(new FemaleButtonClickedListener());
		
		SigmaLogger.w( EditProfileActivity.class.getSimpleName(), "GET webServiceAPI.userProfile()");
		
		// An APIUser parcel in the intent skips the network round trip; otherwise the loading
		// dialog stays up until onUserProfileComplete dismisses it.
		if (getIntent().hasExtra(APIUser.TAG)) {
			APIUser user = (APIUser)getIntent().getParcelableExtra(APIUser.TAG);
			
			setForms(user);
		} else {
			showLoadingDialog();
			webServiceAPI.userProfile(this, "");
		}
	}
	
	/**
	 * Also builds the date picker, so dob stays null until this runs; the birthday field opens no
	 * picker before the profile loads.
	 */
	private void setForms(APIUser user) {
		firstName.setText(user.getFirstName());
		lastName.setText(user.getLastName());
		email.setText(user.getEmail());
		zipcode.setText(user.getZip());
		birthday.setText(user.getDOB());
		
		String imgUrl = user.getThumb();
		
		
		// The view's tag records which URL is being loaded into it.
		userImage.setTag(imgUrl);
		imageFetcher.loadImage(imgUrl, userImage);
		
		// Any gender other than exactly "Male" is treated as "Female".
		if (user.getGender().equals("Male")) {
			userGender = "Male";
			maleButton.setImageResource(R.drawable.sign_up_radio_button_active);
			femaleButton.setImageResource(R.drawable.sign_up_radio_button);
		} else {
			userGender = "Female";
			maleButton.setImageResource(R.drawable.sign_up_radio_button);
			femaleButton.setImageResource(R.drawable.sign_up_radio_button_active);
		}
		
		// The picker opens on today's date when the DOB is empty or cannot be parsed, and on the
		// stored date otherwise.
		Calendar calendar = Calendar.getInstance();
		
		if (!user.getDOB().equals("")) {
			Date userDateOfBirth = Utils.convertDOBStringtoDate(user.getDOB());
			
			if (userDateOfBirth != null) {
				calendar.setTime(userDateOfBirth);
			}
		}
		
		dob = new DatePickerDialog(this, new DateOfBirthSelectionCompletedListener(), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dob.setTitle("Date of Birth");
	}
	
	/**
	 * Checks fields in a fixed order and flags only the first failure, showing its error, focusing
	 * it and raising the keyboard; it returns true only when every check passes.
	 */
	private boolean validateForm() {
		boolean valid = false;
		String errorMessage = "";
		
		if (firstName.getText().toString().length() == 0) {
			errorMessage = "The first name field cannot be left empty.";
			firstName.setError(errorMessage);
			firstName.requestFocus();
			keyboard.showSoftInput(firstName, 0);
		} else if (lastName.getText().toString().length() == 0) {
			errorMessage = "The last name field cannot be left empty.";
			lastName.setError(errorMessage);
			lastName.requestFocus();
			keyboard.showSoftInput(lastName, 0);
		} else {
			// matches() needs the whole text to fit: "a@b" passes, while "a b@c" and "a@b@c" fail
			// because spaces and a second @ are excluded.
			Pattern pattern = Pattern.compile("[^\\s@]+@[^\\s@]+");
			Matcher matcher = pattern.matcher(email.getText().toString());
			
			if (email.getText().toString().length() == 0 || !matcher.matches()) {
				errorMessage = "The email field can not be left empty and must be a valid email address.";
				email.setError(errorMessage);
				email.requestFocus();
				keyboard.showSoftInput(email, 0);
			} else {
				String pwd = password.getText().toString();
				String pwdConfirm = passwordConfirmation.getText().toString();
				
				// Leaving both password fields empty passes; filling only one of them counts as a
				// mismatch.
				if ((pwd.length() > 0 || pwdConfirm.length() > 0) && !(pwd.equals(pwdConfirm))) {
					errorMessage = "Incorrect confirm password.";
					passwordConfirmation.setError(errorMessage);
					passwordConfirmation.requestFocus();
					keyboard.showSoftInput(passwordConfirmation, 0);
				} else if (birthday.getText().toString().length() == 0) {
					errorMessage = "The birth date field cannot be left empty.";
					birthday.setError(errorMessage);
					birthday.requestFocus();
				} else
					valid = true;
			}
		}
		
		return valid;
	}
	
	private LinearLayout connectFacebookButton;
	private TextView connectFacebookText;
	private ImageView connectFacebookImage;
	
	private LinearLayout connectTwitterButton;
	private Dialog twitterAuthDialog;
	private TextView connectTwitterText;
	private ImageView connectTwitterImage;
	
	/**
	 * Saved when the request token arrives and read again when the WebView sees the verifier, to
	 * exchange it for an access token.
	 */
	private RequestToken twitterRequestToken;

	/**
	 * One instance receives both steps of the Twitter OAuth flow: the request token and then the
	 * access token.
	 */
	private TwitterAuthCallback twitterAuthCallback;
	private TwitterService twitterService;
	
	/**
	 * Reads the shared flag through IxterioApp.utils; a value of 1 shows the disconnect label and
	 * the active icon.
	 */
	private void updateFacebookConnectivityStatus() {
		boolean facebookIsConnected = IxterioApp.utils.getFromPreferencesInt("facebook_connected") == 1;
		
		if (facebookIsConnected) {
			connectFacebookText.setText(getResources().getString(R.string.edit_profile_disconnect_facebook));
			connectFacebookImage.setImageResource(R.drawable.sign_up_facebook);
		} else {
			connectFacebookText.setText(getResources().getString(R.string.edit_profile_connect_to_facebook));
			connectFacebookImage.setImageResource(R.drawable.sign_up_facebook_not_actively);
		}
	}
	
	/**
	 * Switches the Twitter row to its connected look and closes the sign-in dialog if it is open;
	 * any failure to dismiss is logged instead of thrown.
	 */
	private void postTwitterLogin() {
		connectTwitterText.setText(getResources().getString(R.string.edit_profile_disconnect_twitter));
		connectTwitterImage.setImageResource(R.drawable.sign_up_twitter);

		if (twitterAuthDialog != null && twitterAuthDialog.isShowing()) {
			try {
				twitterAuthDialog.dismiss();
			} catch (Exception e) {
				SigmaLogger.e(TAG, "Couldn't dismiss twitterAuthDialog!");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Response to the profile request in initAll; only the user is used, and the drop and location
	 * lists are ignored.
	 */
	public void onUserProfileComplete(APIUser user, ArrayList<APIDrop> drops, ArrayList<APILocation> locations, ArrayList<APIUserLocation> userLocations, ArrayList<APIUserLocation> userFavorites) {
		dismissLoadingDialog();
		setForms(user);
	}
	
	/**
	 * On failure the loading dialog is closed and the screen stays open with the entered values.
	 */
	public void onUserProfileEditComplete(boolean ret) {
		dismissLoadingDialog();
		
		if (ret) {
			Toast.makeText(this, getResources().getString(R.string.edit_profile_profile_updated), Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	
	/**
	 * Returns true without adding any items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	private class TakePictureButtonClickedListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// A fixed file name in the external cache, so each capture overwrites the previous
			// one.
			photoFilename = getExternalCacheDir() + "/profile_temp.jpg";
			
			SigmaLogger.w(TAG, "IMAGE" + " Filename:"+photoFilename);

			// EXTRA_OUTPUT makes the camera write the full image to that file instead of returning
			// a thumbnail in the intent.
			Uri outputFileUri = Uri.fromFile(new File(photoFilename));
			
			Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);  
			cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputFileUri);
			
			startActivityForResult(cameraIntent, CAMERA_REQUEST);
			
		}
	}

	/**
	 * The checkbox has already toggled when onClick runs, so isChecked reflects the user's new
	 * choice.
	 */
	private class AllowPushCheckboxClicked implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Opting out is saved at once; opting in waits for confirmation in a dialog.
			if (!allowPushNotifications.isChecked()) {
				utils.saveToPreferencesInt("PUSH_APPROVED", -1);
				allowPushNotifications.setChecked(false);
				IxterioApp.enablePushIfAuthorized();
			} else {
				
				// Both buttons share one handler, which tells them apart by the which argument.
				AlertDialog.Builder pushRequest = new AlertDialog.Builder(EditProfileActivity.this);
				pushRequest.setMessage(R.string.request_push_notification_persmission);
				
				PushNotificationRequestListener pushNotificationRequestHandler = new PushNotificationRequestListener();
				
				pushRequest.setPositiveButton(R.string.request_push_notification_allow, pushNotificationRequestHandler);
				pushRequest.setNegativeButton(R.string.request_push_notification_deny, pushNotificationRequestHandler);
				
				pushRequest.create().show();
			}
		}
	}
	
	/**
	 * Stores 1 or -1 according to the button pressed and syncs the checkbox, then asks the app to
	 * re-evaluate push registration.
	 */
	private class PushNotificationRequestListener implements
			DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				utils.saveToPreferencesInt("PUSH_APPROVED", 1);
				allowPushNotifications.setChecked(true);
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				utils.saveToPreferencesInt("PUSH_APPROVED", -1);
				allowPushNotifications.setChecked(false);
			}
			
			// Runs after either answer so that registration follows the newly stored PUSH_APPROVED
			// value.
			IxterioApp.enablePushIfAuthorized();
		}
		
	}
	
	/**
	 * Builds the upload image and starts the profile edit request; the result comes back through
	 * onUserProfileEditComplete, and the returned Integer is always 0.
	 */
	private class EditProfileAsyncTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int ret = 0;
			Bitmap bmp = null;
			
			// A landscape photo (width greater than height) becomes 640x480 and any other photo
			// 480x640; for example 3000x2000 gives 640x480 and 2000x2000 gives 480x640.
			final int DIM = 480, HEIGHT = 640;
			int width = DIM, height = HEIGHT;
			if (userPhoto != null) {
				if (userPhoto.getWidth() > userPhoto.getHeight()) {
					width = HEIGHT;
					height = DIM;
				}
				
				bmp = Bitmap.createScaledBitmap(userPhoto, width, height, false);
			}
			
			// Called from inside doInBackground; showLoadingDialog posts itself to the main thread.
			showLoadingDialog();
			
			// The password is sent as typed, which means an empty string when both password fields
			// were left blank.
			webServiceAPI.userProfileEdit(EditProfileActivity.this,
					firstName.getText().toString(),
					lastName.getText().toString(),
					email.getText().toString(),
					password.getText().toString(),
					birthday.getText().toString(),
					userGender,
					zipcode.getText().toString(),
					bmp);
			
			return ret;
		}
	}
	
	/**
	 * Nothing is sent unless validateForm passes; a failed check leaves its error on the field.
	 */
	private class SaveButtonClickedListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			if (validateForm()) {
				new EditProfileAsyncTask().execute();
			}
		}
		
	}
	
	private class LogoutButtonClickedListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Clears stored user preferences first, then broadcasts a local logout intent so
			// registered receivers can react, and then opens the login screen.
			IxterioApp.clearUserPreferences(EditProfileActivity.this);
			
			LocalBroadcastManager.getInstance(EditProfileActivity.this).sendBroadcast(new Intent("com.ixterio.client.LOGOUT"));
			
			startActivity(new Intent(EditProfileActivity.this, LoginActivity.class));
			
			FlurryAgent.logEvent("User Signed Out");
		}
	}
	
	/**
	 * On key-up, or when there is no key event, it makes the post code field focusable; returning
	 * false leaves the default editor action in place.
	 */
	private class BirthdayEditorActionListener implements OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
				zipcode.setFocusable(true);
			}
				
			return false;
		}
	}
	
	/**
	 * Gaining focus opens the picker, so moving into the field by keyboard or touch brings up date
	 * selection.
	 */
	private class BirthdayFocusChangedListener implements OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				// The picker exists once the profile has filled the form.
				if (dob != null && !dob.isShowing()) {
					dob.show();
				}
			}
		}
	}
	
	/**
	 * A click also opens the picker, which covers taps on a field that already has focus and so
	 * gets no new focus event.
	 */
	private class BirthdayEditListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			if (dob != null && !dob.isShowing()) {
				dob.show();
			}
		}
	}
	
	/**
	 * Copies the picked date into birthDate, writes it to the field using the shared DOB format,
	 * and moves on to the post code field.
	 */
	private class DateOfBirthSelectionCompletedListener implements DatePickerDialog.OnDateSetListener {

		@Override
		public void onDateSet(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
			birthDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			birthDate.set(Calendar.MONTH, monthOfYear);
			birthDate.set(Calendar.YEAR, year);
			
			// Keeps the dialog in step, so reopening it starts at the chosen date.
			dob.updateDate(year, monthOfYear, dayOfMonth);
			birthday.setText(Utils.dateOfBirthParser.format(birthDate.getTime()));
			
			zipcode.requestFocus();
			// The keyboard request is posted 200 ms later rather than made at once.
			zipcode.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					keyboard.showSoftInput(zipcode, 0);
				}
			}, 200);
		}
		
	}
	
	/**
	 * Toggles Facebook linking based on the shared facebook_connected flag.
	 */
	private class ConnectFacebookClickedListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			boolean facebookIsConnected = IxterioApp.utils.getFromPreferencesInt("facebook_connected") == 1;
			
			if (!facebookIsConnected) {
				SigmaLogger.d(TAG, "Connecting FB");
				
				// The connected state is refreshed from preferences only when PermissionCallback
				// fires.
				FacebookUtil.requestReadPermission(EditProfileActivity.this, new PermissionCallback());
			} else {
				SigmaLogger.d(TAG, "Disconnecting FB");
				
				// Disconnecting clears the flag and the session's token data, then refreshes the
				// row.
				IxterioApp.utils.saveToPreferencesInt("facebook_connected", 0);
				
				if (Session.getActiveSession() != null) {
					Session.getActiveSession().closeAndClearTokenInformation();
				}
				
				updateFacebookConnectivityStatus();			
			}
		}
		
	}
	
	/**
	 * Disconnects when twitterService reports authorization; otherwise it starts OAuth by
	 * requesting a token for the app's callback URL.
	 */
	private class ConnectTwitterClickedListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			String twitter_token = utils.getFromPreferencesString("accessToken");
			String twitter_secret = utils.getFromPreferencesString("accessTokenSecret");
			
			SigmaLogger.i(TAG, "TWITTER TOKEN present = " + (twitter_token != null && twitter_token.length() > 0));
			SigmaLogger.i(TAG, "TWITTER SECRET present = " + (twitter_secret != null && twitter_secret.length() > 0));
			
			if (twitterService.isAuthorized()) {				
				twitterService.disconnectTwitter();
				
				connectTwitterText.setText(getResources().getString(R.string.edit_profile_connect_to_twitter));
				connectTwitterImage.setImageResource(R.drawable.sign_up_twitter_not_actively);
			} else {
				SigmaLogger.i(TAG, "START Twitter Authorize");
				
				twitterAuthCallback = new EditProfileActivity.TwitterAuthCallback();
				
				twitterService.getOAuthRequestToken("x-latify-oauth-twitter://callback", twitterAuthCallback);
				
			}
		}
		
	}
	
	/**
	 * Handles both OAuth stages: a request token opens a sign-in WebView dialog, and an access
	 * token is saved and shown as connected.
	 */
	private class TwitterAuthCallback implements TwitterAuthListener {
		
		@Override
		public void onAccessTokenRecieved(AccessToken accessToken) {
			// A null token means a step failed; the user gets a toast and nothing is stored.
			if (accessToken == null) {
				Toast.makeText(EditProfileActivity.this, "A Twitter authentication error occurred. Please try again later.", Toast.LENGTH_SHORT).show();
			} else {
				SigmaLogger.i(TAG, "SAVING TWITTER TOKEN");
				
				String twitter_token = accessToken.getToken();
				String twitter_secret = accessToken.getTokenSecret();
				
				// These are the same keys that initAll checks to restore the connected look on the
				// next launch.
				utils.saveToPreferences("accessToken", twitter_token);
				utils.saveToPreferences("accessTokenSecret", twitter_secret);
				
				postTwitterLogin();
			}
		}
		
		@Override
		public void onRequestTokenRecieved(RequestToken requestToken) {
			if (requestToken == null) {
				Toast.makeText(EditProfileActivity.this, "Could not connect to Twitter. Please try again later.", Toast.LENGTH_SHORT).show();
			} else {
				twitterRequestToken = requestToken;
				
				// The WebView is built in code and shown inside a full dialog, which
				// postTwitterLogin or the denied branch later dismisses.
				WebView twitterSite = new WebView(EditProfileActivity.this);
				twitterSite.setWebViewClient(new WebViewClient() {
					
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Catches Twitter's redirect to the callback URL. With a verifier it swaps
						// the request token for an access token; on "denied" it closes the dialog
						// and loads nothing.
						if (url.contains("x-latify-oauth-twitter")) {
							Uri uri = Uri.parse(url);
							
							if (uri.isHierarchical() && uri.getQueryParameter("oauth_verifier") != null) {
									String twitterOAuthVerifier = uri.getQueryParameter("oauth_verifier");
									
									SigmaLogger.d(TAG, "Twitter OAuthVerifier: " + twitterOAuthVerifier);
									
									twitterService.getOAuthAccessToken(twitterRequestToken, twitterOAuthVerifier, twitterAuthCallback);
									
									return true;
							} else if (uri.isHierarchical() && uri.getQueryParameter("denied") != null) {
								if (twitterAuthDialog != null) {
									try {
										twitterAuthDialog.dismiss();
									} catch (Exception e) {
										SigmaLogger.w(TAG, e.getLocalizedMessage());
									}
								}
								return true;
							}
						} 						
						
						
						// Any URL that is not the callback, or a callback with neither parameter,
						// is loaded in the same WebView.
						view.loadUrl(url);
						
						return false;
					}
				});
				
				twitterSite.loadUrl(requestToken.getAuthenticationURL());
				twitterAuthDialog = new Dialog(EditProfileActivity.this, R.style.Theme_IxterioLogo);
				twitterAuthDialog.setContentView(twitterSite);
				twitterAuthDialog.show();
			}
		}
	}
	
	/**
	 * Facebook reports whether permission was granted; the connected look is refreshed either way
	 * by reading the stored flag again.
	 */
	private class PermissionCallback implements PermissionRequestCallback {
		/**
		 * This TAG shadows the activity's, so these log lines are tagged PermissionCallback.
		 */
		private static final String TAG = "PermissionCallback";
		
		public PermissionCallback() {
			
		}

		@Override
		public void onResult(boolean hasPermission) {
			SigmaLogger.d(TAG, "Facebook Permission exists: " + hasPermission);
			
			updateFacebookConnectivityStatus();
		}
		
	}
	
	/**
	 * Removes a validation error as soon as the user edits the field, so stale messages from
	 * validateForm do not linger.
	 */
	private class ClearErrorWatcher implements TextWatcher {
		private TextView textView;
		
		public ClearErrorWatcher(TextView editText) {
			textView = editText;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

		/**
		 * The text set by setForms also triggers this, but there is no error at that point, so
		 * nothing changes.
		 */
		@Override
		public void afterTextChanged(Editable s) {
			if (textView.getError() != null) {
				textView.setError(null);
				SigmaLogger.d(TAG, "cleared error");
			}
		}
		
	}
	
	/**
	 * Keeps userGender and the two radio images in step, the same way setForms does for a loaded
	 * profile.
	 */
	private class MaleButtonClickedListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			userGender = "Male";
			maleButton.setImageResource(R.drawable.sign_up_radio_button_active);
			femaleButton.setImageResource(R.drawable.sign_up_radio_button);
		}
		
	}
	
	/**
	 * Mirror of the male listener: stores "Female" and swaps which image shows as active.
	 */
	private class FemaleButtonClickedListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			userGender = "Female";
			maleButton.setImageResource(R.drawable.sign_up_radio_button);
			femaleButton.setImageResource(R.drawable.sign_up_radio_button_active);	
		}
		
	}
}
