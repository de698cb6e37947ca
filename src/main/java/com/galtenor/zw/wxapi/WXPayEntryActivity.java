/*
 * Shows nothing: it reads the result code from the launch intent, passes it to
 * GyRechargeActivity.getWXListener and finishes at once.
 */
package com.galtenor.zw.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import cn.mividor.mobile.view.GyRechargeActivity;

/**
 * 微信支付结果回调页: 微信支付完成后启动本页, 把结果码交给充值页
 */
public class WXPayEntryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 is used when the intent carries no result code.
		int errCode = getIntent().getIntExtra("_wxapi_baseresp_errcode", -1);
		Log.i("----->", "WX pay errCode is " + errCode);
		GyRechargeActivity.getWXListener(errCode);
		finish();
	}
}
