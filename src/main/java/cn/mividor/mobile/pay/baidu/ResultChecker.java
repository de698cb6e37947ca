/*
 * Recomputes the MD5 of the notify order string and compares it with the signature the reply
 * carries; any exception counts as a parameter error.
 */
package cn.mividor.mobile.pay.baidu;

import java.net.URLDecoder;

/**
 * 验证百付宝支付结果: notify={...} 中的订单串与其签名是否一致
 */
public class ResultChecker {

	/**
	 * @return 0 参数错误, 1 验签失败, 2 验签成功
	 */
	public static int checkSign(String payDesc) {
		try {
			// Takes the text between notify={ and the last }, so notify={a=1&sign=ab} yields
			// content a=1 and sign ab.
			String notify = payDesc.substring(payDesc.indexOf("notify={") + "notify={".length(), payDesc.lastIndexOf("}"));
			int index = notify.indexOf("&sign=");
			if (index < 0) {
				return 0;
			}
			// 签名是对未编码的订单串加商户密钥做的
			String content = URLDecoder.decode(notify.substring(0, index), "GBK");
			String sign = notify.substring(index + "&sign=".length());
			return sign.equals(BaiduMD5.toMD5(content + "&key=" + PartnerConfig.MD5_PRIVATE)) ? 2 : 1;
		} catch (Exception e) {
			return 0;
		}
	}
}
