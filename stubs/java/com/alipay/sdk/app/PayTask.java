// Stand-in for the Alipay SDK's pay engine (com.alipay.sdk.app.PayTask): takes the signed order string and answers
// "resultStatus={..};memo={..};result={..}". No Alipay here: it answers 6001 (user cancelled) unless a test calls
// setPaid(true); then 9000 with the order string it was given followed by &success="true", as Alipay returns it.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static boolean paid;

	/** Test hook: true makes the next payments succeed. */
	public static void setPaid(boolean paid) {
		PayTask.paid = paid;
	}

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		if (!paid) {
			return "resultStatus={6001};memo={用户中途取消};result={}";
		}
		return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
	}
}
