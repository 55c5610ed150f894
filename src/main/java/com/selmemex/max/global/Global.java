package com.selmemex.max.global;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Formats and wheel entries shared by the pages, and the name the band advertises.
 */
public class Global {
	/** Prefix of the advertised name of the band. */
	public static final String DEVICE_NAME = "MAX";

	/** An hour of history, as stored and as sent to the account server. */
	public static final SimpleDateFormat sdf_3 = new SimpleDateFormat("yyyy-MM-dd HH", Locale.US);

	/** Two-digit hour or minute. */
	public static final DecimalFormat df_1 = new DecimalFormat("00");

	/** Height and weight as whole numbers, the form the profile page parses back. */
	public static final DecimalFormat df_1_1 = new DecimalFormat("0");

	/** The day's hours, 00 to 23. */
	public static final String[] ARRAY_HOUR_23 = twoDigits(0, 24);

	/** End hours, 01 to 24. */
	public static final String[] ARRAY_HOUR_24 = twoDigits(1, 24);

	/** Minutes, 00 to 59. */
	public static final String[] ARRAY_MINUTE_ONE = twoDigits(0, 60);

	/** Languages of the band, in the order of its language codes. */
	public static final String[] ARRAY_LANGUAGE = { "English", "中文" };

	/** Reminder intervals. */
	public static final String[] ARRAY_DURATION = { "30mins", "60mins", "90mins", "120mins" };

	/**
	 * Returns count two-digit texts from first onward: twoDigits(1, 24) gives 01 to 24. Static
	 * fields initialise top to bottom, so df_1 must stay above the arrays that call this.
	 */
	private static String[] twoDigits(int first, int count) {
		String[] array = new String[count];
		for (int i = 0; i < count; i++) {
			array[i] = df_1.format(first + i);
		}
		return array;
	}
}
