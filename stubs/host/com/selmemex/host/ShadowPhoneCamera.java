package com.selmemex.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Stands in for the phone's camera: Robolectric's camera hands takePicture an empty picture; this one
 * hands the app a JPEG of a plain frame, as a camera does. Use with @Config(shadows = ...).
 */
@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {
	@RealObject
	private Camera camera;

	@Override
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		// Runs the callbacks at once; Android's camera delivers them later.
		if (shutter != null) {
			shutter.onShutter();
		}
		if (jpeg != null) {
			Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
			frame.eraseColor(Color.rgb(40, 120, 200));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg.onPictureTaken(out.toByteArray(), camera);
		}
	}
}
