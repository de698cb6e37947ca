// Stand-in for the LianLian pay engine (the vendor SDK's MobileSecurePayer): takes the signed order JSON and answers
// the caller's Handler with a result JSON (Message.what = the given code, obj = the JSON text). No vendor here: it
// answers ret_code 1006 (user cancelled) unless a test calls setPaid(true); then ret_code 0000 / result_pay SUCCESS
// for the order it was given, signed like the vendor signs it (the merchant's MD5 key on file at the vendor).
package cn.mividor.mobile.pay.lianlian;

import android.app.Activity;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileSecurePayer {
	private static final String MERCHANT_KEY = "YOUR_MD5_KEY";
	private static boolean paid;

	/** Test hook: true makes the next payments succeed. */
	public static void setPaid(boolean paid) {
		MobileSecurePayer.paid = paid;
	}

	public boolean pay(String content, Handler handler, int what, Activity activity, boolean isTestMode) {
		JSONObject order = BaseHelper.string2JSON(content);
		JSONObject result = new JSONObject();
		try {
			if (paid) {
				result.put("ret_code", "0000");
				result.put("ret_msg", "交易成功");
				result.put("result_pay", "SUCCESS");
				result.put("oid_partner", order.optString("oid_partner"));
				result.put("no_order", order.optString("no_order"));
				result.put("dt_order", order.optString("dt_order"));
				result.put("money_order", order.optString("money_order"));
				result.put("sign_type", "MD5");
				result.put("sign", Md5Algorithm.getInstance().sign(BaseHelper.sortParam(result), MERCHANT_KEY));
			} else {
				result.put("ret_code", "1006");
				result.put("ret_msg", "用户中途取消支付操作");
			}
		} catch (JSONException e) {
			return false;
		}
		handler.obtainMessage(what, result.toString()).sendToTarget();
		return true;
	}
}
