/*
 * Sends a customer-service feedback request and reports its outcome to a Handler, and opens the
 * customer-service screen for the same client settings. pushCustomer stores the inputs and returns
 * a Runnable; when run, it collects device details, signs the parameters with clientKey, posts
 * them, and passes the reply to processResult, which turns it into a Handler message code. A
 * Context must be present, from the four-argument constructor or setContext, before intentToView,
 * the Runnable or pushGMDI run, because each reads it. Being Serializable lets a copy travel as an
 * Intent extra.
 */
package cn.mividor.mobile.module;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.mividor.mobile.GyyxMobile;
import cn.mividor.mobile.utils.AppHelper;
import cn.mividor.mobile.utils.DeviceInfo;
import cn.mividor.mobile.utils.MD5;
import cn.mividor.mobile.utils.NetHelper;
import cn.mividor.mobile.utils.RestResult;
import cn.mividor.mobile.utils.UrlHelper;
import cn.mividor.mobile.utils.Util;
import cn.mividor.mobile.view.GyCustomerServiceActivity;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GCustomer implements Serializable {
	/**
	 * Message codes that processResult sends to the Handler: NETFAIL for no content or unparsable
	 * JSON, SUS for HTTP 200, FAIL for any other status.
	 */
	public final static int GCUSTOMER_NETFAIL = 0;
	public final static int GCUSTOMER_SUS = 1;
	public final static int GCUSTOMER_FAIL = 2;
	public final static int GMDI = 3;
	private static final long serialVersionUID = 1L;
	private String clientID;
	private String clientKey;
	private String platformID;
	private String phone;
	private String qq;
	private String feedBack;
	/**
	 * The three-argument constructor leaves this null, so setContext must be called on such an
	 * instance before any method that reads it.
	 */
	private Context context; 

	public GCustomer() {
		
	}
	
	public GCustomer(Context context, String clientID , String clientKey, String platformID){
		this.context = context;
		this.clientID = clientID;
		this.clientKey = clientKey;
		this.platformID = platformID;
	}
	/**
	 * customer init
	 */
	public GCustomer(String clientID , String clientKey, String platformID) {
		this.clientID = clientID;
		this.clientKey = clientKey;
		this.platformID = platformID;
	}

	public void intentToView(boolean type) {
		Intent intent = new Intent(context, GyCustomerServiceActivity.class);
		// The screen receives a new instance built from the id, key and platform id only, so it
		// carries no context, phone, qq or feedback.
		intent.putExtra("customer",new GCustomer(clientID, clientKey, platformID));
		intent.putExtra("isFloat", type);
		context.startActivity(intent);
	}
	/**
	 * jump to customer view 
	 */
	public void intentToView() {
		Intent intent = new Intent(context, GyCustomerServiceActivity.class);
		intent.putExtra("customer",new GCustomer(clientID, clientKey, platformID));
		context.startActivity(intent);
	} 
	/**
	 * request to add feedback
	 */
	public Runnable pushCustomer(final String phone, final String qq,
			final String feedBack, final Handler handler) {
		// The fields only record the latest inputs; the Runnable uses the final parameters
		// instead. Nothing is sent here: the request runs on whichever thread runs the returned
		// Runnable.
		this.phone = phone;
		this.qq = qq;
		this.feedBack = feedBack;
		return new Runnable() {
			@Override
			public void run() {
				// request
				RestResult restResult = pushCustomer(phone, qq, feedBack);
				processResult(restResult,handler);
			}
		};
	}

	public GCustomer setContext(Context context){
		this.context = context;
		return this;
	}


	private RestResult pushCustomer(String phone, String qq, String feedBack) {
		HashMap<String, String> param = new HashMap<String, String>();
        String mac = AppHelper.getWifiInfo(context).getMacAddress();
		String stamp = String.valueOf(System.currentTimeMillis() / 1000);
		
		param.put("macAddress",mac);  
		param.put("imei", Util.getimei(GyyxMobile.activity));  
		param.put("ifa",""); 
		param.put("ifv",""); 
		param.put("i",platformID); 
		param.put("md5_extend_id",GyyxMobile.md5_extend_id); 
		param.put("osType","Android");  
		param.put("osVersion",Build.VERSION.RELEASE);  
		param.put("resolution",Util.getResolution(GyyxMobile.activity));  
		param.put("operators","");  
		param.put("deviceModel",DeviceInfo.getDeviceModel(GyyxMobile.activity)); 

		param.put("phone", phone);
		param.put("qq", qq);
		param.put("feedBack", feedBack);
		param.put("client_id", clientID);
		param.put("timestamp", stamp);
		// The signed text is built before sign and sign_type are added, so those two are left out
		// of it. The path prefix is joined in front, and the result is signed with clientKey.
		String signStr = UrlHelper.signString(param);
		
		String path = "/MobileCustomerService/CustomerService/?";

		String sign = MD5.sign(path + signStr, clientKey,
				"UTF-8");

		param.put("sign", sign);
		param.put("sign_type", GyyxConfig.SIGN_TYPE);

		String queryString = UrlHelper.encodeQueryString(param);
		// response
		RestResult restResult = NetHelper.gyyxApiRequest("POST",
				"http://api.mobile.example/MobileCustomerService/CustomerService/", queryString);
		return restResult;
	}
	
	public String pushGMDI() {
		HashMap<String, String> param = new HashMap<String, String>();
        String mac = AppHelper.getWifiInfo(context).getMacAddress();
		param.put("macAddress", mac);
		param.put("imei", Util.getimei(GyyxMobile.activity));
		Log.d("GYYX_SDK", "imei:" + DeviceInfo.getImei(GyyxMobile.activity));
		String queryString = UrlHelper.encodeQueryString(param);
		RestResult restResult = NetHelper.gyyxApiRequest("GET",
				"http://api.mobile.example/Device/Gmdi", queryString);
        // Stays null if any step fails, such as a null result, a non-JSON body or a missing
        // "Values" key, because the catch covers every Exception.
        String values = null;
		try {
			JSONObject data = new JSONObject(restResult.getContent());
            values = data.getString("Values");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return values;
	}
	
	
	// response result
	private void processResult(RestResult restResult, Handler handler) {
		try {
			if (restResult == null || restResult.getContent() == null) {
				// fail
				handler.sendEmptyMessage(GCUSTOMER_NETFAIL);
				return;
		    }
			Message msg = new Message();
			JSONObject data = new JSONObject(restResult.getContent());
			// getString throws when "ErrorMessage" is absent, so even a 200 reply without that key
			// ends up as NETFAIL in the catch below.
			String obj = data.getString("ErrorMessage");
			
			// Only the status code decides success. For example, status 400 with body
			// {"ErrorMessage":"x"} gives what=GCUSTOMER_FAIL and obj="x".
			if (restResult.getStatusCode() == 200) {
				msg.what = GCUSTOMER_SUS;
			} else {
				msg.what = GCUSTOMER_FAIL;
			}
			msg.obj = obj;
			handler.sendMessage(msg);
		} catch (JSONException e) {
			handler.sendEmptyMessage(GCUSTOMER_NETFAIL);
		}
	}
}
