/*
 * Drives the phone-binding steps of account login. The handle methods turn server JSON passed in
 * Message.obj into the next screen: the bound-phone view, the binding form or the SMS-login page.
 * sendSms and authPhone call the SMS and account APIs and wait in the calling thread for
 * NetHelper's result. They then post SEND_SMS_* or AUTH_PHONE_* messages to the given Handler.
 * Each request is signed by MD5.sign with clientKey over the API path plus UrlHelper.signString of
 * the parameters, including clientId and a seconds timestamp.
 */
package cn.mividor.mobile.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.mividor.mobile.utils.Aes;
import cn.mividor.mobile.utils.Base64;
import cn.mividor.mobile.utils.MD5;
import cn.mividor.mobile.utils.NetHelper;
import cn.mividor.mobile.utils.RHelper;
import cn.mividor.mobile.utils.RestResult;
import cn.mividor.mobile.utils.UrlHelper;
import cn.mividor.mobile.view.GyAuthPhoneActivity;
import cn.mividor.mobile.view.GyAuthedPhoneActivity;
import cn.mividor.mobile.view.GyNonRegAuthPhoneActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GAuthPhone {
	/**
	 * clientKey is also the AES key that authPhone uses.
	 */
	private String clientId;
	private String clientKey;
	private String extendId;
	
	public GAuthPhone(String clientId, String clientKey, String extendId) {
		this.clientId = clientId;
		this.clientKey = clientKey;
		this.extendId = extendId;
	}
	
	/**
	 * 获取认证手机号（用户已经绑定手机后）
	 * 
	 * @param activity
	 *            上下文
	 * @param msg
	 *          回调信息
	 * @param orientation
	 *            弹出登录窗口的方向
	 */
	public void handleGetAuthPhoneComplete(Activity activity, Message msg, int orientation) {
		try {
			Intent intent = new Intent();
			// Expects AccountMask and AuthInfo.PhoneNumberMask; a missing key shows the
			// error_data_format toast instead of opening GyAuthedPhoneActivity.
			JSONObject result = (JSONObject) msg.obj;
			intent.putExtra("client_id", this.clientId);
			intent.putExtra("client_key", this.clientKey);
			intent.putExtra("orientation", orientation);
			
			intent.putExtra("Account", result.getString("AccountMask"));
			intent.putExtra("PhoneNumberMask", result.getJSONObject("AuthInfo").getString("PhoneNumberMask"));
			intent.setClass(activity, GyAuthedPhoneActivity.class);
			activity.startActivity(intent);
		} catch (JSONException e) {
			Toast.makeText(activity, RHelper.getStringResNameByName(activity, "error_data_format"),Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * AccessToken(注册登录中间参数)检验帐号类型
	 * 
	 * @param activity
	 *            上下文
	 * @param msg
	 *            回调信息
	 * @param orientation
	 *            弹出登录窗口的方向
	 */
	public void handleAuthPhoneUserComplete(Activity activity, Message msg, int orientation, String token , Handler mHandler) {
		try {
			Intent intent = new Intent();
			JSONObject jobj = (JSONObject) msg.obj;
			// Type auto or findcode, in any case, opens the SMS-login page with only client_key
			// and orientation; other types branch on AuthInfo.
			if (jobj.getString("Type").equalsIgnoreCase("auto")||jobj.getString("Type").equalsIgnoreCase("findcode")) {
				// 用户使用短信密码登录成功
				intent.putExtra("client_key", clientKey);
				intent.putExtra("orientation", orientation);
				intent.setClass(activity, GyNonRegAuthPhoneActivity.class);
				activity.startActivity(intent);
			}else{
					
				// isNull is true for a missing key and a JSON null alike; either way the user goes
				// to the binding form with RegEntry, token and AccountMask.
				if(jobj.isNull("AuthInfo")){
					String RegEntry = jobj.getString("RegEntry");
					
					intent.setClass(activity, GyAuthPhoneActivity.class);
					intent.putExtra("client_key", this.clientKey);
					intent.putExtra("client_id", this.clientId);
					intent.putExtra("orientation", orientation);
					intent.putExtra("RegEntry", RegEntry);
					intent.putExtra("token", token);		
					intent.putExtra("AccountMask", jobj.getString("AccountMask"));
					activity.startActivity(intent);
				} else {
					// 手机已绑定
					Message m = mHandler.obtainMessage(GyyxConfig.GET_AUTH_PHONE_COMPLETE, jobj);
					mHandler.sendMessage(m);
				}
			}
			
		} catch (JSONException e) {
			Toast.makeText(activity, RHelper.getStringResNameByName(activity, "error_data_format"),Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * 手机未绑定时，跳转到手机绑定界面
	 * 
	 * @param activity
	 *            上下文
	 * @param orientation
	 *            弹出窗口的方向
	 */
	public void handleAuthPhoneNotFound(Activity activity, int orientation) {
		// Same binding form as the AuthInfo-null branch, but without RegEntry, token or
		// AccountMask extras.
		Intent intent = new Intent();
		intent.setClass(activity, GyAuthPhoneActivity.class);
		intent.putExtra("client_key", this.clientKey);
		intent.putExtra("client_id", this.clientId);
		intent.putExtra("orientation", orientation);
		activity.startActivity(intent);
	}

	
	/**
	 * 发送短信验证码，type以ChangePassword结尾时提交token，否则提交手机号
	 * @param activity
	 *            上下文
	 * @param pno
	 *            手机号
	 * @param token
	 *            修改密码时使用的token
	 * @param mHandler
	 *            回调线程
	 * @param type
	 *            短信来源类型
	 */
	public void sendSms(Context activity, String pno, String token, Handler mHandler,  final String type) {
		// 调用服务发送短信
		try {
				HashMap<String, String> postParams = new HashMap<String, String>();
				postParams.put("sourceType", type);
				
				// endsWith, not equals: any sourceType ending in ChangePassword, such as
				// XChangePassword, sends the token instead of the phone number.
				if(type.endsWith( SOURCE_TYPE_CHANGE_PASSWORD)){
				
					postParams.put("token", token);		
				}else{
					postParams.put("phone", pno);
				}
				postParams.put("clientId", this.clientId);
				// Whole seconds: 123456789 ms becomes "123456".
				postParams.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
				// The signature covers only the parameters present so far, so sign and sign_type
				// are added after it; the signed string starts with /sending/?, the request path.
				postParams.put("sign", MD5.sign("/sending/?" + UrlHelper.signString(postParams), this.clientKey, "UTF-8"));
				postParams.put("sign_type", GyyxConfig.SIGN_TYPE);
				final RestResult restResult = NetHelper.gyyxApiRequest("POST", "https://api.sms.example/sending/", UrlHelper.encodeQueryString(postParams));
				// A null body posts the generic gy_send_sms_fail text.
				if (restResult.getContent() == null) {
					
					Message m = mHandler.obtainMessage(GyyxConfig.SEND_SMS_FAILED, RHelper.getStringResNameByName(activity, "gy_send_sms_fail"));
					mHandler.sendMessage(m);
				} else {
					JSONObject result = new JSONObject(restResult.getContent());
					// Only 202 counts as sent, and other statuses post the server's ShowMessage.
					// The body is parsed before this check, so a non-JSON body of any status ends
					// in the JSONException handler.
					if (restResult.getStatusCode() == 202) {						
						Message m = mHandler.obtainMessage(GyyxConfig.SEND_SMS_COMPLETE, result);
						mHandler.sendMessage(m);
					} else {
						Message m = mHandler.obtainMessage(GyyxConfig.SEND_SMS_FAILED, getSmsMessage(activity, restResult.getContent()));
						mHandler.sendMessage(m);
					}
				}
		} catch (JSONException e) {
			Log.i("----->", "333333333");
			Message m = mHandler.obtainMessage(GyyxConfig.SEND_SMS_FAILED, RHelper.getStringResNameByName(activity, "gy_send_sms_fail"));
			mHandler.sendMessage(m);
		}
	}
	
	private static final String SOURCE_TYPE_CHANGE_PASSWORD = "ChangePassword";
	/**
	 * 验证手机号 已有账号时手机认证
	 * @param activity
	 *            上下文
	 * @param pno
	 *            手机号
	 * @param smsCode
	 *            验证码
	 * @param handler
	 *            回调线程
	 */
	public void authPhone(Activity activity, String pno, String smsCode, Handler handler){
		try {
			
			//SP读取token 解密得到accesstoken
			SharedPreferences spf = activity.getSharedPreferences("TokenPref",Context.MODE_PRIVATE);
			// The stored token is Base64 of AES under clientKey; a missing token reads as empty,
			// and any exception from decoding, decryption or the request falls to the catch below.
			String token = spf.getString("token", "");			
			byte[] decode = Base64.decode(token);
			
			RestResult restResult = null;
			token = new String(Aes.decrypt(decode, this.clientKey));
			HashMap<String, String> postParams = new HashMap<String, String>();
			postParams.put("client_id", this.clientId);
			// The phone number is AES-encrypted, Base64-encoded without line breaks and made
			// URL-safe: / becomes _, + becomes -, and = padding is dropped, so ab+/== becomes
			// ab-_.
			postParams.put("phoneno", android.util.Base64.encodeToString(Aes.encrypt(pno.getBytes("UTF-8"), this.clientKey), android.util.Base64.NO_WRAP).replace("/", "_").replace("+", "-").replace("=", ""));

			postParams.put("checkcode", smsCode);

			postParams.put("sourcetype", "AuthPhoneOnPhone");
			
			postParams.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			// The decrypted token appears in both the signed path and the request URL, so the two
			// must stay identical.
			postParams.put("sign", MD5.sign("/user/authphone/" + token + "/?" + UrlHelper.signString(postParams), this.clientKey, "UTF-8"));
			postParams.put("sign_type", GyyxConfig.SIGN_TYPE);
			final String content = UrlHelper.encodeQueryString(postParams);
			restResult = NetHelper.gyyxApiRequest("POST", "https://api.account.example/user/authphone/" + token + "/", content);
			if (restResult.getContent() == null) {
				Message sms = handler.obtainMessage(GyyxConfig.AUTH_PHONE_FAILED, RHelper.getStringResNameByName(activity, "gy_auth_phone_fail"));
				handler.sendMessage(sms);
			} else {
				JSONObject result = new JSONObject(restResult.getContent());
				// 200 posts the parsed JSON, 400 the server's Message field, and any other status
				// the generic gy_auth_phone_fail text; a 400 body without Message throws and also
				// ends in the generic failure.
				if (restResult.getStatusCode() == 200) {
					Message sms = handler.obtainMessage(GyyxConfig.AUTH_PHONE_COMPLETE, result);
					handler.sendMessage(sms);
				} else if (restResult.getStatusCode() == 400) {
					Message sms = handler.obtainMessage(GyyxConfig.AUTH_PHONE_FAILED, result.getString("Message"));
					handler.sendMessage(sms);
				} else {
					Message sms = handler.obtainMessage(GyyxConfig.AUTH_PHONE_FAILED, RHelper.getStringResNameByName(activity, "gy_auth_phone_fail"));
					handler.sendMessage(sms);
				}
			}
		} catch (Exception e) {
			Message sms = handler.obtainMessage(GyyxConfig.AUTH_PHONE_FAILED, RHelper.getStringResNameByName(activity, "gy_auth_phone_fail"));
			handler.sendMessage(sms);
		}
	}

	/**
	 * 获得验证码发送返回消息
	 * @param message 发送验证码返回json数据
	 * @return 返回发送信息，解析失败时返回默认失败提示
	 */
	public String getSmsMessage(Context activity, String message) {
		// Starts from the generic failure text and replaces it only when the body parses and has
		// ShowMessage.
		String errorString = RHelper.getStringResNameByName(activity, "gy_send_sms_fail");
		try {
			JSONObject json = new JSONObject(message);
			errorString = json.getString("ShowMessage");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return errorString;
	}

}
