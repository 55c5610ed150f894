/*
 * Edits the band's alarm switch and time and saves them to the KEY_WRISTBAND preferences.
 * onCreateView loads the stored values into the toggle and the time text. Tapping the time opens a
 * two-wheel panel preset from that text, and its commit button writes the picked hour and minute
 * back into the text. The time text is the only holder of the pending time, so actionSave parses
 * it, stores all three keys and then calls the host's onAlarmUpdate.
 */
package com.selmemex.max.main.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selmemex.bsport.R;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.FragmentHelper;
import com.selmemex.max.helper.WheelHelper;
import com.selmemex.max.main.ActivityFragment;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * The band's alarm: on/off and time, stored in "KEY_WRISTBAND" (KEY_ALARM_STATE 0 on / 1 off,
 * KEY_ALARM_HOUR, KEY_ALARM_MINUTE), where the BLE service reads it.
 */
public class SettingsAlarmFragment extends Fragment {

	private SharedPreferences mPrefs;
	private FragmentHelper fHelper;
	private ToggleButton button_switch;
	private TextView text_time;
	private View view_time;
	private WheelView wheel_hour, wheel_minute;

	public interface OnAlarmUpdateListener {
		void onAlarmUpdate();
	}

	/**
	 * The host activity, cast in onAttach; a host that does not implement the listener fails at
	 * attach time with a ClassCastException that names it.
	 */
	private OnAlarmUpdateListener mCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (OnAlarmUpdateListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnAlarmUpdateListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_alarm, container, false);
		mPrefs = getActivity().getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		fHelper = new FragmentHelper(getActivity());
		initUI(view);
		// A missing state reads as 1, so the switch starts off; a missing time shows hour 7,
		// minute 0.
		button_switch.setChecked(mPrefs.getInt("KEY_ALARM_STATE", 1) == 0);
		text_time.setText(Global.df_1.format(mPrefs.getInt("KEY_ALARM_HOUR", 7)) + ":"
				+ Global.df_1.format(mPrefs.getInt("KEY_ALARM_MINUTE", 0)));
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
				fHelper.actionBack(getActivity(), SettingsAlarmFragment.this);
				break;
			case R.id.button_save:
				actionSave();
				break;
			case R.id.text_time:
				// Splits the shown hour:minute text so that each wheel starts on the value now
				// shown.
				String[] time = text_time.getText().toString().split(":");
				WheelHelper.setWheelCurrentItem(time[0], Global.ARRAY_HOUR_23, wheel_hour);
				WheelHelper.setWheelCurrentItem(time[1], Global.ARRAY_MINUTE_ONE, wheel_minute);
				SettingsProfileFragment.showWheel(view_time);
				break;
			case R.id.button_two_wheel_commit:
				SettingsProfileFragment.hideWheel(view_time);
				// Builds the text from the same arrays the wheels display, so the next tap and
				// actionSave can split it on the colon again.
				text_time.setText(Global.ARRAY_HOUR_23[wheel_hour.getCurrentItem()] + ":"
						+ Global.ARRAY_MINUTE_ONE[wheel_minute.getCurrentItem()]);
				break;
			}
		}
	};

	private void actionSave() {
		// The text is split on the colon and each half is parsed as an int; a text such as 7:05
		// gives hour 7 and minute 5.
		String[] time = text_time.getText().toString().split(":");
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt("KEY_ALARM_STATE", button_switch.isChecked() ? 0 : 1);
		editor.putInt("KEY_ALARM_HOUR", Integer.parseInt(time[0]));
		editor.putInt("KEY_ALARM_MINUTE", Integer.parseInt(time[1]));
		// commit writes synchronously, so the listener called next already reads the new values.
		editor.commit();
		mCallback.onAlarmUpdate();
		Toast.makeText(getActivity(), getString(R.string.Save_succeeded), Toast.LENGTH_SHORT).show();
	}

	private void initUI(View view) {
		int[] buttons = { R.id.image_title_logo, R.id.button_back, R.id.button_save, R.id.button_two_wheel_commit };
		for (int id : buttons) {
			view.findViewById(id).setOnClickListener(myOnClickListener);
		}
		button_switch = (ToggleButton) view.findViewById(R.id.button_alarm_switch);
		text_time = (TextView) view.findViewById(R.id.text_time);
		text_time.setOnClickListener(myOnClickListener);
		view_time = view.findViewById(R.id.layout_wheel_time);
		wheel_hour = (WheelView) view.findViewById(R.id.wheel_hour);
		wheel_hour.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_HOUR_23));
		wheel_minute = (WheelView) view.findViewById(R.id.wheel_minute);
		wheel_minute.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_MINUTE_ONE));
	}
}
