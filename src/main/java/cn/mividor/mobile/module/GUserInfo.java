/*
 * Fetches the user profile for an OAuth bearer token and reports the outcome as a Handler message
 * whose what is either the complete or the failed code passed in. When complete equals
 * LOGIN_USER_INFO_COMPLETE the call runs in login mode. In that mode success is only logged, and a
 * failure sends a message only for a non-200 reply whose error is not "invalid_token".
 */
package cn.mividor.mobile.module;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.mividor.mobile.utils.NetHelper;
import cn.mividor.mobile.utils.RestResult;

import java.text.MessageFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获得用户信息
 * 
 */
public class GUserInfo
{
	private String clientId;
	private String clientKey;
	private String extendId;
	/**
	 * 
	 * @param clientId
	 *            联运id
	 * @param clientKey
	 *            联运key
	 * @param extendId
	 *            子渠道号
	 */
	public GUserInfo(String clientId, String clientKey, String extendId)
	{
		this.clientId = clientId;
		this.clientKey = clientKey;
		this.extendId = extendId;
	}

	/**
	 * Performs the request on the caller's thread and hands results to handler. _recall is
	 * attached to the message only on success.
	 */
	public void getUserInfoV2(String access_token, int complete, int failed,
			Bundle _recall, Handler handler)
	{

		try
		{
			HashMap<String, String> param = new HashMap<>();
			String authorization = MessageFormat.format(
					"{0} {1}", "Bearer", access_token);
			param.put("Authorization", authorization);
			RestResult restResult = NetHelper.gyyxHttpsApiRequest("GET",
					"https://ssl.example/oauth2/v2/user", "", param);
			if (restResult.getContent() == null)
			{
				// A reply with no body is reported as ERROR_REQUEST.
				Message message = handler.obtainMessage(failed,
						GyyxConfig.ERROR_REQUEST);
				if (complete != GyyxConfig.LOGIN_USER_INFO_COMPLETE)
				{
					handler.sendMessage(message);
				}
			} else
			{
				JSONObject json = new JSONObject(restResult.getContent());
				if (restResult.getStatusCode() == 200)
				{ // 请求成功
					Message message = handler.obtainMessage(complete, json);
					if (_recall != null)
					{
						message.setData(_recall);
					}
					if (complete != GyyxConfig.LOGIN_USER_INFO_COMPLETE)
					{
						handler.sendMessage(message);
					} else
					{
						Log.i("----->", "login get： " + json.toString());

					}
				} else
				{
					// A non-200 reply must carry an "error" field. Otherwise getString throws, and
					// the catch below reports ERROR_DATA_FORMAT. For example, error
					// "Invalid_Grant" is sent as "error_invalid_grant".
					if (complete == GyyxConfig.LOGIN_USER_INFO_COMPLETE &&
							json.getString("error").equalsIgnoreCase("invalid_token")){
						Log.e("GYYX_SDK","换取用户信息出错"+restResult.getStatusCode());
					}else{
						Message message = handler
								.obtainMessage(failed,
										"error_"
												+ json.getString(
														"error")
														.toLowerCase());
						handler.sendMessage(message);
					}
					
					
				}
			}
		} catch (JSONException e)
		{
			// Both an unparsable body and a missing "error" field land here.
			Message message = handler.obtainMessage(failed,
					GyyxConfig.ERROR_DATA_FORMAT);
			if (complete != GyyxConfig.LOGIN_USER_INFO_COMPLETE)
			{
				handler.sendMessage(message);
			}
		}
	}

}
