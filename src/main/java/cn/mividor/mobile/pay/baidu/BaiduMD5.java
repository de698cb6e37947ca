package cn.mividor.mobile.pay.baidu;

import cn.mividor.mobile.utils.MD5;

/**
 * 百付宝签名用的 MD5, 按 GBK 编码(input_charset=1), 小写十六进制
 */
public class BaiduMD5 {

	public static String toMD5(String content) {
		return MD5.sign(content, "", "GBK");
	}
}
