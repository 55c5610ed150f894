// Stands in for the WeChat SDK's WXMediaMessage: the shared object with its title and thumbnail.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public WXImageObject mediaObject;
	public byte[] thumbData;
	public String title;
}
