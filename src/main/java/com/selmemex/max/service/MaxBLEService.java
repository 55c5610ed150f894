/*
 * Bound service that owns the single GATT connection to the band. It turns app requests into
 * 20-byte packets and turns band replies into in-app broadcasts. Callers scan, connect, wait for
 * the services-discovered broadcast and enable notifications with set_notify_true before sending
 * commands, because every write looks up the write characteristic and drops the packet when it is
 * missing. Commands go through command or writeNumber into write. Notifications arrive on a
 * Bluetooth thread, are copied and posted to the main looper, and handleReceive broadcasts the raw
 * bytes plus one action per reply type. mGatt and mConnectionState are shared by the public calls
 * and the GATT callbacks.
 */
package com.selmemex.max.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.selmemex.bsport.R;
import com.selmemex.max.been.Goal;
import com.selmemex.max.been.Profile;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.CalculateHelper;
import com.selmemex.max.helper.FontHelper;
import com.selmemex.max.splash.BluetoothActivity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

/*
 * 手环协议 band packets: 20 bytes, unused bytes 0. App -> band: byte 0 the command. Band -> app (notify):
 * byte 0 command|0x80, byte 1 0, byte 2 status (0 ok, 1 failed), data from byte 3.
 *  cmd   app -> band, bytes 1..                          band -> app, bytes 3..
 *  0x01  date time: year-2000, month, day, hour, min, sec
 *  0x02  day mode: begin hour, end hour
 *  0x03  alarm: state (0 on, 1 off), hour, minute
 *  0x04  activity count                                  days stored (1..16), current day slot sn (0..15)
 *  0x05  activity: sn, hour label (18/12/6/0)            sn, year-2000, month, day, hour label, then six
 *                                                        hours (label..label+5) as 2-byte words, high byte
 *                                                        first: steps << 2 | sleep grade (0 awake 1 light 2 deep)
 *  0x06  band ID                                         6 ID bytes
 *  0x07  sensors                                         sensor bit mask
 *  0x08  sensor value: sensor bit                        sensor bit, value (2 bytes)
 *  0x0A  language: index in Global.ARRAY_LANGUAGE
 *  0x0B  goal: steps (3 bytes), kcal (2 bytes), sleep hours * 10
 *  0x0C  profile: gender (1 man), height cm, weight kg
 *  0x10  call: number length, number (ASCII, up to 18)
 *  0x11  call ended
 *  0x12  SMS: number length, number
 *  0x50  camera mode: 0 enter, 1 leave
 *  0x60  display: characters n, part (0..2n-1), 0, 16 glyph bytes (FontHelper, 32 a character); one reply
 *        after the last part
 *  0xD1  band -> app unasked: byte 2 = 1 the key was pressed
 */
public class MaxBLEService extends Service {
	private static final String TAG = "MaxBLEService";
	public static final UUID UUID_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Prefix of the connection, scan, RSSI and raw-data actions; the per-reply actions in
	 * handleReceive are sent as bare names without it.
	 */
	private static final String ACTION = "com.selmemex.wristband.bluetooth.le.";
	/**
	 * Extra key under which a broadcast carries the packet bytes.
	 */
	private static final String EXTRA_DATA = "com.selmemex.wristband.le.UPADTEDATA";

	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBtAdapter = null;
	private BluetoothGatt mGatt = null;
	/**
	 * Only connect sets CONNECTING, so the disconnect callback can tell a failed connect from a
	 * dropped link.
	 */
	private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	/**
	 * Main-looper handler: notifications are handed to it so that handleReceive, and every
	 * receiver it triggers, runs on the main thread.
	 */
	private Handler myHandler = new Handler(Looper.getMainLooper());

	public class LocalBinder extends Binder {
		public MaxBLEService getService() {
			return MaxBLEService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager != null) {
			mBtAdapter = mBluetoothManager.getAdapter();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		scan(false);
		disconnect();
		super.onDestroy();
	}

	public int getConnectionState() {
		return mConnectionState;
	}

	public void scan(boolean enable) {
		// There is no scanner when the adapter is missing or switched off; start and stop then do
		// nothing.
		BluetoothLeScanner scanner = (mBtAdapter != null && mBtAdapter.isEnabled()) ? mBtAdapter.getBluetoothLeScanner() : null;
		if (scanner == null) {
			return;
		}
		if (enable) {
			// Each result is broadcast as ACTION_DEVICE_FOUND; the scan runs until scan(false) or
			// onDestroy.
			scanner.startScan(myScanCallback);
		} else {
			scanner.stopScan(myScanCallback);
		}
	}

	public boolean connect(String address, boolean autoConnect) {
		if (mBtAdapter == null || address == null) {
			return false;
		}
		// Closes any earlier GATT first so only the new handle is kept; callbacks from older
		// handles are then ignored by the gatt != mGatt check.
		disconnect();
		BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
		mConnectionState = BluetoothProfile.STATE_CONNECTING;
		mGatt = device.connectGatt(this, autoConnect, myGattCallback);
		// True only means the attempt started; the outcome arrives as ACTION_GATT_CONNECTED or
		// ACTION_GATT_CONNECTED_FAIL.
		return mGatt != null;
	}

	// close() drops the link without a callback, so no ACTION_GATT_DISCONNECTED follows
	public void disconnect() {
		if (mGatt != null) {
			mGatt.close();
			mGatt = null;
		}
		mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	}

	/**
	 * Needs discovered services: before ACTION_GATT_SERVICES_DISCOVERED the characteristic lookup
	 * gives null and nothing is sent. The descriptor write completes in onDescriptorWrite, which
	 * broadcasts WRITE_DESCRIPTOR.
	 */
	public void set_notify_true() {
		BluetoothGatt gatt = mGatt;
		BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, UUID_NOTIFY);
		if (characteristic == null) {
			return;
		}
		gatt.setCharacteristicNotification(characteristic, true);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CCCD);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		gatt.writeDescriptor(descriptor);
	}

	/**
	 * The result arrives later through onReadRemoteRssi as ACTION_READ_RSSI; without a connection
	 * nothing is requested.
	 */
	public void read_rssi() {
		if (mGatt != null) {
			mGatt.readRemoteRssi();
		}
	}

	/************************************************************
	 * 					命令
	 ************************************************************/
	public void set_date_time() {
		Calendar c = Calendar.getInstance();
		// Calendar months are zero-based, hence the + 1; the year is sent as an offset from 2000
		// so that it fits in one byte.
		command(0x01, c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	public void get_activity_count() {
		command(0x04);
	}

	public void get_activity_by_sn(int sn, int hourLabel) {
		command(0x05, sn, hourLabel);
	}

	public void write_beacon_zoon() {
		command(0x06);
	}

	public void set_day_mode(Context context) {
		Profile profile = CalculateHelper.getProfileInUse(context);
		if (profile != null) {
			command(0x02, profile.getDatetimeBegin(), profile.getDatetimeEnd());
		} else {// 默认时间 value7 / value10 (HH:mm)
			// With no profile in use, falls back to the hour part of the value7 and value10
			// strings.
			command(0x02, Integer.parseInt(context.getString(R.string.value7).split(":")[0]),
					Integer.parseInt(context.getString(R.string.value10).split(":")[0]));
		}
	}

	public void set_alarm(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		command(0x03, prefs.getInt("KEY_ALARM_STATE", 1), prefs.getInt("KEY_ALARM_HOUR", 0),
				prefs.getInt("KEY_ALARM_MINUTE", 0));
	}

	public void set_language(Context context) {
		Profile profile = CalculateHelper.getProfileInUse(context);
		// A language missing from Global.ARRAY_LANGUAGE gives index -1, which command sends as the
		// byte 0xFF.
		command(0x0A, profile == null ? 0 : Arrays.asList(Global.ARRAY_LANGUAGE).indexOf(profile.getLanguage()));
	}

	public void set_target(Context context) {
		Goal goal = DatabaseProvider.queryGoal(context, BluetoothActivity.initProfileID(context));
		if (goal == null) {
			goal = new Goal();
		}
		int step = goal.getStep();
		int burn = (int) Math.round(goal.getBurn());
		int sleep = (int) Math.round(goal.getSleep() * 10);
		// command keeps each value's low byte, so the shifts split the numbers high byte first:
		// 10000 steps (0x002710) go out as 0x00 0x27 0x10, 350 kcal as 0x01 0x5E, and 7.5 h as 75.
		command(0x0B, step >> 16, step >> 8, step, burn >> 8, burn, sleep);
	}

	public void set_profile(Context context) {
		Profile profile = CalculateHelper.getProfileInUse(context);
		// Without a profile the gender sent is 1; height and weight are rounded to whole cm and
		// kg.
		command(0x0C, profile != null ? profile.getGender() : 1, (int) Math.round(CalculateHelper.getHeight(profile)),
				(int) Math.round(CalculateHelper.getWeight(profile)));
	}

	public void get_sensor() {
		command(0x07);
	}

	public void get_sensor_value(byte sensor) {
		command(0x08, sensor);
	}

	public void write_call_reminder(Context context, String number) {
		writeNumber(0x10, number);
	}

	public void write_call_termination() {
		command(0x11);
	}

	public void write_sms_reminder(String number) {
		writeNumber(0x12, number);
	}

	public void write_camera(int mode) {
		command(0x50, mode);
	}

	// 每个汉字 32 字节，分两包发送，包间隔 10 ms
	public void write_test_display(final MaxBLEService service, String text) {
		final byte[] glyphs = FontHelper.readFontChina(service, text);
		final int length = text.length();
		// Runs on its own thread so the 10 ms pauses do not block the caller. glyphs must hold 32
		// bytes per character: each part copies glyph bytes part*16 to part*16+15 into packet
		// bytes 4 to 19 and leaves byte 3 at 0, so two characters use parts 0 to 3 and glyph bytes
		// 0 to 63.
		new Thread() {
			@Override
			public void run() {
				for (int part = 0; part < length * 2; part++) {
					byte[] value = new byte[20];
					value[0] = 0x60;
					value[1] = (byte) length;
					value[2] = (byte) part;
					System.arraycopy(glyphs, part * 16, value, 4, 16);
					// write is synchronized on the passed service, so these packets and command
					// packets sent through the same instance never run inside one write at the
					// same time.
					service.write(value);
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	private void writeNumber(int title, String number) {
		// A null number is sent with length 0; longer numbers keep only their first 18 bytes, the
		// room left after the command and length bytes.
		byte[] digits = (number == null ? "" : number).getBytes();
		byte[] value = new byte[20];
		value[0] = (byte) title;
		value[1] = (byte) Math.min(digits.length, 18);
		System.arraycopy(digits, 0, value, 2, value[1]);
		write(value);
	}

	/**
	 * Each int is cut to its low byte and placed in order from byte 0; the remaining bytes stay 0,
	 * and no more than 20 values fit in the packet.
	 */
	private void command(int... data) {
		byte[] value = new byte[20];
		for (int i = 0; i < data.length; i++) {
			value[i] = (byte) data[i];
		}
		write(value);
	}

	private synchronized boolean write(byte[] value) {
		// Reads mGatt once, so a disconnect on another thread cannot null it between the lookup
		// and the write. Returns false when there is no connection or the services are not yet
		// discovered; true only means the write was started.
		BluetoothGatt gatt = mGatt;
		BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, UUID_WRITE);
		if (characteristic == null) {
			Log.i(TAG, "not connected, write dropped");
			return false;
		}
		characteristic.setValue(value);
		return gatt.writeCharacteristic(characteristic);
	}

	private static BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID uuid) {
		// A missing GATT, service or characteristic each end the chain with null.
		BluetoothGattService service = gatt != null ? gatt.getService(UUID_SERVICE) : null;
		return service != null ? service.getCharacteristic(uuid) : null;
	}

	/************************************************************
	 * 					回调 -> 广播
	 ************************************************************/
	private void broadcast(String action, byte[] value) {
		Intent intent = new Intent(action);
		// Connection events pass null and so carry no extra.
		if (value != null) {
			intent.putExtra(EXTRA_DATA, value);
		}
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private void handleReceive(byte[] value) {
		// Every notification is broadcast raw first, even one too short to parse below.
		broadcast(ACTION + "ACTION_RECEIVE_DATA", value);
		if (value == null || value.length < 3) {
			return;
		}
		int title = BluetoothActivity.getByteValue(value[0]);
		switch (title) {
		case 0x81:// date time, then the same status check as the other writes
			// Status byte 0 means success; this extra broadcast is sent only for date-time
			// replies.
			if (value[2] == 0) {
				broadcast("ACTION_WRITE_DATE_TIME_SUCCESS", value);
			}
		case 0x82:
		case 0x83:
		case 0x8A:
		case 0x8B:
		case 0x8C:
			// Write acknowledgements share one status check, which is given the reply command and
			// its status byte.
			BluetoothActivity.isWriteSuccess(this, TAG, title, value[2]);
			break;
		case 0x84:
			// Data replies are passed on whole; receivers read their fields from byte 3 as laid
			// out in the protocol table.
			broadcast("ACTION_RETURN_ACTIVITY_COUNT", value);
			break;
		case 0x85:
			broadcast("ACTION_RETURN_ACTIVITY", value);
			break;
		case 0x86:
			broadcast("ACTION_RETURN_BEACON_ZOON", value);
			break;
		case 0xD1:
			broadcast("ACTION_RETURN_PRESS_KEY", value);
			break;
		}
	}

	private ScanCallback myScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			Intent intent = new Intent(ACTION + "ACTION_DEVICE_FOUND");
			intent.putExtra(BluetoothDevice.EXTRA_DEVICE, result.getDevice());
			intent.putExtra(BluetoothDevice.EXTRA_RSSI, result.getRssi());
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}
	};

	private BluetoothGattCallback myGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.i(TAG, "connection state " + newState + ", status " + status);
			// Connected: announce it and start service discovery, whose result comes in
			// onServicesDiscovered.
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectionState = BluetoothProfile.STATE_CONNECTED;
				broadcast(ACTION + "ACTION_GATT_CONNECTED", null);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Closed before the stale check, so the handle is released even when it is an old
				// one.
				gatt.close();
				if (gatt != mGatt) {// 已关闭的旧连接
					return;
				}
				// A drop while still CONNECTING means the connect never succeeded and ends in
				// ACTION_GATT_CONNECTED_FAIL; a link lost after CONNECTED ends in
				// ACTION_GATT_DISCONNECTED.
				boolean connecting = mConnectionState == BluetoothProfile.STATE_CONNECTING;
				mGatt = null;
				mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
				broadcast(ACTION + (connecting ? "ACTION_GATT_CONNECTED_FAIL" : "ACTION_GATT_DISCONNECTED"), null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcast(ACTION + "ACTION_GATT_SERVICES_DISCOVERED", null);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Signals that notifications are enabled, so replies to commands can now arrive.
				broadcast(ACTION + "WRITE_DESCRIPTOR", null);
			}
		}

		// 回调在蓝牙线程：数据交给主线程处理（提示框需要主线程）
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Copied because the characteristic's value can be replaced by the next notification
			// before the posted runnable runs.
			final byte[] value = characteristic.getValue().clone();
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					handleReceive(value);
				}
			});
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// Sent whatever the status is; the lost-mode page turns the value into a signal level.
			Intent intent = new Intent(ACTION + "ACTION_READ_RSSI");
			intent.putExtra(BluetoothDevice.EXTRA_RSSI, rssi);
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}
	};
}
