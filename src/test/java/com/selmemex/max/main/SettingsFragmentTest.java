/*
 * Checks the settings page's bluetooth switch against Band objects: switching on must find, bind
 * and connect a band, after which the device id text shows the bound address. switchOn() is the
 * shared start: it opens MainActivity past the first-start pages, goes to the settings tab, taps
 * the switch and waits for the id text. Tests then sync records, unbind, save the profile, or tear
 * the activity down during a scan and check that nothing is left running.
 */
package com.selmemex.max.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmemex.bsport.R;
import com.selmemex.host.Band;
import com.selmemex.max.PhoneTest;
import com.selmemex.max.database.DatabaseProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest extends PhoneTest {
	private Activity main;
	private Band band;

	private void switchOn() throws Exception {
		// Created before the activity so the band is there when the switch scans.
		band = new Band("C0:FF:EE:00:00:01", "-01", -50);
		main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("KEY_IS_NEW_START_UP", false)).setup().get();
		idle();
		main.findViewById(R.id.radio_settings).performClick();
		idle();
		main.findViewById(R.id.button_bluetooth_switch).performClick();
		// Connecting does not finish at once, so this waits until the id text shows C0FFEE000001,
		// the address without its colons.
		waitFor(() -> "C0FFEE000001".equals(((TextView) main.findViewById(R.id.text_device_id)).getText().toString()));
	}

	private int boundImage() {
		// Resource id of the drawable now on the bind image, telling whether image_bound or
		// image_unbound is shown.
		return shadowOf(((ImageView) main.findViewById(R.id.image_unbound)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void switchBindsSyncsAndUnbinds() throws Exception {
		switchOn();
		assertEquals(band.address, SettingsFragment.getBoundDeviceAddress(app));
		assertEquals(R.drawable.image_bound, boundImage());
		// One record of 321 steps at yesterday(10) is pulled by sync and stored under profile id
		// 1.
		band.record(yesterday(10), 321, 0);
		main.findViewById(R.id.button_sync).performClick();
		waitFor(() -> toasted(R.string.sync_finish));
		assertEquals(321, DatabaseProvider.queryHistoryHour(app, 1, yesterday(10)).getStep());
		// Switching off disconnects but keeps the binding; only the unbind dialog's positive
		// button clears the stored address.
		main.findViewById(R.id.button_bluetooth_switch).performClick();
		idle();
		assertEquals(0, service.getConnectionState());
		assertFalse(band.isConnected());
		main.findViewById(R.id.image_unbound).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(SettingsFragment.getBoundDeviceAddress(app));
		assertEquals(R.drawable.image_unbound, boundImage());
	}

	@Test
	public void aNearerBandLeavesTheBoundOne() throws Exception {
		// Even with band 02 nearer at -40, the switch goes back to the saved address 01.
		SettingsFragment.saveBandAddress(app, "C0:FF:EE:00:00:01");
		new Band("C0:FF:EE:00:00:02", "-02", -40);
		switchOn();
		assertEquals(band.address, SettingsFragment.getBoundDeviceAddress(app));
	}

	@Test
	public void leavingWhileScanningOrHiddenLeavesNothingRunning() throws Exception {
		List<Throwable> crashes = new ArrayList<>();
		Thread.UncaughtExceptionHandler phone = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from any thread are collected instead of ending the run, and the
		// earlier handler is put back in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
					new Intent(app, MainActivity.class).putExtra("KEY_IS_NEW_START_UP", false)).setup();
			main = controller.get();
			idle();
			main.findViewById(R.id.radio_settings).performClick();
			idle();
			// no band about: the switch scans for two seconds; the goal page hides the settings
			main.findViewById(R.id.button_bluetooth_switch).performClick();
			main.findViewById(R.id.layout_goal).performClick();
			idle();
			// The activity goes through pause, resume and destroy while the two-second scan is
			// still pending, and sleeping 2.5 s lets that scan run out after the activity is gone.
			controller.pause().resume().pause().stop().destroy();
			Thread.sleep(2500);
			idle();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(phone);
		}
		// No crash may come from the ended scan, and no receiver of SettingsFragment or its inner
		// classes may still be registered.
		assertEquals(new ArrayList<Throwable>(), crashes);
		for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers())
			assertFalse(registered.broadcastReceiver.getClass().getName().startsWith(SettingsFragment.class.getName()));
	}

	@Test
	public void profileSaveSendsLanguageThenProfile() throws Exception {
		switchOn();
		main.findViewById(R.id.layout_profile).performClick();
		idle();
		// The profile is woman, 182 and 77; the wait is on the weight, after which language 0,
		// gender 0 and height 182 must already be on the band.
		main.findViewById(R.id.radio_woman).performClick();
		((EditText) main.findViewById(R.id.edit_height)).setText("182");
		((EditText) main.findViewById(R.id.edit_weight)).setText("77");
		main.findViewById(R.id.button_save).performClick();
		waitFor(() -> band.weight == 77);
		assertEquals(0, band.language);
		assertEquals(0, band.gender);
		assertEquals(182, band.height);
	}
}
