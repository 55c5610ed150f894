/*
 * Edits and saves the reminder settings of the current profile: the on/off switch, begin and end
 * hour, interval and weekdays. onCreateView resolves the profile ID, wires the views in initUI and
 * then fills them from the database in initReminder. Tapping a time or the interval text opens a
 * wheel panel. The commit buttons copy the wheel choice into the text views, and clickTimeType
 * records which time text the hour/minute wheels write to. actionSave reads those texts and
 * toggles back into a Reminder, then inserts or updates the profile's stored reminder.
 */
package com.selmemex.max.main.settings;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selmemex.bsport.R;
import com.selmemex.max.been.Reminder;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.FragmentHelper;
import com.selmemex.max.main.ActivityFragment;
import com.selmemex.max.splash.BluetoothActivity;

import java.util.Calendar;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class SettingsReminderFragment extends Fragment {

	/**
	 * -1 means no profile was found. initReminder then leaves the views as inflated, and
	 * actionSave writes nothing to the database.
	 */
	private int profileID = -1;
	
	private FragmentHelper fHelper;
	private WheelView wheel_hour;
	private WheelView wheel_minute;
	private WheelView wheel_interval;
	private ArrayWheelAdapter<String> adapter_hour;
	private ArrayWheelAdapter<String> adapter_minute;
	private ArrayWheelAdapter<String> adapter_interval;
	
	private View view_time;
	private View view_interval;
	
	private TextView text_time_begin;
	private TextView text_time_end;
	private TextView text_interval;
	
	private ToggleButton button_switch;
	private ToggleButton button_mon;
	private ToggleButton button_tue;
	private ToggleButton button_wed;
	private ToggleButton button_thu;
	private ToggleButton button_fri;
	private ToggleButton button_sat;
	private ToggleButton button_sun;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_settings_reminder,
				container, false);
		
		// This must come before initReminder, which reads profileID to choose the stored reminder.
		profileID = BluetoothActivity.initProfileID(getActivity());

		fHelper = new FragmentHelper(getActivity());
		
		// initUI assigns every view field that initReminder writes to, so it has to run first.
		initUI(view);
		
		initReminder();
		
		return view;
	}
	
	// Stored flags: 0 means on/checked, 1 means off/unchecked
	private void actionSave() {
		Reminder reminder = new Reminder();
		if (button_switch.isChecked()) {
			reminder.setState(0);
		} else {
			reminder.setState(1);
		}
		
		// Only the text before the colon is kept, so the minute is not saved. For "07:30" the
		// stored begin hour is "07", and initReminder later shows it as "07:00".
		String time_begin = text_time_begin.getText().toString();
		int index = time_begin.indexOf(":");
		String beginHour = time_begin.substring(0, index);
		reminder.setBegin_hour(beginHour);
		
		String time_end = text_time_end.getText().toString();
		int index2 = time_end.indexOf(":");
		String endHour = time_end.substring(0, index2);
		reminder.setEnd_hour(endHour);
		
		// State and hours are set on the Reminder before this check. When the check fails, that
		// Reminder is dropped and nothing is written.
		boolean checkDatetime = SettingsProfileFragment.checkDatatime(time_begin, time_end);
		if (!checkDatetime){
			Toast.makeText(getActivity(), getString(R.string.Reminder_save_fail),
					Toast.LENGTH_SHORT).show();
		} else {
			
			// Strips the "mins" suffix, so "30mins" becomes "30". initReminder appends the suffix
			// again when loading.
			String interval = text_interval.getText().toString().replace("mins", "");
			reminder.setInterval(interval);
			
			if (button_mon.isChecked()) {
				reminder.setMonday(0);
			} else {
				reminder.setMonday(1);
			}
			
			if (button_tue.isChecked()) {
				reminder.setTuesday(0);
			} else {
				reminder.setTuesday(1);
			}
			
			if (button_wed.isChecked()) {
				reminder.setWednesday(0);
			} else {
				reminder.setWednesday(1);
			}
			
			if (button_thu.isChecked()) {
				reminder.setThursday(0);
			} else {
				reminder.setThursday(1);
			}
			
			if (button_fri.isChecked()) {
				reminder.setFriday(0);
			} else {
				reminder.setFriday(1);
			}
			
			if (button_sat.isChecked()) {
				reminder.setSaturday(0);
			} else {
				reminder.setSaturday(1);
			}
			
			if (button_sun.isChecked()) {
				reminder.setSunday(0);
			} else {
				reminder.setSunday(1);
			}
			
			// The existing reminder is queried first: insert when none is found, update otherwise.
			if(profileID!=-1){
				Reminder temp = DatabaseProvider.queryReminder(getActivity(),
						profileID);
				
				if (temp == null) {
					DatabaseProvider.insertReminder(getActivity(),
							profileID, reminder);
				} else {
					DatabaseProvider.updateReminder(getActivity(),
							profileID, reminder);
				}
			}
			
			Toast.makeText(getActivity(), getString(R.string.Save_succeeded),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	// 1 = editing the begin time, 2 = editing the end time
	private int clickTimeType = 0;
	private void actionClickTime() {
		// Hides the interval panel first, so only the time panel is shown.
		SettingsProfileFragment.hideWheel(view_interval);
		SettingsProfileFragment.showWheel(view_time, wheel_hour, wheel_minute);
	}
	
	private void actionClickDuration() {
		SettingsProfileFragment.hideWheel(view_time);
		SettingsProfileFragment.showWheel(view_interval);
	}
	
	/**
	 * Hour and minute are looked up by wheel index in the same arrays the adapters were built from
	 * in initUI, so the arrays and adapters must stay in step. When clickTimeType is still 0, the
	 * panel closes and no text changes.
	 */
	private void actionTimeCommit() {
		SettingsProfileFragment.hideWheel(view_time);
		
		String hour = Global.ARRAY_HOUR_23[wheel_hour.getCurrentItem()];
		String minute = Global.ARRAY_MINUTE_ONE[wheel_minute.getCurrentItem()];
		
		if (clickTimeType == 1) {
			text_time_begin.setText(hour + ":" + minute);
		} else if (clickTimeType == 2){
			text_time_end.setText(hour + ":" + minute);
		}
	}
	
	private void actionDurationCommit() {
		SettingsProfileFragment.hideWheel(view_interval);
		
		// The chosen label is copied as is, and actionSave later removes "mins" from it.
		String duration = Global.ARRAY_DURATION[wheel_interval.getCurrentItem()];
		text_interval.setText(duration);
	}
	
	private void initReminder() {
		// With no profile, the views keep their layout defaults.
		if(profileID!=-1){
			Reminder reminder = DatabaseProvider.queryReminder(getActivity(),
					profileID);
			if (reminder != null) {

				int state = reminder.getState();
				String beginHour = reminder.getBegin_hour();
				String endHour = reminder.getEnd_hour();
				String interval = reminder.getInterval();
				int monday = reminder.getMonday();
				int tuesday = reminder.getTuesday();
				int wednesday = reminder.getWednesday();
				int thursday = reminder.getThursday();
				int friday = reminder.getFriday();
				int saturday = reminder.getSaturday();
				int sunday = reminder.getSunday();
				
				// A state of 0 means on, matching the flags written by actionSave.
				if (state == 0) {
					button_switch.setChecked(true);
				} else {
					button_switch.setChecked(false);
				}

				// Only hours are stored, so the minute part is always shown as ":00".
				text_time_begin.setText(beginHour + ":00");
				text_time_end.setText(endHour + ":00");
				text_interval.setText(interval + "mins");

				if (monday == 0) {
					button_mon.setChecked(true);
				} else {
					button_mon.setChecked(false);
				}

				if (tuesday == 0) {
					button_tue.setChecked(true);
				} else {
					button_tue.setChecked(false);
				}

				if (wednesday == 0) {
					button_wed.setChecked(true);
				} else {
					button_wed.setChecked(false);
				}

				if (thursday == 0) {
					button_thu.setChecked(true);
				} else {
					button_thu.setChecked(false);
				}

				if (friday == 0) {
					button_fri.setChecked(true);
				} else {
					button_fri.setChecked(false);
				}

				if (saturday == 0) {
					button_sat.setChecked(true);
				} else {
					button_sat.setChecked(false);
				}

				if (sunday == 0) {
					button_sun.setChecked(true);
				} else {
					button_sun.setChecked(false);
				}
			} else {
				// No stored reminder, so the screen starts switched off with every day unchecked.
				button_switch.setChecked(false);
				// The first duration entry already carries the "mins" suffix added to stored
				// values.
				text_interval.setText(Global.ARRAY_DURATION[0]);
				button_mon.setChecked(false);
				button_tue.setChecked(false);
				button_wed.setChecked(false);
				button_thu.setChecked(false);
				button_fri.setChecked(false);
				button_sat.setChecked(false);
				button_sun.setChecked(false);
				// Begin and end both start at the current hour of the device clock. A save without
				// edits therefore passes equal begin and end times to checkDatatime.
				Calendar cal = Calendar.getInstance();
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				text_time_begin.setText(Global.df_1.format(hour)+":00");
				text_time_end.setText(Global.df_1.format(hour)+":00");
			}
		}
	}
	
	private void initUI(View view) {
		// The font asset is loaded on each view creation and applied to the title, the labels and
		// the value texts.
		Typeface face = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/EurostileExtended-Roman-DTC.ttf");

		ImageView button_back = (ImageView) view.findViewById(R.id.button_back);
		button_back.setOnClickListener(myOnClickListener);

		ImageView button_save = (ImageView) view.findViewById(R.id.button_save);
		button_save.setOnClickListener(myOnClickListener);
		
		ImageView image_logo = (ImageView) view.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);

		button_switch = (ToggleButton) view.findViewById(R.id.button_reminder_switch);

		TextView text_title = (TextView) view.findViewById(R.id.text_title);
		text_title.setTypeface(face);

		TextView text_label_reminder = (TextView) view
				.findViewById(R.id.text_label_reminder);
		text_label_reminder.setTypeface(face);
		
		TextView text_label_begintime = (TextView) view
				.findViewById(R.id.text_label_begintime);
		text_label_begintime.setTypeface(face);
		
		TextView text_label_endtime = (TextView) view
				.findViewById(R.id.text_label_endtime);
		text_label_endtime.setTypeface(face);
		

		TextView text_label_interval = (TextView) view
				.findViewById(R.id.text_label_interval);
		text_label_interval.setTypeface(face);

		text_time_begin = (TextView) view.findViewById(R.id.text_time_begin);
		text_time_begin.setTypeface(face);
		text_time_begin.setOnClickListener(myOnClickListener);
		
		text_interval = (TextView) view.findViewById(R.id.text_interval);
		text_interval.setTypeface(face);
		text_interval.setOnClickListener(myOnClickListener);
		
		text_time_end = (TextView) view.findViewById(R.id.text_time_end);
		text_time_end.setTypeface(face);
		text_time_end.setOnClickListener(myOnClickListener);

		adapter_hour = new ArrayWheelAdapter<String>(getActivity(),
				Global.ARRAY_HOUR_23);
		adapter_minute = new ArrayWheelAdapter<String>(getActivity(),
				Global.ARRAY_MINUTE_ONE);
		adapter_interval = new ArrayWheelAdapter<String>(getActivity(),
				Global.ARRAY_DURATION);
		
		wheel_hour = (WheelView) view.findViewById(R.id.wheel_hour);
		wheel_hour.setViewAdapter(adapter_hour);
		
		wheel_minute = (WheelView) view.findViewById(R.id.wheel_minute);
		wheel_minute.setViewAdapter(adapter_minute);
		
		// The interval wheel lives in its own panel, separate from the two-wheel time panel.
		wheel_interval = (WheelView) view.findViewById(R.id.wheel_wheel);
		wheel_interval.setViewAdapter(adapter_interval);

		view_time = view.findViewById(R.id.layout_wheel_time_begin);
		view_interval = view.findViewById(R.id.layout_wheel_interval);

		// button_two_wheel_commit confirms the hour/minute panel, and button_one_wheel_commit
		// confirms the interval panel.
		Button button_time_begin_commit = (Button) view
				.findViewById(R.id.button_two_wheel_commit);
		button_time_begin_commit.setOnClickListener(myOnClickListener);
		
		Button button_duration_commit = (Button) view
				.findViewById(R.id.button_one_wheel_commit);
		button_duration_commit.setOnClickListener(myOnClickListener);
		
		button_mon = (ToggleButton) view.findViewById(R.id.button_mon);
		button_tue = (ToggleButton) view.findViewById(R.id.button_tue);
		button_wed = (ToggleButton) view.findViewById(R.id.button_wed);
		button_thu = (ToggleButton) view.findViewById(R.id.button_thu);
		button_fri = (ToggleButton) view.findViewById(R.id.button_fri);
		button_sat = (ToggleButton) view.findViewById(R.id.button_sat);
		button_sun = (ToggleButton) view.findViewById(R.id.button_sun);
	}

	/**
	 * One listener dispatches every click by view id. The two time texts set clickTimeType before
	 * opening the panel, so the later commit knows which text to fill.
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.button_back:
				fHelper.actionBack(getActivity(), SettingsReminderFragment.this);
				break;
			case R.id.button_save:
				actionSave();
				break;
			case R.id.text_time_begin:
				clickTimeType = 1;
				actionClickTime();
				break;
			case R.id.text_time_end:
				clickTimeType = 2;
				actionClickTime();
				break;
			case R.id.text_interval:
				actionClickDuration();
				break;
			case R.id.button_one_wheel_commit:
				actionDurationCommit();
				break;
			case R.id.button_two_wheel_commit:
				actionTimeCommit();
				break;
			}
		}
	};
}
