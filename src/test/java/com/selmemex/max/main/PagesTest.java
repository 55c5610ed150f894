/*
 * Drives MainActivity under Robolectric the way a user taps it. Pages are found by fragment tag
 * and views inside them by id, and each click is followed by idle() so queued work runs before the
 * next assertion. Hour records are written through BluetoothActivity.saveHistoryHour under the
 * current profile id before the activity starts, then read back as text on the Progress and
 * Activity pages or as chart bar heights. Tests that need a wristband start MainActivity first,
 * then link a Band through the shared service, and check both what was stored and what the Band
 * received.
 */
package com.selmemex.max.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmemex.bsport.R;
import com.selmemex.max.PhoneTest;
import com.selmemex.host.Band;
import com.selmemex.host.MediaStoreProvider;
import com.selmemex.max.been.Goal;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Remind;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.CalendarHelper;
import com.selmemex.max.splash.BluetoothActivity;
import com.selmemex.wristband.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.SendMessageToWX;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The Progress and Activity tabs and the settings pages, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest extends PhoneTest {
	/**
	 * Set by start(), and every page and view helper reads from it, so start() must run before any
	 * of them.
	 */
	MainActivity main;
	/**
	 * Set only by connectBand(); tests that check what reached the wristband read its recorded
	 * fields.
	 */
	Band band;

	/** The band near the phone, linked. */
	void connectBand() {
		// Its address is the one passed to service.connect next, and -58 is the signal it starts
		// with, which the lost-mode test expects to show as the high-signal image.
		band = new Band("C0:FF:EE:00:00:02", "-02", -58);
		service.connect(band.address, false);
		// Lets queued work from the connect finish before the test goes on.
		idle();
	}

	/**
	 * Runs the activity through create, start and resume, keeps it in main and drains pending
	 * work, so the first page is attached before any tag lookup.
	 */
	MainActivity start(Intent intent) {
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return main;
	}

	/**
	 * Returns null when no fragment with that tag is in the manager, as after a page has been
	 * removed.
	 */
	Fragment page(String tag) {
		return main.getFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Throws if the page is missing or has no view yet, so it must only be used on a page that is
	 * attached.
	 */
	View view(String tag, int id) {
		return page(tag).getView().findViewById(id);
	}

	String text(String tag, int id) {
		return ((TextView) view(tag, id)).getText().toString();
	}

	void click(String tag, int id) {
		view(tag, id).performClick();
		idle();
	}

	/**
	 * True only when the fragment exists and is visible, so a page that is added but hidden counts
	 * as not shown.
	 */
	boolean shown(String tag) {
		return page(tag) != null && page(tag).isVisible();
	}

	/** Opens a settings page from the settings list. */
	void open(int row) {
		((CompoundButton) main.findViewById(R.id.radio_settings)).setChecked(true);
		// Idling after the radio switch lets the settings fragment attach before its row is looked
		// up by tag.
		idle();
		click("FRAGMENT_SETTINGS", row);
	}

	/**
	 * Stores one HistoryHour under the profile id from initProfileID, with day as an offset from
	 * today (0 today, -1 yesterday), the given hour, and its steps, burn and sleep grade.
	 */
	static void hour(int day, int hour, int step, double burn, int sleep) {
		HistoryHour h = new HistoryHour();
		Calendar date = CalendarHelper.getToday();
		date.add(Calendar.DAY_OF_MONTH, day);
		date.set(Calendar.HOUR_OF_DAY, hour);
		h.setDate(date);
		h.setStep(step);
		h.setBurn(burn);
		h.setSleepGrade(sleep);
		BluetoothActivity.saveHistoryHour(RuntimeEnvironment.getApplication(), Arrays.asList(h),
				BluetoothActivity.initProfileID(RuntimeEnvironment.getApplication()));
	}

	/**
	 * Encodes the Activity chart as its child count, a bar, then "description hHeight;" for each
	 * bar with a positive height, so empty hours are left out; 24 children with bars at 08 and 09
	 * give "24|08: 100 h35;09: 400 h140;".
	 */
	String bars() {
		ViewGroup chart = (ViewGroup) view("FRAGMENT_ACTIVITY", R.id.layout_chart);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < chart.getChildCount(); i++) {
			View bar = chart.getChildAt(i);
			if (bar.getLayoutParams().height > 0) {
				s.append(bar.getContentDescription()).append(" h").append(bar.getLayoutParams().height).append(';');
			}
		}
		return chart.getChildCount() + "|" + s;
	}

	@Test
	public void skipLeadsThroughProfileAndGoalToTheSettingsList() {
		Activity splash = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		splash.findViewById(R.id.layout_skip).performClick();
		// Skipping on the splash screen starts MainActivity, and that started intent is replayed
		// here so the first-start flow runs and the profile page opens first.
		start(shadowOf(splash).getNextStartedActivity());
		assertTrue(MainActivity.getIsNewStartup());
		assertTrue(shown("FRAGMENT_SETTINGS_PROFILE"));

		// Saving the profile removes its fragment and moves on to the goal page, which starts at
		// 2000 steps.
		click("FRAGMENT_SETTINGS_PROFILE", R.id.button_save);
		assertNull(page("FRAGMENT_SETTINGS_PROFILE"));
		assertTrue(shown("FRAGMENT_SETTINGS_GOAL"));
		assertEquals("2000", text("FRAGMENT_SETTINGS_GOAL", R.id.text_value_steps));

		click("FRAGMENT_SETTINGS_GOAL", R.id.button_save);
		assertNull(page("FRAGMENT_SETTINGS_GOAL"));
		assertTrue(shown("FRAGMENT_SETTINGS"));
		// Saving the goal ends the first-start flow and stores the 2000-step goal under the
		// profile.
		assertFalse(MainActivity.getIsNewStartup());
		assertEquals(2000, DatabaseProvider.queryGoal(app, BluetoothActivity.initProfileID(app)).getStep());
	}

	@Test
	public void progressShowsTodayAgainstTheGoalAndOpensTheMeasure() {
		// The goal is 1000 steps, 50 burn and 8 hours of sleep; today has sleep grades 2, 1 and 0
		// at hours 1 to 3 and 300 steps at hour 9, while yesterday's 5000 steps must not count.
		Goal goal = new Goal();
		goal.setStep(1000);
		goal.setBurn(50);
		goal.setSleep(8);
		DatabaseProvider.insertGoal(app, BluetoothActivity.initProfileID(app), goal);
		hour(0, 1, 0, 0, 2);
		hour(0, 2, 0, 0, 1);
		hour(0, 3, 0, 0, 0);
		hour(0, 9, 300, 12.5, 0);
		hour(-1, 9, 5000, 200, 0);
		start(new Intent());
		// Only today counts: 300 of 1000 steps is 30%, and the two hours with a nonzero sleep
		// grade give 2 of 8 hours, 25%.
		assertEquals("300 / 1000", text("FRAGMENT_PROGRESS", R.id.text_value_steps));
		assertEquals("30%", text("FRAGMENT_PROGRESS", R.id.text_label_step_average));
		assertEquals("12.5 / 50", text("FRAGMENT_PROGRESS", R.id.text_value_burn));
		assertEquals("2 / 8", text("FRAGMENT_PROGRESS", R.id.text_value_sleep));
		assertEquals("25%", text("FRAGMENT_PROGRESS", R.id.text_label_sleep_average));

		// A new hour plus the history-changed broadcast must refresh the open page: 300 + 900 =
		// 1200 of 1000 shows as 120%, so the percentage is not capped at 100.
		hour(0, 10, 900, 30, 0);
		BluetoothActivity.sendHistoryDataChangeBroadcast(app);
		idle();
		assertEquals("1200 / 1000", text("FRAGMENT_PROGRESS", R.id.text_value_steps));
		assertEquals("120%", text("FRAGMENT_PROGRESS", R.id.text_label_step_average));

		// Tapping the burn value switches to the Activity tab with burn chosen, where today's 12.5
		// + 30 gives 42.5 kcal.
		click("FRAGMENT_PROGRESS", R.id.text_value_burn);
		assertTrue(((CompoundButton) main.findViewById(R.id.radio_activity)).isChecked());
		assertTrue(shown("FRAGMENT_ACTIVITY"));
		assertTrue(((CompoundButton) view("FRAGMENT_ACTIVITY", R.id.button_burn)).isChecked());
		assertEquals("42.5 kcal", text("FRAGMENT_ACTIVITY", R.id.text_big_circle_value));

		// Back on Progress, the sleep value opens Activity on the sleep view instead.
		main.findViewById(R.id.radio_progress).performClick();
		idle();
		click("FRAGMENT_PROGRESS", R.id.text_value_sleep);
		assertTrue(((CompoundButton) view("FRAGMENT_ACTIVITY", R.id.button_sleep)).isChecked());
		assertEquals("2 hours", text("FRAGMENT_ACTIVITY", R.id.text_big_circle_value));
	}

	@Test
	public void activityShowsOneDayByTheHour() {
		// Today has 100 and 400 steps at 08 and 09 and sleep grade 2 at 23; yesterday has 250
		// steps with grade 1 at 07.
		hour(0, 8, 100, 5, 0);
		hour(0, 9, 400, 20, 0);
		hour(0, 23, 0, 0, 2);
		hour(-1, 7, 250, 10, 1);
		start(new Intent());
		main.findViewById(R.id.radio_activity).performClick();
		idle();
		String tag = "FRAGMENT_ACTIVITY";
		// Kept so the label can be compared after moving a day back and forth.
		String today = text(tag, R.id.text_date);
		assertEquals("500 steps", text(tag, R.id.text_big_circle_value));
		// There is one bar per hour, 24 in all, and only hours with steps get a height; 100 and
		// 400 steps give 35 and 140.
		assertEquals("24|08: 100 h35;09: 400 h140;", bars());

		// In the sleep view the single hour with a nonzero grade counts as 1 hour, and the first
		// bar with height is 23, labelled with its grade 2.
		click(tag, R.id.button_sleep);
		assertEquals("1 hours", text(tag, R.id.text_big_circle_value));
		assertTrue(bars().startsWith("24|23: 2 "));

		// One day back keeps the sleep view and shows yesterday's hour 07 with grade 1; switching
		// to steps then shows its 250 steps.
		click(tag, R.id.button_date_left);
		assertFalse(today.equals(text(tag, R.id.text_date)));
		assertTrue(bars().startsWith("24|07: 1 "));
		click(tag, R.id.button_step);
		assertEquals("250 steps", text(tag, R.id.text_big_circle_value));

		// Forward returns to today, and a second forward stays on today, so the page never moves
		// past the current day.
		click(tag, R.id.button_date_right);
		assertEquals(today, text(tag, R.id.text_date));
		click(tag, R.id.button_date_right);
		assertEquals(today, text(tag, R.id.text_date));
	}

	/** Opens the Activity tab and picks where to share it. */
	void share(int to) {
		main.findViewById(R.id.radio_activity).performClick();
		idle();
		click("FRAGMENT_ACTIVITY", R.id.image_share);
		// Index 1 sends to a chat session through the WeChat SDK and 2 to the Facebook share
		// activity; index 0 ends in the install_WX toast when that package is missing.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(to);
		idle();
	}

	@Test
	public void shareToWeChatHandsTheImageOverAndTheResultReleasesIt() {
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		// A package named com.tencent.mm is installed so the share goes as far as the SDK's send
		// intent.
		shadowOf(app.getPackageManager()).installPackage(wx);
		start(new Intent());
		share(1);
		Intent sent = shadowOf(main).getNextStartedActivity();
		assertEquals("com.tencent.mm.action.SEND_MESSAGE", sent.getAction());
		assertEquals(SendMessageToWX.Req.WXSceneSession, sent.getIntExtra("_wxapi_scene", -1));
		// The PNG bytes must decode to the width of the Activity page's view.
		byte[] png = sent.getByteArrayExtra("_wxapi_image");
		View page = page("FRAGMENT_ACTIVITY").getView();
		assertEquals(page.getWidth(), BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
		// MainActivity keeps the bitmap in its bmp field until the share result arrives.
		Bitmap bmp = ReflectionHelpers.getField(main, "bmp");
		assertFalse(bmp.isRecycled());

		// Starting the result activity with error code 0 recycles that bitmap and finishes the
		// result activity.
		Activity result = Robolectric.buildActivity(WXEntryActivity.class,
				new Intent().putExtra("_wxapi_baseresp_errcode", 0)).setup().get();
		assertTrue(bmp.isRecycled());
		assertTrue(result.isFinishing());
	}

	@Test
	public void shareToFacebookSendsTheImageToIt() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ComponentName fb = new ComponentName("com.facebook.katana", "com.facebook.katana.ShareActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(fb);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("image/*");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(fb, filter);
		start(new Intent());
		share(2);
		Intent sent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.facebook.katana", sent.getPackage());
		assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void shareWithoutTheAppsSaysSo() {
		// With neither package installed, index 0 shows the install toast, recycles the bitmap at
		// once and starts nothing, and index 2 shows the no-Facebook toast.
		start(new Intent());
		share(0);
		assertEquals(app.getString(R.string.install_WX), ShadowToast.getTextOfLatestToast());
		assertTrue(((Bitmap) ReflectionHelpers.getField(main, "bmp")).isRecycled());
		assertNull(shadowOf(main).getNextStartedActivity());
		share(2);
		assertEquals(app.getString(R.string.no_facebook_in_your_phone), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void goalPageSavesTheGoalAndSendsIt() {
		start(new Intent());
		connectBand();
		open(R.id.layout_goal);
		String tag = "FRAGMENT_SETTINGS_GOAL";
		click(tag, R.id.text_value_steps);
		// Tapping a value opens the wheel panel.
		assertTrue(view(tag, R.id.layout_wheel_goal).isShown());
		WheelView wheel = (WheelView) view(tag, R.id.wheel_wheel);
		// The steps wheel opens at item 1 for the default 2000 steps, and item 4 becomes 5000.
		assertEquals(1, wheel.getCurrentItem());
		wheel.setCurrentItem(4);
		click(tag, R.id.button_one_wheel_commit);
		// The same wheel view serves the sleep value, where item 5 becomes 6.5 hours.
		click(tag, R.id.text_value_sleep);
		wheel.setCurrentItem(5);
		click(tag, R.id.button_one_wheel_commit);
		assertEquals("6.5", text(tag, R.id.text_value_sleep));
		// Saving stores the goal, sends steps and sleep to the linked band and closes the page,
		// while burn keeps its default of 100.
		click(tag, R.id.button_save);

		Goal goal = DatabaseProvider.queryGoal(app, BluetoothActivity.initProfileID(app));
		assertEquals(5000, goal.getStep());
		assertEquals(100, goal.getBurn(), 0);
		assertEquals(6.5, goal.getSleep(), 0);
		assertEquals(5000, band.goalSteps);
		assertEquals(6.5, band.goalSleep, 0);
		assertNull(page(tag));
		assertTrue(shown("FRAGMENT_SETTINGS"));
	}

	@Test
	public void alarmPageStoresTheAlarmAndShowsItAgain() {
		start(new Intent());
		connectBand();
		open(R.id.layout_alarm);
		String tag = "FRAGMENT_SETTINGS_ALARM";
		((CompoundButton) view(tag, R.id.button_alarm_switch)).setChecked(true);
		// With the switch on, 23:45 is picked on the hour and minute wheels.
		click(tag, R.id.text_time);
		((WheelView) view(tag, R.id.wheel_hour)).setCurrentItem(23);
		((WheelView) view(tag, R.id.wheel_minute)).setCurrentItem(45);
		click(tag, R.id.button_two_wheel_commit);
		click(tag, R.id.button_save);
		assertEquals(app.getString(R.string.Save_succeeded), ShadowToast.getTextOfLatestToast());
		android.content.SharedPreferences prefs = app.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		// An enabled alarm is stored as state 0, both in preferences and on the band.
		assertEquals(0, prefs.getInt("KEY_ALARM_STATE", -1));
		assertEquals(23, prefs.getInt("KEY_ALARM_HOUR", -1));
		assertEquals(45, prefs.getInt("KEY_ALARM_MINUTE", -1));
		assertEquals(0, band.alarmState);
		assertEquals(23, band.alarmHour);
		assertEquals(45, band.alarmMinute);

		// Reopening the page rebuilds it from the stored values.
		click(tag, R.id.button_back);
		click("FRAGMENT_SETTINGS", R.id.layout_alarm);
		assertTrue(((CompoundButton) view(tag, R.id.button_alarm_switch)).isChecked());
		assertEquals("23:45", text(tag, R.id.text_time));
	}

	@Test
	public void remindPageTurnsTheCallReminderOn() {
		start(new Intent());
		connectBand();
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		// A call that rings before the reminder is on must not reach the band.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
		idle();
		assertTrue(band.calls.isEmpty());

		open(R.id.layout_remind_function);
		String tag = "FRAGMENT_SETTINGS_REMIND_FUNCTION";
		((CompoundButton) view(tag, R.id.button_call_switch)).setChecked(true);
		click(tag, R.id.button_save);
		Remind remind = DatabaseProvider.queryRemind(app, BluetoothActivity.initProfileID(app));
		// Stored states use 0 for on and 1 for off: the call switch was turned on and the message
		// switch left off.
		assertEquals(0, remind.getCallRemindState());
		assertEquals(1, remind.getSMSRemindState());
		// The first call ends before the next one rings, and band.calls then holds only the second
		// number.
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "10086");
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "10010");
		idle();
		assertEquals(Arrays.asList("10010"), band.calls);

		click(tag, R.id.button_back);
		click("FRAGMENT_SETTINGS", R.id.layout_remind_function);
		assertTrue(((CompoundButton) view(tag, R.id.button_call_switch)).isChecked());
		assertFalse(((CompoundButton) view(tag, R.id.button_message_switch)).isChecked());
	}

	@Test
	public void lostModeShowsTheSignalOfTheBand() {
		start(new Intent());
		connectBand();
		open(R.id.layout_lost_mode);
		String tag = "FRAGMENT_SETTINGS_LOST_MODE";
		ImageView signal = (ImageView) view(tag, R.id.image_signal);
		// At -58 the page shows the high-signal image and the first distance text.
		assertEquals(R.drawable.image_lost_mode_signal_high, shadowOf(signal.getDrawable()).getCreatedFromResId());
		assertEquals(app.getString(R.string.distance_1), text(tag, R.id.text_distance));

		// At -80 the page changes to the low image and the third distance text only after two
		// seconds of main-looper time pass.
		band.setRssi(-80);
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertEquals(R.drawable.image_lost_mode_signal_low, shadowOf(signal.getDrawable()).getCreatedFromResId());
		assertEquals(app.getString(R.string.distance_3), text(tag, R.id.text_distance));
		// Out of range gives the empty-signal image and the fourth distance text.
		band.outOfRange();
		idle();
		assertEquals(R.drawable.image_lost_mode_signal_null, shadowOf(signal.getDrawable()).getCreatedFromResId());
		assertEquals(app.getString(R.string.distance_4), text(tag, R.id.text_distance));
		// After coming back in range the band must be connected again before a signal shows, and
		// -95 then counts as no signal, the same as out of range.
		band.backInRange();
		service.connect(band.address, false);
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertEquals(R.drawable.image_lost_mode_signal_low, shadowOf(signal.getDrawable()).getCreatedFromResId());
		band.setRssi(-95);
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertEquals(R.drawable.image_lost_mode_signal_null, shadowOf(signal.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aboutUsShowsTheVersionAndTheLogoLeadsHome() {
		start(new Intent());
		open(R.id.layout_about_us);
		assertEquals("Version 1.0", text("FRAGMENT_SETTINGS_ABOUT_US", R.id.text_version));
		// Tapping the logo leaves settings for the Progress tab.
		click("FRAGMENT_SETTINGS_ABOUT_US", R.id.image_title_logo);
		assertTrue(((CompoundButton) main.findViewById(R.id.radio_progress)).isChecked());
		assertTrue(shown("FRAGMENT_PROGRESS"));
	}
}
