// Stands in for the WeChat SDK's IWXAPI: the app's link to the WeChat app (see WXAPIFactory).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

/**
 * The WeChat SDK's IWXAPI declares more methods than these four.
 */
public interface IWXAPI {
	boolean registerApp(String appId);
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
	boolean isWXAppInstalled();
	boolean sendReq(BaseReq req);
}
