/*
 * Rebuilds the signed string from every non-empty reply field except sign and compares its MD5
 * with the reply's own sign field.
 */
package cn.mividor.mobile.pay.lianlian;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 验证连连支付返回结果的签名
 */
public class ResultChecker {
	private static final String MD5_KEY = "YOUR_MD5_KEY";
	private String content;

	public ResultChecker(String content) {
		this.content = content;
	}

	/**
	 * @return 0 参数错误, 1 验签失败, 2 验签成功
	 */
	public int checkSign() {
		try {
			JSONObject json = new JSONObject(content);
			String sign = Md5Algorithm.getInstance().sign(BaseHelper.sortParam(json), MD5_KEY);
			// A missing sign reads as an empty string and so gives 1.
			return json.optString("sign").equals(sign) ? 2 : 1;
		} catch (JSONException e) {
			return 0;
		}
	}
}
