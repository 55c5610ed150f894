package com.selmemex.max.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.selmemex.host.Band;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.helper.ParserHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class MaxBLEServiceTest {
	private static final String ADDRESS = "C0:FF:EE:00:00:01";
	private MaxBLEService service;
	private Band band;

	@Before
	public void setUp() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		band = new Band(ADDRESS, "-01", -58);
		service = Robolectric.buildService(MaxBLEService.class).create().get();
	}

	private List<Intent> sent(String action) {
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> list = new ArrayList<Intent>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (intent.getAction().equals(action)) {
				list.add(intent);
			}
		}
		return list;
	}

	private void connect() {
		service.connect(ADDRESS, false);
		shadowOf(Looper.getMainLooper()).idle();
		service.set_notify_true();
	}

	@Test
	public void scanConnectNotifyAndSetTime() {
		service.scan(true);
		Intent found = sent("com.selmemex.wristband.bluetooth.le.ACTION_DEVICE_FOUND").get(0);
		assertEquals(ADDRESS, ((BluetoothDevice) found.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getAddress());
		assertEquals(-58, found.getIntExtra(BluetoothDevice.EXTRA_RSSI, 0));
		connect();
		assertEquals(2, service.getConnectionState());
		assertEquals(1, sent("com.selmemex.wristband.bluetooth.le.ACTION_GATT_CONNECTED").size());
		assertEquals(1, sent("com.selmemex.wristband.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED").size());
		assertEquals(1, sent("com.selmemex.wristband.bluetooth.le.WRITE_DESCRIPTOR").size());
		assertNull(band.time);
		service.set_date_time();
		assertEquals(1, sent("ACTION_WRITE_DATE_TIME_SUCCESS").size());
		assertTrue(Math.abs(band.time.getTimeInMillis() - System.currentTimeMillis()) < 5000);
	}

	@Test
	public void recordsComeBackHourByHour() {
		Map<String, String> recorded = new TreeMap<String, String>();
		Calendar hour = Calendar.getInstance();
		hour.add(Calendar.DAY_OF_MONTH, -1);
		hour.set(Calendar.HOUR_OF_DAY, 0);
		for (int[] h : new int[][] { { 9, 1234, 0 }, { 23, 0, 2 }, { 24, 15, 1 }, { 25, 16383, 0 } }) {
			Calendar c = (Calendar) hour.clone();
			c.add(Calendar.HOUR_OF_DAY, h[0]);
			band.record(c, h[1], h[2]);
			recorded.put(String.format("%tF %<tH", c), h[1] + "/" + h[2]);
		}
		connect();
		service.get_activity_count();
		byte[] count = sent("ACTION_RETURN_ACTIVITY_COUNT").get(0).getByteArrayExtra("com.selmemex.wristband.le.UPADTEDATA");
		assertEquals(2, ParserHelper.parseActivityCount(count));
		assertEquals(1, ParserHelper.parseActivitySn(count));
		for (int sn = 0; sn < 2; sn++) {
			for (int label = 18; label >= 0; label -= 6) {
				service.get_activity_by_sn(sn, label);
			}
		}
		service.get_activity_by_sn(2, 0);
		Map<String, String> back = new TreeMap<String, String>();
		List<Intent> replies = sent("ACTION_RETURN_ACTIVITY");
		assertEquals(9, replies.size());
		assertNull(ParserHelper.parseActivity(replies.get(8).getByteArrayExtra("com.selmemex.wristband.le.UPADTEDATA")));
		for (Intent reply : replies.subList(0, 8)) {
			for (HistoryHour h : ParserHelper.parseActivity(reply.getByteArrayExtra("com.selmemex.wristband.le.UPADTEDATA"))) {
				if (h.getStep() > 0 || h.getSleepGrade() > 0) {
					back.put(String.format("%tF %<tH", h.getDate()), h.getStep() + "/" + h.getSleepGrade());
				}
			}
		}
		assertEquals(recorded, back);
	}
}
