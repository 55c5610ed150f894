/*
 * Drives the account buttons of the profile page against AppManagerServer on port 8090: sign up,
 * log in and out, password reset, and upload and download of stored hours. Each test starts logged
 * out, with NetworkHelper's id, name and password cleared and the profile page open. Dialog fields
 * are filled through enter(), and results are read with answer(), which keeps running the main
 * looper until a new dialog that is not a progress dialog appears, since replies arrive
 * asynchronously.
 */
package com.selmemex.max.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selmemex.bsport.R;
import com.selmemex.max.PhoneTest;
import com.selmemex.host.AppManagerServer;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.CalendarHelper;
import com.selmemex.max.helper.NetworkHelper;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.splash.BluetoothActivity;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs of the profile page against the AppManager stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileAccountTest extends PhoneTest {
	private MainActivity activity;
	/**
	 * The dialog last handled by enter() or answer(); answer() only accepts a dialog different
	 * from it.
	 */
	private AlertDialog last;

	@Before
	public void setUp() throws Exception {
		// Started before each test and stopped after it; uploadAndDownload also stops it early to
		// see the failure replies.
		AppManagerServer.start(8090);
		// Clears the logged-in identity held in NetworkHelper so no earlier test leaves an account
		// logged in.
		NetworkHelper.setID(null);
		NetworkHelper.setName(null);
		NetworkHelper.setPassword(null);
		Intent intent = new Intent().putExtra("KEY_IS_NEW_START_UP", false);
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		click(R.id.radio_settings);
		click(R.id.layout_profile);
	}

	@After
	public void tearDown() {
		AppManagerServer.stop();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Fills the dialog that the click opens and commits it. */
	private void enter(int id, String... texts) {
		click(id);
		last = ShadowAlertDialog.getLatestAlertDialog();
		View view = shadowOf(last).getView();
		for (int i = 0; i < texts.length; i++)
			((EditText) (view instanceof EditText ? view : ((ViewGroup) view).getChildAt(i))).setText(texts[i]);
		last.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the next dialog that is not a progress dialog. */
	private String answer() throws InterruptedException {
		// Up to 200 tries 50 ms apart, about 10 seconds, before giving up with null.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Progress dialogs shown while a request runs are skipped, and so is the dialog
			// already seen.
			if (dialog != last && !(dialog instanceof ProgressDialog)) {
				last = dialog;
				return shadowOf(dialog).getMessage().toString();
			}
			Thread.sleep(50);
		}
		return null;
	}

	private String s(int id) {
		return activity.getString(id);
	}

	private void signUpAndLogIn(String name, String password) throws InterruptedException {
		// The same name and password are used to register and then to log in.
		enter(R.id.layout_name, name);
		enter(R.id.layout_password, password);
		click(R.id.button_register);
		assertEquals(s(R.string.Sign_Up_Successful), answer());
		click(R.id.layout_login);
		assertEquals(s(R.string.Log_In_Successful), answer());
	}

	private void logOut() throws InterruptedException {
		click(R.id.layout_login);
		// The log-out question names the current user and is confirmed with its positive button.
		assertEquals(activity.getString(R.string.Are_you_sure_to_exit, NetworkHelper.getName()), answer());
		last.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(s(R.string.Log_In), ((TextView) activity.findViewById(R.id.text_login)).getText().toString());
	}

	@Test
	public void signUpLogInLogOut() throws Exception {
		signUpAndLogIn("ann", "secret1");
		assertEquals(s(R.string.Log_Out), ((TextView) activity.findViewById(R.id.text_login)).getText().toString());
		logOut();
		// After logging out the id is cleared; without a new name, a wrong password fails login
		// and registering again is refused as an existing account.
		assertNull(NetworkHelper.getID());
		enter(R.id.layout_password, "wrong12");
		click(R.id.layout_login);
		assertEquals(s(R.string.name_or_password_error), answer());
		click(R.id.button_register);
		assertEquals(s(R.string.Account_already_exists), answer());
	}

	@Test
	public void resetPassword() throws Exception {
		signUpAndLogIn("bob", "secret1");
		// The old password first, then the new one twice.
		enter(R.id.button_reset_password, "secret1", "newpass", "newpass");
		assertEquals(s(R.string.Reset_the_password_successful), answer());
		logOut();
		enter(R.id.layout_password, "newpass");
		click(R.id.layout_login);
		assertEquals(s(R.string.Log_In_Successful), answer());
	}

	private Calendar hour(int days, int hour) {
		Calendar c = CalendarHelper.getToday();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		return c;
	}

	/**
	 * Inserts one hour of steps for the profile and returns its date in Global.sdf_3 format, the
	 * form the server lists uploaded hours in.
	 */
	private String store(int profileID, int days, int hour, int step) {
		HistoryHour h = new HistoryHour();
		h.setDate(hour(days, hour));
		h.setStep(step);
		DatabaseProvider.insertHistoryHour(activity, profileID, h);
		return Global.sdf_3.format(h.getDate().getTime());
	}

	/** First a week of stored hours, later from the last uploaded hour on; then download. */
	@Test
	public void uploadAndDownload() throws Exception {
		signUpAndLogIn("cy", "secret1");
		click(R.id.button_upload);
		// With no stored hours the upload answers not_data.
		assertEquals(s(R.string.not_data), answer());
		int id = BluetoothActivity.initProfileID(activity);
		// Eight days back lies outside the first week and is left out, so only h0 goes up.
		store(id, -8, 10, 80);
		String h0 = store(id, 0, 10, 100);
		click(R.id.button_upload);
		assertEquals(s(R.string.Upload_Complete), answer());
		assertEquals("[" + h0 + "]", AppManagerServer.hours(NetworkHelper.getID()));
		// Three days back is older than h0, the last uploaded hour, so it is skipped and only h1
		// is added.
		store(id, -3, 10, 30);
		String h1 = store(id, 0, 11, 110);
		click(R.id.button_upload);
		assertEquals(s(R.string.Upload_Complete), answer());
		assertEquals("[" + h0 + ", " + h1 + "]", AppManagerServer.hours(NetworkHelper.getID()));
		// After a short wait no further dialog may appear, so each upload answers once.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());

		// Today's hours are deleted locally so the download has to restore both 100 and 110 steps;
		// the loop waits for the second hour, which may be stored after the dialog shows.
		DatabaseProvider.deleteHistoryDate(activity, id, hour(0, 0));
		click(R.id.button_download);
		assertEquals(s(R.string.Download_Complete), answer());
		for (int i = 0; i < 100 && DatabaseProvider.queryHistoryHour(activity, id, hour(0, 11)) == null; i++)
			Thread.sleep(50);
		assertEquals(100, DatabaseProvider.queryHistoryHour(activity, id, hour(0, 10)).getStep());
		assertEquals(110, DatabaseProvider.queryHistoryHour(activity, id, hour(0, 11)).getStep());

		// With the server stopped, both transfers report failure.
		AppManagerServer.stop();
		click(R.id.button_upload);
		assertEquals(s(R.string.Upload_Failed), answer());
		click(R.id.button_download);
		assertEquals(s(R.string.Download_Failed), answer());
	}

	@Test
	public void loggedOutOrOffline() throws Exception {
		click(R.id.button_upload);
		// While logged out, transfers stop at a toast before any request is made.
		assertEquals(s(R.string.Please_login_first), ShadowToast.getTextOfLatestToast());
		click(R.id.button_download);
		assertEquals(s(R.string.Please_login_first), ShadowToast.getTextOfLatestToast());
		// With no active network, register and log in stop at the no-network toast.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		enter(R.id.layout_name, "dee");
		enter(R.id.layout_password, "secret1");
		click(R.id.button_register);
		assertEquals(s(R.string.No_network_connect), ShadowToast.getTextOfLatestToast());
		click(R.id.layout_login);
		assertEquals(s(R.string.No_network_connect), ShadowToast.getTextOfLatestToast());
	}
}
