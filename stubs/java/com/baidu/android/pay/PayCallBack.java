// Stand-in for the Baidu wallet SDK's pay callback (com.baidu.android.pay.PayCallBack), which the app implements to
// get the result of BaiduPay.doPay.
package com.baidu.android.pay;

public interface PayCallBack {
	boolean isPreCashier();

	boolean isHideLoadingDialog();

	void onPayResult(int stateCode, String payDesc);
}
