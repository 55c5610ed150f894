package com.selmemex.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ImageView;

import com.selmemex.bsport.R;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.service.MaxBLEService;
import com.selmemex.max.splash.BluetoothActivity;
import com.selmemex.max.view.GoalProgressbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

	/** The phone starts the band's service for whoever binds it. */
	static void bindBLEService() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MaxBLEService.class),
				Robolectric.setupService(MaxBLEService.class).onBind(null));
	}

	@Test
	public void launcherShowsCircleGoalBarAndSkipLeadsToMain() {
		bindBLEService();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(BluetoothActivity.class.getName(), launch.getComponent().getClassName());

		BluetoothActivity start = Robolectric.buildActivity(BluetoothActivity.class, launch).setup().get();
		ImageView circle = (ImageView) start.findViewById(R.id.image_circle);
		assertTrue(circle.isShown());
		assertNotNull(circle.getDrawable());
		GoalProgressbar bar = (GoalProgressbar) start.findViewById(R.id.progress_goal);
		assertTrue(bar.isShown() && bar.getWidth() > 0 && bar.getHeight() > 0);
		assertTrue(start.findViewById(R.id.layout_skip).isShown());

		start.findViewById(R.id.layout_skip).performClick();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("KEY_IS_NEW_START_UP", false));
		assertTrue(start.isFinishing());
	}
}
