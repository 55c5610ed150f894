// Stands in for the WeChat SDK's WXAPIFactory and its link to the WeChat app (package com.tencent.mm):
// installed = that package is on the phone; sendReq starts its SEND_MESSAGE activity with the
// request in "_wxapi_*" extras; handleIntent reads the answer ("_wxapi_baseresp_*") and calls onResp.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WXAPIFactory {
	private static final String WX_PACKAGE = "com.tencent.mm";

	/**
	 * checkSignature is ignored in this stub; the real SDK uses it to decide whether to verify the
	 * WeChat app's signature.
	 */
	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			private String registeredId = appId;

			public boolean registerApp(String id) {
				registeredId = id;
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra("_wxapi_baseresp_errcode"))
					return false;
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra("_wxapi_baseresp_errcode", 0);
				resp.transaction = intent.getStringExtra("_wxapi_baseresp_transaction");
				handler.onResp(resp);
				return true;
			}

			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			public boolean sendReq(BaseReq req) {
				if (!isWXAppInstalled())
					return false;
				Intent intent = new Intent("com.tencent.mm.action.SEND_MESSAGE").setPackage(WX_PACKAGE)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.putExtra("_wxapi_app_id", registeredId)
						.putExtra("_wxapi_transaction", req.transaction);
				if (req instanceof SendMessageToWX.Req) {
					SendMessageToWX.Req send = (SendMessageToWX.Req) req;
					intent.putExtra("_wxapi_scene", send.scene)
							.putExtra("_wxapi_title", send.message.title)
							.putExtra("_wxapi_thumb", send.message.thumbData)
							.putExtra("_wxapi_image", send.message.mediaObject.imageData);
				}
				try {
					context.startActivity(intent);
					return true;
				} catch (RuntimeException e) {
					return false;
				}
			}
		};
	}
}
