package com.selmemex.max.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Profile;
import com.selmemex.max.database.DatabaseProvider;

import java.util.List;

/**
 * Derives kcal from steps, using the profile in use.
 */
public class CalculateHelper {

	/** The profile in use: the one named by the KEY_PROFILE_NAME setting, or null. */
	public static Profile getProfileInUse(Context context) {
		// Falls back to the name NAME when none is set. Unless a profile has that name, the result
		// is null.
		SharedPreferences preferences = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		return DatabaseProvider.queryProfile(context, preferences.getString("KEY_PROFILE_NAME", "NAME"));
	}

	/** The profile's height in cm; 175, the default that registering sends, when it has none. */
	public static double getHeight(Profile profile) {
		return profile != null && profile.getHeight() > 0 ? profile.getHeight() : 175;
	}

	/** The profile's weight in kg; 70, the default that registering sends, when it has none. */
	public static double getWeight(Profile profile) {
		return profile != null && profile.getWeight() > 0 ? profile.getWeight() : 70;
	}

	/**
	 * Sets each hour's kcal from its steps: the stride is 0.415 of the height of the profile in
	 * use, and walking burns 1.036 kcal per kg and km.
	 */
	public static List<HistoryHour> calculateAllBurn(Context context, List<HistoryHour> historyHourList) {
		Profile profile = getProfileInUse(context);
		double height = getHeight(profile), weight = getWeight(profile);
		for (HistoryHour historyHour : historyHourList) {
			// Converts steps times stride in cm to km by dividing by 100000.
			double distanceKm = historyHour.getStep() * height * 0.415 / 100000;
			// Rounded to one decimal, overwriting any burn already set. Example: 1000 steps at 175
			// cm gives 0.72625 km, and at 70 kg that is 52.7 kcal.
			historyHour.setBurn(Math.round(weight * distanceKm * 1.036 * 10) / 10.0);
		}
		return historyHourList;
	}
}
