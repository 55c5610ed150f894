/*
 * Runs wristband sync work off the UI thread and picks one of three jobs by type. Type 1 uses the
 * service, count and sn from the first constructor. It pushes settings, queries sensors and then
 * requests stored activity records one at a time, with 10 ms pauses between calls. Types 2 and 3
 * use the hour list and profile ID from the other constructors to save history and broadcast a
 * change. Type 2 first recalculates burn values and removes records later than now, and after it
 * finishes onPostExecute clears the list and closes any sync dialog.
 */
package com.selmemex.max.splash;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.selmemex.bsport.R;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.CalculateHelper;
import com.selmemex.max.helper.DialogHelper;
import com.selmemex.max.service.MaxBLEService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MyAsyncTask extends AsyncTask<Object, Object, Object> {
	/**
	 * Starts as an empty list, so the first constructor, which never sets it, still leaves a
	 * non-null list.
	 */
	private List<HistoryHour> historyHourList = new ArrayList<HistoryHour>();
	Context context;
	/**
	 * Selects the job in doInBackground and whether onPostExecute cleans up; values other than 1,
	 * 2 or 3 do nothing.
	 */
	private int type = 0;
	private int profileID = -1;
	private MaxBLEService mService;
	private ProgressDialog dialog_sync = null;
	private int count = 0;
	/**
	 * Only type 1 uses count and sn: count is how many slots to fetch from slot 0, and sn picks
	 * the starting point when all 16 slots are fetched.
	 */
	private int sn = 0;

	public MyAsyncTask(Context context, MaxBLEService mSerivce, int count,
			int sn, int type) {
		this.context = context;
		this.type = type;
		mService = mSerivce;
		this.count = count;
		this.sn = sn;
	}

	public MyAsyncTask(Context context, List<HistoryHour> historyHourList,
			int profileID, int type) {
		this.historyHourList = historyHourList;
		this.context = context;
		this.type = type;
		this.profileID = profileID;
	}

	public MyAsyncTask(Context context, List<HistoryHour> historyHourList,
			int profileID, ProgressDialog dialog_sync, int type) {
		this.historyHourList = historyHourList;
		this.context = context;
		this.type = type;
		this.profileID = profileID;
		this.dialog_sync = dialog_sync;
	}

	@Override
	protected Object doInBackground(Object... params) {
		switch (type) {
		case 1:
		{
			int countSn = 0;
			int hourLabel = 18;
			mService.set_day_mode(context);
			// Each command is followed by a 10 ms pause, spacing calls to the service apart.
			delay_ms(10);
			mService.set_alarm(context);
			delay_ms(10);
			mService.set_language(context);
			delay_ms(10);
			mService.set_target(context);
			delay_ms(10);
			mService.set_profile(context);
			delay_ms(10);
			mService.get_sensor();
			delay_ms(10);
			// Sensor values are requested with the single-bit codes 1, 2, 4, 8 and 16.
			mService.get_sensor_value((byte) 1);
			delay_ms(10);
			mService.get_sensor_value((byte) 2);
			delay_ms(10);
			mService.get_sensor_value((byte) 4);
			delay_ms(10);
			mService.get_sensor_value((byte) 8);
			delay_ms(10);
			mService.get_sensor_value((byte) 16);
			if (count < 16 || sn == 15) {
				// each sn is requested four times, hourLabel 18, 12, 6, 0
				for (countSn = 0; countSn < count;) {
					Log.i("request_activity_by_sn", "countSn:" + countSn
							+ ", hourLabel:" + hourLabel);
					delay_ms(10);
					mService.get_activity_by_sn(countSn, hourLabel);
					// hourLabel steps 18, 12, 6, 0, and only after 0 does it reset and the slot
					// advance. Example: count 2 gives (0,18), (0,12), (0,6), (0,0), then the same
					// four labels for slot 1, eight requests in all; count 0 gives none.
					if (hourLabel > 0) {
						hourLabel -= 6;
					} else {
						hourLabel = 18;
						countSn++;
					}
				}
			} else {
				// all 16 sn slots, starting after the current one and wrapping around
				countSn = sn + 1;
				// 64 is 16 slots times four labels. Example: sn 5 starts at slot 6, runs through
				// 15, wraps to 0 and ends with slot 5, so the current slot comes last.
				for (int i = 0; i < 64; i++) {
					Log.i("request_activity_by_sn", "countSn:" + countSn
							+ ", hourLabel:" + hourLabel);
					delay_ms(10);
					mService.get_activity_by_sn(countSn, hourLabel);
					if (hourLabel > 0) {
						hourLabel -= 6;
					} else {
						hourLabel = 18;
						countSn++;
						if (countSn >= 16) {
							countSn = 0;
						}
					}
				}
			}
			break;
		}
		case 2:
		{
			// The returned list replaces the field, so it is this list that is saved and later
			// cleared in onPostExecute.
			historyHourList = CalculateHelper.calculateAllBurn(context,
					historyHourList);
			BluetoothActivity.saveHistoryHour(context, historyHourList,
					profileID);
			// Removes stored history later than the present moment, after the new hours are saved.
			DatabaseProvider.deleteHistoryAfterNow(context,
					Calendar.getInstance());
			BluetoothActivity.sendHistoryDataChangeBroadcast(context);
			break;
		}
		case 3:
		{
			BluetoothActivity.saveHistoryHour(context, historyHourList,
					profileID);
			BluetoothActivity.sendHistoryDataChangeBroadcast(context);
			break;
		}
		}

		return null;
	}

	private void delay_ms(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Object result) {
		// Runs on the UI thread after doInBackground. Only type 2 clears the list; when a dialog
		// was given, it is also hidden and the finished toast shown.
		if (type == 2) {
			if (dialog_sync != null) {
				historyHourList.clear();
				DialogHelper.hideDialog(dialog_sync);
				Toast.makeText(context,
						context.getString(R.string.sync_finish), Toast.LENGTH_SHORT)
						.show();
				dialog_sync = null;
			} else {
				historyHourList.clear();
			}
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
	}
}
