// Stand-in for the WeChat SDK's factory (com.tencent.mm.sdk.openapi.WXAPIFactory) and the WeChat app behind it.
// WeChat counts as installed. sendReq, for an app registered under the request's appId, answers as WeChat does: it
// starts the app's <package>.wxapi.WXPayEntryActivity with the result's errCode in the extra
// "_wxapi_baseresp_errcode": -2 (user cancelled) unless a test calls setPaid(true); then 0, or -1 for a request
// without prepayId.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
	private static boolean paid;

	/** Test hook: true makes the next payments succeed. */
	public static void setPaid(boolean paid) {
		WXAPIFactory.paid = paid;
	}

	public static IWXAPI createWXAPI(final Context context, final String appId) {
		return new IWXAPI() {
			private String registered = appId;

			public boolean registerApp(String appId) {
				registered = appId;
				return !TextUtils.isEmpty(appId);
			}

			public boolean sendReq(PayReq req) {
				if (TextUtils.isEmpty(registered) || !registered.equals(req.appId)) {
					return false;
				}
				int errCode = !paid ? -2 : TextUtils.isEmpty(req.prepayId) ? -1 : 0;
				Intent intent = new Intent();
				intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity");
				intent.putExtra("_wxapi_baseresp_errcode", errCode);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				return true;
			}

			public boolean isWXAppInstalled() {
				return true;
			}

			public boolean isWXAppSupportAPI() {
				return true;
			}
		};
	}
}
