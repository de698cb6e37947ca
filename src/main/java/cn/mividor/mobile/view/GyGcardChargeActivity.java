/*
 * Lets the user pay with a card number and password: onCharge signs the fields and posts them on a
 * worker thread, and the worker hands the result to handler on the main thread. layoutName,
 * chargePath and the two message codes come from the constructor, so a subclass reuses the whole
 * flow with its own screen and endpoint. While a request runs, loading() blocks charging and going
 * back; handler restores both, and on success returns to the recharge screen if the user came from
 * there.
 */
package cn.mividor.mobile.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.mividor.mobile.module.GyyxConfig;
import cn.mividor.mobile.utils.MD5;
import cn.mividor.mobile.utils.NetHelper;
import cn.mividor.mobile.utils.RHelper;
import cn.mividor.mobile.utils.RestResult;
import cn.mividor.mobile.utils.UrlHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 官宝卡充值页面: 卡号和密码提交到服务器, 成功后回到充值页面
 */
@Deprecated
public class GyGcardChargeActivity extends GyAbstractBaseActivity {
	private TextView tvUserId;
	private EditText etCardNo;
	private EditText etCardPwd;
	private Button btnCharge;
	private TextView tvBack;
	private ProgressBar pbLoading;

	// 手机充值卡页面换用自己的布局, 接口和返回码
	private final String layoutName;
	private final String chargePath;
	private final int successWhat;
	private final int failWhat;

	public GyGcardChargeActivity() {
		this("gy_activity_gcardcharge", "/user/gcardcharge/", GyyxConfig.GCARD_CHARGE_SUCCESS, GyyxConfig.GCARD_CHARGE_FAIL);
	}

	/**
	 * Package-private so that subclasses can pass their own values, while Android creates
	 * activities through the public no-argument constructor.
	 */
	GyGcardChargeActivity(String layoutName, String chargePath, int successWhat, int failWhat) {
		this.layoutName = layoutName;
		this.chargePath = chargePath;
		this.successWhat = successWhat;
		this.failWhat = failWhat;
	}

	@Override
	void setContentView() {
		setContentView(RHelper.getLayoutResIDByName(this, layoutName));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tvUserId = (TextView) findViewById(RHelper.getIdResIDByName(this, "tv_user_id"));
		etCardNo = (EditText) findViewById(RHelper.getIdResIDByName(this, "et_card_no"));
		etCardPwd = (EditText) findViewById(RHelper.getIdResIDByName(this, "et_card_pwd"));
		btnCharge = (Button) findViewById(RHelper.getIdResIDByName(this, "btn_charge"));
		tvBack = (TextView) findViewById(RHelper.getIdResIDByName(this, "tv_back"));
		pbLoading = (ProgressBar) findViewById(RHelper.getIdResIDByName(this, "recharge_pb_loading"));
		tvUserId.setText(getIntent().getStringExtra("account"));
		// Starts idle, with the progress hidden and both buttons enabled.
		stopLoading();
	}

	/**
	 * 充值按钮点击事件
	 * 
	 * @param sender
	 */
	public void onCharge(View sender) {
		String cardNo = etCardNo.getText().toString().trim();
		String cardPwd = etCardPwd.getText().toString().trim();
		if (TextUtils.isEmpty(cardNo) || TextUtils.isEmpty(cardPwd)) {
			Toast.makeText(this, "请输入卡号和密码", Toast.LENGTH_SHORT).show();
			return;
		}
		loading();
		final HashMap<String, String> header = new HashMap<String, String>();
		header.put("client_id", getIntent().getStringExtra("client_id"));
		header.put("token", getIntent().getStringExtra("access_token"));
		header.put("card_no", cardNo);
		header.put("card_pwd", cardPwd);
		// Seconds since the epoch.
		header.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		// The signature covers the path, a ?, and the sorted unencoded fields added so far,
		// followed by client_key, as in
		// /user/gcardcharge/?card_no=..&card_pwd=..&client_id=..&timestamp=..&token=.. then the
		// key; sign and sign_type are not part of it.
		header.put("sign", MD5.sign(chargePath + "?" + UrlHelper.signString(header), getIntent().getStringExtra("client_key"), "UTF-8"));
		header.put("sign_type", GyyxConfig.SIGN_TYPE);
		new Thread() {
			public void run() {
				RestResult result = NetHelper.gyyxApiRequest("POST", "https://api.account.vendor.example" + chargePath,
						UrlHelper.encodeQueryString(header));
				// This default message stays when no content came back, such as after a connection
				// failure.
				String error = RHelper.getStringResNameByName(GyGcardChargeActivity.this, "error_request");
				if (result.getContent() != null) {
					try {
						JSONObject json = new JSONObject(result.getContent());
						if (result.getStatusCode() == 200) {
							handler.obtainMessage(successWhat, json).sendToTarget();
							return;
						}
						// A non-200 reply shows its ResultMessage; if that field is missing,
						// getString throws and the data-format message is shown instead.
						error = json.getString("ResultMessage");
					} catch (JSONException e) {
						error = RHelper.getStringResNameByName(GyGcardChargeActivity.this, "error_data_format");
					}
				}
				handler.obtainMessage(failWhat, error).sendToTarget();
			}
		}.start();
	}

	/**
	 * Created with the activity on the main thread, so the results the worker posts are handled
	 * there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			stopLoading();
			if (msg.what == successWhat) {
				JSONObject json = (JSONObject) msg.obj;
				// A missing balance prints as NaN, and 12.5 shows as 12.50.
				Toast.makeText(GyGcardChargeActivity.this, "充值成功，余额：" + String.format("%.2f", json.optDouble("UserMoneycount")),
						Toast.LENGTH_LONG).show();
				backToLast();
			} else if (msg.what == failWhat) {
				Toast.makeText(GyGcardChargeActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
			}
		}
	};

	// 从充值页面进入的回到充值页面
	private void backToLast() {
		if ("GyRecharge".equals(getIntent().getStringExtra("activity_type"))) {
			// Copying this intent carries its extras, such as account and access_token, back to
			// the recharge screen.
			Intent intent = new Intent(getIntent());
			intent.setClass(this, GyRechargeActivity.class);
			startActivity(intent);
		}
		finish();
	}

	public void onBack(View sender) {
		backToLast();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToLast();
		}
		// Back is still passed to super after backToLast has finished this activity.
		return super.onKeyUp(keyCode, event);
	}

	private void stopLoading() {
		pbLoading.setVisibility(View.GONE);
		btnCharge.setEnabled(true);
		tvBack.setEnabled(true);
	}

	private void loading() {
		pbLoading.setVisibility(View.VISIBLE);
		btnCharge.setEnabled(false);
		tvBack.setEnabled(false);
	}
}
