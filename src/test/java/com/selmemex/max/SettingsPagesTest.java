/*
 * Drives the profile and reminder pages through their real views. Each test starts MainActivity on
 * the settings tab, opens a page by clicking its row in the settings fragment, works the controls
 * through small helpers that click and then idle the looper, saves, and checks both the database
 * rows and the values shown when the page is opened again. The wheel helpers turn wheels by index,
 * so the stored value is whatever entry sits at that index.
 */
package com.selmemex.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.selmemex.bsport.R;
import com.selmemex.max.been.Profile;
import com.selmemex.max.been.Reminder;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.splash.BluetoothActivity;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile and reminder pages, driven as a user does: settings tab, list row, controls, save. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest extends PhoneTest {
	private MainActivity main;

	@Before
	public void openSettingsTab() {
		Intent intent = new Intent().putExtra("KEY_IS_NEW_START_UP", false);
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		// Idling after the tab click commits the fragment change, so open can find the settings
		// fragment by its tag.
		main.findViewById(R.id.radio_settings).performClick();
		idle();
	}

	@Test
	public void profileIsSavedThroughItsControlsAndShownAgain() {
		View p = open(R.id.layout_profile, "FRAGMENT_SETTINGS_PROFILE");
		click(p, R.id.layout_name);
		// The dialog helper fills the latest alert dialog, so the name dialog must have been
		// opened just before.
		dialog("Ann");
		click(p, R.id.layout_password);
		dialog("secret7");
		// Seven characters typed, seven stars shown.
		assertEquals("*******", text(p, R.id.text_password));
		click(p, R.id.layout_language);
		((WheelView) p.findViewById(R.id.wheel_wheel)).setCurrentItem(1);
		click(p, R.id.button_one_wheel_commit);
		// The woman button is stored as gender 0.
		click(p, R.id.radio_woman);
		edit(p, R.id.edit_height, "180");
		edit(p, R.id.edit_weight, "65");
		// Only the hour is kept: 8:30 is saved as 8 and shown again as 08:00.
		time(p, R.id.text_date_time_begin, 8, 30);
		time(p, R.id.text_date_time_end, 19, 0);// 24-hour list: "20"
		click(p, R.id.button_save);
		assertTrue(ShadowToast.showedToast(main.getString(R.string.Save_succeeded)));
		// The profile is looked up by the name just entered.
		Profile saved = DatabaseProvider.queryProfile(main, "Ann");
		assertEquals(0, saved.getGender());
		assertEquals("中文", saved.getLanguage());
		assertEquals(180.0, saved.getHeight(), 0);
		assertEquals(65.0, saved.getWeight(), 0);
		assertEquals(8, saved.getDatetimeBegin());
		assertEquals(20, saved.getDatetimeEnd());

		// Reopening from the settings list rebuilds the page from the stored profile.
		p = open(R.id.layout_profile, "FRAGMENT_SETTINGS_PROFILE");
		assertEquals("Ann", text(p, R.id.text_name));
		assertEquals("中文", text(p, R.id.text_language));
		assertTrue(((CompoundButton) p.findViewById(R.id.radio_woman)).isChecked());
		assertEquals("180", text(p, R.id.edit_height));
		assertEquals("65", text(p, R.id.edit_weight));
		assertEquals("08:00", text(p, R.id.text_date_time_begin));
		assertEquals("20:00", text(p, R.id.text_date_time_end));
		edit(p, R.id.edit_weight, "66");
		click(p, R.id.button_save);
		// Saving under the same name updates the row: the weight changes and there is still one
		// profile.
		assertEquals(66.0, DatabaseProvider.queryProfile(main, "Ann").getWeight(), 0);
		assertEquals(1, DatabaseProvider.queryProfile(main).size());
	}

	@Test
	public void profileRefusesBadInputWithItsMessages() {
		View p = open(R.id.layout_profile, "FRAGMENT_SETTINGS_PROFILE");
		click(p, R.id.layout_name);
		// An empty name is refused, and the label keeps its default text.
		dialog("");
		assertToast(R.string.name_can_not_be_empty);
		assertEquals(main.getString(R.string.NAME), text(p, R.id.text_name));
		click(p, R.id.layout_password);
		// Five characters are refused, while the seven above were accepted.
		dialog("abc12");
		assertToast(R.string.The_password_characters);
		assertEquals(main.getString(R.string.Password), text(p, R.id.text_password));

		// 301 fails on height; after 300 the next save fails on weight instead, so 300 passes the
		// height check.
		edit(p, R.id.edit_height, "301");
		click(p, R.id.button_save);
		assertToast(R.string.Profile_save_fail_height);
		edit(p, R.id.edit_height, "300");
		edit(p, R.id.edit_weight, "301");
		click(p, R.id.button_save);
		assertToast(R.string.Profile_save_fail_weight);
		edit(p, R.id.edit_weight, "70");
		time(p, R.id.text_date_time_begin, 20, 0);
		time(p, R.id.text_date_time_end, 19, 0);// "20": not after the begin
		click(p, R.id.button_save);
		assertToast(R.string.Profile_save_fail_datetime);
		// None of the refused saves wrote a profile.
		assertTrue(DatabaseProvider.queryProfile(main).isEmpty());
	}

	@Test
	public void reminderIsSavedShownAgainAndChecked() {
		View r = open(R.id.layout_reminder, "FRAGMENT_SETTINGS_REMINDER");
		// Turning the switch on is stored as state 0, and the page shows it checked again below.
		click(r, R.id.button_reminder_switch);
		time(r, R.id.text_time_begin, 9, 0);
		time(r, R.id.text_time_end, 18, 0);
		click(r, R.id.text_interval);
		((WheelView) r.findViewById(R.id.wheel_wheel)).setCurrentItem(1);
		click(r, R.id.button_one_wheel_commit);
		// The clicked days, Monday and Friday, are stored as 0 while the untouched Tuesday stays
		// 1, and Monday shows checked on reopening.
		click(r, R.id.button_mon);
		click(r, R.id.button_fri);
		click(r, R.id.button_save);
		assertToast(R.string.Save_succeeded);
		// The reminder row is keyed by the current profile id.
		int id = BluetoothActivity.initProfileID(main);
		Reminder saved = DatabaseProvider.queryReminder(main, id);
		assertEquals(0, saved.getState());
		// Hours are stored as two-digit strings, so 9 becomes "09".
		assertEquals("09", saved.getBegin_hour());
		assertEquals("18", saved.getEnd_hour());
		assertEquals("60", saved.getInterval());
		assertEquals(0, saved.getMonday());
		assertEquals(1, saved.getTuesday());
		assertEquals(0, saved.getFriday());

		click(r, R.id.button_back);
		r = open(R.id.layout_reminder, "FRAGMENT_SETTINGS_REMINDER");
		assertTrue(((CompoundButton) r.findViewById(R.id.button_reminder_switch)).isChecked());
		assertEquals("09:00", text(r, R.id.text_time_begin));
		assertEquals("18:00", text(r, R.id.text_time_end));
		assertEquals("60mins", text(r, R.id.text_interval));
		assertTrue(((CompoundButton) r.findViewById(R.id.button_mon)).isChecked());
		assertFalse(((CompoundButton) r.findViewById(R.id.button_tue)).isChecked());

		// An end equal to the 9:00 begin is refused and the stored end stays "18"; 21 is then
		// accepted.
		time(r, R.id.text_time_end, 9, 0);
		click(r, R.id.button_save);
		assertToast(R.string.Reminder_save_fail);
		assertEquals("18", DatabaseProvider.queryReminder(main, id).getEnd_hour());
		time(r, R.id.text_time_end, 21, 0);
		click(r, R.id.button_save);
		assertEquals("21", DatabaseProvider.queryReminder(main, id).getEnd_hour());
	}

	private View open(int row, String tag) {
		// The click idles the looper, so the page fragment is attached before it is looked up by
		// its tag.
		click(main.getFragmentManager().findFragmentByTag("FRAGMENT_SETTINGS").getView(), row);
		return main.getFragmentManager().findFragmentByTag(tag).getView();
	}

	/** Taps a time, turns the wheels to the hour and minute entries, commits. */
	private static void time(View page, int id, int hour, int minute) {
		click(page, id);
		((WheelView) page.findViewById(R.id.wheel_hour)).setCurrentItem(hour);
		((WheelView) page.findViewById(R.id.wheel_minute)).setCurrentItem(minute);
		// The commit button lives in the same page view as the wheels.
		click(page, R.id.button_two_wheel_commit);
	}

	/** Types into the open dialog and presses its OK. */
	private static void dialog(String input) {
		// Only the most recent dialog is reached, so the caller must have just opened it.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(input);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Idling after each click lets handlers and fragment changes finish before the next lookup.
	 */
	private static void click(View page, int id) {
		page.findViewById(id).performClick();
		idle();
	}

	private static void edit(View page, int id, String value) {
		((EditText) page.findViewById(id)).setText(value);
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private void assertToast(int id) {
		// Only the latest toast is compared, so an earlier toast with the same text does not
		// count.
		assertEquals(main.getString(id), ShadowToast.getTextOfLatestToast());
	}

}
