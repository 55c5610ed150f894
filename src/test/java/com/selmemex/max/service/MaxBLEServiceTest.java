/*
 * Calls MaxBLEService methods directly against a Band and reads the replies from the broadcasts
 * the service sends, each payload held in the UPADTEDATA byte extra. One test covers scanning,
 * connecting and setting the clock, one writes hours into the band and reads them back slot by
 * slot, and one checks that a write the band refuses ends in a toast.
 */
package com.selmemex.max.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.selmemex.bsport.R;
import com.selmemex.host.Band;
import com.selmemex.max.PhoneTest;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Profile;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.ParserHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class MaxBLEServiceTest extends PhoneTest {
	private Band band;

	@Before
	public void setUp() {
		band = new Band("C0:FF:EE:00:00:01", "-01", -58);
	}

	/**
	 * Collects, in send order, the payloads of every broadcast with the given action, after
	 * pending work has run.
	 */
	private List<byte[]> replies(String action) {
		idle();
		List<byte[]> list = new ArrayList<byte[]>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().equals(action)) {
				list.add(intent.getByteArrayExtra("com.selmemex.wristband.le.UPADTEDATA"));
			}
		}
		return list;
	}

	@Test
	public void scanConnectNotifyAndSetTime() {
		service.scan(true);
		idle();
		Intent found = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.selmemex.wristband.bluetooth.le.ACTION_DEVICE_FOUND", found.getAction());
		// The scan result carries the band's address and its RSSI of -58.
		assertEquals(band.address, ((BluetoothDevice) found.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getAddress());
		assertEquals(-58, found.getIntExtra(BluetoothDevice.EXTRA_RSSI, 0));
		connect(band);
		// State 2 follows the connect, along with the connected, services-discovered and
		// descriptor broadcasts.
		assertEquals(2, service.getConnectionState());
		assertTrue(sent("com.selmemex.wristband.bluetooth.le.ACTION_GATT_CONNECTED"));
		assertTrue(sent("com.selmemex.wristband.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"));
		assertTrue(sent("com.selmemex.wristband.bluetooth.le.WRITE_DESCRIPTOR"));
		// The band has no time until set_date_time, and the time it gets must be within 5 seconds
		// of now.
		assertNull(band.time);
		service.set_date_time();
		assertTrue(sent("ACTION_WRITE_DATE_TIME_SUCCESS"));
		assertTrue(Math.abs(band.time.getTimeInMillis() - System.currentTimeMillis()) < 5000);
	}

	@Test
	public void recordsComeBackHourByHour() {
		Map<String, String> recorded = new TreeMap<String, String>();
		// Offsets are from yesterday 00:00, so 9 and 23 fall yesterday and 24 and 25 are today's
		// hours 00 and 01; 16383 steps must come back whole like the others.
		for (int[] h : new int[][] { { 9, 1234, 0 }, { 23, 0, 2 }, { 24, 15, 1 }, { 25, 16383, 0 } }) {
			Calendar c = yesterday(0);
			c.add(Calendar.HOUR_OF_DAY, h[0]);
			band.record(c, h[1], h[2]);
			recorded.put(String.format("%tF %<tH", c), h[1] + "/" + h[2]);
		}
		connect(band);
		service.get_activity_count();
		byte[] count = replies("ACTION_RETURN_ACTIVITY_COUNT").get(0);
		// The count reply parses to count 2 and sn 1, matching the two days the hours fall on.
		assertEquals(2, ParserHelper.parseActivityCount(count));
		assertEquals(1, ParserHelper.parseActivitySn(count));
		for (int sn = 0; sn < 3; sn++) {
			// Each slot is read with labels 18, 12, 6 and 0, four requests per slot, so three
			// slots give 12 replies.
			for (int label = 18; label >= 0; label -= 6) {
				service.get_activity_by_sn(sn, label);
			}
		}
		Map<String, String> back = new TreeMap<String, String>();
		List<byte[]> activity = replies("ACTION_RETURN_ACTIVITY");
		assertEquals(12, activity.size());
		// Only the first 8 replies, from slots 0 and 1, are compared, and hours with neither steps
		// nor sleep are dropped first.
		for (byte[] reply : activity.subList(0, 8)) {
			for (HistoryHour h : ParserHelper.parseActivity(reply)) {
				if (h.getStep() > 0 || h.getSleepGrade() > 0) {
					back.put(String.format("%tF %<tH", h.getDate()), h.getStep() + "/" + h.getSleepGrade());
				}
			}
		}
		assertEquals(recorded, back);
		assertNull(ParserHelper.parseActivity(activity.get(8)));// slot 2 is not in use
	}

	@Test
	public void refusedWriteShowsItsToast() {
		Profile profile = new Profile();
		profile.setName("NAME");
		profile.setLanguage("Deutsch");
		DatabaseProvider.insertProfile(app, profile);
		connect(band);
		service.set_language(app);
		idle();
		// band.language stays at -1, so the write did not take, and the failure toast must show.
		assertEquals(-1, band.language);
		assertTrue(toasted(R.string.write_language_fail));
	}
}
