/*
 * Sends user details and screen events to FlurryAgent: setUserDemographics reports the user id,
 * gender and age, and viewCategory logs a category view with its id and name.
 */
package com.ixterio.service.flurry;

import com.flurry.android.Constants;
import com.flurry.android.FlurryAgent;
import com.ixterio.IxterioApp;
import com.ixterio.model.APIUser;
import com.ixterio.tools.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's analytics events, through FlurryAgent.
 */
public class FlurryEvent {
	/**
	 * Reports the signed-in user's id, and with a user their gender and age; null when only a
	 * stored token is known.
	 */
	public static void setUserDemographics(APIUser user) {
		// Without a user object, only the id saved in preferences under "user_id" is reported.
		if (user == null) {
			FlurryAgent.setUserId(String.valueOf(IxterioApp.utils.getFromPreferencesInt("user_id")));
			return;
		}
		FlurryAgent.setUserId(String.valueOf(user.getID()));
		String gender = user.getGender();
		// Gender values other than m, male, f and female leave the gender unreported.
		if (gender.equalsIgnoreCase("m") || gender.equalsIgnoreCase("male")) {
			FlurryAgent.setGender(Constants.MALE);
		} else if (gender.equalsIgnoreCase("f") || gender.equalsIgnoreCase("female")) {
			FlurryAgent.setGender(Constants.FEMALE);
		}
		Date dob = Utils.convertDOBStringtoDate(user.getDOB());
		if (dob != null) {
			Calendar born = Calendar.getInstance();
			born.setTime(dob);
			Calendar now = Calendar.getInstance();
			// Worked example: born 1990 on day 200 and now 2020 on day 150 gives 30, and the
			// earlier day of the year lowers it to 29.
			int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
			if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) {
				age--;
			}
			FlurryAgent.setAge(age);
		}
	}

	/**
	 * Logs "View Category" with the id as text and the name as given.
	 */
	public static void viewCategory(long id, String name) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("id", String.valueOf(id));
		parameters.put("name", name);
		FlurryAgent.logEvent("View Category", parameters);
	}
}
