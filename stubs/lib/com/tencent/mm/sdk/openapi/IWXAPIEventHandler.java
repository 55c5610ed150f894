package com.tencent.mm.sdk.openapi;

// SKELETON: to be written
public interface IWXAPIEventHandler {
	void onReq(BaseReq req);
	void onResp(BaseResp resp);
}
