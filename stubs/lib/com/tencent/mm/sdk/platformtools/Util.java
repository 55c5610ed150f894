package com.tencent.mm.sdk.platformtools;

import android.graphics.Bitmap;

// SKELETON: to be written
public class Util {
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) { return null; }
}
