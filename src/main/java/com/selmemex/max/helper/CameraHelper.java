/*
 * Configures an android.hardware.Camera for preview and capture, then turns the captured JPEG
 * bytes into a saved gallery image. setBackCamera and setFrontCamera pick preview and picture
 * sizes from the camera's supported lists and set the display rotation. After a shot,
 * compressPicture decodes the bytes at a reduced scale. rotatePicture then turns the bitmap
 * according to the last accelerometer reading that mySensorEventListener stored in the static axis
 * fields, and savePicture inserts it into MediaStore. The caller must register the listener, or
 * rotatePicture works from the initial zero readings.
 */
package com.selmemex.max.helper;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Surface;

import java.util.List;

public class CameraHelper {
	/**
	 * Last accelerometer axes, written by the listener and read by rotatePicture. All three start
	 * at 0, so before any reading rotatePicture takes the az < 8.8 branch with ax in the middle
	 * band and turns the picture by 90 (back) or 270 (front).
	 */
	static float ax;
	static float ay;
	static float az;
	
	/**
	 * Static, so one listener feeds every caller; it keeps only accelerometer events and
	 * overwrites the axes on each one.
	 */
	public static SensorEventListener mySensorEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (Sensor.TYPE_ACCELEROMETER == event.sensor.getType()) {
				ax=event.values[0];
				ay=event.values[1];
				az=event.values[2];
		    }
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};
	
	/**
	 * Sets preview size, widest landscape picture size and, where the camera supports it,
	 * continuous-picture focus; parameters
	 * are applied in one setParameters call at the end, so nothing takes effect if an earlier call
	 * throws.
	 */
	public static void setBackCamera(Activity activity, Camera mCamera, int width, int height){
		
		Parameters params = mCamera.getParameters();
		// The requested width and height only guide the choice; the camera gets the returned size,
		// which can differ from them.
		int[] previewSize = getPreviewMaxSize(params, width, height);
		System.out.println("preview   width = "+previewSize[0]+"   height = "+previewSize[1]);
		params.setPreviewSize(previewSize[0], previewSize[1]);
		int[] pictureSize = getPictureMaxSize(params);
		System.out.println("picture width = "+pictureSize[0]+"    height = "+pictureSize[1]);
		params.setPictureSize(pictureSize[0], pictureSize[1]);
		if(params.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);  
		// Orientation is always computed from the back camera, whichever Camera object is passed.
		setCameraDisplayOrientation(activity, CameraInfo.CAMERA_FACING_BACK, mCamera);
		mCamera.setParameters(params);  
		
	}
	
	/**
	 * Same as setBackCamera but without a focus mode, and oriented by camera id 1, the front one
	 * that CameraActivity opens.
	 */
	public static void setFrontCamera(Activity activity, Camera mCamera, int width, int height){
		
		Parameters params = mCamera.getParameters();
		int[] previewSize = getPreviewMaxSize(params, width, height);
		System.out.println("width = "+previewSize[0]+"   height = "+previewSize[1]);
		params.setPreviewSize(previewSize[0], previewSize[1]);
		int[] pictureSize = getPictureMaxSize(params);
		System.out.println("picture width = "+pictureSize[0]+"    height = "+pictureSize[1]);
		params.setPictureSize(pictureSize[0], pictureSize[1]);
		setCameraDisplayOrientation(activity, CameraInfo.CAMERA_FACING_FRONT, mCamera);
		mCamera.setParameters(params);
	}
	
	
	/**
	 * Combines the sensor mounting angle from CameraInfo with the current display rotation.
	 * Example for a front camera mounted at 270 with the display at 90: (360 - (270 + 90) % 360) %
	 * 360 = 0.
	 */
	public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
	     android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
	     android.hardware.Camera.getCameraInfo(cameraId, info);
	     int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
	     int degrees = 0;
	     int result = 0;
	     // A rotation other than the four Surface constants leaves degrees at 0.
	     switch (rotation) {
	         case Surface.ROTATION_0: degrees = 0; break;
	         case Surface.ROTATION_90: degrees = 90; break;
	         case Surface.ROTATION_180: degrees = 180; break;
	         case Surface.ROTATION_270: degrees = 270; break;
	     }
	     // The front preview is mirrored, so its rotation is taken the other way. Example: a back
	     // sensor at 90 with display at 270 gives (90 - 270 + 360) % 360 = 180; adding 360 keeps
	     // the value non-negative before the modulo.
	     if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
	        result = (360 - (info.orientation + degrees) % 360) % 360;
	       
	     } else {
	        result = (info.orientation - degrees + 360) % 360;
	        
	     }
	     camera.setDisplayOrientation(result);
	}
	
	// get suitable width and height of preview
	private static int[] getPreviewMaxSize( Camera.Parameters parameters,int width, int height ){
		// Tries four passes in turn, each filling {width, height}. It first looks for an exact
		// supported match, then the first size with the requested height, then the largest width
		// and largest height among sizes whose ratio equals width/height, and finally the widest
		// size overall. An empty list yields {0, 0}.
		int[] previewsize = new int[2];
		
		List<Camera.Size> preSizeList =	parameters.getSupportedPreviewSizes();
		int preWidth = 0;
		int preHeight = 0;
		// Example: asking for 1280x720 when 1280x720 is supported returns on this pass; the prints
		// only log entries that do not match.
		for (int i = 0; i < preSizeList.size(); i++) {
			if(height == preSizeList.get(i).height){
				if(width == preSizeList.get(i).width){
					previewsize[0] = width;
					previewsize[1] = height;
					return previewsize;
				}else{
					System.out.println("no default width");
				}
			}else{
				System.out.println("no default height");
			}
			System.out.println("support preview   width = "+preSizeList.get(i).width+"   height = "+preSizeList.get(i).height);
		}
		
		// Example: asking for 1000x720 with 1280x720 supported returns 1280x720, whatever its
		// ratio.
		for (int i = 0; i < preSizeList.size(); i++) {			
			if(height == preSizeList.get(i).height){
				previewsize[0] = preSizeList.get(i).width;
				previewsize[1] = height;
				return previewsize;
			}
		}
		
		// Ratios are compared as doubles with ==, so only equal fractions match: 800x450 matches
		// 1920x1080 because both reduce to 16/9. Width and height are maximised separately, so
		// they can come from two different entries.
		for(int i=0;i<preSizeList.size();i++){	
			if(((double)preSizeList.get(i).width/(double)preSizeList.get(i).height == (double)width/(double)height)){
				if(preWidth < preSizeList.get(i).width){
					preWidth = preSizeList.get(i).width;
				}
				if(preHeight < preSizeList.get(i).height){
					preHeight = preSizeList.get(i).height;
				}
			}
		}
		
		// Reached only when no size shares the ratio; width and height are then taken together
		// from the widest entry, and the first entry wins a tie.
		if(preWidth == 0 || preHeight == 0){
			for(int i=0;i<preSizeList.size();i++){	
				if(preWidth < preSizeList.get(i).width){
					preWidth = preSizeList.get(i).width;
					preHeight = preSizeList.get(i).height;
				}
			}
		}
		previewsize[0] = preWidth;
		previewsize[1] = preHeight;
		return previewsize;
	}
	
	// get suitable width and height of picture
	private static int[] getPictureMaxSize(Camera.Parameters parameters ){
		// Picks the widest landscape (width greater than height) supported picture size together
		// with its own height. The first entry wins a tie, and a list of only portrait or square
		// sizes gives {0, 0}.
		int[] picturesize = new int[2];
		List<Camera.Size> picSizeList =	parameters.getSupportedPictureSizes();
		int picWidth = 0;
		int picHeight = 0;
		for(int i=0;i<picSizeList.size();i++){			
			if(picSizeList.get(i).width >picSizeList.get(i).height){											
				if(picWidth < picSizeList.get(i).width){
					picWidth = picSizeList.get(i).width;
					picHeight = picSizeList.get(i).height;
				}										
			}
			System.out.println("support picture   width = "+picSizeList.get(i).width+"   height = "+picSizeList.get(i).height);
		}
		
		picturesize[0] = picWidth;
		picturesize[1] = picHeight;
		return picturesize;
	}
	
	/**
	 * Chooses inSampleSize from the byte count in units of 10,000, using integer division.
	 * Example: 2,500,000 bytes gives 250, which falls in the over-200 band and decodes with
	 * inSampleSize 4, about a quarter of each dimension.
	 */
	public static Bitmap compressPicture(byte[] data){
		BitmapFactory.Options opts = new BitmapFactory.Options();			
		int sz = data.length;
		if (sz/10000 > 300) {
			opts.inSampleSize = 5;
		} else if (sz/10000 > 200 && sz / 10000 <= 300) {
			opts.inSampleSize = 4;
		} else if (sz/10000 > 100 && sz / 10000 <= 200) {
			opts.inSampleSize = 3;
		} else if (sz/10000 > 50 && sz / 10000 <= 100) {
			opts.inSampleSize = 2;
		} else if (sz/10000 < 50){  
	        opts.inSampleSize = 1; 
		}							
		Bitmap bmp = BitmapFactory.decodeByteArray(data,0,sz,opts);
		return bmp;
	}
	
	// rotate the picture according to the last accelerometer reading
	public static Bitmap rotatePicture(Bitmap bmp, int cameraType) {
		// A null bitmap comes back as null. The az value chooses the ax thresholds: below 8.8 ax
		// must pass ±6.5, and at or above 8.8, when the device lies nearer flat under gravity,
		// ±3.2 is used. Example: az = 9.5 with ax = -4 gives 180.
		if(bmp != null){			
			if(az < 8.8){
				Matrix matrix;
				if(ax < -6.5){
					matrix = new Matrix();
					matrix.reset();
					matrix.setRotate(180);
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
					
				}else if(-6.5 <= ax && ax < 6.5){
					// The back camera rotates by 90 and the front one by 270, to account for the
					// mirrored front camera.
					if(cameraType == CameraInfo.CAMERA_FACING_BACK){
						matrix = new Matrix();
						matrix.reset();
						matrix.setRotate(90);
						bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
						
					}else{
						matrix = new Matrix();
						matrix.reset();
						matrix.setRotate(270);
						bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
						
					}
				}else if(ax > 6.5){
					matrix = new Matrix();
					matrix.reset();
					matrix.setRotate(0);
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
					
				}
			}else if(az >= 8.8){
				Matrix matrix;
				if(ax < -3.2){
					matrix = new Matrix();
					matrix.reset();
					matrix.setRotate(180);
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),matrix, true);
				}else if(-3.2 <= ax && ax < 3.2){
					if(cameraType == CameraInfo.CAMERA_FACING_BACK){
						matrix = new Matrix();
						matrix.reset();
						matrix.setRotate(90);
						bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),matrix, true);
						
					}else{
						matrix = new Matrix();
						matrix.reset();
						matrix.setRotate(270);
						bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),matrix, true);
						
					}
				}else if(ax > 3.2){
					matrix = new Matrix();
					matrix.reset();
					matrix.setRotate(0);
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),matrix, true);
					
				}
			}
		}
		return bmp;
	}
	
	/**
	 * Inserts the bitmap into MediaStore with saveFilePath as its title and an empty description.
	 * It then reads the file path from the DATA column of the returned content URI and asks the
	 * media scanner to index that path. Returns that URI, or null when bmp is null.
	 */
	public static Uri savePicture(Context context,Bitmap bmp, String saveFilePath){
		Uri imageUri = null;
		if(bmp != null){
			Cursor cursor = null;
			try{
				// insertImage returns the new content URI as a string, which is parsed for the
				// query below.
				String imgStringUri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bmp, saveFilePath, "");
				imageUri = Uri.parse(imgStringUri);
				String[] proj = { MediaStore.Images.Media.DATA };
				cursor = context.getContentResolver().query(imageUri, proj, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String img_path = cursor.getString(column_index);
				System.out.println("img_path = "+img_path);
			    MediaScannerConnection.scanFile  
		          (context, new String[]{img_path}, null,  
		             null);
			}finally{
				// The bitmap is recycled whether saving succeeded or threw, so callers must not
				// draw it after this call.
				bmp.recycle();
				System.gc();
				// cursor is still null if insertImage or query threw
				if(cursor != null)
					cursor.close();
			}
		}		
		return imageUri;
	}
}
