/*
 * Runs the camera screen end to end with a fake band: two cameras are registered, the band is
 * linked, CameraActivity is reached from the settings tab and built from the recorded intent, the
 * preview surface is driven by hand, and each band key press is checked against the gallery, the
 * rate limit, the camera switch, deletion from the media store and leaving the screen.
 */
package com.selmemex.max.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Gallery;

import com.selmemex.bsport.R;
import com.selmemex.host.Band;
import com.selmemex.host.MediaStoreProvider;
import com.selmemex.host.ShadowPhoneCamera;
import com.selmemex.max.PhoneTest;
import com.selmemex.max.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPhoneCamera.class)
public class CameraActivityTest extends PhoneTest {

	/**
	 * Registers the camera info under the id, so the activity's camera lookups find one back and
	 * one front camera.
	 */
	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	@Test
	public void bandKeyTakesPicturesIntoTheGallery() throws Exception {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		// a back camera whose sizes differ in shape and which has no continuous focus
		Camera.Parameters back = Camera.open(0).getParameters();
		back.set("picture-size-values", "1600x900,1280x960");
		back.set("preview-size-values", "1280x960,1440x900");
		// Registers a media store provider under the "media" authority, so both the picture
		// inserts and the final query go to it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Band band = new Band("C0:FF:EE:00:00:01", "-01", -50);
		// Linked before MainActivity starts, so the activity sees a connected band.
		connect(band);
		Activity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("KEY_IS_NEW_START_UP", false)).setup().get();
		idle();
		main.findViewById(R.id.radio_settings).performClick();
		idle();
		main.findViewById(R.id.layout_camera).performClick();
		// Robolectric records the started intent instead of launching the activity, so the test
		// builds CameraActivity from it.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());

		ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, started).setup();
		CameraActivity camera = controller.get();
		idle();
		assertEquals(0, band.camera);
		// the band's key before the preview surface exists
		band.pressKey();
		// Nothing is asserted here; the gallery still counts only one picture after the first
		// press that follows the surface.
		idle();
		// the window shows the preview surface
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) camera.findViewById(R.id.surface_camera))
				.getFakeSurfaceHolder();
		// The fake holder does not call its callbacks, so surfaceCreated and then surfaceChanged
		// for 1080x1920 are called by hand.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(0, 1080, 1920);
		// Expected shapes: 1600x900 is about 1.78 like the 1080x1920 surface, 1280x960 is 1.33,
		// and the preview 1440x900 at 1.6 is nearer to 1.78 than 1280x960.
		assertEquals("1600x900", back.get("picture-size"));
		assertEquals("1440x900", back.get("preview-size"));
		// With no continuous focus mode offered, the expected mode is "auto".
		assertEquals("auto", back.getFocusMode());

		Gallery gallery = (Gallery) camera.findViewById(R.id.gallery);
		band.pressKey();
		// The picture arrives later, so the test polls in real time.
		waitFor(() -> gallery.getAdapter().getCount() == 1);
		band.pressKey();
		// A second press right away is refused with the too_frequently toast and adds no picture.
		waitFor(() -> toasted(R.string.too_frequently));
		assertEquals(1, gallery.getAdapter().getCount());
		// More than a second of real time passes, and the third press then adds a second picture.
		Thread.sleep(1300);
		band.pressKey();
		waitFor(() -> gallery.getAdapter().getCount() == 2);
		// Both pictures came from camera 0, the back one; the change button then opens camera 1.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		camera.findViewById(R.id.button_camera_change).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());

		// the newest picture shows first; a long press deletes it from the media store
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, gallery.getAdapter().getCount());
		Cursor left = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		// One row is left and its path ends in /1.jpg, so the deleted picture at position 0 was
		// the newer one.
		assertEquals(1, left.getCount());
		left.moveToFirst();
		assertTrue(left.getString(0).endsWith("/1.jpg"));
		left.close();

		// Leaving the camera screen sets the band's camera value to 1 and finishes the activity.
		camera.onBackPressed();
		idle();
		assertEquals(1, band.camera);
		assertTrue(camera.isFinishing());
	}
}
