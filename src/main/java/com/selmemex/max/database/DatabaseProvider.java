/*
 * Wraps one SQLite file of five tables behind static methods, grouped by table. Every call goes
 * through getDatabase, which builds one shared helper on first use and hands out its writable
 * database. Each table follows one pattern: a private method copies a bean into ContentValues for
 * both insert and update, and a query method walks a cursor back into beans and closes it before
 * returning. Goal, reminder and remind rows are keyed by profile ID alone, so a profile has at
 * most one of each, while history_hour is keyed by profile and hour.
 */
package com.selmemex.max.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selmemex.max.been.Goal;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Profile;
import com.selmemex.max.been.Remind;
import com.selmemex.max.been.Reminder;
import com.selmemex.max.global.Global;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The app's SQLite store: profiles, and per profile its goal, hourly history (one row per hour,
 * dated in Global.sdf_3's form), reminder and call/SMS remind switches.
 */
public class DatabaseProvider {
	/**
	 * Name of the file that SQLiteOpenHelper opens in the app's database directory; changing it
	 * starts an empty store.
	 */
	private static final String DATABASE_NAME = "wristband.db";
	/**
	 * SQLiteOpenHelper compares this with the version saved in the file and calls onUpgrade when
	 * this one is higher.
	 */
	private static final int DATABASE_VERSION = 1;
	private static DatabaseHelper databaseHelper = null;
	private static Context databaseContext = null;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Profile names are UNIQUE, so profiles are looked up and updated by name, and a
			// second insert of the same name adds no row.
			db.execSQL("CREATE TABLE profile (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, "
					+ "gender INTEGER, language TEXT, height REAL, weight REAL, datetime_begin INTEGER, "
					+ "datetime_end INTEGER)");
			// profile_id alone is the key, so a profile has at most one goal; insertGoal for a
			// profile that already has one adds nothing, and updateGoal must be used instead.
			db.execSQL("CREATE TABLE goal (profile_id INTEGER PRIMARY KEY, step INTEGER, burn REAL, sleep REAL)");
			// Dates are zero-padded "yyyy-MM-dd HH" text, so sorting and comparing them as strings
			// follows time order, which the range queries and deletes rely on; the two-column key
			// allows one row per profile and hour.
			db.execSQL("CREATE TABLE history_hour (profile_id INTEGER, date TEXT, step INTEGER, burn REAL, "
					+ "sleep_grade INTEGER, PRIMARY KEY (profile_id, date))");
			db.execSQL("CREATE TABLE reminder (profile_id INTEGER PRIMARY KEY, state INTEGER, begin_hour TEXT, "
					+ "end_hour TEXT, interval TEXT, monday INTEGER, tuesday INTEGER, wednesday INTEGER, "
					+ "thursday INTEGER, friday INTEGER, saturday INTEGER, sunday INTEGER)");
			db.execSQL("CREATE TABLE remind (profile_id INTEGER PRIMARY KEY, call_state INTEGER, sms_state INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * Synchronized so that threads calling at once create at most one helper; the helper is
	 * rebuilt only when the application context differs by reference from the one kept. The
	 * database returned is the helper's open instance, and no caller here closes it.
	 */
	private static synchronized SQLiteDatabase getDatabase(Context context) {
		// one helper per application, shared by the UI and the background tasks
		if (databaseHelper == null || databaseContext != context.getApplicationContext()) {
			databaseContext = context.getApplicationContext();
			databaseHelper = new DatabaseHelper(databaseContext);
		}
		return databaseHelper.getWritableDatabase();
	}

	/************************************************************
	 * 					profile
	 ************************************************************/
	public static Profile queryProfile(Context context, String name) {
		// Returns the first match in _id order, or null when no profile has this name; the UNIQUE
		// constraint allows at most one match.
		List<Profile> profiles = queryProfiles(context, "name = ?", new String[] { name });
		return profiles.isEmpty() ? null : profiles.get(0);
	}

	public static List<Profile> queryProfile(Context context) {
		// A null selection reads every profile, oldest ID first, and gives an empty list when
		// there are none.
		return queryProfiles(context, null, null);
	}

	private static List<Profile> queryProfiles(Context context, String selection, String[] args) {
		List<Profile> profiles = new ArrayList<Profile>();
		// A null column list reads all columns, which the getColumnIndexOrThrow calls below need;
		// a missing column throws IllegalArgumentException.
		Cursor cursor = getDatabase(context).query("profile", null, selection, args, null, null, "_id");
		while (cursor.moveToNext()) {
			Profile profile = new Profile();
			profile.setID(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			profile.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
			profile.setGender(cursor.getInt(cursor.getColumnIndexOrThrow("gender")));
			profile.setLanguage(cursor.getString(cursor.getColumnIndexOrThrow("language")));
			profile.setHeight(cursor.getDouble(cursor.getColumnIndexOrThrow("height")));
			profile.setWeight(cursor.getDouble(cursor.getColumnIndexOrThrow("weight")));
			profile.setDatetimeBegin(cursor.getInt(cursor.getColumnIndexOrThrow("datetime_begin")));
			profile.setDatetimeEnd(cursor.getInt(cursor.getColumnIndexOrThrow("datetime_end")));
			profiles.add(profile);
		}
		cursor.close();
		return profiles;
	}

	/**
	 * _id is left out, so the database assigns it on insert and an update never changes it.
	 */
	private static ContentValues profileValues(Profile profile) {
		ContentValues values = new ContentValues();
		values.put("name", profile.getName());
		values.put("gender", profile.getGender());
		values.put("language", profile.getLanguage());
		values.put("height", profile.getHeight());
		values.put("weight", profile.getWeight());
		values.put("datetime_begin", profile.getDatetimeBegin());
		values.put("datetime_end", profile.getDatetimeEnd());
		return values;
	}

	/**
	 * SQLiteDatabase.insert returns -1 instead of throwing when a constraint fails, such as a
	 * duplicate name, and that result does not reach the caller.
	 */
	public static void insertProfile(Context context, Profile profile) {
		getDatabase(context).insert("profile", null, profileValues(profile));
	}

	/**
	 * Selects the row by its old name, so the same call can rename the profile to
	 * profile.getName(); when no row matches, nothing changes.
	 */
	public static void updateProfile(Context context, String name, Profile profile) {
		getDatabase(context).update("profile", profileValues(profile), "name = ?", new String[] { name });
	}

	/************************************************************
	 * 					goal
	 ************************************************************/
	public static Goal queryGoal(Context context, int profileID) {
		// Stays null, not a default Goal, when the profile has no row; a new Goal holds the
		// defaults a caller can fall back on.
		Goal goal = null;
		Cursor cursor = getDatabase(context).query("goal", null, "profile_id = ?",
				new String[] { String.valueOf(profileID) }, null, null, null);
		if (cursor.moveToFirst()) {
			goal = new Goal();
			goal.setStep(cursor.getInt(cursor.getColumnIndexOrThrow("step")));
			goal.setBurn(cursor.getDouble(cursor.getColumnIndexOrThrow("burn")));
			goal.setSleep(cursor.getDouble(cursor.getColumnIndexOrThrow("sleep")));
		}
		cursor.close();
		return goal;
	}

	private static ContentValues goalValues(int profileID, Goal goal) {
		ContentValues values = new ContentValues();
		// profile_id is written on update as well, setting the key to the same value the row is
		// matched on.
		values.put("profile_id", profileID);
		values.put("step", goal.getStep());
		values.put("burn", goal.getBurn());
		values.put("sleep", goal.getSleep());
		return values;
	}

	public static void insertGoal(Context context, int profileID, Goal goal) {
		getDatabase(context).insert("goal", null, goalValues(profileID, goal));
	}

	/**
	 * When the profile has no goal row, the update matches nothing and no row is created;
	 * insertGoal must make the first one.
	 */
	public static void updateGoal(Context context, int profileID, Goal goal) {
		getDatabase(context).update("goal", goalValues(profileID, goal), "profile_id = ?",
				new String[] { String.valueOf(profileID) });
	}

	/************************************************************
	 * 					history
	 ************************************************************/
	public static HistoryHour queryHistoryHour(Context context, int profileID, Calendar hour) {
		// Global.sdf_3 drops minutes and seconds, so any time within an hour finds that hour's
		// row.
		List<HistoryHour> list = queryHistory(context, "profile_id = ? AND date = ?",
				new String[] { String.valueOf(profileID), Global.sdf_3.format(hour.getTime()) });
		return list.isEmpty() ? null : list.get(0);
	}

	/** The hours from from (included) to to (excluded), oldest first. */
	public static List<HistoryHour> queryHistoryHour(Context context, int profileID, Calendar from, Calendar to) {
		// Works because the date text has a fixed width: the range from one midnight to the next
		// matches the day's rows 00 through 23 and leaves out the next day's 00 row.
		return queryHistory(context, "profile_id = ? AND date >= ? AND date < ?", new String[] {
				String.valueOf(profileID), Global.sdf_3.format(from.getTime()), Global.sdf_3.format(to.getTime()) });
	}

	private static List<HistoryHour> queryHistory(Context context, String selection, String[] args) {
		List<HistoryHour> list = new ArrayList<HistoryHour>();
		// Sorting by the date text is time order, so the lists come oldest first.
		Cursor cursor = getDatabase(context).query("history_hour", null, selection, args, null, null, "date");
		while (cursor.moveToNext()) {
			HistoryHour historyHour = new HistoryHour();
			// Starts as the current time; if the stored text does not parse, the hour keeps that
			// value and the row is still added.
			Calendar date = Calendar.getInstance();
			try {
				date.setTime(new SimpleDateFormat("yyyy-MM-dd HH", Locale.US).parse(
						cursor.getString(cursor.getColumnIndexOrThrow("date"))));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			historyHour.setDate(date);
			historyHour.setStep(cursor.getInt(cursor.getColumnIndexOrThrow("step")));
			historyHour.setBurn(cursor.getDouble(cursor.getColumnIndexOrThrow("burn")));
			historyHour.setSleepGrade(cursor.getInt(cursor.getColumnIndexOrThrow("sleep_grade")));
			list.add(historyHour);
		}
		cursor.close();
		return list;
	}

	private static ContentValues historyValues(int profileID, HistoryHour historyHour) {
		ContentValues values = new ContentValues();
		values.put("profile_id", profileID);
		// The format drops minutes and seconds, so values made from times within the same hour
		// share one key.
		values.put("date", Global.sdf_3.format(historyHour.getDate().getTime()));
		values.put("step", historyHour.getStep());
		values.put("burn", historyHour.getBurn());
		values.put("sleep_grade", historyHour.getSleepGrade());
		return values;
	}

	/**
	 * Inserting an hour the profile already has breaks the key, and insert returns -1 without
	 * throwing, so existing hours have to go through updateHistoryHour.
	 */
	public static void insertHistoryHour(Context context, int profileID, HistoryHour historyHour) {
		getDatabase(context).insert("history_hour", null, historyValues(profileID, historyHour));
	}

	public static void updateHistoryHour(Context context, int profileID, HistoryHour historyHour) {
		getDatabase(context).update("history_hour", historyValues(profileID, historyHour),
				"profile_id = ? AND date = ?", new String[] { String.valueOf(profileID),
						Global.sdf_3.format(historyHour.getDate().getTime()) });
	}

	/** Deletes the profile's hours of the day of day. */
	public static void deleteADayHistoryHour(Context context, int profileID, Calendar day) {
		// The day part of the date text: the first ten characters of each stored "yyyy-MM-dd HH"
		// value, which substr(date, 1, 10) cuts out, since SQL substr counts from 1.
		String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
		getDatabase(context).delete("history_hour", "profile_id = ? AND substr(date, 1, 10) = ?",
				new String[] { String.valueOf(profileID), date });
	}

	public static void deleteHistoryDate(Context context, int profileID, Calendar day) {
		deleteADayHistoryHour(context, profileID, day);
	}

	/** Deletes every profile's hours that begin after the hour of now. */
	public static void deleteHistoryAfterNow(Context context, Calendar now) {
		// Compares against the text of the current hour, so the row for now's hour stays and only
		// later hours of every profile are removed; at 14:35 the "14" row is kept and the "15" row
		// goes.
		getDatabase(context).delete("history_hour", "date > ?",
				new String[] { Global.sdf_3.format(now.getTime()) });
	}

	/************************************************************
	 * 					reminder
	 ************************************************************/
	private static final String[] REMINDER_DAYS = { "monday", "tuesday", "wednesday", "thursday", "friday",
			"saturday", "sunday" };

	public static Reminder queryReminder(Context context, int profileID) {
		Reminder reminder = null;
		Cursor cursor = getDatabase(context).query("reminder", null, "profile_id = ?",
				new String[] { String.valueOf(profileID) }, null, null, null);
		if (cursor.moveToFirst()) {
			reminder = new Reminder();
			reminder.setState(cursor.getInt(cursor.getColumnIndexOrThrow("state")));
			reminder.setBegin_hour(cursor.getString(cursor.getColumnIndexOrThrow("begin_hour")));
			reminder.setEnd_hour(cursor.getString(cursor.getColumnIndexOrThrow("end_hour")));
			reminder.setInterval(cursor.getString(cursor.getColumnIndexOrThrow("interval")));
			// Reads the weekday columns in REMINDER_DAYS order, so index 0 is Monday and index 6
			// is Sunday; the setter calls below depend on that order.
			int[] days = new int[REMINDER_DAYS.length];
			for (int i = 0; i < days.length; i++) {
				days[i] = cursor.getInt(cursor.getColumnIndexOrThrow(REMINDER_DAYS[i]));
			}
			reminder.setMonday(days[0]);
			reminder.setTuesday(days[1]);
			reminder.setWednesday(days[2]);
			reminder.setThursday(days[3]);
			reminder.setFriday(days[4]);
			reminder.setSaturday(days[5]);
			reminder.setSunday(days[6]);
		}
		cursor.close();
		return reminder;
	}

	private static ContentValues reminderValues(int profileID, Reminder reminder) {
		ContentValues values = new ContentValues();
		values.put("profile_id", profileID);
		values.put("state", reminder.getState());
		values.put("begin_hour", reminder.getBegin_hour());
		values.put("end_hour", reminder.getEnd_hour());
		values.put("interval", reminder.getInterval());
		// Listed in the same order as REMINDER_DAYS so that each getter is paired with its column
		// name; adding a day means changing both lists.
		int[] days = { reminder.getMonday(), reminder.getTuesday(), reminder.getWednesday(), reminder.getThursday(),
				reminder.getFriday(), reminder.getSaturday(), reminder.getSunday() };
		for (int i = 0; i < days.length; i++) {
			values.put(REMINDER_DAYS[i], days[i]);
		}
		return values;
	}

	public static void insertReminder(Context context, int profileID, Reminder reminder) {
		getDatabase(context).insert("reminder", null, reminderValues(profileID, reminder));
	}

	public static void updateReminder(Context context, int profileID, Reminder reminder) {
		getDatabase(context).update("reminder", reminderValues(profileID, reminder), "profile_id = ?",
				new String[] { String.valueOf(profileID) });
	}

	/************************************************************
	 * 					remind function
	 ************************************************************/
	public static Remind queryRemind(Context context, int profileID) {
		// Stays null when the profile has no row, so the caller must supply its own starting
		// switches.
		Remind remind = null;
		Cursor cursor = getDatabase(context).query("remind", null, "profile_id = ?",
				new String[] { String.valueOf(profileID) }, null, null, null);
		if (cursor.moveToFirst()) {
			remind = new Remind();
			remind.setCallRemindState(cursor.getInt(cursor.getColumnIndexOrThrow("call_state")));
			remind.setSMSRemindState(cursor.getInt(cursor.getColumnIndexOrThrow("sms_state")));
		}
		cursor.close();
		return remind;
	}

	private static ContentValues remindValues(int profileID, Remind remind) {
		ContentValues values = new ContentValues();
		values.put("profile_id", profileID);
		values.put("call_state", remind.getCallRemindState());
		values.put("sms_state", remind.getSMSRemindState());
		return values;
	}

	public static void insertRemind(Context context, int profileID, Remind remind) {
		getDatabase(context).insert("remind", null, remindValues(profileID, remind));
	}

	/**
	 * Changes nothing when the profile has no row yet, so the first save has to go through
	 * insertRemind.
	 */
	public static void updateRemind(Context context, int profileID, Remind remind) {
		getDatabase(context).update("remind", remindValues(profileID, remind), "profile_id = ?",
				new String[] { String.valueOf(profileID) });
	}
}
