/*
 * Base for the Robolectric tests. Before each test it takes the application, switches the shadow
 * Bluetooth adapter on, creates the band service, registers that service's binder for its
 * component, and clears the settings click flag. Subclasses then use the helpers to run the main
 * looper, check toasts and broadcasts, and link a band.
 */
package com.selmemex.max;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.selmemex.host.Band;
import com.selmemex.max.main.SettingsFragment;
import com.selmemex.max.service.MaxBLEService;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

/** The phone the tests run on: Bluetooth on, the band's service bound for every activity. */
public abstract class PhoneTest {
	protected Application app;
	protected MaxBLEService service;

	@Before
	public void setUpPhone() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		service = Robolectric.setupService(MaxBLEService.class);
		// Any bindService for this component gets this instance's binder, so the activities and
		// the test share one service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MaxBLEService.class), service.onBind(null));
		SettingsFragment.setClickByUser(false);
	}

	/** Idles the main looper (advancing its clock with real time) until done. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Ten seconds of real time at most; each round advances the looper clock by 20 ms and also
		// sleeps 20 ms, so work on other threads can move on.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected boolean toasted(int resId) {
		return app.getString(resId).equals(ShadowToast.getTextOfLatestToast());
	}

	protected boolean sent(String action) {
		// Queued main-looper work runs first, so broadcasts it sends are recorded before the list
		// is read.
		idle();
		// Every broadcast sent during the test counts, not only the latest.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().equals(action)) {
				return true;
			}
		}
		return false;
	}

	/** The band bound and linked with notifications on, as the start screen leaves it. */
	protected void connect(Band band) {
		// Each step is followed by idle, so the connect callbacks have run before notifications
		// are switched on.
		SettingsFragment.saveBandAddress(app, band.address);
		service.connect(band.address, false);
		idle();
		service.set_notify_true();
		idle();
	}

	/** Yesterday at the hour. */
	protected static Calendar yesterday(int hour) {
		Calendar c = Calendar.getInstance();
		// add rolls over month and year, so on the 1st this gives the last day of the previous
		// month.
		c.add(Calendar.DAY_OF_MONTH, -1);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}
}
