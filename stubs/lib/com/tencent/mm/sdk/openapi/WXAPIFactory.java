package com.tencent.mm.sdk.openapi;

import android.content.Context;

// SKELETON: to be written
public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) { return null; }
}
