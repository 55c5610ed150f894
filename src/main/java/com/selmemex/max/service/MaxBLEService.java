package com.selmemex.max.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

// SKELETON: to be written
public class MaxBLEService extends Service {
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public MaxBLEService getService() {
			return MaxBLEService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public int getConnectionState() { return 0; }
	public void scan(boolean enable) {}
	public boolean connect(String address, boolean autoConnect) { return false; }
	public void disconnect() {}
	public void set_notify_true() {}
	public void set_date_time() {}
	public void get_activity_count() {}
	public void get_activity_by_sn(int sn, int hourLabel) {}
	public void write_beacon_zoon() {}
	public void set_day_mode(Context context) {}
	public void set_alarm(Context context) {}
	public void set_language(Context context) {}
	public void set_target(Context context) {}
	public void set_profile(Context context) {}
	public void get_sensor() {}
	public void get_sensor_value(byte sensor) {}
	public void write_call_reminder(Context context, String number) {}
	public void write_call_termination() {}
	public void write_sms_reminder(String number) {}
	public void write_camera(int mode) {}
	public void write_test_display(MaxBLEService service, String text) {}
	public void read_rssi() {}
}
