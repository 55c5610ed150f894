/*
 * Sends typed text to the connected BLE device as a display test. onCreateView wires the back,
 * logo and test buttons, then starts and binds MaxBLEService. The ServiceConnection stores the
 * service in mService and clears it on disconnect. onDestroyView unbinds the same connection, so
 * the bind in onCreateView and the unbind there must stay paired.
 */
package com.selmemex.max.main.settings;

import android.app.Fragment;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.selmemex.bsport.R;
import com.selmemex.max.helper.FragmentHelper;
import com.selmemex.max.main.ActivityFragment;
import com.selmemex.max.service.MaxBLEService;

public class SettingsTestFragment extends Fragment {

	private FragmentHelper fHelper;
	private EditText edit_test;
	private Button button_test;
	
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect, so actionClickTest
	 * checks it before use.
	 */
	private MaxBLEService mService = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_settings_test,
				container, false);

		fHelper = new FragmentHelper(getActivity());

		initUI(view);
		
		initServiceConnection();
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the binding made in initServiceConnection. Because the service was also
		// started, unbinding alone does not stop it.
		getActivity().unbindService(myServiceConnection);
	}

	// Sends the entered text to the device display when connected
	private void actionClickTest() {
		String input = edit_test.getEditableText().toString();
		// An empty field shows a short toast and sends nothing.
		if (input == null || input.equalsIgnoreCase("")){
			Toast.makeText(getActivity(), "请先输入中文", Toast.LENGTH_SHORT).show();
		} else {
			// Writes only when the service is bound and reports a connection. Otherwise the
			// tap is silently ignored.
			if (mService!=null&&mService.getConnectionState()==BluetoothProfile.STATE_CONNECTED){
				
				mService.write_test_display(mService, input);
				
			}
		}
	}
	
	private void initServiceConnection() {
		Intent bindIntent = new Intent(getActivity(), MaxBLEService.class);
		// Starting the service before binding keeps it running independently of this fragment's
		// binding.
		getActivity().startService(bindIntent);
		getActivity().bindService(bindIntent, myServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	private void initUI(View view) {
		ImageView button_back = (ImageView) view.findViewById(R.id.button_back);
		button_back.setOnClickListener(myOnClickListener);
		
		ImageView image_logo = (ImageView) view.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);
		
		edit_test = (EditText) view.findViewById(R.id.edit_test);
		button_test = (Button) view.findViewById(R.id.button_test);
		button_test.setOnClickListener(myOnClickListener);
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.button_back:
				fHelper.actionBack(getActivity(), SettingsTestFragment.this);
				break;
			case R.id.button_test:
				actionClickTest();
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
			// Assumes the binder handed over is MaxBLEService.LocalBinder, from which the service
			// instance is taken.
			mService = ((MaxBLEService.LocalBinder) service).getService();
			// The branch is empty, so a state other than connected has no effect here.
			if (mService.getConnectionState()!=BluetoothProfile.STATE_CONNECTED){
			}
		}
	};
}
