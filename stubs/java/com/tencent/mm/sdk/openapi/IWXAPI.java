// Stand-in for the WeChat SDK's IWXAPI: the handle for registering with WeChat and sending it requests.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean sendReq(SendMessageToWX.Req req);
}
