/*
 * Shows a live camera preview and takes a photo when a paired band sends a key-press message over
 * BLE. onCreate binds MaxBLEService and registers a broadcast receiver. Once the service is bound,
 * the activity either starts a scan or writes 0x00 to the band, and the receiver then drives
 * connecting, enabling notifications and passing incoming 20-byte packets to handleDataReceive.
 * The SurfaceHolder callback owns the Camera: it opens it when the surface is created, configures
 * it and starts the preview when the surface changes, and releases it when the surface is
 * destroyed; the toggle swaps between front and back cameras. Each saved photo's URI goes to the
 * front of uriList, which the Gallery adapter shows and which resume, click and long-press
 * handlers keep in step with the media store.
 */
package com.selmemex.max.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selmemex.bsport.R;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.CameraHelper;
import com.selmemex.max.helper.DialogHelper;
import com.selmemex.max.main.SettingsFragment;
import com.selmemex.max.service.MaxBLEService;
import com.selmemex.max.splash.BluetoothActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class CameraActivity extends Activity {
	/**
	 * Screen density read once in onCreate; thumbnails in getView are densityDPI/5*2 pixels
	 * square, with the integer division done first, e.g. 480 gives 480/5=96, then 96*2=192.
	 */
	private int densityDPI;
    private Gallery gallery;

	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private Camera camera;
	/**
	 * Last surface size from surfaceChanged, stored with the larger side as width; the toggle
	 * listener reuses it when it reopens a camera. Being static, it is shared by all instances of
	 * the activity.
	 */
	private static int width; 
	private static int height; 
	
	private ToggleButton button_camera_change;
	
	public int[] MyImageIds;
	
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected, so several callers
	 * check it before use.
	 */
	private MaxBLEService mService = null;
	private String TAG = "CameraActivity";
	
	private SensorManager sm;  
	
	/**
	 * Which camera surfaceCreated and the toggle open; also passed to rotatePicture so saved
	 * photos are turned to match that camera.
	 */
	private int cameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
	private ProgressDialog dialog_connecting;
	private ProgressDialog dialog_open_camera;
	
	/**
	 * Millisecond timestamps for debouncing band key presses. last_press_time is updated on every
	 * press, accepted or not, so a steady burst stays rejected until a gap of over 1200 ms
	 * appears.
	 */
	private long press_time = 0;
	private long last_press_time = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		//获取屏幕的像素密度
		densityDPI = getDensityDpi(this);
		
		// initUI attaches the surface callback, so the camera is opened only once the surface
		// exists and not here.
		initUI();

		BluetoothActivity.initBluetooth_manual(this);
	    // Binding is asynchronous; mService stays null until onServiceConnected runs.
	    initServiceConnection();
	    initBroadcastReceiver();
		
		// The accelerometer listener stays registered for the whole life of the activity and is
		// removed in onDestroy.
		sm = (SensorManager)getSystemService(SENSOR_SERVICE);  
		sm.registerListener(CameraHelper.mySensorEventListener,  
	    sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),  
	    SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	/**
	 * 获取屏幕的像素密度
	 * @param context
	 * @return 返回densityDpi值
	 */
	public static int getDensityDpi(Activity context) {
	    DisplayMetrics metric = new DisplayMetrics();
	    context.getWindowManager().getDefaultDisplay().getMetrics(metric);
	    int densityDpi = metric.densityDpi;
	    return densityDpi;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any scan still running before the service is unbound.
		if(mService != null)
			mService.scan(false);
		System.out.println("onDestroy");
		// Each registration made in onCreate is undone here.
		unbindService(myServiceConnection);
		unregisterReceiver(myBLEBroadcastReceiver);
		sm.unregisterListener(CameraHelper.mySensorEventListener);
		// Releases the camera if surfaceDestroyed has not already done so.
		if(camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
	
	@Override
    protected void onResume() {
	    super.onResume();
	    // Drops photos whose media-store row has gone since they were taken. After a removal, i is
	    // stepped back so the element that shifted into slot i is still checked, e.g. for [a,b,c]
	    // with b gone: b is removed at i=1, i becomes 0, the loop brings it back to 1 and c is
	    // checked.
	    for (int i = 0; i < uriList.size(); i++) {
            Uri uri = uriList.get(i);
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
            if (!cursor.moveToFirst()) {
                uriList.remove(i);
                i--;
            }
            cursor.close();
        }
        imageAdapter.notifyDataSetChanged();
    }
	
	@Override
    public void onBackPressed() {
	    // Sends 0x01 to the band before leaving; the same value is sent when a camera cannot be
	    // opened.
	    if(mService != null)
			mService.write_camera(0x01);
	    
        super.onBackPressed();
    }
	
	/**
	 * Only devices whose name starts with Global.DEVICE_NAME are considered. If no band address is
	 * saved, the first matching device is connected and its address saved; if one is saved, only
	 * that address is connected, and other matching devices are ignored while the scan continues.
	 */
	public static void connectToBLEDevice(Context context, BluetoothDevice device, MaxBLEService mService) {
		// skip while already connected or connecting
		if(mService == null
				|| mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED
				|| mService.getConnectionState() == BluetoothProfile.STATE_CONNECTING)
			return;
		if(device != null && device.getName() != null && device.getName().startsWith(Global.DEVICE_NAME)) {
			String address = SettingsFragment.getBoundDeviceAddress(context);
			if(address == null) {
				mService.scan(false);
				mService.connect(device.getAddress(), false);
				SettingsFragment.saveBandAddress(context, device.getAddress());
			}
			else if(address.equals(device.getAddress())) {
				mService.scan(false);
				mService.connect(device.getAddress(), false);
			}
		}
	}
	
	private void handleDataReceive(byte[] value) {
		// Packets of any length other than 20 bytes are ignored. Byte 0 selects the handler;
		// values other than 0xd0 and 0xd1 fall through without effect.
		if(value != null && value.length == 20) {
			int title = BluetoothActivity.getByteValue(value[0]);
			System.out.println("title value: 0x" + Integer.toHexString(title));
			switch(title) {
			case 0xd0:
				Log.i(TAG, "receive write set screen back");
				// The 0xd0 reply follows the 0x00 write; byte 2 goes to isWriteSuccess, and the
				// open-camera dialog shown before that write is closed.
				BluetoothActivity.isWriteSuccess(getApplicationContext(), TAG, 0xd0, value[2]);
				
				DialogHelper.dismissDialog(dialog_open_camera);
				break;
			case 0xd1:
				Log.i(TAG, "receive press key back");
				// A 0xd1 message with value 0x01 in byte 2 is a key press on the band that
				// triggers a photo; with no camera open (opening failed, or no surface) it is
				// ignored.
				if(BluetoothActivity.getByteValue(value[2]) == 0x01 && camera != null) {
					press_time = System.currentTimeMillis();
					// A press is acted on only if more than 1200 ms have passed since the previous
					// press, e.g. presses at 0, 1000, 2000 and 3300 ms relative to a taken shot:
					// 1000 and 2000 are rejected (gaps of 1000), 3300 is taken (gap of 1300).
					if(press_time - last_press_time > 1200) {
						camera.takePicture(myShutterCallback, null, myPictureCallback);
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.too_frequently), Toast.LENGTH_SHORT).show();
					}
					last_press_time = press_time;
				}
				break;
			}
		}
	}
	
	/**
	 * Needs a bound service. When connected it only logs; when disconnected it starts a scan and
	 * shows the connecting dialog; connecting or disconnecting states do nothing.
	 */
	private void beginScanDevice() {
		int connectState = mService.getConnectionState();
		if(connectState == BluetoothProfile.STATE_CONNECTED) {
			Log.i(TAG, "connected to device, begin to sync");
		}
		else if(connectState == BluetoothProfile.STATE_DISCONNECTED) {
			Log.i(TAG, "no connected device, begin to scan");
			
			mService.scan(true);
    		showConnectingDialog();
		}
	}
	
	private void showConnectingDialog() {
		// The dialog is created once and then reused, so later dismiss calls act on the same
		// instance.
		if(dialog_connecting == null) {
			dialog_connecting = DialogHelper.showProgressDialog(this, getString(R.string.bluetooth_connecting));
			dialog_connecting.show();
		}
		else {
			dialog_connecting.show();
		}
	}
	
	private void showOpenCameraModeDialog() {
		// Created once and reused like the connecting dialog; it stays open until a 0xd0 reply, a
		// disconnect or a camera failure dismisses it.
		if(dialog_open_camera == null) {
			dialog_open_camera = DialogHelper.showProgressDialog(this, getString(R.string.opening_remote_camera));
			dialog_open_camera.show();
		}
		else {
			dialog_open_camera.show();
		}
	}

	private void initServiceConnection() {
		Intent bindIntent = new Intent(this, MaxBLEService.class);
		// BIND_AUTO_CREATE starts the service if it is not already running.
		bindService(bindIntent, myServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void initBroadcastReceiver() {
	    IntentFilter intentFilter = new IntentFilter();
	    // The custom actions come from the BLE service; ACTION_STATE_CHANGED is the system
	    // Bluetooth adapter broadcast.
	    intentFilter.addAction("com.selmemex.wristband.bluetooth.le.ACTION_GATT_CONNECTED");
	    intentFilter.addAction("com.selmemex.wristband.bluetooth.le.ACTION_GATT_CONNECTED_FAIL");
	    intentFilter.addAction("com.selmemex.wristband.bluetooth.le.ACTION_GATT_DISCONNECTED");
	    intentFilter.addAction("com.selmemex.wristband.bluetooth.le.ACTION_DEVICE_FOUND");
	    intentFilter.addAction("com.selmemex.wristband.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
	    intentFilter.addAction("com.selmemex.wristband.bluetooth.le.WRITE_DESCRIPTOR");
	    intentFilter.addAction("com.selmemex.wristband.bluetooth.le.ACTION_RECEIVE_DATA");
	    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	    registerReceiver(myBLEBroadcastReceiver, intentFilter);
	}

	private void initUI() {
		surfaceView = (SurfaceView)findViewById(R.id.surface_camera);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setKeepScreenOn(true);
		surfaceHolder.addCallback(mySurfaceHolderCallback);
		
		gallery = (Gallery) findViewById(R.id.gallery);
    	gallery.setAdapter(imageAdapter);
    	gallery.setOnItemClickListener(myGalleryItemListener);
    	gallery.setOnItemLongClickListener(myGalleryItemLongListener);
    	
    	button_camera_change = (ToggleButton) findViewById(R.id.button_camera_change);
    	button_camera_change.setOnCheckedChangeListener(myOnCheckedChangeListener);
    	// With fewer than two cameras the toggle is hidden, so cameraType stays back-facing.
    	if(Camera.getNumberOfCameras() < 2) {
    		button_camera_change.setVisibility(View.GONE);
    	}
	}
	
	private SurfaceHolder.Callback mySurfaceHolderCallback = new SurfaceHolder.Callback() {
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if(camera != null) {
				camera.stopPreview();
				camera.release();
				camera = null;
			}
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// If opening fails, the band gets 0x01 and the activity finishes; camera stays null,
			// so the preview binding below is skipped.
			try {
				camera = Camera.open(cameraType);
			}
			catch(Exception e) {
				DialogHelper.dismissDialog(dialog_open_camera);
				Toast.makeText(CameraActivity.this, getString(R.string.Camera_open_fail), Toast.LENGTH_SHORT).show();
				if(mService != null)
					mService.write_camera(0x01);
				finish();
			}
			System.out.println("摄像头open完成");
			// If binding the preview fails, the camera is released and nulled so surfaceChanged
			// skips it.
			try {
			    if(camera != null)
				    camera.setPreviewDisplay(holder);
			} 
			catch(IOException e) {
				camera.release();
				camera = null;
			}
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if(camera != null) {
				System.out.println("height = " + height + "    width = " + width);
				
				// Makes width the larger side, e.g. a 1080x1920 portrait surface is stored as
				// width 1920, height 1080.
				if(width < height) {
					int temp = height;
					height = width;
					width = temp;
				}
				CameraActivity.width = width;
				CameraActivity.height = height;
				
				// Camera parameters are set per facing by CameraHelper from the stored landscape
				// size.
				if(cameraType == Camera.CameraInfo.CAMERA_FACING_BACK)
					CameraHelper.setBackCamera(CameraActivity.this, camera, CameraActivity.width, CameraActivity.height);
				else
					CameraHelper.setFrontCamera(CameraActivity.this, camera, CameraActivity.width, CameraActivity.height);
				try {
					// The preview is bound again before it starts; on failure the camera is
					// released and the preview is not started.
					camera.setPreviewDisplay(holder);
				}
				catch(IOException e) {
					camera.release();
					camera = null;
					return;
				}
				camera.startPreview();
				camera.cancelAutoFocus();
			}
		}
	};
	
	private Camera.PictureCallback myPictureCallback = new Camera.PictureCallback() {
		
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			
            try {
                // The current time in milliseconds becomes the file name.
                String fileName = Calendar.getInstance().getTimeInMillis() + "";
                
                // Decode and compress, rotate for the current camera, then save; a null URI from
                // savePicture adds nothing to the list.
                Bitmap bmp = CameraHelper.compressPicture(data);
                bmp = CameraHelper.rotatePicture(bmp, cameraType);
                Uri uri = CameraHelper.savePicture(CameraActivity.this, bmp, fileName);
                if(uri != null) {
        			// Reverse, append, reverse puts the new URI at index 0, e.g. [b,a] becomes
        			// [a,b], then [a,b,c], then [c,b,a], so the newest photo shows first.
        			Collections.reverse(uriList);
    	            uriList.add(uri);
    	            Collections.reverse(uriList);
        			imageAdapter.notifyDataSetChanged();
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getString(R.string.Picture_save_fail), Toast.LENGTH_SHORT).show();
            }
            
			// The Camera API stops the preview when a picture is taken, so it is restarted here,
			// including after a failed save.
			camera.startPreview();  
			camera.cancelAutoFocus();
		}
	};
	
	private Camera.ShutterCallback myShutterCallback = new Camera.ShutterCallback() {
		
		@Override
		public void onShutter() {
		}
	};
	
	
	private BroadcastReceiver myBLEBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The connect, services-discovered, descriptor-written and receive-data actions arrive
			// in that order as the link comes up; each step below moves to the next one.
			if(action.equals("com.selmemex.wristband.bluetooth.le.ACTION_GATT_CONNECTED")) {
				DialogHelper.dismissDialog(dialog_connecting);
			}
			else if(action.equals("com.selmemex.wristband.bluetooth.le.ACTION_GATT_CONNECTED_FAIL")) {
				DialogHelper.dismissDialog(dialog_connecting);
	        	Toast.makeText(getApplicationContext(), getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
			}
			else if(action.equals("com.selmemex.wristband.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
				DialogHelper.dismissDialog(dialog_open_camera);
			}
			else if(action.equals("com.selmemex.wristband.bluetooth.le.ACTION_DEVICE_FOUND")) {
				// The found device travels in the extras under BluetoothDevice.EXTRA_DEVICE.
				BluetoothDevice device = intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
				
				connectToBLEDevice(getApplicationContext(), device, mService);
			}
			else if(action.equals("com.selmemex.wristband.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
				// After service discovery, notifications are enabled; once the descriptor write is
				// reported, 0x00 is written, and the band's 0xd0 reply closes this dialog.
				showOpenCameraModeDialog();
				mService.set_notify_true();
			}
			else if(action.equals("com.selmemex.wristband.bluetooth.le.WRITE_DESCRIPTOR")) {
				mService.write_camera(0x00);
			}
			else if(action.equals("com.selmemex.wristband.bluetooth.le.ACTION_RECEIVE_DATA")) {
				// Raw packet bytes, read under this extra key exactly as spelled.
				byte[] value = intent.getByteArrayExtra("com.selmemex.wristband.le.UPADTEDATA");
				handleDataReceive(value);
			}
			else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				Log.i(TAG, "bluetooth state change");
				// A missing extra counts as STATE_OFF; only turning on starts a scan.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				if(state == BluetoothAdapter.STATE_ON) {
					Log.i(TAG, "bluetooth enable");
					beginScanDevice();
				}
				else if(state == BluetoothAdapter.STATE_OFF) {
					Log.i(TAG, "bluetooth disable");
				}
			}
		}
	};
	
	/**
	 * Reads uriList directly, so every change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	private BaseAdapter imageAdapter = new BaseAdapter() {
		
		@Override
		public int getCount() {
			
			Log.i(TAG, "size of photo wall = " + uriList.size());
			return uriList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the URI; callers index uriList with it.
			return position;
		}

		@Override
		public long getItemId(int position) {
			System.out.println("id ==== " + position);
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ImageView imageView = new ImageView(CameraActivity.this);
            ContentResolver contentResolver = getContentResolver();
            Bitmap mBitmap = null;
            try {
            	// The image is decoded again on every getView call, with no view reuse; an image
            	// that does not decode is left blank.
            	InputStream in = contentResolver.openInputStream(uriList.get(position));
            	Bitmap bmp = BitmapFactory.decodeStream(in);
            	in.close();
            	if(bmp != null)
            		mBitmap = Bitmap.createScaledBitmap(bmp, densityDPI/5*2, densityDPI/5*2, true);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            imageView.setImageBitmap(mBitmap);
            System.out.println("densityDPI = " + densityDPI);
            imageView.setLayoutParams(new Gallery.LayoutParams(densityDPI/5*2, densityDPI/5*2));
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            
            return imageView;
		}
	};
	
	/**
	 * Holds only photos taken by this activity instance, newest first; it starts empty, so the
	 * gallery is empty at launch.
	 */
	private List<Uri> uriList = new ArrayList<Uri>();
	
	private CompoundButton.OnCheckedChangeListener myOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checked means front camera; the field is set even when no camera is open.
			if(isChecked) {
				cameraType = Camera.CameraInfo.CAMERA_FACING_FRONT;
				// With no camera open yet, surfaceCreated opens the chosen one.
				if(camera == null)
					return;
				// The open camera must be released before another can be opened.
				camera.stopPreview();
	            camera.release();
	            camera = null;
		        
	        	try {
	    		    camera = Camera.open(cameraType);
	    	    }
	    		catch(RuntimeException e) {
	    			DialogHelper.dismissDialog(dialog_open_camera);
	    			Toast.makeText(CameraActivity.this, getString(R.string.Camera_open_fail), Toast.LENGTH_SHORT).show();
	    			if(mService != null)
	    				mService.write_camera(0x01);
	    			finish();
	    		}
	    		
	        	if(camera != null) {
	                try {
	                    camera.setPreviewDisplay(surfaceHolder);
	                }
	                catch(IOException e) {
	                    e.printStackTrace();
	                }
	        	    // Uses the static size saved by the last surfaceChanged.
	        	    CameraHelper.setFrontCamera(CameraActivity.this, camera, width, height);
	                camera.startPreview();
	            }
			}
			else {
				cameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
				// As in the front branch, nothing is reopened when no camera is open.
				if(camera == null)
					return;
				camera.stopPreview();
	            camera.release();
	            camera = null;
	            
	        	try {
	        		camera = Camera.open(cameraType);
	    	    }
	    		catch(RuntimeException e) {
	    			DialogHelper.dismissDialog(dialog_open_camera);
	    			Toast.makeText(CameraActivity.this, getString(R.string.Camera_open_fail), Toast.LENGTH_SHORT).show();
	    			if(mService != null)
	    				mService.write_camera(0x01);
	    			finish();
	    		}
	    		
	        	if(camera != null) {
	                try {
	                    camera.setPreviewDisplay(surfaceHolder);
	                }
	                catch(IOException e) {
	                    e.printStackTrace();
	                }
	        		CameraHelper.setBackCamera(CameraActivity.this, camera, width, height);
	                camera.startPreview();
	            }
			}
		}
	};
	
	private AdapterView.OnItemClickListener myGalleryItemListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setDataAndType(uriList.get(position), "image/*");
			startActivity(it);
		}
	};
	
	private AdapterView.OnItemLongClickListener myGalleryItemLongListener = new AdapterView.OnItemLongClickListener() {
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			// The position is captured as final for use when the deletion is confirmed.
			DialogHelper.showAlertDialog_2(CameraActivity.this, getString(R.string.Delete), getString(R.string.this_item_will_be_deleted),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The file path is read from the media store, and rows with that path are
						// deleted before the entry is removed from the list.
						Uri uri = uriList.get(position);
					    String[] proj = {MediaStore.Images.Media.DATA};
					    Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
					    int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					    cursor.moveToFirst();
					    String img_path = cursor.getString(index);
					    cursor.close();
					    
					    String[] params = {img_path};
					    // Deletes every external image row whose DATA column equals that path.
					    getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + " = ?", params);
					    
					    uriList.remove(position);
					    imageAdapter.notifyDataSetChanged();
					}
				},
				null);
			// Returns false, reporting the long click as not consumed.
			return false;
		}
	};
	
	private ServiceConnection myServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			System.out.println("onServiceDisconnected");
			// Nulled so the null checks elsewhere skip service calls while unbound.
			mService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((MaxBLEService.LocalBinder) service).getService();
			
			// With nothing connected, a scan is started. Otherwise the band is
			// already linked, and write 0x00 asks it to enter camera mode right away.
			if(mService.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
	    		beginScanDevice();
			}
			else {
				Log.i(TAG, "had connected to device");
				showOpenCameraModeDialog();
				mService.write_camera(0x00);
			}
		}
	};

}
