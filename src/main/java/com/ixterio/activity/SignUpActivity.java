/*
 * Runs the account sign-up screen. It collects name, email, password, birth date, post code,
 * gender and an optional camera photo, and validates them in a fixed order. It then sends them to
 * WebServiceAPI.userRegister on a background task, and the server reply returns through
 * onUserRegisterComplete, which stores the results in preferences and opens LoginActivity. With
 * the facebook_signup extra, the password bar is hidden and two AsyncTasks run: one fills the form
 * from the Facebook profile, and the other waits for it to get the user id and then downloads the
 * profile picture. A separate Twitter flow gets a request token, shows the login page in a WebView
 * dialog, catches the callback URL to get the verifier, and stores the resulting access token.
 */
package com.ixterio.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixterio.client.R;
import com.ixterio.model.APIUser;
import com.ixterio.service.ixterio.WebServiceAPI;
import com.ixterio.service.facebook.FacebookUtil;
import com.ixterio.service.twitter.TwitterService;
import com.ixterio.tools.SigmaLogger;
import com.ixterio.tools.Utils;
import com.facebook.Session;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Implements the register-complete listener so that it can pass itself to userRegister and receive
 * the server result through onUserRegisterComplete.
 */
public class SignUpActivity extends BaseActivity implements WebServiceAPI.OnUserRegisterCompleteListener {
	private static final String TAG = "SignUpActivity";
	/**
	 * Request code given to startActivityForResult by TakePhotoButtonClickListener;
	 * onActivityResult only handles results carrying this code.
	 */
	public static final int CAMERA_REQUEST = 0;
	private WebServiceAPI webServiceAPI;

	private EditText firstNameEditText;
	private EditText lastNameEditText;
	private EditText emailEditText;
	private EditText passwordEditText;
	private EditText passwordConfirmationEditText;
	private EditText birthdayEditText;
	private EditText postCodeEditText;
	private ImageView photoImageView;
	private ImageButton maleButton;
	private ImageButton femaleButton;
	private Button saveButton;
	private ImageView twitterIconImageView;
	private TextView twitterTextView;
	private LinearLayout twitterButtonLayout;

	/**
	 * Sent as-is to userRegister; only the two gender listeners and GetFacebookInfoTask change it,
	 * and they only ever set "Male" or "Female".
	 */
	private String gender = "Male";
	/**
	 * Full-size image to upload, set either from the camera file or by GetFacebookImageTask; while
	 * it is null, SaveProfileAsyncTask sends a null bitmap.
	 */
	private Bitmap photo = null;
	/**
	 * Set just before the camera is launched and read back in onActivityResult, so the result
	 * handler depends on this click having happened first.
	 */
	private String photoFilename;
	/**
	 * Holds only the picked day: time-of-day fields are cleared in onCreate, and the date fields
	 * are written by DateOfBirthChangedListener.
	 */
	private Calendar birthDate;
	private DatePickerDialog dateOfBirthPicker;
	private Utils utils;
	
	private Dialog twitterAuthDialog;
	/**
	 * When true, validateForm skips both password checks, initFacebookSignup runs, and
	 * SaveProfileAsyncTask sends the active Facebook session token.
	 */
	private boolean facebookSignup;
	/**
	 * Starts as an empty string rather than null, so GetFacebookImageTask can test equals("")
	 * after an interrupted wait.
	 */
	private String fb_userId              = "";
	private String fb_userFirstName;
	private String fb_userLastName;
	private String fb_userEmail;
	private String fb_userGender;
	private String fb_userBirthday;
	private ProgressDialog fbLoadingDialog;
	// used to show the soft keyboard on the field that failed validation
	private InputMethodManager keyboard;
	
	/**
	 * Kept in fields so the image task can block on the info task's result with get().
	 */
	private GetFacebookInfoTask facebookInfoTask;
	private GetFacebookImageTask facebookImageTask;
	
	/*********************************************************************************************
     *                                                                                           *
     * Twitter                                                                                   *
     *                                                                                           *
     *********************************************************************************************/
	private TwitterService twitterService;
	/**
	 * Stored between the two OAuth steps, because the WebView client needs it again to exchange
	 * the verifier.
	 */
	private RequestToken twitterRequestToken;
	/**
	 * One callback instance is passed to both getOAuthRequestToken and getOAuthAccessToken, so
	 * both stages of the login arrive on the same object.
	 */
	private TwitterAuthCallback twitterAuthCallback;    
	/**
	 * Receives the two Twitter OAuth stages: the request token opens the login page, and the
	 * access token is saved and updates the button.
	 */
	private class TwitterAuthCallback implements TwitterService.TwitterAuthListener {
	    public void onRequestTokenRecieved(RequestToken requestToken) {
	    	
	        // A null request token means the first step failed; the user only sees a toast, and no
	        // dialog or state is created.
	        if (requestToken == null) {
	            Toast.makeText(SignUpActivity.this, "Could not connect to Twitter. Please try again later.", Toast.LENGTH_SHORT).show();
	        } else {
	        	
	        	twitterRequestToken = requestToken;                 
	            
	            WebView twitterSite = new WebView(SignUpActivity.this);
	            // Catches navigation inside the login page. Only a URL containing the callback
	            // marker and an oauth_verifier query parameter starts the token exchange.
	            twitterSite.setWebViewClient(new WebViewClient() {
	                @Override
	                public boolean shouldOverrideUrlLoading(WebView view, String url) {
						if (url.contains("x-latify-oauth-twitter")) {
	                        Uri uri = Uri.parse(url);
	                        // Uri.getQueryParameter throws for opaque URIs, so the verifier is
	                        // only read from hierarchical ones.
	                        if (uri.isHierarchical()) {
	                            if ((uri.getQueryParameter("oauth_verifier")) != null) {
	                                String oauthVerifier = uri.getQueryParameter("oauth_verifier");
	                                SigmaLogger.d(TAG,"Twitter OAuthVerifier: " + oauthVerifier);
	                                
	                                twitterService.getOAuthAccessToken(twitterRequestToken, oauthVerifier, twitterAuthCallback);
	                                // Returning true tells the WebView this URL was handled, so it
	                                // does not try to navigate to the callback address.
	                                return true;
	                            }
	                        }
	                    }
	                    // Every other URL, including a callback without a verifier, is loaded
	                    // again in the same view.
	                    view.loadUrl(url);
	                    return false;
	                }
	            });
	            
	            twitterSite.loadUrl(requestToken.getAuthenticationURL());

	            
	            // Held in a field so postTwitterLogin can dismiss it once the access token
	            // arrives.
	            twitterAuthDialog = new Dialog(SignUpActivity.this, R.style.Theme_IxterioLogo);
	            twitterAuthDialog.setContentView(twitterSite);
	            twitterAuthDialog.show();
	        }
	    }

	    /**
	     * Second OAuth stage; a null token only shows a toast and leaves the dialog open.
	     */
	    public void onAccessTokenRecieved(AccessToken accessToken) {
	        if (accessToken == null) {
	        	
	            Toast.makeText(SignUpActivity.this, "A Twitter authentication error occurred. Please try again later.", Toast.LENGTH_SHORT).show();
	        } else {
	        	
	        	SigmaLogger.i(TAG, "SAVING TWITTER TOKEN");
	        	String token  = accessToken.getToken();
	        	String secret = accessToken.getTokenSecret();
	        	// These keys are the ones TwitterButtonClickedListener reads back; they are
	        	// separate from the "ACCESS_TOKEN" key used for the sign-up token.
	        	utils.saveToPreferences("accessToken", token);
	        	utils.saveToPreferences("accessTokenSecret", secret);
	        	
	            postTwitterLogin();
	        }
	    }
	}
	
	/**
	 * Switches the Twitter button to its disconnect text and icon, then closes the login dialog if
	 * it is open; a failure to dismiss is only logged.
	 */
	private void postTwitterLogin() {
		twitterTextView.setText(getResources().getString(R.string.login_disconnect_twitter));
		twitterIconImageView.setImageResource(R.drawable.sign_up_twitter);
		
		if (twitterAuthDialog != null && twitterAuthDialog.isShowing()) {
        	try {
				twitterAuthDialog.dismiss();
			} catch (Exception e) {
				SigmaLogger.e(TAG, "Couldn't dismiss twitterAuthDialog!");
				e.printStackTrace();
			}
        }
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature must come before setContentView, and its return value decides
        // whether the custom title layout is applied.
        boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.sign_up);
        
        if (customTitle) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_no_activity_badge);
        }
        
        webServiceAPI = new WebServiceAPI();
        utils = new Utils(this);
        twitterService = new TwitterService(this);
        keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// Missing extra defaults to false, which gives the normal email/password sign-up.
		facebookSignup = getIntent().getBooleanExtra("facebook_signup",false);

		// Time-of-day fields are cleared so the value carries only a date; the day, month and year
		// are overwritten when the user picks a date.
		birthDate = Calendar.getInstance();
        birthDate.clear(Calendar.HOUR);
        birthDate.clear(Calendar.HOUR_OF_DAY);
        birthDate.clear(Calendar.MINUTE);
        birthDate.clear(Calendar.SECOND);
        
        // Must run after keyboard, utils and facebookSignup are set, because initAll and the
        // Facebook tasks it starts use all three.
        initAll();
    }
	
	/********************************************************************
	 * 
	 * initAll - initialize the activity and it's components
	 * 
	 ********************************************************************/
	
	private void initAll() {
        // View lookups come before initFacebookSignup, because that task's onPostExecute writes
        // into these fields and gender buttons.
        twitterButtonLayout = (LinearLayout) findViewById(R.id.sign_up_twitter_button);
        twitterTextView = (TextView) findViewById(R.id.sign_up_twitter_text);
        twitterIconImageView = (ImageView) findViewById(R.id.sign_up_twitter_icon);
        firstNameEditText = (EditText) findViewById(R.id.sign_up_first_name);
        lastNameEditText = (EditText) findViewById(R.id.sign_up_last_name);
        emailEditText = (EditText) findViewById(R.id.sign_up_email);
        passwordEditText = (EditText) findViewById(R.id.sign_up_password);
        passwordConfirmationEditText = (EditText) findViewById(R.id.sign_up_confirm_password);
        birthdayEditText = (EditText) findViewById(R.id.sign_up_birthdate);
        postCodeEditText = (EditText) findViewById(R.id.sign_up_post_code);
        photoImageView = (ImageView) findViewById(R.id.sign_up_user_photo);
        maleButton = (ImageButton) findViewById(R.id.sign_up_male_button);
        femaleButton = (ImageButton) findViewById(R.id.sign_up_female_button);

		if (facebookSignup)
			initFacebookSignup();
        
        saveButton = (Button) findViewById(R.id.sign_up_save_but);		
        saveButton.setOnClickListener(new SaveButtonClickedListener());
        
		// The picker opens on today's date unless the birthday field already has text that
		// Utils.convertDOBStringtoDate can parse; a null parse result keeps today.
		Calendar mCalendar = Calendar.getInstance();
		if (!birthdayEditText.getText().toString().equals("")){

				Date date = Utils.convertDOBStringtoDate(birthdayEditText.getText().toString());				
				if (date!= null){
					mCalendar.setTime(date);
				}
				
		}
		          
        dateOfBirthPicker = new DatePickerDialog(this, new DateOfBirthChangedListener(), mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
        
        // Each watcher removes the error marker that validateForm set on its field as soon as the
        // user edits that field.
        firstNameEditText.addTextChangedListener(new ClearErrorWatcher(firstNameEditText));
        lastNameEditText.addTextChangedListener(new ClearErrorWatcher(lastNameEditText));
        emailEditText.addTextChangedListener(new ClearErrorWatcher(emailEditText));
        passwordEditText.addTextChangedListener(new ClearErrorWatcher(passwordEditText));
        passwordConfirmationEditText.addTextChangedListener(new ClearErrorWatcher(passwordConfirmationEditText));
        birthdayEditText.addTextChangedListener(new ClearErrorWatcher(birthdayEditText));
        postCodeEditText.addTextChangedListener(new ClearErrorWatcher(postCodeEditText));
        
        birthdayEditText.addTextChangedListener(new ClearErrorWatcher(birthdayEditText));
        // Clicking or focusing the birthday field opens the date picker instead of relying on
        // typing.
        birthdayEditText.setOnClickListener(new BirthdayEditTextClickedListener());
        birthdayEditText.setOnFocusChangeListener(new BirthdayEditTextFocusChangedListener());
        birthdayEditText.setOnEditorActionListener(new BirthdayEditTextActionListener());

        ImageButton takePhotoButton = (ImageButton) findViewById(R.id.sign_up_do_user_photo);
        takePhotoButton.setOnClickListener(new TakePhotoButtonClickListener());
        
        // Male / Female selection
        maleButton.setOnClickListener(new MaleButtonClickedListener(maleButton, femaleButton));
        // Both listeners get both buttons so each can switch the active drawable between them.
        femaleButton.setOnClickListener(new FemaleButtonClickedListener(maleButton, femaleButton));
        
        twitterButtonLayout.setOnClickListener(new TwitterButtonClickedListener());
	}

	/**
	 * Hides the password bar and its separator, then shows a non-cancelable progress dialog that
	 * GetFacebookInfoTask dismisses. Both tasks start here, and the image task blocks until the
	 * info task finishes.
	 */
	private void initFacebookSignup() {
		LinearLayout passwordBarLayout = (LinearLayout) findViewById(R.id.sign_up_password_bar);
        passwordBarLayout.setVisibility(View.GONE);
        
        ImageView passwordBarSeparatorImageView = (ImageView) findViewById(R.id.sign_up_password_bar_separator);
        passwordBarSeparatorImageView.setVisibility(View.GONE);
		
		fbLoadingDialog = ProgressDialog.show(SignUpActivity.this, "", "Loading Facebook info...", true, false);

		facebookInfoTask = new GetFacebookInfoTask();
		facebookInfoTask.execute();
		facebookImageTask = new GetFacebookImageTask();
		facebookImageTask.execute();

	}   

	/********************************************************************
	 * 
	 * validateForm - validate the form input
	 * 
	 * @returns boolean
	 * 
	 ********************************************************************/
	
	private boolean validateForm() {
		// Checks run in order (first name, last name, email, passwords, birth date) and stop at
		// the first failure. Each failure sets an error, moves focus to the field and shows the
		// keyboard. Returns true only when every check passes.
		boolean res = false;
		
		//TODO move this somewhere else (a constant or something)
		Pattern emailRegEx = Pattern.compile("[^\\s@]+@[^\\s@]+"); // find a way to enforce the top level domain check! (e.g. [@.])
		
		if (firstNameEditText.getText().toString().length() == 0) {
            firstNameEditText.setError("The first name field can not be left empty.");
            firstNameEditText.requestFocus();
            keyboard.showSoftInput(firstNameEditText, 0);
        } else if (lastNameEditText.getText().toString().length() == 0) {
            lastNameEditText.setError("The last name field can not be left empty.");
            lastNameEditText.requestFocus();
            keyboard.showSoftInput(lastNameEditText, 0);
        } else {
            Matcher emailMatcher = emailRegEx.matcher(emailEditText.getText().toString());
            
            if (emailEditText.getText().toString().length() == 0 || !emailMatcher.matches()) {
                emailEditText.setError("The email field can not be left empty and must be a valid email address.");
                emailEditText.requestFocus();
                keyboard.showSoftInput(emailEditText, 0);
            } else {
            	
            	// Facebook sign-ups have no password bar, so both password checks are skipped.
            	if (!facebookSignup) {
                    if (passwordEditText.getText().toString().length() == 0) {
                        passwordEditText.setError("The password field can not be left empty.");
                        passwordEditText.requestFocus();
                        keyboard.showSoftInput(passwordEditText, 0);
                        return res;
                    }
                   
                    // The confirmation must be non-empty and exactly equal to the password.
                    if (!passwordConfirmationEditText.getText().toString().equals(passwordEditText.getText().toString()) || passwordConfirmationEditText.getText().toString().length() == 0) {
                        passwordConfirmationEditText.setError("Incorrect confirm password.");
                        passwordConfirmationEditText.requestFocus();
                        keyboard.showSoftInput(passwordConfirmationEditText, 0);
                        return res;
                    }
            	}
                
                if (birthdayEditText.getText().toString().length() == 0) {
                    birthdayEditText.setError("The birth date field can not be left empty.");
                    // No showSoftInput here: focusing the birthday field makes
                    // BirthdayEditTextFocusChangedListener open the date picker instead.
                    birthdayEditText.requestFocus();
                } else {
                    res = true;
                }                
            }
        }
		
		return res;
   	}
    
	/********************************************************************
	 * 
	 * onUserRegisterComplete - handler for the registration feedback 
	 * 					 		 coming from the server
	 * 
	 ********************************************************************/
	
	public void onUserRegisterComplete(APIUser user, String accessToken) {
		// Called by WebServiceAPI after userRegister. Whatever was returned, even a null user and
		// null token, it ends by opening LoginActivity.
		dismissLoadingDialog();
		
		if (accessToken != null) {
			SigmaLogger.i(TAG, "SIGN UP accessToken received");
			// Stored under "ACCESS_TOKEN", separate from the Twitter token keys.
			utils.saveToPreferences("ACCESS_TOKEN", accessToken);
		}
		
		if (user != null) {
			utils.saveToPreferencesInt("user_id", user.getID());
			utils.saveToPreferences("user_dob", user.getDOB());
			utils.saveToPreferences("user_gender", user.getGender());
			String thumbUrl = user.getThumb();
			// An empty thumbnail URL is not written, so any earlier "user_thumb" value stays in
			// preferences.
			if (thumbUrl.length() > 0)
				utils.saveToPreferences("user_thumb", thumbUrl);

		}			
		
		// go to the login screen
		Intent login = new Intent(this, LoginActivity.class);
		startActivity(login);
		// Finishing removes the sign-up screen from the back stack after LoginActivity starts.
		finish();
	}
	
    /********************************************************************
	 * 
	 * onActivityResult - handles the callback on when the photo is taken
	 * 
	 ********************************************************************/
    @Override    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful camera result is handled; a cancelled capture leaves photo and the
        // preview unchanged.
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
        	// The camera wrote to photoFilename because of EXTRA_OUTPUT, so the image is read from
        	// that file and not from the intent. The full bitmap is kept for upload, and only a
        	// scaled copy is shown.
        	photo = utils.rotateScaleBitmap(photoFilename, true);
        	
        	// shrink down the photo and show it in the UI
    		if (photo != null) {
    			int width = photo.getWidth();
    			int height = photo.getHeight();


    			// Fits the preview inside 320x320 while keeping its proportions. For example,
    			// 1280x960 becomes 320x240 after the width step, and 640x960 becomes 320x480 and
    			// then 213x320 after the height step.
    			if (width > 320) {
    				float shrink = 320.0F / (float)width;
    				width = (int) (width * shrink);
    				height = (int) (height * shrink);
    			}

    			if (height > 320) {
    				float shrink = 320.0F / (float)height;
    				width = (int) (width * shrink);
    				height = (int) (height * shrink);
    			}        			

    			// Creates a new scaled bitmap for display, while photo keeps the full-size image
    			// for upload.
    			Bitmap bmp = Bitmap.createScaledBitmap(photo, width, height, false);
    			photoImageView.setImageBitmap(bmp);
    		}
        }
    }
    
	/*********************************************************************************************
     *                                                                                           *
     * View/Dialog event handlers                                                                *
     *                                                                                           *
     *********************************************************************************************/
	
    private class FemaleButtonClickedListener implements View.OnClickListener {
    	private ImageButton maleButton;
    	private ImageButton femaleButton;
    	
    	public FemaleButtonClickedListener(ImageButton maleButton, ImageButton femaleButton) {
    		this.maleButton = maleButton;
    		this.femaleButton = femaleButton;
    	}

    	public void onClick(View v) {
    		// Sets the value sent to the server, then marks the female button active and the male
    		// button inactive.
    		gender = "Female";
    		maleButton.setImageResource(R.drawable.sign_up_radio_button);
    		femaleButton.setImageResource(R.drawable.sign_up_radio_button_active);
    	}
    }

    private class MaleButtonClickedListener implements View.OnClickListener {
    	private ImageButton maleButton;
    	private ImageButton femaleButton;
    	
    	public MaleButtonClickedListener(ImageButton maleButton, ImageButton femaleButton) {
    		this.maleButton = maleButton;
    		this.femaleButton = femaleButton;
    	}

    	public void onClick(View v) {
    		gender = "Male";
    		maleButton.setImageResource(R.drawable.sign_up_radio_button_active);
    		femaleButton.setImageResource(R.drawable.sign_up_radio_button);
    	}
    }
    
    private class TakePhotoButtonClickListener implements View.OnClickListener  {
    	public void onClick(View v) {
    		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

    		// The same file name in the external cache directory is reused each time, so a new
    		// photo replaces the previous one.
    		photoFilename = getExternalCacheDir() + "/profile_temp.jpg";
    		SigmaLogger.w(TAG, "IMAGE Filename:" + photoFilename);
    		Uri outputFileUri = Uri.fromFile(new File(photoFilename));
    		// EXTRA_OUTPUT makes the camera save the full-size image to this file rather than
    		// returning a small thumbnail in the result intent.
    		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
    		startActivityForResult(cameraIntent, CAMERA_REQUEST);
    	}
    }
    
    private class BirthdayEditTextClickedListener implements View.OnClickListener {
    	public void onClick(View view) {
    		// The click and focus listeners open the same dialog; the isShowing check stops a
    		// second show when both fire.
    		if (!dateOfBirthPicker.isShowing()) {
    			dateOfBirthPicker.show();
    		}
    	}
    }
    
    private class DateOfBirthChangedListener implements DatePickerDialog.OnDateSetListener {
		/**
		 * monthOfYear is zero-based like Calendar.MONTH, so it is stored without adjustment.
		 */
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			birthDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			birthDate.set(Calendar.MONTH, monthOfYear);
			birthDate.set(Calendar.YEAR, year);
			
			// Keeps the picker on the chosen date the next time it opens.
			dateOfBirthPicker.updateDate(year, monthOfYear, dayOfMonth);
			// The formatted text, not birthDate, is what SaveProfileAsyncTask sends as the birth
			// date.
			birthdayEditText.setText(Utils.dateOfBirthParser.format(birthDate.getTime()));
			
        	// After a date is picked, focus moves on to the post code field, the next input.
        	postCodeEditText.requestFocus();
			// the keyboard is opened with a delay since android does odd stuff with keyboard and EditText
	    	postCodeEditText.postDelayed(new Runnable() {
	    	    public void run() {
	    	    	InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    	    	keyboard.showSoftInput(postCodeEditText, 0);
	    	    }
	    	}, 200);
			
		}
	}
    
    private class SaveButtonClickedListener implements View.OnClickListener {
    	/**
    	 * Starts registration only after validation passes; on failure the field errors from
    	 * validateForm stay visible and nothing is sent.
    	 */
    	public void onClick(View view) {
    		SigmaLogger.w(TAG, "Click Save Button");
    		if (validateForm()) {
    			SigmaLogger.w(TAG, "validateForm true");
    			showLoadingDialog("Registering...");
    			new SaveProfileAsyncTask().execute();
    		} else {
    			SigmaLogger.w(TAG, "validateForm false");
    		}
    	}
    }
    
	/*********************************************************************************************
     *                                                                                           *
     * Asynchronous Tasks             			                                                 *
     *                                                                                           *
     *********************************************************************************************/
    private class SaveProfileAsyncTask extends AsyncTask<Void, Void, Void> {
    	@Override
    	protected Void doInBackground(Void... params) {
    		// Stays empty unless this is a Facebook sign-up with an active session.
    		String access_token = "";
    		if (facebookSignup && Session.getActiveSession() != null)
    			access_token = Session.getActiveSession().getAccessToken();

    		Bitmap bmp = null;
			// The upload is forced to 480x640, or 640x480 if the photo is wider than tall, without
			// keeping proportions. For example, 1000x900 goes to 640x480, and 500x500 goes to
			// 480x640.
			int width = 480;
			int height = 640;

			if (photo != null)
			{
				if (photo.getWidth() > photo.getHeight()) {
					width = 640;
					height = 480;
				}
				bmp = Bitmap.createScaledBitmap(photo, width, height, false);
			}
			
    		
    		showLoadingDialog();
    		
    		// Passes the activity as the listener. The password text is sent in every mode,
    		// including Facebook sign-up where its bar is hidden.
    		webServiceAPI.userRegister(SignUpActivity.this, 
    								   firstNameEditText.getText().toString(), 
    								   lastNameEditText.getText().toString(),
    								   emailEditText.getText().toString(),
    								   passwordEditText.getText().toString(), 
    								   birthdayEditText.getText().toString(),
    								   gender, 
    								   postCodeEditText.getText().toString(),
    								   access_token,
    								   bmp);
    		// The result comes through onUserRegisterComplete, not through onPostExecute.
    		return null;
    	}
    }    


	private class GetFacebookImageTask extends AsyncTask<String, Void, Bitmap> {
		 @Override
		 protected Bitmap doInBackground(String... params) {		
	        // Downloads the Facebook profile picture. If facebookInfoTask is null, it skips the
	        // download and returns null.
	        Bitmap bmp = null;
			//TODO: Start using the the Facebook SDK to fetch the picture
			
	        if (facebookInfoTask != null) {
	        	AsyncTask.Status infoStatus = facebookInfoTask.getStatus();
	        	
	        	// wait for the user info, the picture URL needs the user id
	        	if (infoStatus != Status.FINISHED) {
					try {
						facebookInfoTask.get();
					} catch (ExecutionException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
						if (fb_userId.equals("")) {
							return null;
						}
					}
					
	        	}
	        	
				try {
		            // Uses the base URL from the "facebook.graph_url" system property when set,
		            // otherwise the default shown, then appends the id and "/picture?type=large".
		            URL img_value = new URL (System.getProperty("facebook.graph_url", "http://graph.facebook.com/") + fb_userId + "/picture?type=large");
		            
		            // get an input stream
		            bmp = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());  
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

	        // Assigned from the background thread even when null, so a failed download leaves no
	        // photo to upload.
	        photo = bmp;
	        return bmp;
		 }

	     @Override
	     protected void onPostExecute(Bitmap result) {
	    	 // The preview only changes when a bitmap was obtained.
	    	 if (result != null)
	    		 photoImageView.setImageBitmap(result);
	     }
	}
	
    private class GetFacebookInfoTask extends AsyncTask<String, Void, Boolean> {

    	private static final String TAG = "GetFacebookInfoTask";

		@Override
		protected Boolean doInBackground(String... params) {
			// Returns true only when an active session exists and FacebookUtil.getUserInfo returns
			// an object with all six keys. A missing key makes getString throw JSONException,
			// which gives false, but any fields already assigned keep their values.
			Session session = Session.getActiveSession();
	        if (session != null) {
				try {
					JSONObject obj = FacebookUtil.getUserInfo();
					if (obj != null) {
						fb_userId		= obj.getString("id");
						fb_userEmail	= obj.getString("email");
						fb_userFirstName	= obj.getString("first_name");
						fb_userLastName	= obj.getString("last_name");
						fb_userGender	= obj.getString("gender");
						fb_userBirthday = obj.getString("birthday");
						
						SigmaLogger.d(TAG, "        id: "+fb_userId);
						SigmaLogger.d(TAG, "     email: "+fb_userEmail);
						SigmaLogger.d(TAG, "first_name: "+fb_userFirstName);
						SigmaLogger.d(TAG, " last_name: "+fb_userLastName);
						SigmaLogger.d(TAG, "    gender: "+fb_userGender);
						SigmaLogger.d(TAG, "  birthday: "+fb_userBirthday);
						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
			return false;
		}
		
	    @Override
	    protected void onPostExecute(Boolean success) {
	    	// Closes the progress dialog from initFacebookSignup whether or not the lookup
	    	// succeeded.
	    	fbLoadingDialog.dismiss();
	    	
	    	if (success) {
	            firstNameEditText.setText(fb_userFirstName);
	            lastNameEditText.setText(fb_userLastName);
	            emailEditText.setText(fb_userEmail);
	            
	            // The Facebook birthday is read as MM/dd/yyyy and re-formatted with
	            // Utils.dateOfBirthParser. Only the text field changes here; birthDate and the
	            // picker keep their earlier values. A parse failure leaves the field as it was.
	            SimpleDateFormat dateParser = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
	            try {
					Date dateObj = dateParser.parse(fb_userBirthday);
					
					birthdayEditText.setText(Utils.dateOfBirthParser.format(dateObj));
					
				} catch (ParseException e) {
					e.printStackTrace();
				}
	            
	            // Any value other than "male" selects Female.
	            if (fb_userGender.equals("male")) {
	            	
	            	gender = "Male";
	            	maleButton.setImageResource(R.drawable.sign_up_radio_button_active);
	            	femaleButton.setImageResource(R.drawable.sign_up_radio_button);
	            } else {
	            	gender = "Female";
	            	maleButton.setImageResource(R.drawable.sign_up_radio_button);
	            	femaleButton.setImageResource(R.drawable.sign_up_radio_button_active);
	            }
	    		
	    	}
	    }
	}
    
	/*********************************************************************************************
     *                                                                                           *
     * Menu                                                                                      *
     *                                                                                           *
     *********************************************************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so no options are shown.
		return true;
	}

	/*********************************************************************************************
     *                                                                                           *
     * Twitter button                                                                            *
     *                                                                                           *
     *********************************************************************************************/
	private class TwitterButtonClickedListener implements View.OnClickListener {
		/**
		 * The stored token and secret are only logged as present or absent; the branch depends
		 * solely on twitterService.isAuthorized().
		 */
		public void onClick(View v) {
			
			String token  = utils.getFromPreferencesString("accessToken");
			String secret = utils.getFromPreferencesString("accessTokenSecret");
			
			SigmaLogger.i(TAG, "TWITTER TOKEN present = " + (token != null));
			SigmaLogger.i(TAG, "TWITTER SECRET present = " + (secret != null));
			
			if (twitterService.isAuthorized()) {
				twitterService.disconnectTwitter();
				twitterTextView.setText(getResources().getString(R.string.edit_profile_connect_to_twitter));
				twitterIconImageView.setImageResource(R.drawable.sign_up_twitter_not_actively);
			} else {
				SigmaLogger.i(TAG, "START Twitter Authorize");
		        twitterAuthCallback = new TwitterAuthCallback();
		        // This callback URL carries the marker that shouldOverrideUrlLoading looks for in
		        // the login page.
		        twitterService.getOAuthRequestToken("x-latify-oauth-twitter://callback", twitterAuthCallback);
			}
		}
	}
	
	/*********************************************************************************************
     *                                                                                           *
     * TextWatchers                                                                              *
     *                                                                                           *
     *********************************************************************************************/
	private class ClearErrorWatcher implements TextWatcher {
		/**
		 * The field whose error this watcher clears; the error is only cleared after its text
		 * changes.
		 */
		private TextView mTextView;
		
		public ClearErrorWatcher(TextView view){
			mTextView = view;
		}
		
		/**
		 * Clears and logs only when an error is actually set, so ordinary typing does nothing.
		 */
		public void	afterTextChanged(Editable editable) {
			if (mTextView.getError() != null){
				mTextView.setError(null);
				SigmaLogger.d(TAG, "cleared error");
			}
		}
		
		/**
		 * The other two TextWatcher hooks are required by the interface and do nothing here.
		 */
		public void	beforeTextChanged      (CharSequence s, int start, int count, int after) { }
		public void	onTextChanged		   (CharSequence s, int start, int count, int after) { }
		
	}

	private class BirthdayEditTextFocusChangedListener implements View.OnFocusChangeListener {
		public void onFocusChange(View v, boolean hasFocus) {
			// Gaining focus opens the date picker, and the title is set after show.
			if (hasFocus) {
				if (!dateOfBirthPicker.isShowing()) {
	    			dateOfBirthPicker.show();
	    			dateOfBirthPicker.setTitle("Date of Birth");
				}
			}
		}
	}
	
    private class BirthdayEditTextActionListener implements TextView.OnEditorActionListener {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// event is null for soft-keyboard actions. Returning false lets the default editor
			// action run after the post code field is made focusable.
			if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
				postCodeEditText.setFocusable(true);
			}
			return false;
		}
    }
}
