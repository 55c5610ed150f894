/*
 * Shows today's step, kcal and sleep totals of the profile in use against its goal, as value text,
 * percent text and a progress bar for each item. onCreateView binds the views, fills them through
 * initData and registers a receiver for the history-data broadcast, which reruns initData.
 * onHiddenChanged reruns it whenever the tab is shown again. Tapping a value broadcasts a request
 * to open that item on the Activity tab. The receiver registered in onCreateView is unregistered
 * in onDestroyView, so the two calls must stay paired.
 */
package com.selmemex.max.main;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmemex.bsport.R;
import com.selmemex.max.been.Goal;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.CalendarHelper;
import com.selmemex.max.splash.BluetoothActivity;
import com.selmemex.max.view.GoalProgressbar;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Tab Progress: today's steps, kcal and sleep hours against the goal of the profile in use.
 */
public class ProgressFragment extends Fragment {

	/**
	 * At most one decimal and no trailing zero: 12.34 shows as 12.3 and 8.0 shows as 8.
	 */
	private DecimalFormat df = new DecimalFormat("0.#");

	private TextView text_value_steps, text_value_burn, text_value_sleep;
	private TextView text_percent_steps, text_percent_burn, text_percent_sleep;
	private GoalProgressbar progress_step, progress_burn, progress_sleep;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_progress, container, false);
		initUI(view);
		initData();
		IntentFilter f = new IntentFilter("com.selmemex.wristband.ACTION_RECEIVE_HISTORY_DATA");
		// Registered once per view, so history synced from the band refreshes the numbers for as
		// long as this view exists.
		getActivity().registerReceiver(myBroadcastReceiver, f);
		return view;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		//目标可能已在设置中修改
		if (!hidden) {
			initData();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(myBroadcastReceiver);
	}

	/**
	 * Any history-data broadcast reloads all three items from the database; the intent's contents
	 * are not read.
	 */
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			initData();
		}
	};

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.text_value_steps:
				showActivity(ActivityFragment.ACTION_STEP);
				break;
			case R.id.text_value_burn:
				showActivity(ActivityFragment.ACTION_BURN);
				break;
			case R.id.text_value_sleep:
				showActivity(ActivityFragment.ACTION_SLEEP);
				break;
			}
		}
	};

	//切换到Activity tab，显示该项
	private void showActivity(String tab) {
		Intent intent = new Intent("com.selmemex.wristband.ACTION_SHOW_ACTIVITY");
		intent.setPackage(getActivity().getPackageName());
		intent.putExtra("KEY_TAB", tab);
		getActivity().sendBroadcast(intent);
	}

	/**
	 * Sums the hourly history rows of the profile in use from the Calendar given by
	 * CalendarHelper.getToday up to one day later. A profile without a stored goal is compared
	 * against a default Goal.
	 */
	private void initData() {
		int profileID = BluetoothActivity.initProfileID(getActivity());
		Goal goal = DatabaseProvider.queryGoal(getActivity(), profileID);
		if (goal == null) {
			goal = new Goal();
		}
		Calendar today = CalendarHelper.getToday();
		Calendar tomorrow = (Calendar) today.clone();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		List<HistoryHour> list = DatabaseProvider.queryHistoryHour(getActivity(), profileID, today, tomorrow);
		int step = 0, sleep = 0;
		double burn = 0;
		for (HistoryHour historyHour : list) {
			step += historyHour.getStep();
			burn += historyHour.getBurn();
			// Sleep counts hours, not grades: each hour with a sleep grade above 0 adds 1, so
			// three light-sleep hours and one deep-sleep hour give 4.
			if (historyHour.getSleepGrade() > 0) {
				sleep++;
			}
		}
		showValue(text_value_steps, text_percent_steps, progress_step, step, goal.getStep());
		showValue(text_value_burn, text_percent_burn, progress_burn, burn, goal.getBurn());
		showValue(text_value_sleep, text_percent_sleep, progress_sleep, sleep, goal.getSleep());
	}

	/**
	 * The percent is truncated and not capped: 7500 of 10000 steps give 75, and 12000 give 120,
	 * which the progress bar receives as is. With a goal of 0 the double division gives Infinity
	 * or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
	 */
	private void showValue(TextView text_value, TextView text_percent, GoalProgressbar progress, double value, double goal) {
		int percent = (int) (value * 100 / goal);
		text_value.setText(df.format(value) + " / " + df.format(goal));
		text_percent.setText(percent + "%");
		progress.setProgress(percent);
	}

	private void initUI(View view) {
		view.findViewById(R.id.image_title_logo).setOnClickListener(myOnClickListener);
		text_value_steps = (TextView) view.findViewById(R.id.text_value_steps);
		text_value_steps.setOnClickListener(myOnClickListener);
		text_value_burn = (TextView) view.findViewById(R.id.text_value_burn);
		text_value_burn.setOnClickListener(myOnClickListener);
		text_value_sleep = (TextView) view.findViewById(R.id.text_value_sleep);
		text_value_sleep.setOnClickListener(myOnClickListener);
		// The percent texts go into the layout's text_label_*_average views.
		text_percent_steps = (TextView) view.findViewById(R.id.text_label_step_average);
		text_percent_burn = (TextView) view.findViewById(R.id.text_label_burn_average);
		text_percent_sleep = (TextView) view.findViewById(R.id.text_label_sleep_average);
		progress_step = (GoalProgressbar) view.findViewById(R.id.progress_step);
		progress_burn = (GoalProgressbar) view.findViewById(R.id.progress_burn);
		progress_sleep = (GoalProgressbar) view.findViewById(R.id.progress_sleep);
	}
}
