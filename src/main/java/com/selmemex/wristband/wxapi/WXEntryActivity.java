/*
 * Receives WeChat SDK callbacks after an image share and frees the shared bitmap afterwards. Other
 * code stores the bitmap and its view in static fields before sharing. onCreate hands the
 * launching intent to the SDK, which calls onReq or onResp. onResp frees the bitmap on success or
 * cancel and then closes the activity.
 */
package com.selmemex.wristband.wxapi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;
	private String TAG = "WXEntryActivity";
	/**
	 * These are static so that values set before sharing are still there when this activity later
	 * handles the response.
	 */
	private static Bitmap bmp = null;
	private static View decorview = null;

	public static void setBitmap(Bitmap bitmap) {
		bmp = bitmap;
	}

	public static void setView(View decorview_) {
		decorview = decorview_;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		api.registerApp("YOUR_WECHAT_APP_ID");
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		// No request type is handled, and a request leaves the activity open.
		switch (req.getType()) {
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only success and user cancel free the bitmap; denied and unknown codes leave it as it
		// was set.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			Log.i(TAG, "sending image was denied");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Log.i(TAG, "send image cancel");
			// decorview is used whenever bmp is set, so setView must have been called along with
			// setBitmap.
			if (bmp != null) {
				bmp.recycle();
				decorview.destroyDrawingCache();
				System.gc(); // 提醒系统及时回收
				Log.i(TAG, "recycle success");
			}
			break;
		case BaseResp.ErrCode.ERR_OK:
			Log.i(TAG, "send image OK");
			if (bmp != null) {
				bmp.recycle();
				decorview.destroyDrawingCache();
				System.gc(); // 提醒系统及时回收
				Log.i(TAG, "recycle success");
			}
			break;
		default:
			Log.i(TAG, "unknown errcode");
			break;
		}
		// Every response, whatever its code, closes this activity.
		finish();
		return;
	}
}
