/*
 * Edits the daily step, kcal and sleep goal of the profile in use and saves it to the database.
 * Each value text opens one shared wheel whose adapter is swapped to that item's array; the commit
 * button copies the chosen entry into the text, and save parses the three texts into a Goal.
 * Saving inserts or updates the row, syncs it when NetworkHelper has an ID, tells the host through
 * OnGoalUpdateListener and then goes back. During first start-up, back opens BluetoothActivity,
 * and save also calls endNewStartUp.
 */
package com.selmemex.max.main.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selmemex.bsport.R;
import com.selmemex.max.been.Goal;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.FragmentHelper;
import com.selmemex.max.helper.NetworkHelper;
import com.selmemex.max.helper.WheelHelper;
import com.selmemex.max.main.ActivityFragment;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.splash.BluetoothActivity;

import java.text.DecimalFormat;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Daily goal of the profile in use: steps, kcal and sleep hours, each picked on the one-wheel panel.
 */
public class SettingsGoalFragment extends Fragment {

	/**
	 * One fixed decimal, so a sleep goal of 8 shows as 8.0, in the same form as the ARRAY_SLEEP
	 * entries the wheel searches.
	 */
	private static final DecimalFormat df_sleep = new DecimalFormat("0.0");
	/**
	 * Wheel choices: steps from 1000 to 30000 by 1000 and kcal from 50 to 1500 by 50 (30 entries
	 * each), and sleep from 4.0 to 12.0 by 0.5 (17 entries).
	 */
	private static final String[] ARRAY_STEP = values(1000, 1000, 30, Global.df_1_1);
	private static final String[] ARRAY_BURN = values(50, 50, 30, Global.df_1_1);
	private static final String[] ARRAY_SLEEP = values(4, 0.5, 17, df_sleep);

	private FragmentHelper fHelper;
	private TextView text_step, text_burn, text_sleep, text_click;
	/**
	 * text_click and array_click record which field the open wheel edits and with which array.
	 * They are set on each value tap and read by the commit button.
	 */
	private String[] array_click;
	private View view_wheel;
	private WheelView wheel_goal;

	public interface OnGoalUpdateListener {
		void onGoalUpdate();
		void endNewStartUp();
	}

	private OnGoalUpdateListener mCallback;

	/**
	 * Returns count formatted entries, first + i * step; for 4, 0.5 and 17 the last entry is 4 +
	 * 16 * 0.5 = 12.
	 */
	private static String[] values(double first, double step, int count, DecimalFormat df) {
		String[] array = new String[count];
		for (int i = 0; i < count; i++) {
			array[i] = df.format(first + i * step);
		}
		return array;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (OnGoalUpdateListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnGoalUpdateListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_goal, container, false);
		fHelper = new FragmentHelper(getActivity());
		initUI(view);
		initGoal();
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
				actionBack();
				break;
			case R.id.button_save:
				actionSave();
				break;
			case R.id.text_value_steps:
				actionClickValue(text_step, ARRAY_STEP);
				break;
			case R.id.text_value_burn:
				actionClickValue(text_burn, ARRAY_BURN);
				break;
			case R.id.text_value_sleep:
				actionClickValue(text_sleep, ARRAY_SLEEP);
				break;
			case R.id.button_one_wheel_commit:
				SettingsProfileFragment.hideWheel(view_wheel);
				text_click.setText(array_click[wheel_goal.getCurrentItem()]);
				break;
			}
		}
	};

	private void actionClickValue(TextView text, String[] array) {
		text_click = text;
		array_click = array;
		// The single wheel gets a new adapter on every tap, so it always shows the array of the
		// field that was tapped.
		wheel_goal.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), array));
		// Presets the wheel on the entry that matches the current text.
		WheelHelper.setWheelCurrentItem(text.getText().toString(), array, wheel_goal);
		SettingsProfileFragment.showWheel(view_wheel);
	}

	private void actionBack() {
		// During first start-up, back opens BluetoothActivity and finishes the current activity
		// instead of popping this fragment.
		if (MainActivity.getIsNewStartup()) {
			Intent intent = new Intent(getActivity(), BluetoothActivity.class);
			getActivity().startActivity(intent);
			getActivity().finish();
		} else {
			fHelper.actionBack(getActivity(), this);
		}
	}

	private void actionSave() {
		Goal goal = new Goal();
		// The texts only ever come from initGoal or from a wheel entry, so they must stay in a
		// form these parsers accept.
		goal.setStep(Integer.parseInt(text_step.getText().toString()));
		goal.setBurn(Double.parseDouble(text_burn.getText().toString()));
		goal.setSleep(Double.parseDouble(text_sleep.getText().toString()));

		int profileID = BluetoothActivity.initProfileID(getActivity());
		// Inserts when the profile has no goal row yet, otherwise updates it.
		if (DatabaseProvider.queryGoal(getActivity(), profileID) == null) {
			DatabaseProvider.insertGoal(getActivity(), profileID, goal);
		} else {
			DatabaseProvider.updateGoal(getActivity(), profileID, goal);
		}
		//已登录则同步到服务器
		if (NetworkHelper.getID() != null) {
			NetworkHelper.saveOrUpdateTarget(getActivity());
		}
		// The host is notified after the database write, so it reads the saved goal.
		mCallback.onGoalUpdate();

		//初次启动: profile -> goal -> settings列表
		if (MainActivity.getIsNewStartup()) {
			mCallback.endNewStartUp();
		} else {
			Toast.makeText(getActivity(), getString(R.string.Save_succeeded), Toast.LENGTH_SHORT).show();
		}
		// Runs on both paths, after endNewStartUp or after the toast.
		fHelper.actionBack(getActivity(), this);
	}

	private void initGoal() {
		Goal goal = DatabaseProvider.queryGoal(getActivity(), BluetoothActivity.initProfileID(getActivity()));
		// Same default-Goal fallback as the progress tab, so both show the same values for a
		// profile without a row.
		if (goal == null) {
			goal = new Goal();
		}
		text_step.setText(String.valueOf(goal.getStep()));
		text_burn.setText(Global.df_1_1.format(goal.getBurn()));
		text_sleep.setText(df_sleep.format(goal.getSleep()));
	}

	private void initUI(View view) {
		int[] buttons = { R.id.image_title_logo, R.id.button_back, R.id.button_save, R.id.button_one_wheel_commit };
		for (int id : buttons) {
			view.findViewById(id).setOnClickListener(myOnClickListener);
		}
		text_step = (TextView) view.findViewById(R.id.text_value_steps);
		text_step.setOnClickListener(myOnClickListener);
		text_burn = (TextView) view.findViewById(R.id.text_value_burn);
		text_burn.setOnClickListener(myOnClickListener);
		text_sleep = (TextView) view.findViewById(R.id.text_value_sleep);
		text_sleep.setOnClickListener(myOnClickListener);
		view_wheel = view.findViewById(R.id.layout_wheel_goal);
		wheel_goal = (WheelView) view.findViewById(R.id.wheel_wheel);
	}
}
