/*
 * Runs the start screen that finds, connects to and syncs a wristband through a bound BLE service,
 * or hands off to the main screen on skip. A tap on the circle image makes sure Bluetooth is on,
 * scans for one second, then connects to the saved band or, if none is saved, to the nearest
 * device found. Results from the timer thread come back through myHandler. After a connection,
 * broadcasts from the service drive a fixed chain: services discovered, notify enabled, date and
 * time written, activity count read, then activity packets counted down until myHandler saves
 * them. The fields hold the state shared across these steps: the service, found devices with their
 * signal strength, the collected hours and the packets still awaited.
 */
package com.selmemex.max.splash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.selmemex.bsport.R;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Profile;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.DialogHelper;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.helper.PushHelper;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.main.SettingsFragment;
import com.selmemex.max.service.MaxBLEService;
import com.selmemex.max.view.GoalProgressbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The handler-leak lint warning is suppressed for the anonymous myHandler field, which keeps a
 * reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class BluetoothActivity extends Activity {
	private static String TAG = "BluetoothActivity";
	private ProgressDialog dialog_connecting;
	private ProgressDialog dialog_sync;
	private Timer timer_sync_timeout;
	/**
	 * One-shot timer that ends the scan window; it is kept so a new scan or onDestroy can cancel a
	 * run that is still pending.
	 */
	private Timer timer_stop_scan;
	/**
	 * Set and cleared only by myServiceConnection, so it is null before binding completes and
	 * after the service disconnects.
	 */
	private MaxBLEService mService = null;
	private BluetoothAdapter mBtAdapter = null;
	/**
	 * saveHistoryHour skips saving while this holds -1.
	 */
	private int profileID = -1;
	/**
	 * Hours gathered from activity packets during one sync round; cleared when a new count arrives
	 * and handed to the save task on message 14.
	 */
	private List<HistoryHour> historyHourList = new ArrayList<HistoryHour>();
	/**
	 * count and sn come from the count reply; total_count is the number of activity packets still
	 * awaited.
	 */
	private int sn = 0, count = 0, total_count = 0;
	// Written by scan results on the main thread and read by the scan timer's thread.
	private Map<String, Integer> deviceMap = new ConcurrentHashMap<String, Integer>();

	/**
	 * The profile is resolved before any sync can save under it. The receiver is registered and
	 * the service bound here, which is why onDestroy undoes both without checks.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth);

		profileID = BluetoothActivity.initProfileID(this);

		initUI();
		initServiceConnection();
		initBroadcastReceiver();
		initBaiduYunPush();
	}

	/**
	 * Scanning is stopped before unbinding. Cancelling the timer keeps its pending one-second task
	 * from running the connect logic after the screen is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mService != null) {
			mService.scan(false);
		}
		unbindService(myServiceConnection);
		unregisterReceiver(myBLEBroadcastReceiver);
		if (timer_stop_scan != null) {
			timer_stop_scan.cancel();
		}
		DialogHelper.dismissDialog(dialog_connecting);
		DialogHelper.dismissDialog(dialog_sync);
	}

	/**
	 * Disconnects the band, then ends the whole process rather than only this screen.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (mService != null)
			mService.disconnect();
		System.exit(0);
	}

	/**
	 * Request code 11 matches the enable request in initBluetooth_manual. On approval it
	 * broadcasts the enable action, which this screen's own receiver turns into beginScanDevice,
	 * so the scan resumes after the system dialog closes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 11) {
			if (resultCode == RESULT_OK) {
				Log.i(TAG, "enable bluetooth");
				Intent intent = new Intent();
				intent.setAction("com.selmemex.wristband.ACTION_BLUETOOTH_ENABLE_CONFORM");
				sendBroadcast(intent);
				Log.i(TAG, "send com.selmemex.wristband.ACTION_MAX_BLUETOOTH_ENABLE");
			} else {
				Log.i(TAG, "disable bluetooth");
				Toast.makeText(this, getString(R.string.Please_enable_bluetooth), Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * A login intent carrying an access token starts push work with that token; other actions are
	 * ignored.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		String action = intent.getAction();
		if ("com.baidu.pushdemo.action.LOGIN".equals(action)) {
			String accessToken = intent.getStringExtra("access_token");
			PushManager.startWork(getApplicationContext(), 1, accessToken);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// the dialog takes the key, so the choice decides
			showQuitAPPDialog(this, keyCode);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The positive choice keeps the app alive in the background and the negative one finishes this
	 * activity. Touching outside dismisses the dialog with no action.
	 */
	private void showQuitAPPDialog(Context context, final int keyCode) {
		new AlertDialog.Builder(context).setTitle(R.string.Notice)
				.setMessage(getString(R.string.finish_app_select))
				.setPositiveButton(R.string.Running_in_the_background, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						moveTaskToBack(false);
					}
				}).setNegativeButton(R.string.Completely_exit, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							finish();
						}
					}
				}).show().setCanceledOnTouchOutside(true);
	}

	/**
	 * Reports a failed write from the band's reply. title is the unsigned command code and ret is
	 * the status byte, where status 1 means failure. Any other status, or a code not listed,
	 * produces no log or toast. Example: ret (byte)1 with title 0x8B shows the goal-write failure
	 * toast.
	 */
	public static void isWriteSuccess(Context context, String TAG, int title, byte ret) {
		int state = BluetoothActivity.getByteValue(ret);
		if (state == 1) {
			switch (title) {
			case 0x83:// alarm
				Log.i(TAG, context.getString(R.string.write_alarm_fail));
				Toast.makeText(context, context.getString(R.string.write_alarm_fail), Toast.LENGTH_SHORT).show();
				break;
			case 0x81:// date time
				Log.i(TAG, context.getString(R.string.write_date_time_fail));
				Toast.makeText(context, context.getString(R.string.write_date_time_fail), Toast.LENGTH_SHORT).show();
				break;
			case 0x82:// day model
				Log.i(TAG, context.getString(R.string.write_day_mode_fail));
				Toast.makeText(context, context.getString(R.string.write_day_mode_fail), Toast.LENGTH_SHORT).show();
				break;
			case 0x8C:// user profile
				Log.i(TAG, context.getString(R.string.write_profile_fail));
				Toast.makeText(context, context.getString(R.string.write_profile_fail), Toast.LENGTH_SHORT).show();
				break;
			case 0x8A:// language
				Log.i(TAG, context.getString(R.string.write_language_fail));
				Toast.makeText(context, context.getString(R.string.write_language_fail), Toast.LENGTH_SHORT).show();
				break;
			case 0x8B:// goal
				Log.i(TAG, context.getString(R.string.write_goal_fail));
				Toast.makeText(context, context.getString(R.string.write_goal_fail), Toast.LENGTH_SHORT).show();
				break;
			case 0xD0:// set screen
				Log.i(TAG, context.getString(R.string.write_set_screen_fail));
				Toast.makeText(context, context.getString(R.string.write_set_screen_fail), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/**
	 * Starts a new sync round from the count reply. total_count expects four activity packets per
	 * counted record, so a count of 3 waits for 12 ACTION_RETURN_ACTIVITY broadcasts.
	 */
	private void receiveActivityCount(byte[] value) {
		count = ParserHelper.parseActivityCount(value);
		sn = ParserHelper.parseActivitySn(value);
		total_count = count * 4;
		// Drops hours from any earlier round so they are not saved twice.
		historyHourList.clear();
		// with no records there are no packets to wait for
		if (total_count == 0) {
			myHandler.sendEmptyMessage(14);
		}

		// If no zone is stored, the band is asked for one. Its reply arrives as
		// ACTION_RETURN_BEACON_ZOON and is saved by receiveBeaconZoon.
		String deviceID = SettingsFragment.getDeviceZoon(this);
		if (deviceID == null) {
			mService.write_beacon_zoon();
		}
		MyAsyncTask myAsyncTask = new MyAsyncTask(this, mService, count, sn, 1);
		myAsyncTask.execute(null, null, null);
	}

	/**
	 * Each call counts as one packet even when parsing yields null, so total_count still reaches
	 * zero. Example: with total_count at 12, the twelfth packet brings it to 0 and sends message
	 * 14.
	 */
	private void receiveActivity(byte[] value) {
		List<HistoryHour> historyList = ParserHelper.parseActivity(value);
		if (historyList != null) {
			historyHourList.addAll(historyList);
		}
		Log.i(TAG, "receiveActivity return");
		total_count--;
		Log.i("request_activity_by_sn", "remain count:" + total_count);
		if (total_count == 0) {
			myHandler.sendEmptyMessage(14);
		}
	}

	private void receiveBeaconZoon(byte[] value) {
		String zoon = ParserHelper.parseZoon(value);
		SettingsFragment.saveBoundDeviceZoon(getApplicationContext(), zoon);
	}

	/**
	 * Reads a signed Java byte as an unsigned value from 0 to 255 by adding 256 to negatives.
	 * Example: (byte)0x83 is -125, which gives 131 and matches case 0x83 in isWriteSuccess.
	 */
	public static int getByteValue(byte title) {
		int value = title;
		if (title < 0) {
			value = 256 + title;
		}
		return value;
	}

	/**
	 * Removes, for the given profile, the hourly history of the current day and the history date
	 * entry for today.
	 */
	public static void deleteAllHistoryToday(Context context, int profileID, Calendar today) {
		DatabaseProvider.deleteADayHistoryHour(context, profileID, Calendar.getInstance());
		DatabaseProvider.deleteHistoryDate(context, profileID, today);
	}

	/**
	 * Upserts each hour by its date. A stored hour with the same date is updated, otherwise a new
	 * row is inserted, so syncing the same hours again does not duplicate them. Nothing happens
	 * for profile -1 or a null list.
	 */
	public static void saveHistoryHour(Context context, List<HistoryHour> historyHourList, int profileID) {
		if (profileID == -1 || historyHourList == null) {
			return;
		}
		for (HistoryHour historyHour : historyHourList) {
			HistoryHour temp = DatabaseProvider.queryHistoryHour(context, profileID, historyHour.getDate());
			if (temp == null) {
				DatabaseProvider.insertHistoryHour(context, profileID, historyHour);
			} else {
				DatabaseProvider.updateHistoryHour(context, profileID, historyHour);
			}
		}
	}

	/**
	 * Tells receivers listening for this action that stored history changed.
	 */
	public static void sendHistoryDataChangeBroadcast(Context context) {
		Intent intent = new Intent("com.selmemex.wristband.ACTION_RECEIVE_HISTORY_DATA");
		context.sendBroadcast(intent);
	}

	/**
	 * Needs a connected service. It shows the sync dialog and enables notification. The descriptor
	 * write comes back as WRITE_DESCRIPTOR, which continues the chain with the date-time write.
	 */
	private void beginSync_notify(MaxBLEService mService) {
		if ((mService != null) && (mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED)) {
			showSyncDialog();
			mService.set_notify_true();
		} else {
			Log.i(TAG, "not connected to your device");
			Toast.makeText(this, getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Enters the chain one step later than beginSync_notify and is used when the band is already
	 * connected. Success arrives as ACTION_WRITE_DATE_TIME_SUCCESS.
	 */
	private void beginSync_write_date_time(MaxBLEService mService) {
		if ((mService != null) && (mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED)) {
			showSyncDialog();
			mService.set_date_time();
		} else {
			Log.i(TAG, "not connected to your device");
			Toast.makeText(this, getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The dialog is built once and reused. Pressing back on it stops the scan, and returning false
	 * leaves the dialog's own back handling in place.
	 */
	private void showConnectingDialog() {
		if (dialog_connecting == null) {
			dialog_connecting = DialogHelper.showProgressDialog(this, getString(R.string.bluetooth_connecting));
			dialog_connecting.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (mService != null) {
							mService.scan(false);
							Toast.makeText(getApplicationContext(), getString(R.string.stop_connecting),
									Toast.LENGTH_SHORT).show();
						}
					}
					return false;
				}
			});
			dialog_connecting.setCanceledOnTouchOutside(false);
			dialog_connecting.show();
		} else {
			dialog_connecting.show();
		}
	}

	/**
	 * One dialog is reused. The disconnect handler sets dialog_sync to null, so the next sync
	 * builds a fresh one.
	 */
	private void showSyncDialog() {
		if (dialog_sync == null) {
			dialog_sync = DialogHelper.showProgressDialog(this, getString(R.string.synchronizing));
			dialog_sync.setCanceledOnTouchOutside(false);
			dialog_sync.show();
		} else {
			dialog_sync.show();
		}
	}

	/**
	 * The extra tells MainActivity this is a fresh start; finish removes this screen from the back
	 * stack.
	 */
	private void actionSkip() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("KEY_IS_NEW_START_UP", true);
		startActivity(intent);
		finish();
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.image_circle:
				// initBluetooth_manual may open the system enable request. In that case the
				// adapter is not enabled yet, and the scan waits for the confirm broadcast sent
				// from onActivityResult.
				BluetoothActivity.this.mBtAdapter = BluetoothActivity.initBluetooth_manual(BluetoothActivity.this);
				if (mBtAdapter != null) {
					if (mBtAdapter.isEnabled()) {
						beginScanDevice();
					}
				} else {
					Toast.makeText(BluetoothActivity.this, getString(R.string.No_bluetooth_in_device),
							Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.layout_skip:
				actionSkip();
				break;
			}
		}

	};

	/**
	 * Only the connected and disconnected states act; while the band is connecting or
	 * disconnecting, a tap does nothing.
	 */
	private void beginScanDevice() {
		if (mService != null) {
			int connectState = mService.getConnectionState();
			if (connectState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "had already connect to device");
				showSyncDialog();
				beginSync_write_date_time(mService);
			} else if (connectState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "no connected device, begin to scan");
				// Clears signal readings from earlier scans so that only devices seen this time
				// can be chosen.
				deviceMap.clear();
				mService.scan(true);
				showConnectingDialog();
				stopScanAndConnectToDevice();
			}
		} else {
			Toast.makeText(this, "click image bluetooth, service is null", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Gives the scan a one-second window. The task runs on the timer's own thread, which is why
	 * connectToBLEDevice reports back through myHandler instead of touching views.
	 */
	private void stopScanAndConnectToDevice() {
		// a new scan replaces the last timer
		if (timer_stop_scan != null) {
			timer_stop_scan.cancel();
		}
		timer_stop_scan = new Timer();
		timer_stop_scan.schedule(new TimerTask() {

			@Override
			public void run() {
				mService.scan(false);
				connectToBLEDevice(BluetoothActivity.this, myHandler, deviceMap, mService);
			}
		}, 1000);

	}

	/**
	 * Does nothing if already connected. A saved band is connected only if this scan put it in
	 * deviceMap, otherwise message 12 is sent. With no band saved, the nearest found device is
	 * connected and saved as the band, or message 11 is sent if nothing was found.
	 */
	public static void connectToBLEDevice(Context context, Handler myHandler, Map<String, Integer> deviceMap,
			MaxBLEService mService) {
		if ((mService != null) && (mService.getConnectionState() != BluetoothProfile.STATE_CONNECTED)) {
			String address = SettingsFragment.getBoundDeviceAddress(context);
			if (address == null) {
				// no bound device yet, connect to the nearest one found
				String nearestDeviceAddress = SettingsFragment.getNearestDeviceAddress(deviceMap);
				if (nearestDeviceAddress != null) {
					mService.scan(false);
					Log.i(TAG, "connect to unbound device:" + nearestDeviceAddress);
					mService.connect(nearestDeviceAddress, false);
					SettingsFragment.saveBandAddress(context, nearestDeviceAddress);
				} else
					myHandler.sendEmptyMessage(11);
			} else {
				Integer rssiValue = deviceMap.get(address);
				if (rssiValue == null) {
					myHandler.sendEmptyMessage(12);
				} else {
					// connect to same device
					Log.i(TAG, "connect to bound device:" + address);
					mService.scan(false);
					mService.connect(address, false);
				}
			}
		}
	}

	/**
	 * Returns null when the device has no Bluetooth service or adapter. A disabled adapter is
	 * still returned, after asking the user to enable it with request code 11, so callers must
	 * check isEnabled.
	 */
	public static BluetoothAdapter initBluetooth_manual(Activity context) {
		BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBtAdapter = null;
		if (mBluetoothManager != null) {
			mBtAdapter = mBluetoothManager.getAdapter();
			if (mBtAdapter != null && !mBtAdapter.isEnabled()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				context.startActivityForResult(enableIntent, 11);
			}
		}
		return mBtAdapter;
	}

	/**
	 * Created on the main thread along with the activity, so messages posted from the scan timer
	 * run on the UI thread. Codes 11 and 12 report scan failures; 14 means every expected activity
	 * packet has arrived.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:
				Toast.makeText(BluetoothActivity.this, getString(R.string.Do_not_find_any_device), Toast.LENGTH_SHORT)
						.show();
				DialogHelper.hideDialog(dialog_connecting);
				break;

			case 12:
				Toast.makeText(BluetoothActivity.this, getString(R.string.Do_not_find_bounded_device),
						Toast.LENGTH_SHORT).show();
				DialogHelper.hideDialog(dialog_connecting);
				break;

			// Cancels a timeout timer if one was set, then hands the collected hours, the profile
			// and the sync dialog to MyAsyncTask.
			case 14:
				if (timer_sync_timeout != null) {
					timer_sync_timeout.cancel();
				}
				MyAsyncTask myAsyncTask = new MyAsyncTask(BluetoothActivity.this, historyHourList, profileID,
						dialog_sync, 2);
				myAsyncTask.execute(null, null, null);
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Drives the sync chain. Each reply from the service triggers the next request, so the steps
	 * run in the order the broadcasts arrive.
	 */
	private BroadcastReceiver myBLEBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals("com.selmemex.wristband.bluetooth.le.ACTION_GATT_CONNECTED")) {
				// Re-reads the profile on connect, so hours saved after this connection go to the
				// profile currently named in preferences.
				profileID = BluetoothActivity.initProfileID(BluetoothActivity.this);
				DialogHelper.hideDialog(dialog_connecting);
			} else if (action.equals("com.selmemex.wristband.bluetooth.le.ACTION_GATT_CONNECTED_FAIL")) {
				DialogHelper.hideDialog(dialog_connecting);
				Toast.makeText(getApplicationContext(), getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
			} else if (action.equals("com.selmemex.wristband.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
				// On disconnect, history dated after the current time is dropped and listeners are
				// told that data changed.
				DatabaseProvider.deleteHistoryAfterNow(BluetoothActivity.this, Calendar.getInstance());
				BluetoothActivity.sendHistoryDataChangeBroadcast(BluetoothActivity.this);
				DialogHelper.hideDialog(dialog_sync);
				dialog_sync = null;
			} else if (action.equals("com.selmemex.wristband.bluetooth.le.ACTION_DEVICE_FOUND")) {
				Bundle data = intent.getExtras();
				// Each sighting updates deviceMap with the device's signal strength, which
				// connectToBLEDevice reads when the scan window ends.
				BluetoothDevice device = data.getParcelable(BluetoothDevice.EXTRA_DEVICE);
				int rssi = data.getInt(BluetoothDevice.EXTRA_RSSI);
				SettingsFragment.findADevice(deviceMap, device, rssi);
			} else if (action.equals("com.selmemex.wristband.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
				beginSync_notify(mService);
			} else if (action.equals("com.selmemex.wristband.bluetooth.le.WRITE_DESCRIPTOR")) {
				mService.set_date_time();
			} else if (action.equals("ACTION_WRITE_DATE_TIME_SUCCESS")) {
				mService.get_activity_count();
			} else if (action.equals("ACTION_RETURN_ACTIVITY_COUNT")) {
				byte[] value = intent.getByteArrayExtra("com.selmemex.wristband.le.UPADTEDATA");
				receiveActivityCount(value);
			} else if (action.equals("ACTION_RETURN_ACTIVITY")) {
				byte[] value = intent.getByteArrayExtra("com.selmemex.wristband.le.UPADTEDATA");
				receiveActivity(value);
			} else if (action.equals("ACTION_RETURN_PRESS_KEY")) {

			} else if (action.equals("ACTION_RETURN_BEACON_ZOON")) {
				byte[] value = intent.getByteArrayExtra("com.selmemex.wristband.le.UPADTEDATA");
				receiveBeaconZoon(value);
			} else if (action.equals("com.selmemex.wristband.ACTION_BLUETOOTH_ENABLE_CONFORM")) {
				Log.i(TAG, "receive bluetooth enable");
				beginScanDevice();
			}
		}
	};

	/**
	 * mService can be used only between these two callbacks.
	 */
	private ServiceConnection myServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((MaxBLEService.LocalBinder) service).getService();
		}
	};

	/**
	 * Looks up the profile named in preferences, using NAME as the default name, and falls back to
	 * ID 1 when no such profile is stored.
	 */
	public static int initProfileID(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("KEY_WRISTBAND", MODE_PRIVATE);
		String name = preferences.getString("KEY_PROFILE_NAME", "NAME");
		System.out.println("name = " + name);
		Profile profileInUsed = DatabaseProvider.queryProfile(context, name);
		return profileInUsed != null ? profileInUsed.getID() : 1;
	}

	/**
	 * Starts push work with the api_key meta-data value only when not already bound. The
	 * notification layout and view IDs are looked up by name at runtime, where getIdentifier
	 * returns 0 for a missing name. The builder is registered under ID 1.
	 */
	public void initBaiduYunPush() {
		PushHelper.logStringCache = PushHelper.getLogText(getApplicationContext());
		if (!PushHelper.hasBind(getApplicationContext())) {
			PushManager.startWork(getApplicationContext(), 0,
					PushHelper.getMetaValue(this, "api_key"));
		}
		Resources resource = this.getResources();
		String pkgName = getPackageName();
		// 推送高级设置，通知栏样式设置为下面的ID
		CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
				getApplicationContext(),
				resource.getIdentifier("notification_custom_builder", "layout", pkgName),
				resource.getIdentifier("notification_icon", "id", pkgName), resource.getIdentifier(
						"notification_title", "id", pkgName), resource.getIdentifier("notification_text", "id",
						pkgName));
		cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
		cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		cBuilder.setStatusbarIcon(this.getApplicationInfo().icon);
		cBuilder.setLayoutDrawable(resource.getIdentifier("simple_notification_icon", "drawable", pkgName));
		PushManager.setNotificationBuilder(this, 1, cBuilder);
	}

	/**
	 * Only actions added here reach myBLEBroadcastReceiver, so each branch there needs a matching
	 * entry.
	 */
	private void initBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selmemex.wristband.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.selmemex.wristband.bluetooth.le.ACTION_GATT_CONNECTED_FAIL");
		intentFilter.addAction("com.selmemex.wristband.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.selmemex.wristband.bluetooth.le.ACTION_DEVICE_FOUND");
		intentFilter.addAction("com.selmemex.wristband.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.selmemex.wristband.bluetooth.le.WRITE_DESCRIPTOR");
		intentFilter.addAction("com.selmemex.wristband.bluetooth.le.ACTION_RECEIVE_DATA");
		intentFilter.addAction("com.selmemex.wristband.ACTION_BLUETOOTH_ENABLE_CONFORM");
		intentFilter.addAction("ACTION_WRITE_DATE_TIME_SUCCESS");
		intentFilter.addAction("ACTION_RETURN_ACTIVITY_COUNT");
		intentFilter.addAction("ACTION_RETURN_ACTIVITY");
		intentFilter.addAction("ACTION_RETURN_PRESS_KEY");
		intentFilter.addAction("ACTION_RETURN_BEACON_ZOON");
		intentFilter.addAction("com.selmemex.wristband.ACTION_BLUETOOTH_ENABLE_CONFORM");
		registerReceiver(myBLEBroadcastReceiver, intentFilter);
	}

	/**
	 * BIND_AUTO_CREATE starts the service if needed; mService is set later, asynchronously, in
	 * onServiceConnected.
	 */
	private void initServiceConnection() {
		Intent bindIntent = new Intent(this, MaxBLEService.class);
		bindService(bindIntent, myServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The circle starts the connect flow and the skip area leaves for MainActivity; the goal bar
	 * shows a fixed value of 75.
	 */
	private void initUI() {
		ImageView image_circle = (ImageView) findViewById(R.id.image_circle);
		image_circle.setOnClickListener(myOnClickListener);

		LinearLayout layout_skip = (LinearLayout) findViewById(R.id.layout_skip);
		layout_skip.setOnClickListener(myOnClickListener);

		GoalProgressbar progress_goal = (GoalProgressbar) findViewById(R.id.progress_goal);
		progress_goal.setProgress(75);
	}
}
