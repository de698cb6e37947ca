/*
 * Stores the client id, key and extend id, and passes the same three values to a new GPassWord at
 * construction. The shown code sends no requests of its own.
 */
package cn.mividor.mobile.module;

import cn.mividor.mobile.utils.AppHelper;
import cn.mividor.mobile.utils.MD5;
import cn.mividor.mobile.utils.Util;

//中间层
public class GStatistics
{
	private String clientId;
	private String clientKey;
	private String extendId;

	private static final String RESPONSE_TYPE = "code";
	private static final String REDIRECT_URI = "gyconnect://success";
	private static final String DISPLAY_STRING = "mobile";

	private static MD5 md5 = new MD5();

	private Util util;
	private String scopes = "userinfo.basic";

	private GPassWord gPassWord;
	private AppHelper apphelper;

	public GStatistics(String clientId, String clientKey, String extendId)
	{
		this.clientId = clientId;
		this.clientKey = clientKey;
		this.extendId = extendId;
		this.gPassWord = new GPassWord(clientId, clientKey, extendId);

	}
}
