/*
 * Loads the call and SMS reminder switches of the profile in use from the database. On save it
 * writes them back as a Remind row and broadcasts ACTION_SET_REMIND_SUCCESS within the app.
 */
package com.selmemex.max.main.settings;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selmemex.bsport.R;
import com.selmemex.max.been.Remind;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.FragmentHelper;
import com.selmemex.max.main.ActivityFragment;
import com.selmemex.max.splash.BluetoothActivity;

/**
 * Call and SMS reminder switches of the profile in use (stored 0 on, 1 off).
 */
public class SettingsRemindFunctionFragment extends Fragment {

	private FragmentHelper fHelper;
	private ToggleButton button_call, button_sms;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_remind, container, false);
		fHelper = new FragmentHelper(getActivity());
		initUI(view);
		Remind remind = DatabaseProvider.queryRemind(getActivity(), BluetoothActivity.initProfileID(getActivity()));
		// Without a stored row, the toggles keep the state the layout gives them.
		if (remind != null) {
			button_call.setChecked(remind.getCallRemindState() == 0);
			button_sms.setChecked(remind.getSMSRemindState() == 0);
		}
		return view;
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.button_back:
				fHelper.actionBack(getActivity(), SettingsRemindFunctionFragment.this);
				break;
			case R.id.button_save:
				actionSave();
				break;
			}
		}
	};

	private void actionSave() {
		Remind remind = new Remind();
		// Checked maps to 0 and unchecked to 1, the inverse of the checked test used when loading.
		remind.setCallRemindState(button_call.isChecked() ? 0 : 1);
		remind.setSMSRemindState(button_sms.isChecked() ? 0 : 1);
		int profileID = BluetoothActivity.initProfileID(getActivity());
		// Inserts on the first save for a profile and updates the row after that.
		if (DatabaseProvider.queryRemind(getActivity(), profileID) == null) {
			DatabaseProvider.insertRemind(getActivity(), profileID, remind);
		} else {
			DatabaseProvider.updateRemind(getActivity(), profileID, remind);
		}
		//MainActivity重新读取提醒开关
		Intent intent = new Intent("com.selmemex.wristband.ACTION_SET_REMIND_SUCCESS");
		// Limited to this app's package, so only the app's own receivers get the broadcast.
		intent.setPackage(getActivity().getPackageName());
		getActivity().sendBroadcast(intent);
		Toast.makeText(getActivity(), getString(R.string.Save_succeeded), Toast.LENGTH_SHORT).show();
	}

	private void initUI(View view) {
		int[] buttons = { R.id.image_title_logo, R.id.button_back, R.id.button_save };
		for (int id : buttons) {
			view.findViewById(id).setOnClickListener(myOnClickListener);
		}
		button_call = (ToggleButton) view.findViewById(R.id.button_call_switch);
		button_sms = (ToggleButton) view.findViewById(R.id.button_message_switch);
	}
}
