/*
 * Wristband settings screen that binds to MaxBLEService and drives the Bluetooth LE connect and
 * sync flow through broadcasts, the toggle and myHandler. Checking the toggle starts a 2-second
 * scan that fills deviceMap from ACTION_DEVICE_FOUND broadcasts, then connects to the stored bound
 * address or to the strongest-signal device. After the descriptor write, the address and the
 * beacon zoon are kept in the "KEY_WRISTBAND" preferences. The sync button chains date/time write,
 * activity count and activity packets into historyHourList until a countdown hits zero, then
 * myHandler hands the list to MyAsyncTask. Receiver registration follows visibility and lifecycle,
 * guarded by isReceiverRegistered.
 */
package com.selmemex.max.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selmemex.bsport.R;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.camera.CameraActivity;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.DialogHelper;
import com.selmemex.max.helper.FragmentHelper;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.main.settings.SettingsAboutUsFragment;
import com.selmemex.max.main.settings.SettingsAlarmFragment;
import com.selmemex.max.main.settings.SettingsGoalFragment;
import com.selmemex.max.main.settings.SettingsLostModeFragment;
import com.selmemex.max.main.settings.SettingsProfileFragment;
import com.selmemex.max.main.settings.SettingsRemindFunctionFragment;
import com.selmemex.max.main.settings.SettingsReminderFragment;
import com.selmemex.max.main.settings.SettingsTestFragment;
import com.selmemex.max.service.MaxBLEService;
import com.selmemex.max.splash.BluetoothActivity;
import com.selmemex.max.splash.MyAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The lint suppression covers myHandler, an anonymous Handler subclass that holds a reference to
 * this fragment and touches its views; it is tied to the looper of the thread that constructs the
 * fragment.
 */
@SuppressLint("HandlerLeak")
public class SettingsFragment extends Fragment {
	public static TextView text_bluetooth_switch;
	private static String TAG = "SettingsFragment";
	/**
	 * Static, so the count is shared by every instance; it is also reset on GATT connect and when
	 * back is pressed in the connecting dialog.
	 */
	public static int reconnectCount = 0;// 用于自动重连时，重连次数超过5次后调用停止重连
	/**
	 * This class only cancels this timer: on connect, after the fifth retry in message 16, and in
	 * onDestroyView.
	 */
	public static Timer timer_reconnect;// 自动重连计时器
	/**
	 * Only while this is true does ACTION_GATT_DISCONNECTED delete future history and reset
	 * dialogs and the toggle; it is set by a switch click or an adapter state change, and cleared
	 * after WRITE_DESCRIPTOR.
	 */
	public static boolean isClickByUser = false; // 标记该次断开连接是否由信息变化引起（false:信息变化，true:用户手动点击）
												// 如: 解邦/重新绑定/蓝牙开关被用户关闭

	private MaxBLEService mService = null;
	private BluetoothAdapter mBtAdapter = null;
	/**
	 * Refreshed on view creation, on being shown again and on each GATT connect, and passed to
	 * MyAsyncTask when history is parsed.
	 */
	private int profileID = -1;

	/**
	 * Its checked state is both display and command: setChecked from code fires
	 * myOnCheckedChangeListener whenever the state actually changes, so reflecting a state can
	 * also start a scan or a disconnect.
	 */
	private ToggleButton button_bluetooth_switch;
	/**
	 * Static and reassigned by every initUI, so it points at the latest view created.
	 */
	public static TextView text_device_id;

	/**
	 * Lets onStart skip registration while hidden; onHiddenChanged registers when the fragment is
	 * shown again.
	 */
	private boolean isHidden = false;
	private boolean isReceiverRegistered = false;
	/**
	 * Both dialogs are built once and reused; dialog_sync is set to null after a user-driven
	 * disconnect so the next sync builds a fresh one.
	 */
	private ProgressDialog dialog_connecting;
	private ProgressDialog dialog_sync;

	// 添加Fragment所需成员
	private ImageView image_unbound;
	private FragmentHelper fHelper;
	/**
	 * Filled lazily by hideSettingFragment, which every screen-opening method calls before passing
	 * fMgr to fHelper.
	 */
	private FragmentManager fMgr;

	// Written by scan results on the main thread and read by the scan timer's thread.
	private Map<String, Integer> deviceMap = new ConcurrentHashMap<String, Integer>();

	// 同步必要属性
	private Timer timer_sync_timeout;
	/**
	 * Cleared when a count reply arrives, appended per activity packet, and handed by reference to
	 * MyAsyncTask in message 14.
	 */
	private List<HistoryHour> historyHourList = new ArrayList<HistoryHour>();
	/**
	 * count and sn come from the count reply and go into the request task; total_count is the
	 * packet countdown.
	 */
	private int count = 0;
	private int sn = 0;
	private int total_count = 0;

	/**
	 * Sets the count to zero whatever its name suggests; no value is taken.
	 */
	public static void setReconnectCount() {
		reconnectCount = 0;
	}

	public static void setClickByUser(boolean isClickByUser_) {
		isClickByUser = isClickByUser_;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initUI runs before binding because onServiceConnected calls setChecked on the toggle;
		// registering here makes the later onStart and onResume calls no-ops through the guard.
		View view = inflater.inflate(R.layout.fragment_settings, container, false);

		// 初始化控件
		initUI(view);

		// 初始化ServiceConnection
		initServiceConnection();

		// 初始化广播接收器
		initBroadcastReceiver();

		// 初始化ProfileID
		profileID = BluetoothActivity.initProfileID(getActivity());

		// 初始化FragmentHelper
		fHelper = new FragmentHelper(getActivity());

		return view;
	}

	// 当Fragment显示或隐藏时触发
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Log.i(TAG, "hidden " + hidden);
		if (hidden) {
			// The receiver is registered in onStart, onResume and when shown again, at most once at
			// a time; isReceiverRegistered tracks whether an unregister is still owed.
			unregisterBroadcastReceiver();
			isHidden = true;
		} else if (!hidden) {
			// Re-reads the profile, re-registers and re-syncs the toggle, since broadcasts were
			// missed while hidden.
			profileID = BluetoothActivity.initProfileID(getActivity());
			System.out.println("PROFILE ID = " + profileID);
			initBroadcastReceiver();
			// If already connected, checking the toggle starts beginScanDevice, which returns at
			// once; if it was checked but nothing is connected, unchecking it triggers scan stop
			// and disconnect.
			if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
				button_bluetooth_switch.setChecked(true);
			} else {
				button_bluetooth_switch.setChecked(false);
			}
			isHidden = false;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// While hidden, registration waits for onHiddenChanged(false).
		if (!isHidden) {
			initBroadcastReceiver();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Unlike onStart this does not look at isHidden; a second call is harmless because of the
		// registration guard.
		initBroadcastReceiver();
		// 判断Image_unbound背景显示
		String addressBounded = getBoundDeviceAddress(getActivity());
		// A null stored address means unbound, which is also the state after showUnboundDialog.
		if (addressBounded == null) {
			image_unbound.setImageResource(R.drawable.image_unbound);
		} else {
			image_unbound.setImageResource(R.drawable.image_bound);
		}

		// 判断zoonID显示
		String zoon = getDeviceZoon(getActivity());
		// An empty stored zoon leaves the current text untouched.
		if (zoon != null) {
			text_device_id.setText(zoon);
		}

		// 判断Switch背景显示
		if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			button_bluetooth_switch.setChecked(true);
		} else {
			button_bluetooth_switch.setChecked(false);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Teardown stops the static reconnect timer, stops the scan and drops the link, unbinds,
		// unregisters, stops the scan timer and dismisses both dialogs.
		if (timer_reconnect != null) {
			timer_reconnect.cancel();
			timer_reconnect = null;
		}
		if (mService != null) {
			mService.scan(false);
			mService.disconnect();
		}
		// 释放服务
		getActivity().unbindService(myServiceConnection);

		// 解除注册广播接收器
		unregisterBroadcastReceiver();
		// The scan timer would run on with no activity.
		if (timer_stop_scan != null) {
			timer_stop_scan.cancel();
		}
		// 取消显示dialog
		DialogHelper.dismissDialog(dialog_connecting);
		DialogHelper.dismissDialog(dialog_sync);
	}

	private void receiveActivityCount(byte[] value) {
		// Both values come from the same count reply packet.
		count = ParserHelper.parseActivityCount(value);
		sn = ParserHelper.parseActivitySn(value);
		// Each reported history entry is expected to arrive as four activity packets, so the
		// countdown starts at count * 4; for example a count of 3 means receiveActivity must run
		// 12 times before parsing begins. A count of 0 has no packets to wait for, so the empty
		// list is parsed at once and the sync ends.
		total_count = count * 4;
		// Clearing here drops packets left from an earlier, unfinished sync.
		historyHourList.clear();
		if (total_count == 0) {
			myHandler.sendEmptyMessage(14);
		}

		System.out.println("start request activity");
		// The request task starts even for a count of 0; message 14 is already queued, so parsing
		// runs on a later turn of the main loop.
		MyAsyncTask myAsyncTask = new MyAsyncTask(getActivity(), mService, count, sn, 1);
		myAsyncTask.execute(null, null, null);
	}

	private void receiveActivity(byte[] value) {
		// A packet that parses to null adds nothing but still counts down; for a total of 12, the
		// twelfth call brings it to 0 and sends message 14, while packets after that drive it
		// below 0 and send nothing.
		List<HistoryHour> historyList = ParserHelper.parseActivity(value);
		if (historyList != null) {
			historyHourList.addAll(historyList);
		}
		Log.i(TAG, "receiveActivity return");
		total_count--;
		Log.i("request_activity_by_sn", "***remain count:" + total_count);
		if (total_count == 0) {
			myHandler.sendEmptyMessage(14);
		}
	}

	private void receiveBeaconZoon(byte[] value) {
		// 解析并存储zoon
		String zoon = ParserHelper.parseZoon(value);
		// Stored before display so onResume can restore it after the view is rebuilt.
		saveBoundDeviceZoon(getActivity(), zoon);
		text_device_id.setText(zoon);
	}

	/**
	 * Runs once services are discovered; the descriptor write it leads to comes back as
	 * WRITE_DESCRIPTOR.
	 */
	private void beginSync_notify(MaxBLEService mService) {
		if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			mService.set_notify_true();
		} else {
			Toast.makeText(getActivity(), getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * First step of the sync chain: date/time write, then the success broadcast asks for the
	 * activity count, then packets, then message 14.
	 */
	private void beginSync_write_date_time(MaxBLEService mService) {
		if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			showSyncDialog();
			mService.set_date_time();
		} else {
			Toast.makeText(getActivity(), getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT)
					.show();
		}
	}

	// 开始查找设备并连接
	private void beginScanDevice() {
		// Scanning only starts when not connected.
		if (mService != null && mService.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
			// Clearing deviceMap keeps devices from an earlier scan from being chosen as nearest
			// or as the bound one.
			Log.i(this.getTag(), "no connected device, begin to scan");
			// 开始scan
			deviceMap.clear();
			mService.scan(true);
			showConnectingDialog();
			// 启动查找停止计时器，2秒后停止查找，并调用connect()查找设备进行连接
			stopScanAndConnectToDevice();
		}
	}

	/**
	 * Replaced on every scan and cancelled in onDestroyView.
	 */
	private Timer timer_stop_scan;// 用于查找设备时，超时后自动停止

	// 停止scan，并且连接扫描到的device
	private void stopScanAndConnectToDevice() {
		// After 2000 ms the timer stops the scan and connects; a new scan replaces the last timer.
		// This runs on the timer's thread, so any handler messages it triggers are how UI changes
		// reach the main thread.
		if (timer_stop_scan != null) {
			// Cancelling the earlier timer means only the newest scan's timeout connects.
			timer_stop_scan.cancel();
		}
		timer_stop_scan = new Timer();
		timer_stop_scan.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread; connectToBLEDevice reports failures through myHandler
				// so the toasts and toggle change happen on the handler's thread.
				mService.scan(false);
				connectToBLEDevice(getActivity(), myHandler, deviceMap, mService);
			}
		}, 2000);
	}

	// 当查找一个设备时，调用此方法，存储到deviceMap中
	public static void findADevice(Map<String, Integer> deviceMap, BluetoothDevice device, int rssi) {
		// Only devices whose name starts with Global.DEVICE_NAME are kept; a repeat sighting of an
		// address replaces its RSSI with the latest value.
		String name = device.getName();
		String address = device.getAddress();
		if (device != null && name != null && address != null && name.startsWith(Global.DEVICE_NAME)) {
			Log.i("find device", address + ", " + rssi);
			deviceMap.put(address, rssi);
		}
	}

	/**
	 * Static so it needs no fragment state; with a null handler, failures produce no message at
	 * all.
	 */
	public static void connectToBLEDevice(Context context, Handler myHandler, Map<String, Integer> deviceMap,
			MaxBLEService mService) {
		if (mService != null && mService.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
			// 如果SharedPreference里未保存绑定设备的地址，说明该进程是从未绑定状态进入，则连接距离最近的设备
			String address = getBoundDeviceAddress(context);
			if (address == null) { // 判断是否绑定
				// Unbound: the strongest device wins; an empty map gives null and message 11.
				String nearestDeviceAddress = getNearestDeviceAddress(deviceMap);
				if (nearestDeviceAddress != null) {
					mService.scan(false);// 停止搜寻
					Log.i(TAG, "connect to unbound device:" + nearestDeviceAddress);
					mService.connect(nearestDeviceAddress, false);
				} else {
					if (myHandler != null) {
						myHandler.sendEmptyMessage(11);
					}
				}
			} else {// 从绑定状态进入，则根据绑定设备的地址，查找是否有该设备，有该设备则进行连接，没有则直接提示未找到绑定的设备
				// Bound: the stored address must appear in this scan's map. With {A:-60, B:-50}
				// and A bound, it connects to A even though B is stronger; if A is absent, message
				// 12 is sent.
				Integer rssiValue = deviceMap.get(address);
				if (rssiValue == null) {
					if (myHandler != null) {
						myHandler.sendEmptyMessage(12);
					}
				} else {
					Log.i(TAG, "connect to bound device:" + address);
					mService.scan(false);
					mService.connect(address, false);
				}
			}
		}
	}

	/**
	 * 获取已绑定设备的地址
	 */
	public static String getBoundDeviceAddress(Context context) {
	    // All four preference helpers share the "KEY_WRISTBAND" file; KEY_DEVICE_ADDRESS defaults
	    // to null, meaning unbound.
	    SharedPreferences mPrefs = context.getSharedPreferences(
				"KEY_WRISTBAND",
				Context.MODE_PRIVATE);
		String address = mPrefs.getString("KEY_DEVICE_ADDRESS",
				null);
		return address;
	}

	/**
	 * 获取设备zoon
	 */
	public static String getDeviceZoon(Context context) {
		SharedPreferences mPrefs = context.getSharedPreferences(
				"KEY_WRISTBAND",
				Context.MODE_PRIVATE);
		// KEY_DEVICE_ID holds the zoon and also defaults to null.
		String zoon = mPrefs.getString("KEY_DEVICE_ID",
				null);
		return zoon;
	}

	/**
	 * 绑定设备成功的时候，保存设备的地址到SharedPreferences中
	 */
	public static void saveBandAddress(Context context, String address) {
	    SharedPreferences mPrefs = context.getSharedPreferences(
				"KEY_WRISTBAND",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString("KEY_DEVICE_ADDRESS", address);
		// commit writes synchronously, so a later read in the same flow sees the new value.
		edit.commit();
	}

	/**
	 * 保存设备zoon
	 */
	public static void saveBoundDeviceZoon(Context context, String zoon) {
		SharedPreferences mPrefs = context.getSharedPreferences(
				"KEY_WRISTBAND",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = mPrefs.edit();
		// A null zoon is written on unbind, so getDeviceZoon returns null and the zoon is
		// requested again after the next descriptor write.
		edit.putString("KEY_DEVICE_ID", zoon);
		edit.commit();
	}

	/**
	 * 解绑：将保存的SharedPreference address清为null
	 */
	public static void unBoundDevice(Context context) {
		// Writing null makes getBoundDeviceAddress return its null default again.
		saveBandAddress(context, null);
	}

	/**
	 * 返回搜寻到的RSSI最大（最接近0）的设备地址
	 *
	 * @param deviceMap 设备地址与RSSI的对应表
	 * @return 设备地址，没有则为null
	 */
	public static String getNearestDeviceAddress(Map<String, Integer> deviceMap) {
		if (deviceMap != null) {
			String nearestAddress = null;
			// Starting at -9999, any real RSSI beats it. For {A:-70, B:-55, C:-80} the loop keeps
			// B; with a tie the first address seen stays, since the test is strict.
			int rssiMax = -9999;
			Set<String> keySet = deviceMap.keySet();
			for (String address : keySet) {
				Integer rssiValue = deviceMap.get(address);
				// A null value is skipped, leaving the current best unchanged.
				if ((rssiValue != null) && (rssiValue > rssiMax)) {
					rssiMax = rssiValue;
					nearestAddress = address;
				}
			}

			Log.i("SettingsFragment", "nearest address: " + nearestAddress);
			return nearestAddress;
		}
		return null;
	}

	/**
	 * times counts back presses while connecting and isconnecting is what onKey returns;
	 * showConnectingDialog resets both.
	 */
	private int times = 0;
	private boolean isconnecting = false;

	private void showConnectingDialog() {
		times = 0;
		isconnecting = true;

		// The key listener is attached only when the dialog is first built; later calls just reset
		// the message and show it again.
		if (dialog_connecting == null) {
			dialog_connecting = DialogHelper.showProgressDialog(getActivity(), getString(R.string.bluetooth_connecting));
			dialog_connecting.setMessage(getString(R.string.bluetooth_connecting));
			dialog_connecting.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// First back press: times becomes 1, the toggle is unchecked, which stops the
					// scan and disconnects, and true is returned so the dialog stays. Second
					// press: times becomes 2, isconnecting turns false and the key goes to the
					// dialog's own back handling.
					if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
						times++;
						if (times > 1) {
							isconnecting = false;
						}

						if (mService != null) {
							dialog_connecting.setMessage(getString(R.string.stop_connecting) + "...");
							button_bluetooth_switch.setChecked(false);
							if (timer_reconnect != null) {
								timer_reconnect.cancel();
								// The reconnect timer is cancelled but left non-null.
								reconnectCount = 0;
							}
						}
					}

					Log.i(TAG, "TURNTURND ");

					return isconnecting;// 返回true(拦截)
				}
			});
			dialog_connecting.setCanceledOnTouchOutside(false);
			dialog_connecting.show();
		} else {
			dialog_connecting.setMessage(getString(R.string.bluetooth_connecting));
			dialog_connecting.show();
		}

	}

	private void showSyncDialog() {
		if (dialog_sync == null) {
			dialog_sync = DialogHelper.showProgressDialog(getActivity(), getString(R.string.synchronizing));

			dialog_sync.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// On key up the toggle is unchecked, which disconnects; returning false lets
					// the dialog's normal back handling run.
					if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
						button_bluetooth_switch.setChecked(false);
						Toast.makeText(getActivity(), getString(R.string.stop_synchronizing), Toast.LENGTH_SHORT)
								.show();
					}

					return false;
				}
			});
			dialog_sync.setCanceledOnTouchOutside(false);
			dialog_sync.show();
		} else {
			dialog_sync.show();
		}
	}

	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 11 means the scan found no matching device, 12 that the bound address was
			// not seen; both end the connecting dialog and uncheck the toggle.
			case 11:
				Toast.makeText(getActivity(), getActivity().getString(R.string.Do_not_find_any_device),
						Toast.LENGTH_SHORT).show();
				DialogHelper.hideDialog(dialog_connecting);
				button_bluetooth_switch.setChecked(false);
				break;
			case 12:
				Toast.makeText(getActivity(), getActivity().getString(R.string.Do_not_find_bounded_device),
						Toast.LENGTH_SHORT).show();
				DialogHelper.hideDialog(dialog_connecting);
				button_bluetooth_switch.setChecked(false);
				break;
			case 13:// 绑定成功
				image_unbound.setImageResource(R.drawable.image_bound);
				DialogHelper.hideDialog(dialog_connecting);
				break;
			// The timeout timer is cancelled before parsing so it cannot fire once all packets are
			// in.
			case 14:// 历史记录接收完毕，开始解析
				DialogHelper.hideDialog(dialog_connecting);
				if (timer_sync_timeout != null) { // 先结束计时器
					timer_sync_timeout.cancel();
				}
				// Mode 2 parses the collected list for profileID; the same list object is passed,
				// and the next count reply clears it.
				MyAsyncTask myAsyncTask = new MyAsyncTask(getActivity(), historyHourList, profileID, dialog_sync,
						2);
				myAsyncTask.execute(null, null, null);

				break;
			case 16:
				// Each message 16 re-checks the toggle, which starts a scan only if it was
				// unchecked; counts 0 through 4 allow five attempts, and the sixth message cancels
				// the timer and resets the count.
				if (reconnectCount < 5) {
					button_bluetooth_switch.setChecked(true);
					reconnectCount++;
					Log.i(TAG, "reconnectCount = " + reconnectCount);
				} else {
					if (timer_reconnect != null) {
						timer_reconnect.cancel();
						timer_reconnect = null;
					}
					reconnectCount = 0;
				}
				break;
			}

			super.handleMessage(msg);
		};
	};
	
	/**
	 * Clears the stored address and zoon and resets the image and text; the current connection is
	 * left as it is.
	 */
	private void showUnboundDialog(final Context context) {
		new AlertDialog.Builder(context).setTitle(R.string.Notice)
				.setMessage(getString(R.string.notice_unbound))
				.setPositiveButton(R.string.Commit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 清除绑定地址
						unBoundDevice(getActivity());
						// 并且将zoon置为空
						saveBoundDeviceZoon(getActivity(), null);
						image_unbound.setImageResource(R.drawable.image_unbound);
						text_device_id.setText("");
						Toast.makeText(context, context.getString(R.string.Unbound_succeeded), Toast.LENGTH_SHORT)
								.show();
					}
				}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.layout_profile:
				actionClickProfile();
				break;
			case R.id.layout_goal:
				actionClickGoal();
				break;
			case R.id.layout_reminder:
				actionClickReminder();
				break;
			case R.id.layout_alarm:
				actionClickAlarm();
				break;
			case R.id.layout_camera:
				actionClickRemoteCamera();
				break;
			case R.id.layout_remind_function:
				actionClickRemindFunction();
				break;
			case R.id.layout_lost_mode:
				actionClickLostMode();
				break;
			case R.id.layout_about_us:
				actionClickAboutUs();
				break;
			case R.id.layout_test:
				actionClickTest();
				break;
			case R.id.button_bluetooth_switch:
				// The flag is read when ACTION_GATT_DISCONNECTED arrives, so turning the switch
				// off by hand leads to the full cleanup in the receiver.
				isClickByUser = true;
				break;
			case R.id.image_unbound:
				String addressBounded = getBoundDeviceAddress(getActivity());
				// The unbind prompt is offered only when an address is stored.
				if (addressBounded != null) {
					showUnboundDialog(getActivity());
				}
				break;
			case R.id.button_sync:
				beginSync_write_date_time(mService);
				break;
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener myOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// 按下开关
			if (isChecked) {
				// 初始化蓝牙
				mBtAdapter = BluetoothActivity.initBluetooth_manual(getActivity());
				// With the adapter off nothing happens here; the ENABLE_CONFORM broadcast later
				// re-toggles the switch to run this again.
				if (mBtAdapter.isEnabled()) {
					beginScanDevice(); // 连接逻辑操作
				}
			} else {// 关闭开关
				System.out.println("blue switch unchecked");
				// Before onServiceConnected there is nothing to stop.
				if (mService != null) {
					mService.scan(false);
					mService.disconnect();
				}
			}
		}
	};

	private BroadcastReceiver myBLEBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 获得广播类型
			final String action = intent.getAction();

			// 连接成功
			if (action.equals("com.selmemex.wristband.bluetooth.le.ACTION_GATT_CONNECTED")) {
				// Connecting succeeds from a scan or from elsewhere, so reconnect bookkeeping is
				// reset either way.
				profileID = BluetoothActivity.initProfileID(getActivity());

				if (timer_reconnect != null) {
					timer_reconnect.cancel();
					timer_reconnect = null;
					reconnectCount = 0;
				}

				// If the user unchecked the switch while the connection was in progress, the new
				// link is dropped at once.
				if (!button_bluetooth_switch.isChecked()) {
					if (mService != null) {
						mService.scan(false);// 停止搜寻
						mService.disconnect();
					}
				}
			} else if (action.equals("com.selmemex.wristband.bluetooth.le.ACTION_GATT_CONNECTED_FAIL")) {// 连接失败
				DialogHelper.hideDialog(dialog_connecting);
				button_bluetooth_switch.setChecked(false);
				Toast.makeText(getActivity(), getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
			} else if (action.equals("com.selmemex.wristband.bluetooth.le.ACTION_GATT_DISCONNECTED")) {// 连接断开
				// 若是由用户手动点击，则取消一切进程
				if (isClickByUser) {
					Log.i(TAG, "ACTION_GATT_DISCONNECTED");
					// 根据时间段删除数据库中的记录
					DatabaseProvider.deleteHistoryAfterNow(getActivity(), Calendar.getInstance());
					// 发送广播
					BluetoothActivity.sendHistoryDataChangeBroadcast(getActivity());

					DialogHelper.hideDialog(dialog_connecting);
					DialogHelper.hideDialog(dialog_sync);
					// Dropping the reference makes showSyncDialog build and show a new dialog next
					// time.
					dialog_sync = null;

					button_bluetooth_switch.setChecked(false);
				}

			} else if (action.equals("com.selmemex.wristband.bluetooth.le.ACTION_DEVICE_FOUND")) {
				// 接受扫描到的蓝牙
				Bundle data = intent.getExtras();
				final BluetoothDevice device = data.getParcelable(BluetoothDevice.EXTRA_DEVICE);
				final int rssi = data.getInt(BluetoothDevice.EXTRA_RSSI);

				// Runs on the main thread while the scan timer may read the map, hence the
				// concurrent map.
				findADevice(deviceMap, device, rssi);

			} else if (action.equals("com.selmemex.wristband.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
				beginSync_notify(mService);
			} else if (action.equals("com.selmemex.wristband.bluetooth.le.WRITE_DESCRIPTOR")) {
				// 将不是用户标记操作的标志位置为false
				isClickByUser = false;
				// 隐藏连接进程
				DialogHelper.hideDialog(dialog_connecting);

				// 保存绑定地址: a bound band is the one connected, else the nearest one was
				if (getBoundDeviceAddress(context) == null) {
					saveBandAddress(context, getNearestDeviceAddress(deviceMap));
				}
				// Message 13 switches the image to bound and hides the connecting dialog.
				if (myHandler != null) {
					myHandler.sendEmptyMessage(13);
				}

				// 判断是否已获取DEVICE ID
				String deviceID = getDeviceZoon(getActivity());
				// The zoon is requested only while none is stored; its reply comes back as
				// ACTION_RETURN_BEACON_ZOON.
				if (deviceID == null) {
					// 获取DEVICE ID
					mService.write_beacon_zoon();
				}
			} else if (action.equals("ACTION_WRITE_DATE_TIME_SUCCESS")) {
				// Second step of the sync chain, after the date/time write succeeded.
				mService.get_activity_count();
			} else if (action.equals("ACTION_RETURN_ACTIVITY_COUNT")) {
				byte[] value = intent.getByteArrayExtra("com.selmemex.wristband.le.UPADTEDATA");
				receiveActivityCount(value);
			} else if (action.equals("ACTION_RETURN_ACTIVITY")) {
				System.out.println("received activity broadcast");
				byte[] value = intent.getByteArrayExtra("com.selmemex.wristband.le.UPADTEDATA");
				// 解析历史记录
				receiveActivity(value);
			} else if (action.equals("ACTION_RETURN_BEACON_ZOON")) {
				byte[] value = intent.getByteArrayExtra("com.selmemex.wristband.le.UPADTEDATA");
				receiveBeaconZoon(value);
			} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) { // 蓝牙开闭
				Log.i(TAG, "bluetooth state change");
				// Marks the change as user-driven so the disconnect that follows Bluetooth being
				// switched off runs the full cleanup.
				isClickByUser = true;
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				switch (state) {
				case BluetoothAdapter.STATE_ON:
					break;
				case BluetoothAdapter.STATE_OFF:
					Log.i(TAG, "bluetooth disable");
					button_bluetooth_switch.setChecked(false);
					break;
				}
			} else if (action.equals("com.selmemex.wristband.ACTION_BLUETOOTH_ENABLE_CONFORM")) { // 用户手动开启蓝牙
				Log.i(TAG, "bluetooth enable");
				// 重置逻辑
				button_bluetooth_switch.setChecked(false);
				button_bluetooth_switch.setChecked(true);
			} else if (action.equals("com.selmemex.wristband.ACTION_BLUETOOTH_ENABLE_CANCLE")) {// 用户取消打开蓝牙
				button_bluetooth_switch.setChecked(false);
			} else if (action.equals("com.selmemex.wristband.ACTION_RECONNECT_SUCCESS")) {// 重连接成功
				button_bluetooth_switch.setChecked(true);
			} else if (action.equals("com.selmemex.wristband.ACTION_RECONNECT_FAIL")) {// 重连接失败
				button_bluetooth_switch.setChecked(false);
			}
		}
	};

	// 初始化广播接收器
	private void initBroadcastReceiver() {
		// A receiver registered twice gets each broadcast twice on older Android.
		if (isReceiverRegistered) {
			return;
		}
		// The flag is set before registering so the guard holds for the rest of this call.
		isReceiverRegistered = true;
		System.out.println("开始注册");
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selmemex.wristband.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.selmemex.wristband.bluetooth.le.ACTION_GATT_CONNECTED_FAIL");
		intentFilter.addAction("com.selmemex.wristband.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.selmemex.wristband.bluetooth.le.ACTION_DEVICE_FOUND");
		intentFilter.addAction("com.selmemex.wristband.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.selmemex.wristband.bluetooth.le.WRITE_DESCRIPTOR");
		intentFilter.addAction("com.selmemex.wristband.bluetooth.le.ACTION_RECEIVE_DATA");
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

		// 写入日期和时间成功
		intentFilter.addAction("ACTION_WRITE_DATE_TIME_SUCCESS");
		// 返回历史记录数量
		intentFilter.addAction("ACTION_RETURN_ACTIVITY_COUNT");
		// 返回历史记录
		intentFilter.addAction("ACTION_RETURN_ACTIVITY");
		// 返回beacon zoon
		intentFilter.addAction("ACTION_RETURN_BEACON_ZOON");

		// 通知用户手动打开开关
		intentFilter.addAction("com.selmemex.wristband.ACTION_BLUETOOTH_ENABLE_CONFORM");
		// 用户取消手动打开开关
		intentFilter.addAction("com.selmemex.wristband.ACTION_BLUETOOTH_ENABLE_CANCLE");
		// 重连接成功
		intentFilter.addAction("com.selmemex.wristband.ACTION_RECONNECT_SUCCESS");
		// 重连接失败
		intentFilter.addAction("com.selmemex.wristband.ACTION_RECONNECT_FAIL");
		// From API 33 a receiver for non-system actions must declare exporting;
		// RECEIVER_NOT_EXPORTED still receives system broadcasts such as ACTION_STATE_CHANGED
		// along with the app's own.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(myBLEBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(myBLEBroadcastReceiver, intentFilter);
		}
	}

	// 解除注册广播接收器, only while registered: a second unregister throws IllegalArgumentException.
	private void unregisterBroadcastReceiver() {
		if (isReceiverRegistered) {
			getActivity().unregisterReceiver(myBLEBroadcastReceiver);
			isReceiverRegistered = false;
			System.out.println("解除注册");
		}
	}

	// 初始化控件
	private void initUI(View view) {
		// Logo
		ImageView image_logo = (ImageView) view.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);

		// Lost Mode
		ImageView image_lost_mode = (ImageView) view.findViewById(R.id.image_lost_mode);
		image_lost_mode.setOnClickListener(myOnClickListener);

		image_unbound = (ImageView) view.findViewById(R.id.image_unbound);
		image_unbound.setOnClickListener(myOnClickListener);

		// Profile
		View view_profile = view.findViewById(R.id.layout_profile);
		view_profile.setOnClickListener(myOnClickListener);

		// Goal
		View view_goal = view.findViewById(R.id.layout_goal);
		view_goal.setOnClickListener(myOnClickListener);

		// Reminder
		View view_reminder = view.findViewById(R.id.layout_reminder);
		view_reminder.setOnClickListener(myOnClickListener);

		// Alarm
		View view_alarm = view.findViewById(R.id.layout_alarm);
		view_alarm.setOnClickListener(myOnClickListener);

		// About Us
		View view_about_us = view.findViewById(R.id.layout_about_us);
		view_about_us.setOnClickListener(myOnClickListener);

		// Remote Camrea
		View view_camera = view.findViewById(R.id.layout_camera);
		view_camera.setOnClickListener(myOnClickListener);

		// Remind Function
		View view_remind_function = view.findViewById(R.id.layout_remind_function);
		view_remind_function.setOnClickListener(myOnClickListener);

		// Lost Mode
		View view_lost_mode = view.findViewById(R.id.layout_lost_mode);
		view_lost_mode.setOnClickListener(myOnClickListener);

		// The toggle gets both listeners: the checked listener does the connect or disconnect, the
		// click listener only marks the action as the user's.
		button_bluetooth_switch = (ToggleButton) view.findViewById(R.id.button_bluetooth_switch);
		button_bluetooth_switch.setOnCheckedChangeListener(myOnCheckedChangeListener);
		button_bluetooth_switch.setOnClickListener(myOnClickListener);

		// 同步按钮
		Button button_sycn = (Button) view.findViewById(R.id.button_sync);
		button_sycn.setOnClickListener(myOnClickListener);

		// 设备ID
		text_device_id = (TextView) view.findViewById(R.id.text_device_id);
		
		//Test界面测试
		View view_test = view.findViewById(R.id.layout_test);
		view_test.setOnClickListener(myOnClickListener);
	}

	// 隐藏SettingFragment
	private void hideSettingFragment() {
		// Looks up whatever fragment holds the "FRAGMENT_SETTINGS" tag, and also ensures fMgr is
		// set for the caller's addFragment.
		if (fMgr == null) {
			fMgr = getActivity().getFragmentManager();
		}
		SettingsFragment fragment_settings = (SettingsFragment) fMgr.findFragmentByTag("FRAGMENT_SETTINGS");
		if (fragment_settings != null) {
			FragmentTransaction ft = fMgr.beginTransaction();
			ft.hide(fragment_settings);
			ft.commit();
		}
	}

	// 点击Profile触发的事件
	private void actionClickProfile() {
		// 隐藏SettingFragment
		hideSettingFragment();
		// 新建SettingsProfileFragment
		Fragment fragment_profile = new SettingsProfileFragment();
		// 添加到Fragment中
		fHelper.addFragment(fMgr, fragment_profile, "FRAGMENT_SETTINGS_PROFILE");
	}

	// 点击Goal触发的事件
	private void actionClickGoal() {
		// 隐藏SettingFragment
		hideSettingFragment();
		// 新建SettingsGoalFragment
		Fragment fragment_goal = new SettingsGoalFragment();
		// 添加到Fragment中
		fHelper.addFragment(fMgr, fragment_goal, "FRAGMENT_SETTINGS_GOAL");
	}

	// 点击Reminder触发的事件
	private void actionClickReminder() {
		// 隐藏SettingFragment
		hideSettingFragment();
		// 新建SettingsReminderFragment
		Fragment fragment_reminder = new SettingsReminderFragment();
		// 添加到Fragment中
		fHelper.addFragment(fMgr, fragment_reminder, "FRAGMENT_SETTINGS_REMINDER");
	}

	// 点击Alarm触发的事件
	private void actionClickAlarm() {
		// 隐藏SettingFragment
		hideSettingFragment();
		// 新建SettingsAlarmFragment
		Fragment fragment_alarm = new SettingsAlarmFragment();
		// 添加到Fragment中
		fHelper.addFragment(fMgr, fragment_alarm, "FRAGMENT_SETTINGS_ALARM");
	}

	// 点击AboutUs触发的事件
	private void actionClickAboutUs() {
		// 隐藏SettingFragment
		hideSettingFragment();
		// 新建SettingsAboutUsFragment
		Fragment fragment_about_us = new SettingsAboutUsFragment();
		// 添加到Fragment中
		fHelper.addFragment(fMgr, fragment_about_us, "FRAGMENT_SETTINGS_ABOUT_US");
	}

	// 点击Test触发的事件
	private void actionClickTest() {
		// The test screen, like lost mode and the camera, opens only while a band is connected.
		if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			// 隐藏SettingFragment
			hideSettingFragment();
			// 新建SettingsTestFragment
			Fragment fragment_test = new SettingsTestFragment();
			// 添加到Fragment中
			fHelper.addFragment(fMgr, fragment_test, "FRAGMENT_SETTINGS_TEST");
		} else {
			Toast.makeText(getActivity(), getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT)
					.show();
		}
	}

	// 点击LostMode触发的事件
	private void actionClickLostMode() {
		if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			// 隐藏SettingFragment
			hideSettingFragment();
			// 新建SettingsLostModeFragment
			Fragment fragment_lost_mode = new SettingsLostModeFragment();
			// 添加到Fragment中
			fHelper.addFragment(fMgr, fragment_lost_mode, "FRAGMENT_SETTINGS_LOST_MODE");
		} else {
			Toast.makeText(getActivity(), getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT)
					.show();
		}
	}

	// 点击RemoteCamera触发的事件
	private void actionClickRemoteCamera() {
		if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			// 先判断是否有camera
			if (Camera.getNumberOfCameras() < 1) {// 无camera
				Toast.makeText(getActivity(), getString(R.string.Open_camera_fail), Toast.LENGTH_SHORT).show();
			} else {
				// The receiver is dropped before the camera activity opens; onStart and onResume
				// register it again on return.
				unregisterBroadcastReceiver();
				Intent intent = new Intent(getActivity(), CameraActivity.class);
				getActivity().startActivity(intent);
			}
		} else {
			Toast.makeText(getActivity(), getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT)
					.show();
		}
	}

	// 点击RemindFunction触发的事件
	private void actionClickRemindFunction() {
		// 隐藏SettingFragment
		hideSettingFragment();
		// 新建SettingsRemindFunctionFragment
		Fragment fragment_remind_function = new SettingsRemindFunctionFragment();
		// 添加到Fragment中
		fHelper.addFragment(fMgr, fragment_remind_function, "FRAGMENT_SETTINGS_REMIND_FUNCTION");
	}

	private ServiceConnection myServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(getTag(), "*****onServiceDisconnected");
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Setting the toggle to match the service state runs the checked listener; when
			// already connected, beginScanDevice returns without scanning.
			mService = ((MaxBLEService.LocalBinder) service).getService();
			// 判断是否已连接
			Log.i(TAG, "connect state :" + mService.getConnectionState());
			if (mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
				button_bluetooth_switch.setChecked(true);
			} else {
				button_bluetooth_switch.setChecked(false);
			}
		}
	};

	// 初始化ServiceConnection
	private void initServiceConnection() {
		// BIND_AUTO_CREATE starts the service if needed; the binding is released in onDestroyView.
		final Intent bindIntent = new Intent(getActivity(), MaxBLEService.class);
		getActivity().bindService(bindIntent, myServiceConnection, Context.BIND_AUTO_CREATE);
	}
}
