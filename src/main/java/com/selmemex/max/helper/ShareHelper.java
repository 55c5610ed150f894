/*
 * Helpers for sharing an image: listing the packages that accept one, sending an image with text
 * to a chosen package, and checking for a connected network.
 */
package com.selmemex.max.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareHelper {

	/** The apps that take a shared image, package name to package name. */
	public static Map<String, String> getSharePackageNames(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		List<ResolveInfo> resolveInfos = activity.getPackageManager().queryIntentActivities(intent, 0);
		// Keyed by package, so an app with several activities that accept images appears once.
		Map<String, String> mapPackageName = new HashMap<String, String>();
		for (ResolveInfo info : resolveInfos) {
			String packageName = info.activityInfo.packageName;
			mapPackageName.put(packageName, packageName);
		}
		return mapPackageName;
	}

	/** Sends the image, stored in the media store, and the text to the app of packageName. */
	public static void actionShare_sms_email_facebook(String packageName, Activity activity, Bitmap bmp,
			String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.setPackage(packageName);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (bmp != null) {
			// insertImage saves the bitmap to the shared image collection, with text as title and
			// description, and returns its content URI, or null on failure, in which case only the
			// text is sent.
			String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bmp, text, text);
			if (uri != null) {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
			}
		}
		// startActivity throws ActivityNotFoundException when the package has no activity for this
		// intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	public static boolean isConnectingToInternet(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			// False when there is no active network or it is not yet connected.
			return info != null && info.isConnected();
		}
		return false;
	}
}
