package com.selmemex.max.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.selmemex.host.AppManagerServer;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkHelperTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppManagerServer.start(8090);
		NetworkHelper.setID(null);
		NetworkHelper.setName(null);
		NetworkHelper.setPassword(null);
	}

	@After
	public void tearDown() {
		AppManagerServer.stop();
	}

	private int sent(String action) {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction()))
				n++;
		return n;
	}

	private void await(String action, int n) throws InterruptedException {
		for (int i = 0; i < 100 && sent(action) < n; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(action, n, sent(action));
	}

	private Calendar hour(int days, int hour) {
		Calendar c = CalendarHelper.getToday();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		return c;
	}

	private void store(Calendar date, int step) {
		HistoryHour h = new HistoryHour();
		h.setDate(date);
		h.setStep(step);
		DatabaseProvider.insertHistoryHour(app, 1, h);
	}

	private void login(String name, String password, String action, int n) throws InterruptedException {
		NetworkHelper.loginUser(app, name, password);
		await(action, n);
	}

	@Test
	public void registerTwiceFails() throws Exception {
		NetworkHelper.resignUser(app, "ann", "secret1", "175.0", "70.0", "1");
		await(NetworkHelper.ACTION_NETWORK_REGISTER_SUCCESS, 1);
		NetworkHelper.resignUser(app, "ann", "other12", "160.0", "50.0", "0");
		await(NetworkHelper.ACTION_NETWORK_REGISTER_FAIL, 1);
	}

	@Test
	public void loginAndResetPassword() throws Exception {
		NetworkHelper.resignUser(app, "bob", "secret1", "175.0", "70.0", null);
		await(NetworkHelper.ACTION_NETWORK_REGISTER_SUCCESS, 1);
		login("bob", "wrong12", NetworkHelper.ACTION_NETWORK_LOGIN_FAIL, 1);
		assertEquals(null, NetworkHelper.getID());
		login("bob", "secret1", NetworkHelper.ACTION_NETWORK_LOGIN_SUCCESS, 1);
		assertEquals("bob", NetworkHelper.getName());
		NetworkHelper.resetPassword(app, "newpass");
		await(NetworkHelper.ACTION_NETWORK_RESET_PASSWORD_SUCCESS, 1);
		login("bob", "secret1", NetworkHelper.ACTION_NETWORK_LOGIN_FAIL, 2);
		login("bob", "newpass", NetworkHelper.ACTION_NETWORK_LOGIN_SUCCESS, 2);
	}

	/** First a week of hours, then from the last uploaded hour on; each ends with one success. */
	@Test
	public void uploadThenDownload() throws Exception {
		NetworkHelper.resignUser(app, "cy", "secret1", "175.0", "70.0", "1");
		await(NetworkHelper.ACTION_NETWORK_REGISTER_SUCCESS, 1);
		login("cy", "secret1", NetworkHelper.ACTION_NETWORK_LOGIN_SUCCESS, 1);
		String id = NetworkHelper.getID();
		NetworkHelper.getLastUpateTime(app);
		await(NetworkHelper.ACTION_NETWORK_NO_DATA, 1);

		store(hour(-8, 10), 80);
		store(hour(0, 10), 100);
		NetworkHelper.getLastUpateTime(app);
		await(NetworkHelper.ACTION_NETWORK_UPLOAD_SUCCESS, 1);
		String h0 = Global.sdf_3.format(hour(0, 10).getTime()), h1 = Global.sdf_3.format(hour(0, 11).getTime());
		assertEquals("[" + h0 + "]", AppManagerServer.hours(id));

		store(hour(-3, 10), 30);
		store(hour(0, 11), 110);
		NetworkHelper.getLastUpateTime(app);
		await(NetworkHelper.ACTION_NETWORK_UPLOAD_SUCCESS, 2);
		assertEquals("[" + h0 + ", " + h1 + "]", AppManagerServer.hours(id));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, sent(NetworkHelper.ACTION_NETWORK_UPLOAD_SUCCESS));

		DatabaseProvider.deleteHistoryDate(app, 1, hour(0, 0));
		NetworkHelper.downData(app);
		await(NetworkHelper.ACTION_NETWORK_DOWNLOAD_SUCCESS, 1);
		for (int i = 0; i < 100 && DatabaseProvider.queryHistoryHour(app, 1, hour(0, 11)) == null; i++)
			Thread.sleep(50);
		assertEquals(100, DatabaseProvider.queryHistoryHour(app, 1, hour(0, 10)).getStep());
		assertEquals(110, DatabaseProvider.queryHistoryHour(app, 1, hour(0, 11)).getStep());
	}
}
