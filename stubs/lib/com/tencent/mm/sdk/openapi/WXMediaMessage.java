package com.tencent.mm.sdk.openapi;

// SKELETON: to be written
public class WXMediaMessage {
	public WXImageObject mediaObject;
	public byte[] thumbData;
	public String title;
}
