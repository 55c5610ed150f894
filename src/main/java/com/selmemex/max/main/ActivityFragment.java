package com.selmemex.max.main;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;

// SKELETON: to be written
public class ActivityFragment extends Fragment {
	public interface OnShareListener {
		void OnShare(Bitmap bmp, int shareTo);
	}

	public static void actionClickLogo(Activity activity) {
	}
}
