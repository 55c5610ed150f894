/*
 * Draws a bar chart of one day's hourly history for the profile ID that
 * BluetoothActivity.initProfileID gives, together with that day's total. Building the view wires
 * the buttons, draws today, registers a receiver and then broadcasts that it is ready. Measure
 * broadcasts pick a measure and jump back to today, and the history broadcast redraws what is
 * shown. The date buttons move day by one day, never past today, and sharing turns the view into a
 * bitmap that the hosting activity receives.
 */
package com.selmemex.max.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selmemex.bsport.R;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.CalendarHelper;
import com.selmemex.max.splash.BluetoothActivity;
import com.selmemex.wristband.wxapi.WXEntryActivity;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Tab Activity: one day's 24 hourly values of one measure (0 steps, 1 kcal, 2 sleep grade) as bars.
 */
public class ActivityFragment extends Fragment {

	public static final String ACTION_STEP = "com.selmemex.wristband.ACTION_SHOW_ACTIVITY_STEP";
	public static final String ACTION_BURN = "com.selmemex.wristband.ACTION_SHOW_ACTIVITY_BURN";
	public static final String ACTION_SLEEP = "com.selmemex.wristband.ACTION_SHOW_ACTIVITY_SLEEP";

	/**
	 * At most one decimal, with a trailing zero dropped: 12.0 shows as 12 and 7.5 as 7.5.
	 */
	private DecimalFormat df = new DecimalFormat("0.#");
	/**
	 * 0 steps, 1 kcal, 2 sleep grade; it chooses the HistoryHour field that is read and the unit
	 * that is shown.
	 */
	private int measure = 0;
	/**
	 * Midnight of the day shown, changed in place by the date buttons.
	 */
	private Calendar day = CalendarHelper.getToday();

	private TextView text_date, text_total;
	private LinearLayout layout_chart;
	private RadioButton button_step, button_burn, button_sleep;

	/**
	 * The hosting activity must implement this, since the share dialog casts it, and any other
	 * activity throws ClassCastException. shareTo is the picked item: 0 Moments, 1 Chat, 2
	 * Facebook.
	 */
	public interface OnShareListener {
		void OnShare(Bitmap bmp, int shareTo);
	}

	//点击logo回到Progress
	public static void actionClickLogo(Activity activity) {
		Intent intent = new Intent("com.selmemex.wristband.ACTION_SHOW_PROGRESS");
		intent.setPackage(activity.getPackageName());
		activity.sendBroadcast(intent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_activity, container, false);
		initUI(view);
		initData();
		initBroadcastReceiver();
		//通知MainActivity已在监听，重发选中的tab
		Intent intent = new Intent("com.selmemex.wristband.ACTION_SHOW_ACTIVITY_FINISH");
		intent.setPackage(getActivity().getPackageName());
		getActivity().sendBroadcast(intent);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registerReceiver call made from onCreateView, so a recreated view does
		// not add a second receiver.
		getActivity().unregisterReceiver(myBroadcastReceiver);
	}

	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_STEP)) {
				selectMeasure(0);
			} else if (action.equals(ACTION_BURN)) {
				selectMeasure(1);
			} else if (action.equals(ACTION_SLEEP)) {
				selectMeasure(2);
			} else {
				// Only the history broadcast reaches this branch; it redraws the same day and
				// measure with the new rows.
				initData();
			}
		}
	};

	private void selectMeasure(int measure_) {
		measure = measure_;
		// Unlike the radio buttons, these broadcasts also jump back to today.
		day = CalendarHelper.getToday();
		initData();
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_title_logo:
				actionClickLogo(getActivity());
				break;
			case R.id.button_date_left:
				day.add(Calendar.DAY_OF_MONTH, -1);
				initData();
				break;
			case R.id.button_date_right:
				//不显示未来的日期
				if (day.before(CalendarHelper.getToday())) {
					day.add(Calendar.DAY_OF_MONTH, 1);
					initData();
				}
				break;
			case R.id.button_step:
				measure = 0;
				initData();
				break;
			case R.id.button_burn:
				measure = 1;
				initData();
				break;
			case R.id.button_sleep:
				measure = 2;
				initData();
				break;
			case R.id.image_share:
				actionClickShare();
				break;
			}
		}
	};

	private void actionClickShare() {
		String[] items = { getString(R.string.Send_to_Moments), getString(R.string.Send_to_Chat), "Facebook" };
		new AlertDialog.Builder(getActivity()).setTitle(R.string.Share_via)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						View view = getView();
						// A bitmap of the whole fragment view at its current size; a view that is
						// not laid out yet has zero width, and createBitmap throws.
						Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
						view.draw(new Canvas(bmp));
						WXEntryActivity.setView(view);
						((OnShareListener) getActivity()).OnShare(bmp, which);
					}
				}).show();
	}

	/** Reads the day's hours of the profile in use and draws one bar per hour. */
	private void initData() {
		// The range runs from day up to, but not including, the next midnight, so the query
		// returns that day's rows in hour order.
		Calendar nextDay = (Calendar) day.clone();
		nextDay.add(Calendar.DAY_OF_MONTH, 1);
		List<HistoryHour> list = DatabaseProvider.queryHistoryHour(getActivity(),
				BluetoothActivity.initProfileID(getActivity()), day, nextDay);
		// Hours without a row stay 0 and draw no bar.
		double[] values = new double[24];
		double total = 0, max = 0;
		for (HistoryHour historyHour : list) {
			double value = measure == 0 ? historyHour.getStep()
					: measure == 1 ? historyHour.getBurn() : historyHour.getSleepGrade();
			// Each row lands in the slot of its hour of day, 0 to 23.
			values[historyHour.getDate().get(Calendar.HOUR_OF_DAY)] = value;
			//睡眠总计为睡眠小时数
			total += measure == 2 ? (value > 0 ? 1 : 0) : value;
			// The tallest value sets the chart's scale; on an empty day it stays 0, which the bar
			// height check below handles.
			max = Math.max(max, value);
		}
		text_date.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()));
		int unit = measure == 0 ? R.string.steps : measure == 1 ? R.string.kcals : R.string.hours;
		text_total.setText(df.format(total) + " " + getString(unit));
		button_step.setChecked(measure == 0);
		button_burn.setChecked(measure == 1);
		button_sleep.setChecked(measure == 2);

		layout_chart.removeAllViews();
		// Relies on layout_chart having a fixed pixel height in its layout parameters; a bar is
		// height × value ÷ max tall, so with 200 px and a max of 400 steps, an hour of 100 steps
		// is 50 px.
		int height = layout_chart.getLayoutParams().height;
		for (int hour = 0; hour < 24; hour++) {
			View bar = new View(getActivity());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
					max > 0 ? (int) (height * values[hour] / max) : 0, 1);
			params.setMargins(1, 0, 1, 0);
			bar.setBackgroundColor(Color.rgb(0x3f, 0xa9, 0xf5));
			bar.setContentDescription(Global.df_1.format(hour) + ": " + df.format(values[hour]));
			layout_chart.addView(bar, params);
		}
	}

	private void initBroadcastReceiver() {
		IntentFilter f = new IntentFilter();
		f.addAction(ACTION_STEP);
		f.addAction(ACTION_BURN);
		f.addAction(ACTION_SLEEP);
		f.addAction("com.selmemex.wristband.ACTION_RECEIVE_HISTORY_DATA");
		getActivity().registerReceiver(myBroadcastReceiver, f);
	}

	private void initUI(View view) {
		int[] buttons = { R.id.image_title_logo, R.id.button_date_left, R.id.button_date_right, R.id.image_share };
		for (int id : buttons) {
			view.findViewById(id).setOnClickListener(myOnClickListener);
		}
		button_step = (RadioButton) view.findViewById(R.id.button_step);
		button_step.setOnClickListener(myOnClickListener);
		button_burn = (RadioButton) view.findViewById(R.id.button_burn);
		button_burn.setOnClickListener(myOnClickListener);
		button_sleep = (RadioButton) view.findViewById(R.id.button_sleep);
		button_sleep.setOnClickListener(myOnClickListener);
		text_date = (TextView) view.findViewById(R.id.text_date);
		text_total = (TextView) view.findViewById(R.id.text_big_circle_value);
		layout_chart = (LinearLayout) view.findViewById(R.id.layout_chart);
	}
}
