package com.tencent.mm.sdk.openapi;

import android.content.Intent;

// SKELETON: to be written
public interface IWXAPI {
	boolean registerApp(String appId);
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
	boolean isWXAppInstalled();
	boolean sendReq(BaseReq req);
}
