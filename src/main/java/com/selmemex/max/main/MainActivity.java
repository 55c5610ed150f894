/*
 * Hosts the app's three tabs (progress, activity, settings), keeps a bound MaxBLEService to talk
 * to the wristband, and sends settings, call and SMS events to it. onCreate reads the startup
 * flag, builds the tabs, loads the reminder flags, registers the SMS receiver, the call-state
 * listener and the app broadcast receiver, and binds the service. onDestroy undoes each of these.
 * Broadcasts from the service drive reconnection: an unplanned disconnect starts a scan with a 20
 * second timeout, a matching device is connected, notifications are enabled once services are
 * found, and the descriptor-write broadcast ends the attempt. mService is null until binding
 * completes, and SettingsFragment.isClickByUser decides whether the reconnect branches act at all.
 */
package com.selmemex.max.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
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
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selmemex.bsport.R;
import com.selmemex.max.been.Remind;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.DialogHelper;
import com.selmemex.max.helper.FragmentHelper;
import com.selmemex.max.helper.MessageHelper;
import com.selmemex.max.helper.ShareHelper;
import com.selmemex.max.main.settings.SettingsAlarmFragment;
import com.selmemex.max.main.settings.SettingsGoalFragment;
import com.selmemex.max.main.settings.SettingsProfileFragment;
import com.selmemex.max.service.MaxBLEService;
import com.selmemex.max.splash.BluetoothActivity;
import com.selmemex.wristband.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.platformtools.Util;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The settings fragments and ActivityFragment call back through these interfaces, so this
 * activity, which owns the service reference, does the writes to the band and the sharing.
 */
public class MainActivity extends Activity implements SettingsAlarmFragment.OnAlarmUpdateListener, SettingsProfileFragment.OnProfileUpdateListener, 
	SettingsGoalFragment.OnGoalUpdateListener, ActivityFragment.OnShareListener {

	private String TAG = "MainActivity";
	/**
	 * Set from the KEY_TAB extra of ACTION_SHOW_ACTIVITY and sent again as an action when
	 * ACTION_SHOW_ACTIVITY_FINISH arrives; stays null until the first ACTION_SHOW_ACTIVITY.
	 */
	private String tab_activity = null;//用于选中要显示的tab
	
	private RadioButton radio_progress, radio_activity, radio_settings;
	private ImageView image_progress, image_activity, image_settings;
	private TextView text_settings;
	
	/**
	 * dialog_connecting is created once in showConnectingDialog and reused for every later
	 * reconnect attempt.
	 */
	private ProgressDialog dialog_sync, dialog_connecting;//蓝牙数据同步dialogs
	/**
	 * The pending scan timeout. It is replaced on each new scan, set to null when the bound device
	 * is found, and cancelled in onDestroy.
	 */
	private Timer timer_stop_scan;
	private IWXAPI api;//初始化微信数据
	/**
	 * The last bitmap passed to OnShare; both share paths read it from here rather than from a
	 * parameter.
	 */
	private Bitmap bmp;
	
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; the band-writing helpers
	 * check it for null and for a connected state before writing.
	 */
	private MaxBLEService mService = null;
	
	/**
	 * Both start false, so no call or SMS is sent to the band until initRemindListenerState finds
	 * a stored Remind record.
	 */
	private boolean isListenCall = false, isListenSMS = false;//提醒
	
	/**
	 * Read in initUI to choose the first tab and in the settings tab to open the profile page. It
	 * is cleared when the progress or activity tab is picked, when the settings title is tapped,
	 * or when endNewStartUp is called.
	 */
	private static boolean isNewStartup;//判断是否初次打开，静态为全局变量
	
	private FragmentHelper fHelper = new FragmentHelper(MainActivity.this);
	private FragmentManager fMgr = getFragmentManager();
	
	/**
	 * Filled once in initUI from ShareHelper; shareToFacebook looks up a package name in it.
	 */
	private Map<String, String> mapPackageName;//存储分享应用的包名
	
	/**
	 * Lets other classes read the startup flag without a reference to this activity.
	 */
	public static boolean getIsNewStartup(){
		return isNewStartup;
	}
	
	//点击后退键，选择退出，还是后台运行
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The dialog is shown on the key-down event and takes the key, so the choice decides.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			showQuitAPPDialog(MainActivity.this, keyCode);
			return true;
		}
		// Only the back key is taken here; every other key keeps its default handling.
		return super.onKeyDown(keyCode, event);
	}
	
	private void showQuitAPPDialog(Context context, final int keyCode){
		
		new AlertDialog.Builder(context).setTitle(R.string.Notice)
		.setMessage(getString(R.string.finish_app_select))
		.setPositiveButton(R.string.Running_in_the_background, 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With false, the task moves back only when this activity is the root of
						// its task, and the activity, its receivers and its service binding stay
						// alive.
						moveTaskToBack(false);
					}
				})
				.setNegativeButton(R.string.Completely_exit, 
						new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(keyCode == KeyEvent.KEYCODE_BACK){
									finish();
									// finish() closes the activity; System.exit(0) then ends the
									// whole process.
									System.exit(0);
								}
							}
					
				}).show().setCanceledOnTouchOutside(true);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// A launch without the extra counts as not new. This must run before initUI, which picks
		// the first tab from this flag.
		isNewStartup = getIntent().getBooleanExtra("KEY_IS_NEW_START_UP", false);
		Log.i(TAG, "is new start up:" + isNewStartup);
		initUI();
		initWeiXing();
		// Loaded before the SMS receiver and call listener are registered, so the first events are
		// already filtered by the stored reminder settings.
		initRemindListenerState();//提醒
		initSMSReceiver();//短息接收器
		initPhoneListener();//来电监听
		// Binding is asynchronous: mService stays null until onServiceConnected runs.
		initServiceConnection();		
		// Registered once here and unregistered in onDestroy, so it keeps reconnecting the band
		// while the app runs in the background.
		initReceiver();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mService != null){
			// The band link is dropped before the service is unbound, while the reference is still
			// usable.
			mService.disconnect();
		}
		unregisterReceiver(SMSReceiver);//短信提醒
		unbindService(myServiceConnection);
		unregisterReceiver(myBroadcastReceiver);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		if(timer_stop_scan != null){
			// Cancelling stops a pending timeout from scanning and posting message 12 after the
			// activity is gone.
			timer_stop_scan.cancel();
		}
		DialogHelper.dismissDialog(dialog_sync);
		DialogHelper.dismissDialog(dialog_connecting);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 11 is handled; its result becomes a confirm or cancel broadcast, and
		// any other code or result is ignored.
		if(resultCode == RESULT_OK && requestCode == 11){
			Intent intent = new Intent("com.selmemex.wristband.ACTION_BLUETOOTH_ENABLE_CONFORM");
			sendBroadcast(intent);
		}else if(resultCode == RESULT_CANCELED && requestCode == 11){
			Intent intent = new Intent("com.selmemex.wristband.ACTION_BLUETOOTH_ENABLE_CANCLE");
			sendBroadcast(intent);
		}
	}
	
	/************************************************************
	 * 					蓝牙部分
	 ************************************************************/
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			// Message 12 comes from the scan timer. Handling it here keeps the toast and the
			// dialog work on the main thread.
			switch(msg.what){
			
				case 12 ://扫描超时，未找到绑定设备
					Intent intent = new Intent("com.selmemex.wristband.ACTION_RECONNECT_FAIL");//通知连接失败
					sendBroadcast(intent);
					Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.Do_not_find_bounded_device), Toast.LENGTH_SHORT).show();
					DialogHelper.hideDialog(dialog_connecting);
					
				break;
				
				
			}
			super.handleMessage(msg);
		}
	};
		
	

	
	private ServiceConnection myServiceConnection = new ServiceConnection(){

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((MaxBLEService.LocalBinder)service).getService();
            // Binding only logs the current state; reconnection starts from the disconnect
            // broadcast, not from here.
            if(mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            	Log.i(TAG, "connected to device");
            } else {
            	Log.i(TAG, "disconnected to device");
            }
		}
	};
	
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if(action.equals("com.selmemex.wristband.ACTION_SHOW_PROGRESS")){
				
				// setChecked fires myOnCheckedChangeListener, which performs the actual fragment
				// switch.
				radio_progress.setChecked(true);
				
			}else if(action.equals("com.selmemex.wristband.ACTION_SHOW_ACTIVITY")){
				
				radio_activity.setChecked(true);
				tab_activity = intent.getStringExtra("KEY_TAB");
				Log.i(TAG, "send " + tab_activity);
				
				// Restricting the broadcast to this package means only this app's receivers get
				// the tab action. For example, a KEY_TAB value X is sent as action X.
				Intent intent_activity = new Intent(tab_activity);
				intent_activity.setPackage(getPackageName());
				sendBroadcast(intent_activity);
				
			}else if(action.equals("com.selmemex.wristband.ACTION_SHOW_ACTIVITY_FINISH")){
				
				// Sent again only if an activity tab was requested earlier.
				if(tab_activity != null){
					
					Log.i(TAG, "send " + tab_activity);
					
					Intent intent_activity = new Intent(tab_activity);
					intent_activity.setPackage(getPackageName());
					sendBroadcast(intent_activity);	
				}
				
			}else if(action.equals("com.selmemex.wristband.ACTION_SET_REMIND_SUCCESS")){
				//需要重新初始化提醒监听
				initRemindListenerState();
				
			}else if(action.equals("com.selmemex.wristband.bluetooth.le.ACTION_GATT_CONNECTED_FAIL")){//连接失败
				
				if(SettingsFragment.isClickByUser == false){//需要重连的
					
					// Only for a connection the user did not start: the scan stops before the link
					// is dropped, so no new device-found events arrive.
					mService.scan(false);
					mService.disconnect();
					Toast.makeText(MainActivity.this, getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
				}
			}else if(action.equals("com.selmemex.wristband.bluetooth.le.ACTION_GATT_DISCONNECTED")){//断开连接
				
				if(SettingsFragment.isClickByUser == false){//不是人为断开的
					mService.disconnect();
					// A reconnect scan starts only when a bound device address is stored;
					// beginScanDevice also skips the scan if the service is missing or already
					// connected.
					String address = SettingsFragment.getBoundDeviceAddress(MainActivity.this);
					if(address != null){
						beginScanDevice();//重新扫描，连接已绑定设备
					}
				}
			}else if(action.equals("com.selmemex.wristband.bluetooth.le.ACTION_DEVICE_FOUND")){//找到设备
				
				if(SettingsFragment.isClickByUser == false){
					
					BluetoothDevice device = intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
					if(device != null){
						String address = device.getAddress();
						String address2 = SettingsFragment.getBoundDeviceAddress(MainActivity.this);
					
						// Addresses are compared without regard to case. On a match, the scan
						// stops before connect, and the timeout is cancelled so message 12 is not
						// posted for a scan that succeeded.
						if(address != null && address.equalsIgnoreCase(address2)){
							mService.scan(false);
							mService.connect(address, false);
							System.out.println("connect to device : " + address);
							if(timer_stop_scan != null){
								timer_stop_scan.cancel();
								timer_stop_scan = null;
							}
						}
					}
				}
			}else if(action.equals("com.selmemex.wristband.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")){//发现服务
				
				Log.i(TAG, "discovered services" + SettingsFragment.isClickByUser);
				if(SettingsFragment.isClickByUser == false){
					System.out.println("fjkk");
					// Notifications are enabled only on a live link. The WRITE_DESCRIPTOR branch
					// below is what reports the reconnect as done.
					if(mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
						System.out.println("kklaj");
						mService.set_notify_true();
					}
				}
				
			}else if(action.equals("com.selmemex.wristband.bluetooth.le.WRITE_DESCRIPTOR")){
				
				// This branch does not check isClickByUser: every descriptor-write broadcast sends
				// the success broadcast and hides the connecting dialog.
				Intent intent1 = new Intent("com.selmemex.wristband.ACTION_RECONNECT_SUCCESS");//通知重连成功
				sendBroadcast(intent1);
				DialogHelper.hideDialog(dialog_connecting);
				
			}else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){//蓝牙状态改变
				
				Log.i(TAG, "main bluetooth state change");
				// Any adapter state change marks later disconnects as user-caused, so the
				// reconnect branches above stay idle until the flag is set back to false.
				SettingsFragment.setClickByUser(true);
				
			}
		}
	};
	
	private BroadcastReceiver SMSReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is always registered; this flag alone decides whether SMS reminders go
			// out.
			if(isListenSMS){
				if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")){
					
					SmsMessage[] messages = MessageHelper.getMessagesFromIntent(intent);
					// An empty array is skipped; otherwise only the sender of the first message
					// part is sent to the band.
					if(messages.length != 0){
						SmsMessage message = messages[0];
						Log.i(TAG, message.getOriginatingAddress() + " : " + message.getDisplayOriginatingAddress() + 
				 				" : " + message.getDisplayMessageBody() + " : " + message.getTimestampMillis());
						sendSMSRemind(MainActivity.this, mService, message.getOriginatingAddress());
	             } 
				 }
			} 
		} 
	};

	/**
	 * Call tracking across state changes. isHandup is set on ringing, and isCalling once that call
	 * is answered.
	 */
	private boolean isHandup = false;
	private boolean isCalling = false;
	private PhoneStateListener myPhoneStateListener = new PhoneStateListener(){

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			System.out.println("a call coming...." + incomingNumber);
			super.onCallStateChanged(state, incomingNumber);
			
			// Trace: ringing, then off-hook, then idle sends the call reminder, then one
			// termination on answer; idle sends nothing more because isCalling is true. Ringing,
			// then idle sends a termination from the idle branch. An outgoing call reaches
			// off-hook with isHandup false and sends nothing.
			if(isListenCall){
				
				switch(state){
				
					case TelephonyManager.CALL_STATE_IDLE :
						Log.i(TAG, "phone 空闲");
						if(isHandup){//刚才有来电
							if(isCalling == false){//刚才不在通话中
								Log.i(TAG, "来电终止");
								sendCallTermination( MainActivity. this, mService, incomingNumber);
								isHandup = false;
							}
						}
						// Both are cleared on every idle so the next call starts fresh.
						isCalling = false;
						isHandup = false;
						break;
						
					case TelephonyManager.CALL_STATE_RINGING :
						Log.i(TAG, "phone 来电 " + incomingNumber);
						sendCallRemind(MainActivity.this, mService, incomingNumber);
						isHandup = true;
						break;
						
					case TelephonyManager.CALL_STATE_OFFHOOK :
						Log.i(TAG, "phone 通话中");
						if(isHandup){//刚才有来电
							Log.i(TAG, "phone 接通来电");
							sendCallTermination(MainActivity.this, mService, incomingNumber);
							isCalling = true;
						}
						break;
				}
			}
		}
	};
	
	private CompoundButton.OnCheckedChangeListener myOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			// The radios are unchecked by hand in setRadioCheckState. Each uncheck comes back here
			// with isChecked false and hides that tab's indicator; for settings it also hides
			// text_settings.
			switch(buttonView.getId()){
			
				case R.id.radio_progress :
					
					if(isChecked){
						isNewStartup = false;
						setRadioCheckState(radio_progress);
						fHelper.showFragmentProgress();
					}else{
						setRadioUnCheckState(radio_progress);
					}
					break;
				
				case R.id.radio_activity :
					
					if(isChecked){
						isNewStartup = false;
						setRadioCheckState(radio_activity);
						fHelper.showFragmentActivity();
					}else{
						setRadioUnCheckState(radio_activity);
					}
					
					break;
				
				case R.id.radio_settings :
					
					if(isChecked){
						
						setRadioCheckState(radio_settings);
						text_settings.setVisibility(View.VISIBLE);

						// On first startup the settings tab opens the profile page. A fragment
						// already added under the tag is shown again instead of being added twice.
						if(isNewStartup){//是初次启动

							Fragment fragment_profile = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_PROFILE");
							if(fragment_profile == null){
								fragment_profile = new SettingsProfileFragment();
								fHelper.addFragment(fMgr, fragment_profile, "FRAGMENT_SETTINGS_PROFILE");
							}else{
								fHelper.showFragment(fMgr, fragment_profile);
							}
						}else{
							fHelper.showFragmentSettings();
							
						}
					}else{
						setRadioUnCheckState(radio_settings);
						text_settings.setVisibility(View.GONE);
					}
					break;
			}
		}
	};
	
	private View.OnClickListener myOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			
			switch(v.getId()){
			
				// text_settings acts as a back link to the settings list. Clearing the flag makes
				// later visits to the settings tab open the list, not the profile page.
				case R.id.text_settings :
					isNewStartup = false;
					fHelper.removeSettingSonFragmentAndShowSettingsFragment();//恢复显示settings列表
					break;
			}
		}
	};
	
	private void beginScanDevice(){
		
		// Scans only when the service is bound and not connected. The scan, the dialog and the
		// timeout start in that order, so the dialog is up for the whole wait.
		if(mService != null && mService.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
			Log.i(TAG, "no connected device, begin to scan");
			mService.scan(true);
			showConnectingDialog();
			stopScanAndConnectToDevice();
		}
	}
	
	private void stopScanAndConnectToDevice(){
		
		// Each scan starts a fresh 20 second timer in place of the last one; the found-device
		// branch cancels it once the bound band is seen, otherwise the timer stops the scan and
		// posts message 12 to report failure on the main thread.
		if(timer_stop_scan != null){
			timer_stop_scan.cancel();
		}
		timer_stop_scan = new Timer();
		timer_stop_scan.schedule(new TimerTask() {
			
			@Override
			public void run() {
				mService.scan(false);
				if(myHandler != null){
					myHandler.sendEmptyMessage(12);
				}
			}
		}, 20000L);//20秒后停止扫描，通知未找到绑定设备
	}
	
	private void showConnectingDialog(){
		
		// Built once with its back-key handler; later calls only show it again.
		if(dialog_connecting == null){
			
			dialog_connecting = DialogHelper.showProgressDialog(this, getString(R.string.bluetooth_connecting));
			dialog_connecting.setMessage(getString(R.string.bluetooth_connecting));
			dialog_connecting.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// 按后退键
					if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
						Intent intent = new Intent("com.selmemex.wristband.ACTION_RECONNECT_FAIL");//通知连接失败
						sendBroadcast(intent);
						mService.scan(false);//手动点后退键时，取消扫描和连接
						mService.disconnect();
						Toast.makeText(MainActivity.this, getString(R.string.stop_connecting), Toast.LENGTH_SHORT).show();
					}
					Log.i(TAG, "TURNTURND ");
					return false;
				}
			});
			// Touches outside the dialog do not close it, so the back key is the only way for the
			// user to stop the attempt.
			dialog_connecting.setCanceledOnTouchOutside(false);
			dialog_connecting.show();
		}else{
			dialog_connecting.show();
		}
	}

	
	/**
	 * Showing one tab's indicator and unchecking the other two makes the three radios act as one
	 * exclusive group.
	 */
	private void setRadioCheckState(RadioButton radio){
		
		if(radio.getId() == R.id.radio_progress){
			image_progress.setVisibility(View.VISIBLE);
			radio_activity.setChecked(false);
			radio_settings.setChecked(false);
		}else if(radio.getId() == R.id.radio_activity){
			image_activity.setVisibility(View.VISIBLE);
			radio_progress.setChecked(false);
			radio_settings.setChecked(false);
		}else if(radio.getId() == R.id.radio_settings){
			image_settings.setVisibility(View.VISIBLE);
			radio_progress.setChecked(false);
			radio_activity.setChecked(false);
		}
	}
	
	private void setRadioUnCheckState(RadioButton radio){
		
		if(radio.getId() == R.id.radio_progress){
			image_progress.setVisibility(View.INVISIBLE);
		}else if(radio.getId() == R.id.radio_activity){
			image_activity.setVisibility(View.INVISIBLE);
		}else if(radio.getId() == R.id.radio_settings){
			image_settings.setVisibility(View.INVISIBLE);
		}
	}
	
	private void initServiceConnection(){
		
		Intent bindIntent = new Intent(MainActivity.this, MaxBLEService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; the binding is released in
		// onDestroy.
		bindService(bindIntent, myServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void initReceiver(){
		
		IntentFilter f = new IntentFilter();
		f.addAction("com.selmemex.wristband.ACTION_SHOW_PROGRESS");
		f.addAction("com.selmemex.wristband.ACTION_SHOW_ACTIVITY");
		f.addAction("com.selmemex.wristband.ACTION_SHOW_ACTIVITY_FINISH");
		f.addAction("com.selmemex.wristband.ACTION_SET_REMIND_SUCCESS");
		//蓝牙连接
		f.addAction("com.selmemex.wristband.bluetooth.le.ACTION_GATT_CONNECTED_FAIL");
		f.addAction("com.selmemex.wristband.bluetooth.le.ACTION_GATT_DISCONNECTED");
		f.addAction("com.selmemex.wristband.bluetooth.le.ACTION_DEVICE_FOUND");
		f.addAction("com.selmemex.wristband.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		f.addAction("com.selmemex.wristband.bluetooth.le.WRITE_DESCRIPTOR");
		f.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		
		// On API 33 and up the receiver is registered as not exported: only this app's broadcasts
		// and system broadcasts, such as the adapter state change, reach it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			registerReceiver(myBroadcastReceiver, f, Context.RECEIVER_NOT_EXPORTED);
		}else{
			registerReceiver(myBroadcastReceiver, f);
		}
	}
	
	private void sendCallRemind(Context context, MaxBLEService mService, String number){
		
		// All three send helpers follow this rule: write only on a live link, otherwise show a
		// toast asking the user to connect the band.
		if(mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			mService.write_call_reminder(context, number);
		} else {
			Toast.makeText(context, context.getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void sendCallTermination(Context context, MaxBLEService mService, String number){
		
		if(mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			mService.write_call_termination();
		} else {
			Toast.makeText(context, context.getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void sendSMSRemind(Context context, MaxBLEService mService, String number){
		
		if(mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			mService.write_sms_reminder(number);
		} else {
			Toast.makeText(context, context.getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void initRemindListenerState(){
		
		// A stored state of 0 turns listening on and any other value turns it off; with no Remind
		// record both flags keep their current values. For example, call state 0 and SMS state 1
		// send calls but not SMS.
		int profileID = BluetoothActivity.initProfileID(this);//读取profile
		Remind remind = DatabaseProvider.queryRemind(this, profileID);
		if(remind != null){
			int callState = remind.getCallRemindState();
			if(callState == 0){
				isListenCall = true;
			}else{
				isListenCall = false;
			}
			int smsState = remind.getSMSRemindState();
			if(smsState == 0){
				isListenSMS = true;
			}else{
				isListenSMS = false;
			}
		}
	}
	
	private void initPhoneListener(){
		
		TelephonyManager tpm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The listener is removed in onDestroy by listening again with LISTEN_NONE.
		tpm.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	private void initSMSReceiver(){
		
		IntentFilter f = new IntentFilter();
		f.addAction("android.provider.Telephony.SMS_RECEIVED");
		// Unregistered in onDestroy together with the other receivers.
		registerReceiver(SMSReceiver, f);
	}
	
	/************************************************************
	 * 					ui
	 ************************************************************/
	private void initUI(){
		
		radio_progress = (RadioButton) findViewById(R.id.radio_progress);
		radio_progress.setOnCheckedChangeListener(myOnCheckedChangeListener);
		
		radio_activity = (RadioButton) findViewById(R.id.radio_activity);
		radio_activity.setOnCheckedChangeListener(myOnCheckedChangeListener);
		
		radio_settings = (RadioButton) findViewById(R.id.radio_settings);
		radio_settings.setOnCheckedChangeListener(myOnCheckedChangeListener);
		
		image_progress = (ImageView) findViewById(R.id.image_progress);
		image_activity = (ImageView) findViewById(R.id.image_activity);
		image_settings = (ImageView) findViewById(R.id.image_settings);
		
		text_settings = (TextView) findViewById(R.id.text_settings);
		text_settings.setOnClickListener(myOnClickListener);
		text_settings.setVisibility(View.GONE);
		
		// This setChecked fires the listener set above and shows the first fragment, so the
		// listeners must be attached before it.
		if(isNewStartup){//初次打开
			radio_settings.setChecked(true);
		}else{
			radio_progress.setChecked(true);			
		}
		mapPackageName = ShareHelper.getSharePackageNames(this);
	}
	
	/************************************************************
	 * 					连接设备，发送信息给手环
	 *****************************************************/
	private void initWeiXing(){
		// Created and registered once; shareToWeiXin later checks through it whether a WeChat
		// client is installed.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);  
		api.registerApp("YOUR_WECHAT_APP_ID");
	}

	@Override
	public void onProfileUpdate() {
		
		//先设置语言；延迟发送profile
		if(mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			mService.set_language(MainActivity.this);
			// The delayed write goes through myHandler, so set_profile runs on the main thread 300
			// ms after set_language is issued.
			myHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mService.set_profile(MainActivity.this);
				}
			}, 300);
			
		} else {
			Toast.makeText(this, getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onGoalUpdate() {
		
		if(mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			mService.set_target(MainActivity.this);
		} else {
			Toast.makeText(this, getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onAlarmUpdate() {
		
		// Unlike profile and goal updates, an alarm update with no live link is dropped without a
		// toast.
		if(mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			mService.set_alarm(MainActivity.this);
		}
	}

	@Override
	public void endNewStartUp() {
		// Clears the startup flag, so the settings tab shows the list instead of the profile page
		// from then on.
		isNewStartup = false;
	}

	@Override
	public void OnShare(Bitmap bmp, int shareTo) {
		// Stored before sendImg runs, because both share paths read the field rather than a
		// parameter.
		this.bmp = bmp;
		sendImg(shareTo);
		WXEntryActivity.setBitmap(bmp);
	}
	
	private void sendImg(int shareTo){//0微信朋友圈. 1微信. 2facebook
		
		// Every value other than 2 goes to the WeChat path, where only 0 and 1 set a scene.
		if(shareTo == 2){
			shareToFacebook();
		}else{
			shareToWeiXin(shareTo);
		}
	}
	
	private String buildTransaction(final String type) {  
		// Makes a unique request id from the type and the current millisecond time, for example
		// "img" followed by those digits; a null type gives the time alone.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();  
	}  
	
	private void shareToWeiXin(int shareTo){
		
		if(api.isWXAppInstalled()){
			if(bmp != null){
				WXImageObject imgObj = new WXImageObject(bmp);
				WXMediaMessage msg = new WXMediaMessage();  
				msg.mediaObject = imgObj;
				// The thumbnail is scaled to 90 by 150 pixels and sent as bytes alongside the full
				// image.
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 90, 150, true);  
				msg.thumbData = Util.bmpToByteArray(thumbBmp, true);	// 设置缩略图	
				msg.title = "abc-title";
				
				SendMessageToWX.Req req = new SendMessageToWX.Req();  
				req.transaction = buildTransaction("img");
				req.message = msg;  
				switch(shareTo){
					case 0 :
						req.scene = SendMessageToWX.Req.WXSceneTimeline;
						break;
					case 1 :
						req.scene = SendMessageToWX.Req.WXSceneSession;
						break;
				}
				
				api.sendReq(req);
			}

		}else{
			Toast.makeText(this, getString(R.string.install_WX), Toast.LENGTH_SHORT).show();
			if(bmp != null){
				// With no WeChat client the share cannot happen, so the bitmap is recycled right
				// away.
				bmp.recycle();
				Log.i(TAG, "recycle success");
			}
		}
	}
	
	public void shareToFacebook(){
		
		// A null map does nothing. A missing key shows a toast; otherwise the stored package name
		// and the bitmap go to ShareHelper.
		if(mapPackageName != null){
			String packageName = mapPackageName.get("com.facebook.katana");
			
			if(packageName != null){
				ShareHelper.actionShare_sms_email_facebook(packageName, MainActivity.this, bmp, "wristband");
			}else{
				Toast.makeText(this, getString(R.string.no_facebook_in_your_phone), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
