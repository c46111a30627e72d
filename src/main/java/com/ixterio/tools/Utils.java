/*
 * Shared Android helpers. The constructor fills static fields with the application context, three
 * SharedPreferences files and two system services, and the instance methods read those fields:
 * preferences and history, user agent, network check, image loading and upload. The static helpers
 * cover distance, stream reading, address text, date parsing and formatting, and relative times.
 * The multipart upload compresses a bitmap to JPEG, streams it in chunks while reporting progress
 * through sendProgress, and reads the reply through convertStreamToString. The date helpers share
 * the static SimpleDateFormat instances below, and only utcDateFormat is set to UTC.
 */
package com.ixterio.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.ixterio.client.R;
import com.ixterio.service.ixterio.WebServiceAPI;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class Utils {
	public static final String TAG = "Utils";
	public static final String UTC_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String ISO_DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * Parses and formats server timestamps such as "yyyy-MM-dd HH:mm:ss" in UTC (see the static
	 * block); the other three formatters use the device's default time zone.
	 */
	public final static SimpleDateFormat utcDateFormat = new SimpleDateFormat(UTC_DATE_FORMAT, Locale.US);
	public final static SimpleDateFormat dateOfBirthParser = new SimpleDateFormat(ISO_DATE_FORMAT, Locale.US);
	/**
	 * Produces text like "3:05PM", which makeLocalTimestamp lowercases; dateFormatter below gives
	 * a short month name and day number.
	 */
	public final static SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mmaa", Locale.US);
	public final static SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM d", Locale.US);
	/**
	 * These static fields are set by the first constructor call only, so later contexts passed to
	 * the constructor are ignored.
	 */
	private static Context appContext;
	private static LocationManager locationManager;
	private static ConnectivityManager connectivityManager;
	private static String userAgent = null;
	private static SharedPreferences userPrefs, locationHistory, keywordHistory; // performance improvement, cache them here
	
	static {
		utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));		
	}
	
	/**
	 * Each field is filled only while still null, so the first instance decides them all; storing
	 * the application context rather than the given one keeps the static field from holding a
	 * short-lived context.
	 */
	public Utils(Context context) {
		if (appContext == null) {
			appContext = context.getApplicationContext();			
		}		
		if (userPrefs == null) {
			userPrefs = appContext.getSharedPreferences("IXTERIO_PREFS", Context.MODE_PRIVATE);
		}
		if (locationHistory == null) {
			locationHistory = appContext.getSharedPreferences("location_history", Context.MODE_PRIVATE);
		}
		if (keywordHistory == null) {
			keywordHistory = appContext.getSharedPreferences("keyword_history", Context.MODE_PRIVATE);
		}
		if (locationManager == null) {
			locationManager = (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);
		}
		if (connectivityManager == null) {
			connectivityManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
	}

	/**
	 * Generate an HTTP User-Agent string customized for this application and device
	 * identifying the name and version of the application, the manufacturer, brand
	 * and model of the host device, the Android version and the display language
	 */
	public String getUserAgent() {		
		// Built once and cached in the static field, with the shape "Ixterio <versionName>
		// (<manufacturer> <brand> <model>; Android <release>:<sdk level>; <language>)".
		if (userAgent == null) {
			StringBuilder sb = new StringBuilder();
			
			String appName = "Ixterio";
			String appVersion = "";

			// If the package lookup fails, appVersion stays empty and the string begins "Ixterio "
			// with nothing after the space.
			try {
				appVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			
			sb.append(appName+" "+appVersion);
			sb.append(" (");
			sb.append(Build.MANUFACTURER + " ");
			sb.append(Build.BRAND + " ");
			sb.append(Build.MODEL + "; ");
			sb.append("Android "+Build.VERSION.RELEASE+":"+Build.VERSION.SDK_INT+"; ");
			// The language name is shown in the default locale's own wording, for example
			// "English".
			sb.append(appContext.getResources().getConfiguration().locale.getDisplayLanguage());
			sb.append(")");
			
			userAgent = sb.toString();
		}
		
		return userAgent;
	}

	/**
	 * The boxed arguments are unboxed, so callers must pass non-null values.
	 */
	public static double getDistance(Double lat1, Double longi1, Double lat2, Double longi2) {
		float distance[] = new float[1];

		// distanceBetween writes meters into distance[0]; dividing by 1609.34 gives miles, so
		// 1609.34 m returns 1.0.
		Location.distanceBetween(lat1, longi1, lat2, longi2, distance);

		// convert to miles and return
		return (distance[0] / 1609.34);
	}

	/**
	 * Reads the whole stream as UTF-8 into one String and closes the stream in every case, even
	 * when reading throws; a null stream yields "".
	 */
	public static String convertStreamToString(InputStream is) throws IOException
	{
		String the_string;
		if (is != null)
		{
			Writer writer = new StringWriter();

			char[] buffer = new char[16384];
			try
			{
				// Uses a 65535-char buffered reader while copying in 16384-char chunks until read
				// returns -1.
				Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 65535);
				int n;
				while ((n = reader.read(buffer)) != -1)
				{
					writer.write(buffer, 0, n);
				}
			} finally
			{
				is.close();
			}
			the_string = writer.toString();
		} else
		{
			// blank string if there is no stream
			the_string = "";
		}
		return the_string;
	}

	public static Bitmap getBitmap(Context context, int resId)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inScaled false the resource is decoded at its stored pixel size, with no density
		// scaling.
		options.inScaled = false;
		return BitmapFactory.decodeResource(context.getResources(), resId, options);
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height)
	{
		// The filter flag true gives smoothed scaling instead of nearest-neighbour.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Skips empty city and state; ("Austin", "TX", "78701") gives "Austin, TX 78701" and ("",
	 * "TX", "78701") gives "TX 78701". Null arguments throw, since equals is called on them.
	 */
	public static String getCityStateZip(String city, String state, String zip) {
		String ret = "";
		
		if (!city.equals("")) {
			ret += city + ", ";
		}
		if (!state.equals("")) {
			ret += state +" ";
		}
		ret += zip;		
		return ret;
	}

	/**
	 * The eight branches cover every empty/non-empty mix of the three parts, joining the non-empty
	 * ones with ", "; ("", "Austin", "TX") gives "Austin, TX".
	 */
	public static String getAddress(String address, String city, String state) {
		String ret = "";		
		// address, city and state available
		if (!address.equals("") && !city.equals("") && !state.equals("")) {
			ret = address + ", " + city + ", " + state;
		}
		// city and state, no address
		else if (address.equals("") && !city.equals("") && !state.equals("")) {
			ret = city + ", " + state;
		}
		// address and state, no city
		else if (!address.equals("") && city.equals("") && !state.equals("")) {
			ret = address + ", " + state;
		}
		// address and city, no state
		else if (!address.equals("") && !city.equals("") && state.equals("")) {
			ret = address + ", " + city;
		}
		// nothing really
		else if (address.equals("") && city.equals("") && state.equals("")) {
			ret = "";
		}
		// address only has value
		else if (!address.equals("") && city.equals("") && state.equals("")) {
			ret = address;
		}
		else if (address.equals("") && !city.equals("") && state.equals("")) {
			ret = city;
		}
		else if (address.equals("") && city.equals("") && !state.equals("")) {
			ret = state;
		}

		return ret;
	}
	
	/**
	 * Returns "" when no token has been stored.
	 */
	public String getUserAccessToken() {
		return userPrefs.getString("ACCESS_TOKEN", "");
	}
	
	/**
	 * commit writes synchronously, so the value is on disk when the method returns; its boolean
	 * result is ignored here and in the other save methods.
	 */
	public void saveToPreferences(String key, String value) {
		SharedPreferences.Editor editor = userPrefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public void saveToPreferencesInt(String key, int value) {
		SharedPreferences.Editor editor = userPrefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public void saveToPreferencesLong(String key, long value) {
		SharedPreferences.Editor editor = userPrefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	public void saveToPreferencesFloat(String key, float value) {
		SharedPreferences.Editor prefsEditor = userPrefs.edit();
		prefsEditor.putFloat(key, value);
		prefsEditor.commit();
	}

	/**
	 * The getters return "" or 0 for absent keys; a key stored under another type makes
	 * SharedPreferences throw ClassCastException.
	 */
	public String getFromPreferencesString(String key) {
		return userPrefs.getString(key, "");
	}

	public int getFromPreferencesInt(String key) {
		return userPrefs.getInt(key, 0);
	}
	
	public long getFromPreferencesLong(String key) {
		return userPrefs.getLong(key, 0);
	}

	public float getFromPreferencesFloat(String key) {
		return userPrefs.getFloat(key, 0);
	}
	
	/**
	 * History entries are keys with empty values, so adding an existing entry again changes
	 * nothing; the three special labels from string resources are never stored.
	 */
	public void addLocationToHistory(String location) {
		if (!location.equals(appContext.getString(R.string.location_history_current)) &&
			!location.equals(appContext.getString(R.string.location_history_everywhere)) &&
			!location.equals(appContext.getString(R.string.location_history_default))) {			
			locationHistory.edit().putString(location, "").commit();
		}
	}
	
	public void addKeywordToHistory(String keyword) {
		keywordHistory.edit().putString(keyword, "").commit();
	}
	
	/**
	 * Returns the key set of the getAll() map, so the entries have no defined order and callers
	 * must sort them or track recency themselves.
	 */
	public Set<String> getLocationHistory() {
		return locationHistory.getAll().keySet();
	}

	public Set<String> getKeywordHistory() {
		return keywordHistory.getAll().keySet();
	}
	
	/**
	 * Reports a fraction from 0 to 1, for example 4096/10000 = 0.4096; a null updater skips both
	 * the log and the update.
	 */
	public static void sendProgress(WebServiceAPI.ProgressUpdater progressUpdater, int sentSoFar, int totalSize) {
		if (progressUpdater != null) {				
			float progress = (float)sentSoFar/totalSize;
			SigmaLogger.d(TAG, "progress: "+sentSoFar+"/"+totalSize+" = "+progress);
			progressUpdater.setProgress(progress);
		}		
	}

	/**
	 * Send a post with a bitmap as a file and also include additional POST
	 * parameters
	 * 
	 * @param picture
	 * @param pictureFileNameNoPath
	 * @param urlServer
	 * @param additionalPost
	 * @param progressUpdater
	 * @return the server response, or a placeholder/error message
	 */
	public String multipartPostFilesNamed(Bitmap picture, String pictureFileNameNoPath, String urlServer, HashMap<String, String> additionalPost, WebServiceAPI.ProgressUpdater progressUpdater) {
		// The caller gets the server body, this placeholder when any exception occurs, or the
		// error text below for a blank URL.
		String responseString = "SERVER SAYS NOTHING";
		HttpURLConnection urlConnection = null;
		if (urlServer == null || urlServer.equals("")) {
			responseString = "ERROR: server url passed to multipartPostFiles() was blank";
		} else{
			String lineEnd = "\r\n";
			String twoHyphens = "--";
			// Each part starts with "--*****\r\n", and the body ends with "--*****--\r\n".
			String boundary = "*****";

			try {
				// ------------------ CLIENT REQUEST
				URL url = new URL(urlServer); // Create a new HTTP URL connection
				urlConnection = (HttpURLConnection) url.openConnection(); // URLConnection for Post

				// Allow Inputs & Outputs
				urlConnection.setRequestProperty("Accept-Encoding", "identity");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setUseCaches(false);

				// Begin Output Stream
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Connection", "Keep-Alive");
				urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
				// getOutputStream opens the connection, so every request property must be set
				// before this line.
				DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());

				// Now add the additional post text
				if (additionalPost != null) {
					Set<String> keys = additionalPost.keySet();
					Object[] keysArray = keys.toArray();

					// loop through all POST keys and values
					for (int i = 0; i < keysArray.length; i++) {
						// Null values are skipped entirely, with no part written for that key.
						if ((additionalPost.get(keysArray[i])) == null) {
							// skip null data
						} else {
							outputStream.writeBytes(twoHyphens + boundary + lineEnd);
							outputStream.writeBytes("Content-Disposition: form-data; name=\"" + keysArray[i] + "\"" + lineEnd);
							outputStream.writeBytes(lineEnd);
							// writeBytes sends only the low byte of each char, so keys and the
							// file name go out one byte per char, while values are encoded as
							// UTF-8.
							outputStream.write(additionalPost.get(keysArray[i]).getBytes("UTF-8"));
							outputStream.writeBytes(lineEnd);
						}
					}
				}

				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				outputStream.writeBytes("Content-Disposition: form-data; name=\"picture\";filename=\"" + pictureFileNameNoPath + "\"" + lineEnd);
				outputStream.writeBytes("Content-Type: image/jpeg" + lineEnd + lineEnd);

				// SEND FILE
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The whole JPEG, at quality 85, is built in memory before any of it is sent.
				picture.compress(Bitmap.CompressFormat.JPEG, 85, bos);
				byte[] picture_bytes = bos.toByteArray();

				// For 10000 bytes the loop writes 4096, 4096, then a last chunk cut to 1808,
				// reporting 0.4096, 0.8192 and 1.0; an empty array skips the loop and never calls
				// sendProgress.
				int bytesSent = 0, bytesOnThisTime = 1024 * 4; // 4kb at a time
				while (bytesSent < picture_bytes.length)
				{
					if (bytesSent + bytesOnThisTime >= picture_bytes.length)
					{
						bytesOnThisTime = picture_bytes.length - bytesSent;
					}
					outputStream.write(picture_bytes, bytesSent, bytesOnThisTime);
					bytesSent += bytesOnThisTime;
					sendProgress(progressUpdater, bytesSent, picture_bytes.length);
				}

				SigmaLogger.d(TAG, "Send multipart close");
				// send multipart form data necesssary after file data...
				outputStream.writeBytes(lineEnd);
				// The trailing "--" marks the closing boundary that ends the multipart body.
				outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

				// read the response, then close streams
				responseString = Utils.convertStreamToString(urlConnection.getInputStream());

				outputStream.flush();
				outputStream.close();
				urlConnection.getInputStream().close();

			} catch (Exception e) {
				// Any exception leaves responseString at its placeholder value.
				SigmaLogger.w("Send File to Server", "failed to send: " + e.getMessage());
				e.printStackTrace();
			}
			// Runs on both the success path and the failure path, releasing the connection.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		
		return responseString;
	}
	
	/**
	 * Convert UTC server time string to local time string
	 * format used is "h:mmaa | MMM d" (lower-cased time)
	 * @param utcDate
	 * @return
	 */
	public static String makeLocalTimestamp(String utcDate) {
		// Returns "" for null or unparseable input; otherwise the UTC value is shown in the
		// device's time zone, so 15:05 UTC in a zone one hour ahead becomes "4:05pm | " plus the
		// short month and day.
		String ret = "";
		if (utcDate != null) {
			Date gmt;
			try {
				gmt = utcDateFormat.parse(utcDate);
				ret = makeLocalTimestamp(gmt);
			} catch (ParseException e) {
				if (utcDate.length() == 0) {
					SigmaLogger.w(TAG, "Cannot parse Date from empty string!");
				}
				else {
					SigmaLogger.w(TAG, "Cannot parse UTC from: " + utcDate);					
				}
			}
		} else {
			SigmaLogger.w(TAG, "Cannot parse Date from null String!");
		}
		return ret;
	}
	
	public static String makeLocalTimestamp(Date localDate) {
		// Lowercasing turns "PM" into "pm".
		String timeOfDay = timeFormatter.format(localDate).toLowerCase(Locale.US);
		String dayOfMonth = dateFormatter.format(localDate);
		return timeOfDay + " | " + dayOfMonth;
	}
	
	/**
	 * The returned Date is an absolute instant parsed as UTC, or null if the text does not parse.
	 */
	public static Date convertUTCTimeToLocale(String utcDate) {
		return convertStringToDate(utcDate, utcDateFormat);		
	}
	
	/**
	 * Dates of birth are parsed in the default time zone, giving local midnight of that day.
	 */
	public static Date convertDOBStringtoDate(String date) {
		return convertStringToDate(date, dateOfBirthParser);		
	}
	
	/**
	 * Returns null on ParseException; parse reads from the start of the text and can ignore
	 * trailing characters.
	 */
	public static Date convertStringToDate(String date, SimpleDateFormat format) {
		Date ret = null;
		try {
			ret = format.parse(date);
		} catch (ParseException pe) {
			// do nothing
		}
		return ret;
	}

	private static final long SECOND_MILLIS = 1000;
	private static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;
	private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
	private static final long DAY_MILLIS = 24 * HOUR_MILLIS;
	private static final long WEEK_MILLIS = 7 * DAY_MILLIS;
	
	public static String getTimeAgo(long time) {		
	    // Values below 10^12 are treated as seconds, so 1,500,000,000 becomes 1,500,000,000,000
	    // milliseconds.
	    if (time < 1000000000000L) {
	        // if timestamp given in seconds, convert to millis
	        time *= 1000;
	    }

	    long now = System.currentTimeMillis();
	    // Future or non-positive times return null rather than a label.
	    if (time > now || time <= 0) {
	        return null;
	    }

	    // TODO: localize
	    final long diff = now - time;
	    // The buckets use integer division: 75 minutes gives "an hour ago", 3 h 40 min gives "3
	    // hours ago", 10 days gives "1 weeks ago", and 28 days or more gives the "MMM d" date.
	    if (diff < MINUTE_MILLIS) {
	        return "just now";
	    } else if (diff < 2 * MINUTE_MILLIS) {
	        return "a minute ago";
	    } else if (diff < 50 * MINUTE_MILLIS) {
	        return diff / MINUTE_MILLIS + " minutes ago";
	    } else if (diff < 90 * MINUTE_MILLIS) {
	        return "an hour ago";
	    } else if (diff < 24 * HOUR_MILLIS) {
	        return diff / HOUR_MILLIS + " hours ago";
	    } else if (diff < 48 * HOUR_MILLIS) {
	        return "yesterday";
	    } else if (diff < WEEK_MILLIS) {
	        return diff / DAY_MILLIS + " days ago";
	    } else if (diff < 4 * WEEK_MILLIS) {
	        return diff / WEEK_MILLIS + " weeks ago";
	    } else {
	    	Date timestamp = new Date(time);
	    	return dateFormatter.format(timestamp);	    	
	    }							
	}
	
	/**
	 * Needs an active network that reports both available and connected; no active network gives
	 * false.
	 */
	public boolean isNetworkAvailable() {
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Read Exif from filename and extract rotation flag, scale down toward a max
	 * of 1024 on the longer side, optionally crop to a centered square,
	 * and return a rotated bitmap, if needed
	 * @param imageFilename
	 * @param crop_squared_off
	 * @return
	 */
	public Bitmap rotateScaleBitmap(String imageFilename, boolean crop_squared_off) {
		Bitmap rotatedBitmap = null;
		
		if (imageFilename == null) {
			rotatedBitmap = null;
		}
		else {
			// ROTATE_270 falls through into the 180 case, adding 90+90+90 = 270; ROTATE_180 gives
			// 180 and ROTATE_90 gives 90; flips, normal orientation and an IOException leave 0.
			int byDegrees = 0;
	        try {
				ExifInterface exif = new ExifInterface(imageFilename);
				int exifRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
				if (exifRotation != ExifInterface.ORIENTATION_UNDEFINED) {
					switch (exifRotation) {
					case ExifInterface.ORIENTATION_ROTATE_270:
						byDegrees += 90;
					case ExifInterface.ORIENTATION_ROTATE_180:
						byDegrees += 90;
						byDegrees += 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						byDegrees += 90;
						break;
					default:
						break;
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

			final int MAX_SIZE = 1024;
			 // open image, but don't read it into memory (BitmapFactory.Options with
	        // inJustDecodeBounds = true)
	        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	        // This pass fills outWidth and outHeight without decoding pixels.
	        bitmapOptions.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(imageFilename, bitmapOptions);	        

	        // calculate reduction "factor", if applicable to try to get the max dimension to fit "MAX_SIZE"
	        int scaleFactor = 1;
	        // Uses integer division on the longer side: 4000x3000 gives 4000/1024 = 3, and the
	        // decoder may round inSampleSize down to a power of two, so the result can stay above
	        // 1024.
	        if (bitmapOptions.outHeight > bitmapOptions.outWidth)       // portrait shot
	            scaleFactor = bitmapOptions.outHeight / MAX_SIZE; // use height
	        else
	            scaleFactor = bitmapOptions.outWidth / MAX_SIZE;  // use width (or landscape)

	        // Images under 1024 on their longer side give 0, reset here to 1 (full size); a failed
	        // bounds decode gives -1/1024 = 0 and also lands here.
	        if (scaleFactor == 0) {
	            scaleFactor = 1;
	        }
	        
	        // now load the image at a reduced size (memory saving feature) via decodeFile, 
	        // which is a simple wrapper around decodeStream.
	        BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
	        scaleOptions.inSampleSize = scaleFactor;

	        Bitmap bmp = BitmapFactory.decodeFile(imageFilename, scaleOptions);
	                
			if (crop_squared_off && bmp != null) {		
				// everything in this block is based on the square-off picture result
				int bmpWidth = bmp.getWidth();
				int bmpHeight = bmp.getHeight();
	
				if (bmpWidth != bmpHeight) {					
					// case for portrait
					if (bmpWidth < bmpHeight) {
						// Portrait case: 768x1024 is cut at y = (1024-768)/2 = 128 to a 768x768
						// square.
						bmp = Bitmap.createBitmap(bmp, 0, (bmpHeight - bmpWidth) / 2, bmpWidth, bmpWidth);
					}
	
					// case for landscape, crop a centered square of the height
					else {
						// Landscape case: the swap makes bmpWidth the height, so 1333x1000 is cut
						// at x = (1333-1000)/2 = 166 to 1000x1000.
						int originalWidth = bmpWidth;
						bmpWidth = bmpHeight;
						bmpHeight = originalWidth;					
						bmp = Bitmap.createBitmap(bmp, (originalWidth - bmpWidth) / 2, 0, bmpWidth, bmpWidth);
					}
				}
			}
		 
			// Rotation uses a filtered copy; when decoding failed, bmp is null and the method
			// returns null.
			if (bmp != null && byDegrees != 0) {
				Matrix matrix = new Matrix();
	            matrix.postRotate(byDegrees);
	            rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	            
	            if (rotatedBitmap != null) {
	            	SigmaLogger.i(TAG, String.format("Bitmap (rotated): %dx%d", rotatedBitmap.getWidth(), rotatedBitmap.getHeight()));
	            }	       
	        }		
	        else if (bmp != null) {
				SigmaLogger.i(TAG, String.format("Bitmap (un-rotated): %dx%d", bmp.getWidth(), bmp.getHeight()));
				return bmp;
	        }
		}
		
        return rotatedBitmap;
	}
}
