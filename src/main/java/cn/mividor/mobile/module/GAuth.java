/*
 * Holds OAuth client settings and user and device values, travels between components as a
 * Parcelable, and builds a web page URL in getAuthorizeUrl. writeToParcel and CREATOR must keep
 * the same order: clientId, extendId, orientation, scopes length and array, clientKey, account,
 * urlType, token, macAddress. imei is not in the parcel. getAuthorizeUrl picks one of three
 * endpoints by urlType and adds the parameters that endpoint expects.
 */
package cn.mividor.mobile.module;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.mividor.mobile.GyyxMobile;
import cn.mividor.mobile.utils.AppHelper;
import cn.mividor.mobile.utils.UrlHelper;
import cn.mividor.mobile.utils.Util;

public class GAuth implements Parcelable {
	private int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	/**
	 * Starts as the shared DEFAULT_PERMISSIONS array; setScopes replaces the reference without
	 * copying.
	 */
	private String[] scopes = DEFAULT_PERMISSIONS;
	private String clientId;
	private String clientKey;
	private String extendId;
	private String macAddress;
	private int urlType;
	private String token;
	private String account;
	private String imei;

	public GAuth(Activity activity) {
		// Accepts null so CREATOR can build an empty instance without a Context; otherwise it only
		// warns when the permission is missing.
		if (activity != null && activity.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
			// 通知开发者，webview无法正常显示
			AppHelper.logW("Some mobile's WebView can't display without " + android.Manifest.permission.ACCESS_NETWORK_STATE + ".");
		}
	}

	// 注册Parcel
	public static final Creator<GAuth> CREATOR = new Creator<GAuth>() {
		public GAuth createFromParcel(Parcel in) {
			GAuth gAuth = new GAuth(null);
			gAuth.setClientId(in.readString());
			gAuth.setExtendId(in.readString());
			gAuth.setOrientation(in.readInt());
			// The length written first sizes the target; readStringArray needs an array of exactly
			// that length, or it throws.
			int len = in.readInt(); // 数组的长度
			String[] strArr = new String[len];
			in.readStringArray(strArr);
			gAuth.setScopes(strArr);
			gAuth.setClientKey(in.readString());
			gAuth.setAccount(in.readString());
			gAuth.setUrlType(in.readInt());
			gAuth.setToken(in.readString());
			gAuth.setMacAddress(in.readString());
			return gAuth;
		}

		public GAuth[] newArray(int size) {
			return new GAuth[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(clientId);
		dest.writeString(extendId);
		dest.writeInt(orientation);
		// scopes must be non-null; the default writes 1 and then the one-element array.
		dest.writeInt(scopes.length);
		dest.writeStringArray(scopes);
		dest.writeString(clientKey);
		dest.writeString(account);
		dest.writeInt(urlType);
		dest.writeString(token);
		dest.writeString(macAddress);
	}

	// 默认权限
	private static final String[] DEFAULT_PERMISSIONS = { "userinfo.basic" };
	// 登录界面地址
	public static final String OAUTHORIZE_URL = "https://ssl.account.example/oauth2/authorize/normallogin/";
	// 注册地址
	public static final String OAUTHORIZE_REGISTER_URL = "https://ssl.account.example/oauth2/Register/IndividuationRegister/";
	// 自定义认证地址
	private static final String OAUTHORIZE_POSITIVE_URL = "https://ssl.account.example/oauth2/Positive/IndividuationPositive/";
	// 手机注册地址
	public static final String OAUTHORIZE_PHONE_REG_URL = "https://ssl.account.example/oauth2/Register/MobileRegister/";
	// 手机认证地址
	private static final String OAUTHORIZE_PHONE_POSITIVE_URL = "https://ssl.account.example/oauth2/Positive/MobilePositive/";
	// 修改密码地址
	private static final String OAUTHORIZE_MODIFYPWD_URL = "https://ssl.account.example/oauth2/Password/ShowModifyPwd/";
	// 认证手机注册(第二步)URL
	public static final String OAUTHORIZE_PHONE_REG_STEP2_URL = "https://ssl.account.example/oauth2/Register/MobilePositiveVerify/";
	// 认证的响应类型：第一个参数的值必须为code
	private static final String RESPONSE_TYPE = "code";
	// 认证完成后跳转的回调地址
	public static final String REDIRECT_URI = "gyconnect://success";
	// 界面显示类型
	private static final String DISPLAY_STRING = "mobile";

	/**
	 * 设置登录界面第一次显示时的方向（横屏、竖屏）
	 * 
	 * @param orientation
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	/**
	 * 获得登录界面第一次显示时的方向（横屏、竖屏）
	 * 
	 * @return 界面第一次显示时的方向
	 */
	public int getOrientation() {
		return orientation;
	}

	/**
	 * 设置授权范围
	 * 
	 * @param permissions
	 */
	public void setScopes(String[] permissions) {
		this.scopes = permissions;
	}

	/**
	 * client_id，用于分配应用的标识
	 */
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * 游戏自身扩展开放ID，用于标识用户（用户登录时，该参数是必须的）
	 */
	public String getExtendId() {
		return extendId;
	}

	public void setExtendId(String extendId) {
		this.extendId = extendId;
	}

	/**
	 * 设置设备MAC地址
	 * @param macAddress
	 */
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	/** 客户端密钥 */
	public String getClientKey() {
		return clientKey;
	}

	public void setClientKey(String clientKey) {
		this.clientKey = clientKey;
	}

	/** 设置账号 */
	public void setAccount(String account) {
		this.account = account;
	}

	/** 设置token */
	public void setToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	/** 设置请求类型 ：1注册，2认证，其他为修改密码 */
	public void setUrlType(int index) {
		this.urlType = index;
	}

	public int getUrlType() {
		return urlType;
	}

	/**
	 * 获得认证地址
	 * @return 拼装认证地址
	 */
	public String getAuthorizeUrl() {
		Bundle params = new Bundle();
		String url = null;
		params.putString("response_type", RESPONSE_TYPE);
		params.putString("client_id", this.clientId);
		params.putString("redirect_uri", REDIRECT_URI);
		// Scopes are joined with |, so {"x","y"} becomes x|y and the default gives userinfo.basic.
		String scope = TextUtils.join("|", this.scopes);
		params.putString("scope", scope);
		params.putString("i", this.extendId);
		params.putString("md5_extend_id", GyyxMobile.md5_extend_id);
		params.putString("display", DISPLAY_STRING);
		// urlType 1 targets phone registration, 2 phone verification with access_token, and any
		// other value, including the default 0, the password page with just token and device_code
		// added.
		if (this.urlType == 1) {
			// 手机注册
			params.putString("device_code", this.macAddress);
			params.putString("mac_address", this.macAddress);
			// imei is read fresh from GyyxMobile.activity, not from the imei field; macAddress
			// fills both device_code and mac_address.
			params.putString("imei", Util.getimei(GyyxMobile.activity));
			params.putString("ifa", "");
			params.putString("ifv", "");

			url = OAUTHORIZE_PHONE_REG_URL + "?" + UrlHelper.encodeQueryString(params);
		} else if (this.urlType == 2) {
			// 手机认证
			params.putString("access_token", this.token);
			params.putString("device_code", this.macAddress);
			params.putString("mac_address", this.macAddress);
			params.putString("imei", Util.getimei(GyyxMobile.activity));
			params.putString("ifa", "");
			params.putString("ifv", "");

			url = OAUTHORIZE_PHONE_POSITIVE_URL + "?" + UrlHelper.encodeQueryString(params);
		} else {
			// 修改密码
			params.putString("token", this.token);
			params.putString("device_code", this.macAddress);
			url = OAUTHORIZE_MODIFYPWD_URL + "?" + UrlHelper.encodeQueryString(params);
		}

		return url;
	}


}
