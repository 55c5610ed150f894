package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

// SKELETON: to be written
public class WXImageObject {
	public WXImageObject(Bitmap bmp) {}
}
