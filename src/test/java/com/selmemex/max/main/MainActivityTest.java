/*
 * Exercises MainActivity with a linked fake band. start builds a new band, links it through the
 * base class, and then opens the main screen. The tests cover reconnection after the band leaves
 * and returns, the exit dialog on back, and forwarding of an incoming call and an SMS to the band,
 * first with the remind row in its default states and then with both states set to 1.
 */
package com.selmemex.max.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.selmemex.bsport.R;
import com.selmemex.host.Band;
import com.selmemex.max.PhoneTest;
import com.selmemex.max.been.Remind;
import com.selmemex.max.database.DatabaseProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.math.BigInteger;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends PhoneTest {
	private static final String NUMBER = "13800138000";
	// an SMS-DELIVER from NUMBER saying "hi" (after the leading 01)
	private static final byte[] PDU = new BigInteger("0100040B813108108300F000006221110100000002E834", 16).toByteArray();
	private Band band;
	private Activity main;

	private void start() {
		// A new band for each test, linked before the activity starts.
		band = new Band("C0:FF:EE:00:00:01", "-01", -50);
		connect(band);
		main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("KEY_IS_NEW_START_UP", false)).setup().get();
		idle();
	}

	@Test
	public void boundBandBackInRangeIsReconnected() throws Exception {
		start();
		band.outOfRange();
		idle();
		// Connection state is 0 once the band is out of range and 2 after the reconnect broadcast.
		assertEquals(0, service.getConnectionState());
		band.backInRange();
		// The reconnect takes real time, so the test polls for its success broadcast.
		waitFor(() -> sent("com.selmemex.wristband.ACTION_RECONNECT_SUCCESS"));
		assertEquals(2, service.getConnectionState());
		assertTrue(band.isConnected());
	}

	@Test
	public void backKeyAsksBeforeLeaving() {
		start();
		// A full down and up back press opens the confirm dialog instead of finishing the
		// activity.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());
		assertEquals(main.getString(R.string.finish_app_select),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private void callAndText() {
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE));
		// Ringing and then idle is one incoming call followed by its end, which the band counts as
		// one termination.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, NUMBER);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		// BigInteger.toByteArray drops leading zero bytes, so the hex carries one extra leading
		// byte that is removed here to keep any zero bytes after it.
		byte[] pdu = Arrays.copyOfRange(PDU, 1, PDU.length);
		// The format extra tells the SMS parser which PDU format the bytes use.
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu })
				.putExtra("format", "3gpp"));
		idle();
	}

	@Test
	public void callsAndSmsReachTheBandWhileRemindsAreOn() {
		Remind remind = new Remind();
		// A remind row in its default states for id 1 lets the call and the SMS through to the
		// band.
		DatabaseProvider.insertRemind(app, 1, remind);
		start();
		callAndText();
		assertEquals(Arrays.asList(NUMBER), band.calls);
		assertEquals(1, band.terminations);
		assertEquals(Arrays.asList(NUMBER), band.sms);
		remind.setCallRemindState(1);
		remind.setSMSRemindState(1);
		DatabaseProvider.updateRemind(app, 1, remind);
		// The app is told of the change by the success broadcast, limited to this package; after
		// it, neither the call, its termination nor the SMS reaches the band again, so every count
		// stays at 1.
		app.sendBroadcast(new Intent("com.selmemex.wristband.ACTION_SET_REMIND_SUCCESS").setPackage(app.getPackageName()));
		idle();
		callAndText();
		assertEquals(1, band.calls.size());
		assertEquals(1, band.terminations);
		assertEquals(1, band.sms.size());
	}
}
