package com.selmemex.max.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Profile;
import com.selmemex.max.database.DatabaseProvider;

import java.util.List;

public class CalculateHelper {

	/**
	 * Sets each hour's kcal from its steps: the stride is 0.415 of the height of the profile in
	 * use, and walking burns 1.036 kcal per kg and km. A profile without height or weight counts
	 * as 175 cm and 70 kg, the defaults that registering sends.
	 */
	public static List<HistoryHour> calculateAllBurn(Context context, List<HistoryHour> historyHourList) {
		SharedPreferences preferences = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		Profile profile = DatabaseProvider.queryProfile(context,
				preferences.getString("KEY_PROFILE_NAME", "NAME"));
		double height = 175, weight = 70;
		if (profile != null && profile.getHeight() > 0) {
			height = profile.getHeight();
		}
		if (profile != null && profile.getWeight() > 0) {
			weight = profile.getWeight();
		}
		for (HistoryHour historyHour : historyHourList) {
			double distanceKm = historyHour.getStep() * height * 0.415 / 100000;
			historyHour.setBurn(Math.round(weight * distanceKm * 1.036 * 10) / 10.0);
		}
		return historyHourList;
	}
}
