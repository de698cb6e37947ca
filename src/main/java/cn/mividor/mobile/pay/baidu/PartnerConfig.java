/*
 * Holds the Baidu partner id and MD5 key; isPartnerValid is true only when neither is null or
 * empty.
 */
package cn.mividor.mobile.pay.baidu;

import android.text.TextUtils;

public class PartnerConfig {
	public static String PARTNER_ID = "YOUR_PARTNER_ID";
	public static String MD5_PRIVATE = "YOUR_MD5_KEY";
    /**
     * 
     * 检查partner配置参数
     */
	public static boolean isPartnerValid(){
		if(TextUtils.isEmpty(PARTNER_ID) 
				|| TextUtils.isEmpty(MD5_PRIVATE)){	
			return false;
		}

		return true;
	}
}
