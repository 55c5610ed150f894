/*
 * Builds new Calendar values around a day without changing the caller's.
 */
package com.selmemex.max.helper;

import java.util.Calendar;

public class CalendarHelper {

	/** Today at 00:00. */
	public static Calendar getToday() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return today;
	}

	/** {seven days before day, the day after day}. */
	public static Calendar[] getLastWeekToTomorrow(Calendar day) {
		// Clones so that day itself is not changed; for day 10 of a month the result is day 3 and
		// day 11, at day's time of day.
		Calendar lastWeek = (Calendar) day.clone();
		lastWeek.add(Calendar.DAY_OF_MONTH, -7);
		Calendar tomorrow = (Calendar) day.clone();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		return new Calendar[] { lastWeek, tomorrow };
	}
}
