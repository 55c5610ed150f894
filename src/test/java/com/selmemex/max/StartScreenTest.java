/*
 * Checks that the launch intent of the app names BluetoothActivity and that, once that activity is
 * fully set up, its circle image has a drawable, the goal bar has been laid out with a real size,
 * and the skip row is visible.
 */
package com.selmemex.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;

import com.selmemex.bsport.R;
import com.selmemex.max.splash.BluetoothActivity;
import com.selmemex.max.view.GoalProgressbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest extends PhoneTest {

	@Test
	public void launcherShowsCircleGoalBarAndSkip() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(BluetoothActivity.class.getName(), launch.getComponent().getClassName());

		BluetoothActivity start = Robolectric.buildActivity(BluetoothActivity.class, launch).setup().get();
		ImageView circle = (ImageView) start.findViewById(R.id.image_circle);
		assertTrue(circle.isShown());
		assertNotNull(circle.getDrawable());
		GoalProgressbar bar = (GoalProgressbar) start.findViewById(R.id.progress_goal);
		// A nonzero width and height mean layout has run, so the bar draws with a real track size.
		assertTrue(bar.isShown() && bar.getWidth() > 0 && bar.getHeight() > 0);
		assertTrue(start.findViewById(R.id.layout_skip).isShown());
	}
}
