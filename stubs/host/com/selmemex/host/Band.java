package com.selmemex.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.selmemex.max.global.Global;
import com.selmemex.max.service.MaxBLEService;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * Stands in for the wristband: a BLE device near the phone, seen through Robolectric's Bluetooth. It
 * advertises as Global.DEVICE_NAME + suffix, accepts a connection, answers each command in the packet
 * layout written at the top of MaxBLEService (answers posted to the main looper), keeps the hours
 * recorded into it (in time order) in 16 day slots, and remembers what the app wrote.
 */
public class Band {
	public final String address;
	private final BluetoothDevice device;
	private final BluetoothGattService gattService;
	private final BluetoothGattCharacteristic notify;
	private final Handler main = new Handler(Looper.getMainLooper());
	private int rssi;
	private boolean inRange = true;
	private ScanResult advert;
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private boolean notifying;
	private final Calendar[] days = new Calendar[16];
	private final int[][] hours = new int[16][24];
	private int sn = -1, count = 0;
	private byte[] glyphs;

	// what the app wrote
	public Calendar time;
	public int dayBegin, dayEnd, alarmState = -1, alarmHour, alarmMinute, language = -1, gender, height, weight;
	public int goalSteps, goalKcal, camera = -1, terminations;
	public double goalSleep;
	public final List<String> calls = new ArrayList<String>(), sms = new ArrayList<String>();
	public byte[] display;

	public Band(String address, String suffix, int rssi) {
		this.address = address;
		this.rssi = rssi;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(Global.DEVICE_NAME + suffix);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
		gattService = new BluetoothGattService(MaxBLEService.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		notify = new BluetoothGattCharacteristic(MaxBLEService.UUID_NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(MaxBLEService.UUID_CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		gattService.addCharacteristic(notify);
		gattService.addCharacteristic(new BluetoothGattCharacteristic(MaxBLEService.UUID_WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		advertise();
	}

	/** One hour of the wearer's day: steps and sleep grade (0 awake, 1 light, 2 deep). */
	public void record(Calendar hour, int steps, int grade) {
		int s = slot(hour);
		if (s >= 0) {
			hours[s][hour.get(Calendar.HOUR_OF_DAY)] = steps << 2 | grade;
		}
	}

	public void pressKey() {
		send(0xD1, 1, new byte[20]);
	}

	public boolean isConnected() {
		return gatt != null && !shadowOf(gatt).isClosed();
	}

	public void outOfRange() {
		inRange = false;
		advertise();
		if (isConnected()) {
			shadowOf(gatt).notifyDisconnection(address);
		}
		gatt = null;
	}

	public void backInRange() {
		inRange = true;
		advertise();
	}

	/** Moving away weakens the signal the phone reads. */
	public void setRssi(int rssi) {
		this.rssi = rssi;
		advertise();
		if (gatt != null) {
			shadowOf(gatt).setRssi(rssi);
		}
	}

	// 广播：the phone's scans find the band while in range, active scans at once
	private void advertise() {
		BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
		Set<ScanResult> results = ReflectionHelpers.getField(shadowOf(scanner), "scanResults");
		results.remove(advert);
		if (!inRange) {
			return;
		}
		// This result carries no scan record; one from a real advertisement holds the advertised
		// data.
		final ScanResult result = advert = new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos());
		shadowOf(scanner).addScanResult(result);
		for (final ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
			main.post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
		}
	}

	// connectGatt: the band sees the app's writes by standing between the gatt and the app's callback
	private void accept(final BluetoothGatt g) {
		final ShadowBluetoothGatt s = shadowOf(g);
		final BluetoothGattCallback callback = s.getGattCallback();
		s.setGattCallback(new BluetoothGattCallback() {
			public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
				callback.onConnectionStateChange(g, status, state);
			}

			public void onServicesDiscovered(BluetoothGatt g, int status) {
				callback.onServicesDiscovered(g, status);
			}

			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				notifying = true;
				callback.onDescriptorWrite(g, d, status);
			}

			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				final byte[] value = c.getValue().clone();
				callback.onCharacteristicWrite(g, c, status);
				main.post(() -> receive(value));
			}

			public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
				callback.onReadRemoteRssi(g, rssi, status);
			}
		});
		main.post(() -> {
			if (!inRange) {// the connection attempt times out
				callback.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED);
				return;
			}
			gatt = g;
			app = callback;
			notifying = false;
			s.addDiscoverableService(gattService);
			s.allowCharacteristicNotification(notify);
			s.setRssi(rssi);
			s.notifyConnection(address);
		});
	}

	private void receive(byte[] v) {
		int command = v[0] & 0xff, status = 0;
		byte[] r = new byte[20];
		switch (command) {
		case 0x01:
			time = Calendar.getInstance();
			time.set(2000 + v[1], v[2] - 1, v[3], v[4], v[5], v[6]);
			break;
		case 0x02:
			dayBegin = v[1];
			dayEnd = v[2];
			break;
		case 0x03:
			alarmState = v[1];
			alarmHour = v[2];
			alarmMinute = v[3];
			break;
		case 0x04:
			slot(Calendar.getInstance());
			r[3] = (byte) count;
			r[4] = (byte) sn;
			break;
		case 0x05:
			int s = v[1], label = v[2];
			if (s < 0 || s >= count || label < 0 || label > 18 || label % 6 != 0) {
				status = 1;
				break;
			}
			r[3] = (byte) s;
			r[4] = (byte) (days[s].get(Calendar.YEAR) - 2000);
			r[5] = (byte) (days[s].get(Calendar.MONTH) + 1);
			r[6] = (byte) days[s].get(Calendar.DAY_OF_MONTH);
			r[7] = (byte) label;
			for (int i = 0; i < 6; i++) {
				r[8 + 2 * i] = (byte) (hours[s][label + i] >> 8);
				r[9 + 2 * i] = (byte) hours[s][label + i];
			}
			break;
		case 0x06:
			for (int i = 0; i < 6; i++) {
				r[3 + i] = (byte) Integer.parseInt(address.substring(3 * i, 3 * i + 2), 16);
			}
			break;
		case 0x07:// no sensors
			break;
		case 0x08:
			r[3] = v[1];
			status = 1;
			break;
		case 0x0A:
			if (v[1] < 0 || v[1] >= Global.ARRAY_LANGUAGE.length) {
				status = 1;
			} else {
				language = v[1];
			}
			break;
		case 0x0B:
			goalSteps = (v[1] & 0xff) << 16 | (v[2] & 0xff) << 8 | (v[3] & 0xff);
			goalKcal = (v[4] & 0xff) << 8 | (v[5] & 0xff);
			goalSleep = (v[6] & 0xff) / 10.0;
			break;
		case 0x0C:
			gender = v[1];
			height = v[2] & 0xff;
			weight = v[3] & 0xff;
			break;
		case 0x10:
			calls.add(new String(v, 2, v[1]));
			break;
		case 0x11:
			terminations++;
			break;
		case 0x12:
			sms.add(new String(v, 2, v[1]));
			break;
		case 0x50:
			camera = v[1];
			break;
		case 0x60:
			int n = v[1], part = v[2];
			if (part == 0) {
				glyphs = new byte[n * 32];
			}
			System.arraycopy(v, 4, glyphs, part * 16, 16);
			if (part < n * 2 - 1) {
				return;
			}
			display = glyphs;
			break;
		default:
			status = 1;
		}
		send(command | 0x80, status, r);
	}

	private void send(int title, int status, byte[] r) {
		if (!isConnected() || !notifying) {
			return;
		}
		r[0] = (byte) title;
		r[2] = (byte) status;
		notify.setValue(r);
		// Here the app's callback runs on the main looper, called directly; Android calls gatt
		// callbacks on a binder thread unless connectGatt was given a handler.
		app.onCharacteristicChanged(gatt, notify, r);
	}

	// the slot of the hour's day; the ring of 16 days moves on a slot each new day, clearing it
	private int slot(Calendar hour) {
		Calendar day = (Calendar) hour.clone();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		if (sn < 0) {
			sn = 0;
			count = 1;
			days[0] = day;
		}
		while (days[sn].before(day)) {
			Calendar next = (Calendar) days[sn].clone();
			next.add(Calendar.DAY_OF_MONTH, 1);
			sn = (sn + 1) % 16;
			count = Math.min(count + 1, 16);
			days[sn] = next;
			hours[sn] = new int[24];
		}
		for (int i = 0; i < count; i++) {
			int s = (sn - i + 16) % 16;
			if (days[s].getTimeInMillis() == day.getTimeInMillis()) {
				return s;
			}
		}
		return -1;
	}
}
