/*
 * Shows how near the connected band is, based on its signal strength. onCreateView registers for
 * RSSI and disconnect broadcasts, binds MaxBLEService and starts the readRssi loop. Each RSSI
 * reply from the service reaches the receiver, which picks one of four images and distance texts.
 * onDestroyView undoes all three steps, and they must stay paired with onCreateView, or the loop
 * and the receiver outlive the view.
 */
package com.selmemex.max.main.settings;

import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmemex.bsport.R;
import com.selmemex.max.helper.FragmentHelper;
import com.selmemex.max.main.ActivityFragment;
import com.selmemex.max.service.MaxBLEService;

/**
 * Lost mode: reads the connected band's RSSI every 2 s and shows it as a signal image and a distance;
 * a dropped link, which carries no RSSI, shows as out of range.
 */
public class SettingsLostModeFragment extends Fragment {

	private FragmentHelper fHelper;
	private ImageView image_signal;
	private TextView text_distance;
	/**
	 * Null until the binding connects, and null again after the service disconnects; readRssi
	 * checks it on every run.
	 */
	private MaxBLEService mService = null;
	/**
	 * Drives the readRssi loop; removing its callbacks in onDestroyView is what ends the loop.
	 */
	private Handler myHandler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_lost_mode, container, false);
		fHelper = new FragmentHelper(getActivity());
		image_signal = (ImageView) view.findViewById(R.id.image_signal);
		text_distance = (TextView) view.findViewById(R.id.text_distance);
		int[] buttons = { R.id.image_title_logo, R.id.button_back };
		for (int id : buttons) {
			view.findViewById(id).setOnClickListener(myOnClickListener);
		}
		IntentFilter filter = new IntentFilter("com.selmemex.wristband.bluetooth.le.ACTION_READ_RSSI");
		filter.addAction("com.selmemex.wristband.bluetooth.le.ACTION_GATT_DISCONNECTED");// 断开：没有信号
		getActivity().registerReceiver(myBroadcastReceiver, filter);
		getActivity().bindService(new Intent(getActivity(), MaxBLEService.class), myServiceConnection,
				Context.BIND_AUTO_CREATE);
		// The first runs may come before the binding connects; they then only reschedule.
		myHandler.post(readRssi);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		myHandler.removeCallbacks(readRssi);
		getActivity().unregisterReceiver(myBroadcastReceiver);
		getActivity().unbindService(myServiceConnection);
	}

	private Runnable readRssi = new Runnable() {
		@Override
		public void run() {
			if (mService != null) {
				mService.read_rssi();
			}
			// Reschedules itself every 2000 ms whether or not a read was sent.
			myHandler.postDelayed(this, 2000);
		}
	};

	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A disconnect intent carries no RSSI, so it takes the default of -100, which falls to
			// the last branch.
			int rssi = intent.getIntExtra(BluetoothDevice.EXTRA_RSSI, -100);
			//信号越强，距离越近
			if (rssi > -60) {
				image_signal.setImageResource(R.drawable.image_lost_mode_signal_high);
				text_distance.setText(R.string.distance_1);
			} else if (rssi > -75) {
				image_signal.setImageResource(R.drawable.image_lost_mode_siganl_midum);
				text_distance.setText(R.string.distance_2);
			} else if (rssi > -90) {
				image_signal.setImageResource(R.drawable.image_lost_mode_signal_low);
				text_distance.setText(R.string.distance_3);
			} else {
				image_signal.setImageResource(R.drawable.image_lost_mode_signal_null);
				text_distance.setText(R.string.distance_4);
			}
		}
	};

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.button_back:
				fHelper.actionBack(getActivity(), SettingsLostModeFragment.this);
				break;
			}
		}
	};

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
}
