package com.tencent.mm.sdk.openapi;

// SKELETON: to be written
public abstract class BaseReq {
	public String transaction;
	public abstract int getType();
}
