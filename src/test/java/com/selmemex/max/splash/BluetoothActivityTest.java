/*
 * Drives BluetoothActivity under Robolectric: tapCircle builds and sets up the activity, then
 * clicks the circle image, and each test waits for a toast before it checks anything. One test
 * places two bands and expects the one with the stronger signal to be bound and its recorded hours
 * to be stored; the other test has no band nearby and checks the back-key exit dialog.
 */
package com.selmemex.max.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.selmemex.bsport.R;
import com.selmemex.host.Band;
import com.selmemex.max.PhoneTest;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.main.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest extends PhoneTest {
	private Activity tapCircle() {
		Activity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		idle();
		activity.findViewById(R.id.image_circle).performClick();
		return activity;
	}

	@Test
	public void tapSyncsTheNearestBandIntoTheDatabase() throws Exception {
		// This band's signal is weaker than the next one's (-80 against -50), so expecting the
		// second band to be bound checks that the activity picks the nearer band.
		new Band("C0:FF:EE:00:00:02", "-02", -80);
		Band band = new Band("C0:FF:EE:00:00:01", "-01", -50);
		// Two hours of yesterday are recorded: one with no steps and sleep grade 2, and one with
		// 2400 steps and grade 0. Both are read back from the database below.
		band.record(yesterday(2), 0, 2);
		band.record(yesterday(8), 2400, 0);
		tapCircle();
		waitFor(() -> toasted(R.string.sync_finish));
		assertEquals(band.address, SettingsFragment.getBoundDeviceAddress(app));
		// The expected value is the bound address with its colons dropped.
		assertEquals("C0FFEE000001", SettingsFragment.getDeviceZoon(app));
		HistoryHour sleep = DatabaseProvider.queryHistoryHour(app, 1, yesterday(2));
		HistoryHour walk = DatabaseProvider.queryHistoryHour(app, 1, yesterday(8));
		assertEquals(2, sleep.getSleepGrade());
		assertEquals(0, sleep.getBurn(), 0);
		assertEquals(2400, walk.getStep());
		assertTrue(walk.getBurn() > 0);
	}

	@Test
	public void noBandNearbyAndTheBackKey() throws Exception {
		Activity activity = tapCircle();
		waitFor(() -> toasted(R.string.Do_not_find_any_device));
		// the back key asks first; "Completely exit" closes the screen
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}
}
