/*
 * Wraps the WeChat SDK API object. It creates the object from the activity and the static app id,
 * sends a payment request built from caller-supplied fields, and reports whether the WeChat app is
 * installed and supports the API.
 */
package cn.mividor.mobile.module;

import android.app.Activity;
import android.util.Log;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

//中间层
public class GWxpay
{
	/**
	 * Must be set before any GWxpay is built, because the constructor reads it once. Later changes
	 * do not affect existing instances.
	 */
	public static String wxAppID; //微信ID

	public static String rmb; //充值金额

	public static String GameOrderNo;
	private final IWXAPI msgApi;

	private Activity activity;

	public GWxpay(Activity context)
	{
		this.activity = context;
		msgApi = WXAPIFactory.createWXAPI(context, wxAppID);

	}

	public IWXAPI getApi()
	{
		return msgApi;

	}

	public void pay(String appId, String partnerId, String prepayId,
			String nonceStr, String timeStamp,
			String packageValue, String sign, String privatedata)
	{

		Log.i("----->", "in WX\u3000Pay");

		// Every field is copied unchanged from the arguments and nothing is signed here, so sign
		// must already match the other values.
		PayReq request = new PayReq();

		request.appId = appId;

		request.partnerId = partnerId;

		request.prepayId = prepayId;

		request.nonceStr = nonceStr;

		request.timeStamp = timeStamp;

		request.packageValue = packageValue;

		request.sign = sign;

		request.extData = privatedata;

		msgApi.sendReq(request);

	}

	public boolean isWXAppInstalled()
	{
		return msgApi.isWXAppInstalled();

	}

	public boolean isWXAppSupportAPI()
	{
		return msgApi.isWXAppSupportAPI();
	}

}
