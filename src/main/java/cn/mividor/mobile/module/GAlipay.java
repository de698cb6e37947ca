/*
 * Builds a signed Alipay order string, runs the blocking PayTask on a new thread, and sends the
 * parsed outcome to the caller's handler. The result Bundle always carries resultStatus and
 * result_sign; success and total_fee are added only when result_sign is 1.
 */
package cn.mividor.mobile.module;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.mividor.mobile.utils.MD5;

import com.alipay.sdk.app.PayTask;

//支付宝支付, 结果以消息 ALI_PAY_RESULT(5) 发给调用者的 handler
public class GAlipay {
	private static final String PARTNER = "YOUR_PARTNER_ID";
	private static final String SELLER = "YOUR_SELLER_ID";
	private static final String KEY = "YOUR_MD5_KEY";

	private Activity activity;

	public GAlipay(Activity activity) {
		this.activity = activity;
	}

	public void pay(String orderNo, String notifyUrl, String subject, String body, double totalFee, final Handler handler) {
		// Every value is wrapped in double quotes and totalFee gets two decimals, e.g. 12.5
		// becomes "12.50".
		String content = "partner=\"" + PARTNER + "\"&seller_id=\"" + SELLER + "\"&out_trade_no=\"" + orderNo + "\"&subject=\""
				+ subject + "\"&body=\"" + body + "\"&total_fee=\"" + String.format("%.2f", totalFee) + "\"&notify_url=\"" + notifyUrl
				+ "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
		// The signature covers the whole content string; sign and sign_type are appended after it.
		final String orderInfo = content + "&sign=\"" + MD5.sign(content, KEY, "UTF-8") + "\"&sign_type=\"" + GyyxConfig.SIGN_TYPE + "\"";
		// 支付接口会阻塞, 不能在主线程调用
		new Thread() {
			public void run() {
				String result = new PayTask(activity).pay(orderInfo);
				Log.i("----->", "alipay result is " + result);
				Message msg = handler.obtainMessage(GyyxConfig.ALI_PAY_RESULT);
				msg.setData(parseResult(result));
				handler.sendMessage(msg);
			}
		}.start();
	}

	// 结果格式: resultStatus={9000};memo={...};result={...}
	private Bundle parseResult(String result) {
		Bundle bundle = new Bundle();
		String resultStatus = getValue(result, "resultStatus={", "}");
		String content = getValue(result, "result={", null);
		bundle.putString("resultStatus", resultStatus);
		if ("6001".equals(resultStatus)) {
			bundle.putInt("result_sign", -1); // 用户取消
			return bundle;
		}
		// Only a 9000 status is signature-checked; statuses other than 6001 and 9000 skip the
		// check and continue below.
		if ("9000".equals(resultStatus) && !checkSign(content)) {
			bundle.putInt("result_sign", 0); // 验签失败
			return bundle;
		}
		bundle.putInt("result_sign", 1);
		bundle.putBoolean("success", content.contains("&success=\"true\""));
		String totalFee = getValue(content, "total_fee=\"", "\"");
		// A missing total_fee yields 0 rather than a parse error.
		bundle.putDouble("total_fee", totalFee.length() == 0 ? 0 : Double.valueOf(totalFee));
		return bundle;
	}

	// 验证返回的订单串与签名一致
	private boolean checkSign(String content) {
		int index = content.indexOf("&sign=\"");
		if (index < 0) {
			return false;
		}
		// Signs everything before &sign=" with KEY and compares it with the quoted value after
		// that marker.
		return MD5.sign(content.substring(0, index), KEY, "UTF-8").equals(getValue(content, "&sign=\"", "\""));
	}

	// end 为 null 时取到最后一个 "}" 为止
	private String getValue(String text, String start, String end) {
		int from = text.indexOf(start);
		if (from < 0) {
			return "";
		}
		from += start.length();
		// Example: for resultStatus={9000};memo={};result={abc}, start resultStatus={ with end }
		// gives 9000, and start result={ with null end gives abc; a missing end marker gives "".
		int to = end == null ? text.lastIndexOf("}") : text.indexOf(end, from);
		return to < from ? "" : text.substring(from, to);
	}
}
