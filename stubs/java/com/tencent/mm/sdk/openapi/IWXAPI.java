// Stand-in for the WeChat SDK's API handle (com.tencent.mm.sdk.openapi.IWXAPI), made by WXAPIFactory.createWXAPI.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean sendReq(PayReq req);

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();
}
