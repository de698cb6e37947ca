/*
 * Shows the current account's balance and sends the user on to one of two card-charge screens.
 * onCreate binds the views, shows the account from the launching intent and calls getUserBalance.
 * getUserBalance signs the request headers, and a background thread runs Request. Request turns
 * the HTTP result into a Message for handler, which updates the views or reports an error through
 * the static listener and a Toast. loading and stopLoading disable and re-enable the controls
 * around each request, and handler calls listener.onError without a null check, so listener must
 * be assigned before any error arrives.
 */
package cn.mividor.mobile.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.mividor.mobile.GyyxError;
import cn.mividor.mobile.GyyxListener;
import cn.mividor.mobile.module.GyyxConfig;
import cn.mividor.mobile.utils.AppHelper;
import cn.mividor.mobile.utils.MD5;
import cn.mividor.mobile.utils.NetHelper;
import cn.mividor.mobile.utils.RHelper;
import cn.mividor.mobile.utils.RestResult;
import cn.mividor.mobile.utils.UrlHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 官宝币充值页面
 */
@Deprecated
public class GyGybChargeActivity extends GyAbstractBaseActivity {

	private Button btnGcardCharge;
	private TextView tvUserId;
	private TextView tvRefresh;
	private TextView tvBalance;
	private Button btnPhoneCardCharge;
	private TextView tvBack;
	private ProgressBar pbLoading;
	/**
	 * Static, so every instance of this screen reports errors to the same listener.
	 */
	public static GyyxListener listener;

	@Override
	void setContentView() {
		// The layout is looked up by its resource name string instead of a generated R constant.
		setContentView(RHelper.getLayoutResIDByName(this,
				"gy_activity_gybcharge"));// 设置视图
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		btnGcardCharge = (Button) findViewById(RHelper.getIdResIDByName(this,
				"btn_gcard_charge"));
		btnPhoneCardCharge = (Button) findViewById(RHelper.getIdResIDByName(
				this, "btn_phonecard_charge"));
		tvRefresh = (TextView) findViewById(RHelper.getIdResIDByName(this,
				"tv_refresh_balance"));
		tvBack = (TextView) findViewById(RHelper.getIdResIDByName(this,
				"tv_back"));
		pbLoading = (ProgressBar) findViewById(RHelper.getIdResIDByName(this,
				"recharge_pb_loading"));
		tvUserId = (TextView) findViewById(RHelper.getIdResIDByName(this,
				"tv_user_id"));
		tvBalance = (TextView) findViewById(RHelper.getIdResIDByName(this,
				"tv_balance"));
		// 设置用户名
		tvUserId.setText(getIntent().getStringExtra("account"));

		// Resets the controls to their enabled state; getUserBalance calls loading() again when
		// the network is available.
		stopLoading();
		// These extras must carry client_id, access_token and client_key, which getUserBalance
		// reads.
		Bundle bundle = intent.getExtras();
		getUserBalance(bundle);// 获取用户余额

	}

	/**
	 * 点击手机充值卡响应的事件
	 * 
	 * @param sender
	 */
	public void onPhoneCard(View sender) {
		// The credentials are copied one by one, and then every extra of the current intent is
		// copied, so original values win on any shared key; finish() makes the charge screen
		// replace this one.
		Intent intent = new Intent();
		intent.setClass(this, GyPcardChargeActivity.class);
		intent.putExtra("client_id", this.getIntent().getStringExtra(
				"client_id"));
		intent.putExtra("extend_id", this.getIntent().getStringExtra(
				"extend_id"));
		intent.putExtra("client_key", this.getIntent().getStringExtra(
				"client_key"));
		intent.putExtra("account",
				this.getIntent().getStringExtra("account"));
		intent.putExtra("access_token", this.getIntent().getStringExtra(
				"access_token"));
		intent.putExtras(this.getIntent().getExtras());
		startActivity(intent);
		this.finish();
	}

	/**
	 * 点击官宝卡响应的事件
	 * 
	 * @param sender
	 */
	public void onGcard(View sender) {
		// "GyRecharge" lets the next screen know it came from here, but the putExtras call below
		// runs afterwards, so an activity_type already in this screen's extras overwrites it.
		Intent intent = new Intent();
		intent.setClass(this, GyGcardChargeActivity.class);
		intent.putExtra("client_id", this.getIntent().getStringExtra(
				"client_id"));
		intent.putExtra("extend_id", this.getIntent().getStringExtra(
				"extend_id"));
		intent.putExtra("client_key", this.getIntent().getStringExtra(
				"client_key"));
		intent.putExtra("account",
				this.getIntent().getStringExtra("account"));
		intent.putExtra("activity_type", "GyRecharge");
		intent.putExtra("access_token", getIntent().getStringExtra(
				"access_token"));
		intent.putExtras(this.getIntent().getExtras());
		startActivity(intent);
		this.finish();
	}

	/**
	 * Only a screen opened with activity_type "GyRecharge" restarts GyRechargeActivity with the
	 * credentials; otherwise finishing just reveals whatever is below it in the task.
	 */
	private void backToLast() {
		Intent intent = new Intent();
		String activityType = this.getIntent().getStringExtra("activity_type"); // 获取来源页面的标示
		if ("GyRecharge".equals(activityType)) {
			intent.setClass(this, GyRechargeActivity.class);
			intent.putExtra("client_id", this.getIntent().getStringExtra(
					"client_id"));
			intent.putExtra("extend_id", this.getIntent().getStringExtra(
					"extend_id"));
			intent.putExtra("client_key", this.getIntent().getStringExtra(
					"client_key"));
			intent.putExtra("activity_type", "GyRecharge");
			intent.putExtra("access_token", getIntent().getStringExtra(
					"access_token"));
			intent.putExtras(this.getIntent().getExtras());
			startActivity(intent);
			this.finish();
		} else {
			this.finish();
		}
	}

	/**
	 * 按钮点击事件
	 * 
	 * @param sender
	 */
	public void onBack(View sender) {
		backToLast();
	}

	/**
	 * 手机返回按钮点击事件
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is handled when the key is released, and the default handling still runs
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToLast();
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * 刷新按钮点击事件
	 * 
	 * @param sender
	 */
	public void onRefreshBalance(View sender) {
		// Re-reads the launching intent's extras each time, so the refresh uses the same
		// credentials as the first load.
		loading();// 显示加载条
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		getUserBalance(bundle);// 获取用户余额
	}

	/**
	 * The header map is both the query and the signing input. sign covers "/user/balance/?" plus
	 * UrlHelper.signString of the five entries added before it, keyed with clientKey, so sign and
	 * sign_type stay outside the signature. The timestamp is whole seconds: 12345678 ms gives
	 * "12345".
	 */
	public void getUserBalance(Bundle bundle) {
		String clientId = bundle.getString("client_id");
		String token = bundle.getString("access_token");
		String clientKey = bundle.getString("client_key");
		if (!AppHelper.isNetworkAvailable(this)) {
			// Message 0 is the offline case: handler stops the loading state, reports
			// error_no_network and shows a toast.
			handler.sendEmptyMessage(0);
		} else {
			loading();// 加载进度条
			// 获取用户余额
			final HashMap<String, String> header = new HashMap<String, String>();
			header.put("client_id", clientId);
			header.put("token", token);
			header.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			header.put("common_param", "");
			header.put("sign", MD5.sign("/user/balance/?"+ UrlHelper.signString(header), clientKey, "UTF-8"));
			header.put("sign_type", GyyxConfig.SIGN_TYPE);
			// The request runs off the main thread; its outcome comes back only as a message to
			// handler.
			Thread tr = new Thread() {
				public void run() {
					Request("GET", "https://api.account.vendor.example/user/balance/",
							header, GyyxConfig.GET_BALANCE_SUCCESS, GyyxConfig.GET_BALANCE_FAIL, "ResultMessage");
					// 54是获取余额成功code,55是获取余额失败code,"ResultMessage"是错误信息的字段名
				}
			};
			tr.start();
		}
	}

	/**
	 * 发送请求和处理响应数据
	 * 
	 * @param method
	 *            请求的方式(get,post等)
	 * @param uri
	 *            请求的路径
	 * @param param
	 *            请求参数
	 * @param doneWhat
	 *            处理成功的标记
	 * @param errorWhat
	 *            处理错误的标记
	 * @param messageKey
	 *            响应中错误信息的字段名
	 **/
	private void Request(String method, String uri,
			HashMap<String, String> param, int doneWhat, int errorWhat,
			String messageKey) {
		// 发送请求
		RestResult result = NetHelper.gyyxApiRequest(method, uri,
				UrlHelper.encodeQueryString(param));

		// An empty response becomes errorWhat with the resource name "error_request".
		if (result.getContent() == null) {
			Message message = handler.obtainMessage(errorWhat,
					"error_request");
			handler.sendMessage(message);
		} else {
			try {
				// The body is parsed before the status is checked, so a body that is not JSON
				// becomes "error_data_format" even with status 200.
				JSONObject json = new JSONObject(result.getContent());
				// Status 200 or 201 posts doneWhat with the parsed JSONObject as msg.obj.
				if (result.getStatusCode() == 200
						|| result.getStatusCode() == 201) {
					// 正常请求则返回json数据
					Message message = handler.obtainMessage(doneWhat,
							json);
					handler.sendMessage(message);

				} else if (doneWhat == 1 && result.getStatusCode() == 403) {
					// 对于状态码403不发送任何消息
				} else {
					// 请求失败
					Message message = handler.obtainMessage(errorWhat,
							"error_" + json.getString(messageKey).toLowerCase());
					// The error resource name comes from the messageKey field in lowercase: a
					// ResultMessage of "TokenExpired" gives "error_tokenexpired". A missing field
					// throws and falls to error_data_format. A 403 posts nothing only when
					// doneWhat is 1, and then handler never calls stopLoading.
					handler.sendMessage(message);
				}
			} catch (JSONException e) {
				// 数据解析异常的错误
				Message message = handler.obtainMessage(errorWhat,
						"error_data_format");
				handler.sendMessage(message);

			}
		}

	}

	/**
	 * @category 处理程序中的信息
	 */
	private Handler handler = new Handler() {
		// Created as a field with no Looper argument, so it runs on the thread that builds the
		// activity, which is the main thread; that is where the views may be touched.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {// 无网络
				stopLoading();// 恢复切换前的加载状态
				listener.onError(new GyyxError("error_no_network"));
				Toast.makeText(
						GyGybChargeActivity.this,
						RHelper.getStringResNameByName(GyGybChargeActivity.this,
								"error_no_net_work"), Toast.LENGTH_LONG).show();
			}
				break;
			// A response is accepted only if its Token matches the access_token extra, ignoring
			// case. UserMoneycount is shown with two decimals, so 12.5 becomes "12.50".
			case 1: {
				try {
					JSONObject json = (JSONObject) msg.obj;
					if (GyGybChargeActivity.this.getIntent().getStringExtra(
							"access_token").equalsIgnoreCase(
							json.getString("Token"))) {
						tvUserId.setText(json.getString("Account"));
						double balance = json.getDouble("UserMoneycount");
						tvBalance
								.setText(String.format("%.2f", balance));
					} else {
						listener.onError(new GyyxError("error_data_format"));
						Toast.makeText(
								GyGybChargeActivity.this,
								RHelper.getStringResNameByName(
										GyGybChargeActivity.this,
										"error_data_format"), Toast.LENGTH_LONG)
								.show();
						// This return skips the shared stopLoading at the end, so the controls
						// stay disabled after a token mismatch.
						return;
					}
				} catch (JSONException e) {
					listener.onError(new GyyxError("error_data_format"));
					Toast.makeText(
							GyGybChargeActivity.this,
							RHelper.getStringResNameByName(
									GyGybChargeActivity.this,
									"error_data_format"), Toast.LENGTH_LONG)
							.show();
				}
			}
				break;
			case GyyxConfig.GET_BALANCE_SUCCESS:// 获取余额成功，返回值是一个json串信息

				// RmbYuan is shown exactly as the server returned it, with no number formatting.
				handerGetBalanceSuccess(msg);
				break;
			case GyyxConfig.GET_BALANCE_FAIL:// 获取余额失败，msg.obj 是错误信息的资源名
				// msg.obj is a string resource name such as "error_request"; it serves both as the
				// error code and as the toast text lookup.
				listener.onError(new GyyxError((String) msg.obj));
				Toast.makeText(GyGybChargeActivity.this,
						RHelper.getStringResNameByName(GyGybChargeActivity.this, (String) msg.obj),
						Toast.LENGTH_LONG).show();
				break;

			}
			// Runs after every case except the early return, so each finished request re-enables
			// the controls.
			stopLoading();
			super.handleMessage(msg);
		};
	};

	/**
	 * 获得余额数据成功的处理方法
	 * 
	 * @param msg
	 */
	private void handerGetBalanceSuccess(Message msg) {
		// Any failure, such as a missing RmbYuan field, is swallowed and the old balance stays
		// visible; handler calls stopLoading afterwards anyway.
		try {
			JSONObject json = (JSONObject) msg.obj;
			tvBalance.setText(json.getString("RmbYuan"));
			stopLoading();// 恢复加载状态
		} catch (Exception ex) {

		}
	}

	/**
	 * 停止加载
	 */
	private void stopLoading() {
		// The four controls change together, so the user cannot navigate or refresh while a
		// request is in flight.
		pbLoading.setVisibility(View.GONE);
		btnGcardCharge.setEnabled(true);
		tvBack.setEnabled(true);
		btnPhoneCardCharge.setEnabled(true);
		tvRefresh.setEnabled(true);
	}

	/**
	 * 正在加载
	 */
	private void loading() {
		pbLoading.setVisibility(View.VISIBLE);
		btnGcardCharge.setEnabled(false);
		tvBack.setEnabled(false);
		btnPhoneCardCharge.setEnabled(false);
		tvRefresh.setEnabled(false);
	}

}
