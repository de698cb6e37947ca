// Stand-in for the Baidu wallet SDK's pay entry (com.baidu.android.pay.BaiduPay): takes the signed order string and
// calls PayCallBack.onPayResult(state, "statecode={state};order_no={..};notify={..}") on the main thread, as the
// wallet does when its cashier closes. No wallet here: state 2 (cancelled) unless a test calls setPaid(true); then
// state 0 with the order string it was given as the notify part.
package com.baidu.android.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class BaiduPay {
	private static final BaiduPay instance = new BaiduPay();
	private static boolean paid;

	/** Test hook: true makes the next payments succeed. */
	public static void setPaid(boolean paid) {
		BaiduPay.paid = paid;
	}

	public static BaiduPay getInstance() {
		return instance;
	}

	public void setOrientation(Activity activity, int orientation) {
	}

	public void doPay(Activity activity, String orderInfo, final PayCallBack callBack, HashMap<String, String> extras) {
		String orderNo = "";
		for (String param : orderInfo.split("&")) {
			if (param.startsWith("order_no=")) {
				orderNo = param.substring("order_no=".length());
			}
		}
		final int state = paid ? 0 : 2;
		final String payDesc = "statecode={" + state + "};order_no={" + orderNo + "};notify={" + (paid ? orderInfo : "") + "}";
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callBack.onPayResult(state, payDesc);
			}
		});
	}
}
