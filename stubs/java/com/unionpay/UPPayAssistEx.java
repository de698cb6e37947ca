// Stand-in for the UnionPay payment plugin (UPPayAssistEx): the bank's app that takes an order's transaction number
// (tn) and answers pay_result "success", "fail" or "cancel". No bank here: it answers "cancel" unless a test calls
// setPaid(true), and "fail" for an empty tn. The answer goes to the caller's Handler as Message.obj.
package com.unionpay;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

public class UPPayAssistEx {
	private static boolean paid;

	/** Test hook: true makes the next payments succeed. */
	public static void setPaid(boolean paid) {
		UPPayAssistEx.paid = paid;
	}

	public static int startPay(Activity activity, String tn, String mode, Handler handler) {
		String payResult = TextUtils.isEmpty(tn) ? "fail" : paid ? "success" : "cancel";
		handler.obtainMessage(0, payResult).sendToTarget();
		return 0;
	}
}
