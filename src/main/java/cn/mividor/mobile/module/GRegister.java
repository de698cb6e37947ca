/*
 * Handles phone registration and account conversion (转正). handlePositiveUserComplete opens the
 * register screen with a prepared GAuth when the reply's type permits it. sendPhoneRegister and
 * sendPositivePhoneReg each build a parameter set, sign it with a fixed key, POST it on the
 * calling thread, and report a completion or failure code to a Handler. RegisterGameStart records
 * a game registration on a new thread, signing with clientKey and ignoring the reply. The log
 * methods and handlePositiveUserComplete rely on static state in GyyxMobile (activity,
 * md5_extend_id, postivelistener), which must be set first.
 */
package cn.mividor.mobile.module;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.mividor.mobile.GyyxError;
import cn.mividor.mobile.GyyxListener;
import cn.mividor.mobile.GyyxMobile;
import cn.mividor.mobile.utils.AppHelper;
import cn.mividor.mobile.utils.MD5;
import cn.mividor.mobile.utils.NetHelper;
import cn.mividor.mobile.utils.RHelper;
import cn.mividor.mobile.utils.RestResult;
import cn.mividor.mobile.utils.UrlHelper;
import cn.mividor.mobile.utils.Util;
import cn.mividor.mobile.view.GyRegisterActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GRegister {
	private String clientId;
	private String clientKey;
	private String extendId;
	public static GyyxListener listener;
	public GRegister(String clientId, String clientKey, String extendId) {
		this.clientId = clientId;
		this.clientKey = clientKey;
		this.extendId = extendId;
	}

	/**
	 * "Type" is compared case-insensitively with both values. Any other type gives a toast and
	 * postivelistener.onCancel. A JSON error gives a toast and onError, carrying the resolved
	 * error text.
	 */
	public void handlePositiveUserComplete(Activity activity, Message msg,String token,int orientation) {
		try {
			JSONObject json = (JSONObject) msg.obj;
			Log.i("----->","转正："+ json.toString());
			if (json.getString("Type").equalsIgnoreCase("auto") ||json.getString("Type").equalsIgnoreCase("findcode")) {
				Log.i("----->","跳转转正");
				Intent intent = new Intent();
				intent.setClass(activity, GyRegisterActivity.class);
				GAuth gauth=new GAuth(activity);
				gauth.setClientId(clientId);
				gauth.setExtendId(extendId);
				gauth.setOrientation(orientation);
				gauth.setScopes(new String[]{"userinfo.basic","gyb.read","gyb.write"});
				gauth.setClientKey(clientKey);
				gauth.setUrlType(2);
				WifiInfo wifiInfo = AppHelper.getWifiInfo(activity);
				gauth.setMacAddress(wifiInfo.getMacAddress().replace(":", "") );
				gauth.setToken(token);
				
				intent.putExtra("gauth", gauth);
				activity.startActivity(intent);
			} else {
				Toast.makeText(activity,
						RHelper.getStringResNameByName(activity, "gy_donot_reg"),
						Toast.LENGTH_LONG).show();
				GyyxMobile.postivelistener.onCancel();
			}

		} catch (JSONException e) {
			Toast.makeText(activity,
					RHelper.getStringResNameByName(activity, "error_data_format"),
					Toast.LENGTH_LONG).show();
			GyyxMobile.postivelistener.onError(new GyyxError(RHelper.getStringResNameByName(activity,
				"error_data_format")));
		}
	}
	
	/**
	 * write game register data
	 */
	public void RegisterGameStart(final String operators,final String platform_id,final String reg_type,final String user_id,final String user_flag,final String token){
        // Fire-and-forget: exceptions are printed and dropped, and the caller gets no result.
        new Thread() {
            public void run() {
               try {
                   writeGameRegisterPhoneLog(operators, platform_id, reg_type,user_id, user_flag, token);
               } catch (Exception e) {
                   e.printStackTrace();
               }
           }

        }.start();
	}


	/**
	 * 手机注册
	 */
	public void sendPhoneRegister(String phone, String passWord,
			final String verify_code, final String unique_id, final Handler handler) {
		try {
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("grant_type", "password");
			param.put("client_id", clientId);
			param.put("client_secret", clientKey);
			param.put("scope", "userinfo.basic|gyb.read|gyb.write");
			param.put("i", extendId);
			param.put("md5_extend_id", GyyxMobile.md5_extend_id);
			param.put("username", phone);
			// Only the value of MD5.getDigest(passWord).toString() is placed in the parameters,
			// not the typed password.
			param.put("password", MD5.getDigest(passWord).toString());
			param.put("verify_code", verify_code);
			param.put("unique_id", unique_id);
			param.put("from_type", "m");
			String stamp = String.valueOf(System.currentTimeMillis() / 1000);
			param.put("timestamp", stamp);
			// The text to sign is the path prefix plus the parameters, with sign and sign_type
			// added only afterwards. Any change to a parameter or to the path therefore changes
			// the signature.
			String signStr = UrlHelper.signString(param);
			String path = "/oauth2/token/PhoneRegister/?";
			String sign = MD5.sign(path + signStr, "YOUR_SIGN_KEY",
					"UTF-8");
			param.put("sign", sign);
			param.put("sign_type", GyyxConfig.SIGN_TYPE);

			String queryString = UrlHelper.encodeQueryString(param);
			// response
			RestResult restResult = NetHelper.gyyxApiRequest("POST",
					"https://ssl.example/oauth2/token/PhoneRegister/", queryString);
			// Four outcomes. Null content gives FAIL with no obj. Status 200 gives COMPLETE with
			// the parsed JSON. Any other status gives FAIL with the JSON, for example 400 with
			// {"error":"x"}. Any exception, including a null result or a non-JSON body, gives FAIL
			// with no obj.
			if (restResult.getContent() == null) {
				Log.i("----->","请求手机注册网络速度太慢没有返回值");
				handler.sendEmptyMessage(GyyxConfig.REGISTRATION_PHONE_FAIL);
			} else {
				JSONObject json = new JSONObject(restResult.getContent());
				if (restResult.getStatusCode() == 200) {
					Message message = handler
							.obtainMessage(GyyxConfig.REGISTRATION_PHONE_COMPLETE, json);
					handler.sendMessage(message);
				} else {
					Log.i("----->","请求手机注册" + restResult.getContent()+ restResult.getStatusCode());
					Message msg = new Message();
					msg.obj = json;
					msg.what = GyyxConfig.REGISTRATION_PHONE_FAIL;
					handler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(GyyxConfig.REGISTRATION_PHONE_FAIL);
			e.printStackTrace();
		}
	}

	/**
	 * 手机转正
	 */
	public void sendPositivePhoneReg(String phone, String passWord,
			final String verify_code, final String unique_id,
			final String token, final Handler handler) {
		try {
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("grant_type", "password");
			param.put("client_id", clientId);
			param.put("client_secret", clientKey);
			// Unlike phone registration, this asks only for the userinfo.basic scope, sends the
			// current session token, and leaves out from_type.
			param.put("scope", "userinfo.basic");
			param.put("i", extendId);
			param.put("md5_extend_id", GyyxMobile.md5_extend_id);
			param.put("username", phone);
			param.put("password", MD5.getDigest(passWord).toString());
			param.put("verify_code", verify_code);
			param.put("unique_id", unique_id);
			param.put("token", token);
			String stamp = String.valueOf(System.currentTimeMillis() / 1000);
			param.put("timestamp", stamp);
			String signStr = UrlHelper.signString(param);
			String path = "/oauth2/token/PositivePhoneReg/?";
			String sign = MD5.sign(path + signStr, "YOUR_SIGN_KEY",
					"UTF-8");
			param.put("sign", sign);
			param.put("sign_type", GyyxConfig.SIGN_TYPE);
			String queryString = UrlHelper.encodeQueryString(param);
			// response
			RestResult restResult = NetHelper.gyyxApiRequest("POST",
					"https://ssl.example/oauth2/token/PositivePhoneReg/", queryString);
			// Reply handling matches sendPhoneRegister, but uses the POSTIVE_PHONE_COMPLETE and
			// POSTIVE_PHONE_FAIL codes.
			if (restResult.getContent() == null) {
				Log.i("----->","请求手机转正网络速度太慢没有返回值");
				handler.sendEmptyMessage(GyyxConfig.POSTIVE_PHONE_FAIL);
			} else {
				JSONObject json = new JSONObject(restResult.getContent());
				if (restResult.getStatusCode() == 200) {
					Message message = handler
							.obtainMessage(GyyxConfig.POSTIVE_PHONE_COMPLETE, json);
					handler.sendMessage(message);
				} else {
					Log.i("----->","请求手机转正" + restResult.getContent()
							+ restResult.getStatusCode());
					Message msg = new Message();
					msg.obj = json;
					msg.what = GyyxConfig.POSTIVE_PHONE_FAIL;
					handler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(GyyxConfig.POSTIVE_PHONE_FAIL);
			e.printStackTrace();
		}
	}
	
	private void writeGameRegisterPhoneLog(String operators,String platform_id, String reg_type,String user_id,String user_flag,String token){
		HashMap<String, String> param = new HashMap<String, String>();
        // Device details come from the static GyyxMobile.activity rather than a passed-in context.
        // The device model is taken directly from Build.MODEL.
        String deviceCode = AppHelper.getWifiInfo(GyyxMobile.activity).getMacAddress();
		param.put("client_id", clientId);
		param.put("mac_address", deviceCode);
		param.put("imei", Util.getimei(GyyxMobile.activity));
		param.put("ifa", "");
		param.put("ifv", "");
		param.put("i", platform_id);
		param.put("md5_extend_id", GyyxMobile.md5_extend_id);
		param.put("os_type", "Android");
		param.put("os_version", Build.VERSION.RELEASE);
		param.put("resolution", Util.getResolution(GyyxMobile.activity));
		param.put("operators", operators);
		param.put("reg_type", reg_type);
		param.put("device_model", Build.MODEL);
		param.put("user_id", user_id);
		param.put("user_flag", user_flag);
		param.put("token", token);
		String stamp = String.valueOf(System.currentTimeMillis() / 1000);
		param.put("timestamp", stamp);

		String signStr = UrlHelper.signString(param);
		String path = "/api/GameRegister/PostGameRegisterInfoRecord/?";
		String sign = MD5.sign(path + signStr, clientKey, "UTF-8");

		param.put("sign", sign);
		param.put("sign_type", GyyxConfig.SIGN_TYPE);

		String queryString = UrlHelper.encodeQueryString(param);
		// The reply is discarded, so a failed record is not reported.
		NetHelper.gyyxApiRequest("POST",
				"https://api.mobile.example/api/GameRegister/PostGameRegisterInfoRecord/", queryString);
	}
}
