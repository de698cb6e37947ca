/*
 * Runs the order-payment screen. It shows the order taken from the launching intent's extras and
 * lets the user pick one of six payment channels. On confirm it creates a signed server order on a
 * background thread. Replies come back as messages to a main-thread handler, which switches on the
 * message code to the matching channel wrapper or to a failure path. Outcomes reach the caller
 * through the static listener as onComplete, onError or onCancel, and most final paths also finish
 * the activity. setOnPay must run before onClick can create an order.
 */
package cn.mividor.mobile.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.mividor.mobile.GyyxError;
import cn.mividor.mobile.GyyxListener;
import cn.mividor.mobile.GyyxMobile;
import cn.mividor.mobile.annotate.GySetTitle;
import cn.mividor.mobile.module.GAlipay;
import cn.mividor.mobile.module.GAuth;
import cn.mividor.mobile.module.GRegister;
import cn.mividor.mobile.module.GWxpay;
import cn.mividor.mobile.module.GyyxConfig;
import cn.mividor.mobile.module.RadioButton;
import cn.mividor.mobile.pay.GyyxPay;
import cn.mividor.mobile.pay.YLPayGyyx;
import cn.mividor.mobile.pay.baidu.BaiduPayGyyx;
import cn.mividor.mobile.pay.lianlian.LianLianPayGyyx;
import cn.mividor.mobile.utils.AppHelper;
import cn.mividor.mobile.utils.MD5;
import cn.mividor.mobile.utils.NetHelper;
import cn.mividor.mobile.utils.RHelper;
import cn.mividor.mobile.utils.RestResult;
import cn.mividor.mobile.utils.UrlHelper;
import cn.mividor.mobile.utils.Util;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment activity whose state flows one way: onCreate fills the view from extras, setOnPay
 * records the channel, onClick starts getOrderInfo off the main thread, and the handler carries
 * each result back to the UI thread.
 */
@GySetTitle(textResName = "gy_tv_order_no")
public class GyRechargeActivity extends GyAbstractBaseActivity {
	private TextView tvRecharge;
	private TextView tvRefresh;
	private TextView tvBack;
	/**
	 * Shown by loading and hidden by stopLoading, paired with disabling and re-enabling the action
	 * views.
	 */
	private ProgressBar pbLoading;

	private TextView tvUserId;
	private TextView tvBalance;
	private TextView tvOrderNo;
	private TextView tvItem;
	private TextView tvAmount;
	/**
	 * Six custom radio buttons; setOnPay keeps at most one of them checked at a time.
	 */
	private RadioButton rbAli;
	private RadioButton rbWx;
	private RadioButton rbCft;
	private RadioButton rbBfb;
	private RadioButton rbLL;
	private RadioButton rbYL;

	/**
	 * Set by handler case 1 to whether the order total fits within the reported balance.
	 */
	private boolean balanceEnough;
	/**
	 * Static, so other screens and the static getWXListener can report results to the same caller;
	 * it must be assigned before this screen produces any outcome.
	 */
	public static GyyxListener listener;

	private String userId;
	/**
	 * Platform order number from the create-order reply, kept so the Alipay result (case 5) and
	 * the install retry (case 6) can reuse it.
	 */
	private String GyyxOrderNo;
	/**
	 * Filled in getOrderInfo only when the privatedata extra exists, then passed to the WeChat pay
	 * call.
	 */
	private String privateData;
	/**
	 * Local handler code used by dealWithOrderInfo when a CFT order reply does not report success.
	 */
	private final static int CREATE_ORDER_FAIL_CFT = 201;
	/**
	 * BAIDU and LIANLIAN choose the wrapper class inside gyyxPay.
	 */
	private final static int BAIDU = 0;
	private final static int LIANLIAN = 1;
	/**
	 * Stays null until the user picks a channel; onClick refuses to create an order while it is
	 * null.
	 */
	private onPayType payType = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 初始化获取资源 id
		tvRecharge = (TextView) findViewById(RHelper.getIdResIDByName(this, "tv_recharge"));
		tvRefresh = (TextView) findViewById(RHelper.getIdResIDByName(this, "tv_refresh_balance"));
		tvBack = (TextView) findViewById(RHelper.getIdResIDByName(this, "tv_back"));
		pbLoading = (ProgressBar) findViewById(RHelper.getIdResIDByName(this, "recharge_pb_loading"));
		tvUserId = (TextView) findViewById(RHelper.getIdResIDByName(this, "tv_user_id"));
		tvBalance = (TextView) findViewById(RHelper.getIdResIDByName(this, "tv_balance"));
		tvOrderNo = (TextView) findViewById(RHelper.getIdResIDByName(this, "tv_order_no"));
		tvItem = (TextView) findViewById(RHelper.getIdResIDByName(this, "tv_item"));
		// Item label as "name × count", for example "Gem × 3"; a missing count shows 0.
		tvItem.setText(intent.getStringExtra("item") + " × " + intent.getIntExtra("count", 0));
		tvAmount = (TextView) findViewById(RHelper.getIdResIDByName(this, "tv_amount"));
		rbAli = (RadioButton) findViewById(RHelper.getIdResIDByName(this, "rb_zfb"));
		rbWx = (RadioButton) findViewById(RHelper.getIdResIDByName(this, "rb_wx"));
		rbCft = (RadioButton) findViewById(RHelper.getIdResIDByName(this, "rb_cft"));
		rbBfb = (RadioButton) findViewById(RHelper.getIdResIDByName(this, "rb_bfb"));
		rbLL = (RadioButton) findViewById(RHelper.getIdResIDByName(this, "rb_ll"));
		rbYL = (RadioButton) findViewById(RHelper.getIdResIDByName(this, "rb_yl"));
		rbAli.setText(RHelper.getStringResNameByName(this, "gy_btn_pay_with_zfb"));
		rbWx.setText(RHelper.getStringResNameByName(this, "gy_btn_pay_with_wx"));
		rbCft.setText(RHelper.getStringResNameByName(this, "gy_btn_pay_with_cft"));
		rbBfb.setText(RHelper.getStringResNameByName(this, "gy_btn_pay_with_bfb"));
		rbLL.setText(RHelper.getStringResNameByName(this, "gy_btn_pay_with_ll"));
		rbYL.setText(RHelper.getStringResNameByName(this, "gy_btn_pay_with_yl"));

		// 验证基本信息
		stopLoading();
		// The amount is computed once here and stored as text; getOrderInfo later signs and sends
		// this formatted text as rmb.
		double amount = totalAmount(getIntent());
		tvAmount.setText(String.format("%.2f", amount));
		tvUserId.setText(intent.getExtras().getString("account"));
		userId = intent.getExtras().getString("account");
		tvOrderNo.setText(intent
				.getExtras().getString("order_no"));
	}

	/**
	 * Runs on the worker thread started by onClick. It builds the create-order parameters, signs
	 * them and posts to the channel's createorder path. Every result leaves as a handler message
	 * rather than a direct UI change, because this thread must not touch views.
	 */
	private void getOrderInfo(onPayType type) {
		Message message = new Message();
		try {
			Log.i("----->", "   " + type.getUrlType());
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			HashMap<String, String> header = new HashMap<String, String>();
			header.put("client_id", bundle.getString("client_id"));
			header.put("game_order_no", bundle.getString("order_no"));
			// Stored in GWxpay statics so getWXListener can build its result bundle after the
			// WeChat app returns.
			GWxpay.GameOrderNo = bundle.getString("order_no");
			header.put("token", bundle.getString("access_token"));
			header.put("i", bundle.getString("extend_id"));
			header.put("md5_extend_id", GyyxMobile.md5_extend_id);
			header.put("os_type", "android");
			// The tvAmount text is the "%.2f" string set in onCreate, for example "37.02".
			header.put("rmb", (String) tvAmount.getText());
			GWxpay.rmb = (String) tvAmount.getText();
			header.put("desc", bundle.getString("item"));
			header.put("server_flag", getIntent().getStringExtra("server_flag"));
			// Unix seconds, part of the signed string.
			header.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			header.put("notify_url", bundle.getString("notify_url"));
			header.put("from_type", "M");
			if (bundle.getString("privatedata") != null) {
				header.put("common_param", bundle.getString("privatedata"));
				privateData = bundle.getString("privatedata");
			}
			header.put("user_ip", Util.getIP());
			header.put("extend_id", "");
			header.put("device_code", AppHelper.getWifiInfo(this).getMacAddress() + Util.getimei(this));
			// Replaces the earlier "M" entry, so the enum constant name, such as "AliPay" or "WX",
			// is what gets signed and sent.
			header.put("from_type", type.toString());
			// The signature covers "/" + urlType + "/createorder/?" + every parameter added so
			// far, keyed with client_key. For AliPay the path begins
			// "/alipaydirect/createorder/?".
			header.put(
					"sign",
					MD5.sign("/" + type.getUrlType() + "/createorder/?" + UrlHelper.signString(header), bundle.getString("client_key"),
							"UTF-8"));
			// Added after signing, so sign_type is not part of the signed string.
			header.put("sign_type", GyyxConfig.SIGN_TYPE);
			RestResult restResult = NetHelper.gyyxApiRequest("POST", "https://api.pay.example/" + type.getUrlType() + "/createorder/",
					UrlHelper.encodeQueryString(header));
			// A null body is reported as the plain string "error_request". The CREATE_ORDER_FAIL
			// case then hits its ClassCastException branch and uses that string as the error code.
			if (restResult.getContent() != null) {
				JSONObject json = new JSONObject(restResult.getContent());
				// Only a 200 status goes to dealWithOrderInfo; any other status with a JSON body
				// posts that JSON as a failure.
				if (restResult.getStatusCode() == 200) {
					dealWithOrderInfo(type, json);
					return;
				} else {
					message = handler.obtainMessage(GyyxConfig.CREATE_ORDER_FAIL, json);
					handler.sendMessage(message);
				}
			} else {
				message = handler.obtainMessage(GyyxConfig.CREATE_ORDER_FAIL, "error_request");
				handler.sendMessage(message);
			}
		} catch (JSONException e) {
			message = handler.obtainMessage(GyyxConfig.CREATE_ORDER_FAIL, "error_data_format");
			handler.sendMessage(message);
		}
	}

	/**
	 * Chooses which handler code carries the reply. CFT must first report result "success"; if
	 * not, its message text goes to CREATE_ORDER_FAIL_CFT. Every other channel posts its own
	 * success code with arg1 set to the enum ordinal.
	 */
	private void dealWithOrderInfo(onPayType type, JSONObject json) throws JSONException {
		if (type == onPayType.CFT) {
			String result = json.getString("result");
			String failDesc = json.getString("message");
			if ("success".equals(result)) {
				Message message = handler.obtainMessage(type.getSuccessCode(), json);
				handler.sendMessage(message);
			} else {
				Message message = handler.obtainMessage(CREATE_ORDER_FAIL_CFT, failDesc);
				message.sendToTarget();
				return;
			}
		} else {
			Message message = handler.obtainMessage(type.getSuccessCode(), json);
			// The ordinal lets the CREATE_ORDER_SUCCESS case dispatch: AliPay is 0, WX 1, CFT 2,
			// LL 3, YL 4 and BFB 5.
			message.arg1 = type.ordinal();
			handler.sendMessage(message);
		}
	}

	/**
	 * Created during activity construction on the main thread, so it is bound to the main looper
	 * and all UI work below runs there. Cases that finish and return skip the stopLoading call at
	 * the end.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: // 无网络
					stopLoading();
					listener.onError(new GyyxError("error_no_network"));
					Toast.makeText(GyRechargeActivity.this, RHelper.getStringResNameByName(GyRechargeActivity.this, "error_no_net_work"),
							Toast.LENGTH_LONG).show();
					break;
				// 获取用户余额成功
				case 1:
					// Balance reply, checked against this session's token.
					try {
						JSONObject jsonBalance = (JSONObject) msg.obj;
						// The reply's Token must match the access_token extra, ignoring case; on a
						// mismatch it reports a data error and returns, so stopLoading is not
						// reached.
						if (!getIntent().getStringExtra("access_token").equalsIgnoreCase(jsonBalance.getString("Token"))) {
							listener.onError(new GyyxError("error_data_format"));
							Toast.makeText(GyRechargeActivity.this, RHelper.getStringResNameByName(GyRechargeActivity.this, "error_data_format"),
									Toast.LENGTH_LONG).show();
							return;
						}
						tvUserId.setText(jsonBalance.getString("Account"));
						double balance = jsonBalance.getDouble("UserMoneycount");
						tvBalance.setText(String.format("%.2f", balance));
						// For example, a 37.02 order against a balance of 50.00 makes this true.
						balanceEnough = totalAmount(getIntent()) <= balance;
					} catch (JSONException e) {
						listener.onError(new GyyxError("error_data_format"));
						Toast.makeText(GyRechargeActivity.this, RHelper.getStringResNameByName(GyRechargeActivity.this, "error_data_format"),
								Toast.LENGTH_LONG).show();
					}
					break;
				case 2:
				case 4: // 光宇币兑换失败
					// The JSON carries ResultMessage and IsShow. The lowercased message goes to
					// the listener, and the toast shows the server text only when IsShow is true.
					try {
						JSONObject json = (JSONObject) msg.obj;
						listener.onError(new GyyxError(json.getString("ResultMessage").toLowerCase()));
						boolean isShow = json.getBoolean("IsShow");
						if (isShow) {
							Toast.makeText(GyRechargeActivity.this, json.getString("ResultMessage"), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(GyRechargeActivity.this, "光宇币兑换失败", Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						Toast.makeText(GyRechargeActivity.this, "光宇币兑换失败", Toast.LENGTH_LONG).show();
					}
					finish();
					return;
				case 3: // 支付成功
					try {
						JSONObject payjson = (JSONObject) msg.obj;
						Bundle bundle = new Bundle();
						bundle.putString("GameOrderNo", payjson.getString("GameOrderNo"));
						bundle.putString("GyyxOrderNo", payjson.getString("GyyxOrderNo"));
						bundle.putDouble("RmbYuan", payjson.getDouble("RmbYuan"));
						bundle.putString("privatedata", payjson.getString("CommonParam"));
						// Compares the displayed user id with the gy_auth string. On a match, the
						// result and the GAuth marked with url type 5 go to the prompt activity
						// instead of straight to the listener.
						if (GyRechargeActivity.this.tvUserId.getText().toString()
								.equals(RHelper.getStringResNameByName(GyRechargeActivity.this, "gy_auth"))) {

							GAuth temp = intent.getParcelableExtra("gauth");
							temp.setUrlType(5);
							GyRechargeActivity.this.intent.putExtra("gauth", temp);
							GyRechargeActivity.this.intent.putExtras(bundle);
							GyRechargeActivity.this.intent.setClass(GyRechargeActivity.this, GyPostivePromptActivity.class);
							GyRechargeActivity.this.startActivity(GyRechargeActivity.this.intent);

						} else {

							listener.onComplete(bundle);
						}
					} catch (JSONException e) {
						listener.onError(new GyyxError("error_data_format"));
						Toast.makeText(GyRechargeActivity.this, RHelper.getStringResNameByName(GyRechargeActivity.this, "error_data_format"),
								Toast.LENGTH_LONG).show();
					}
					finish();
					return;
				case 5: // 支付宝支付完成
					// Alipay's outcome arrives in the message data. A result_sign of -1 means
					// cancel, 0 means a generic error, and any other value is checked against
					// resultStatus.
					Bundle bundle = msg.getData();
					Log.i("----->", "222222222222222222" + bundle);
					int resultSign = bundle.getInt("result_sign");
					if (resultSign == -1) { // 用户取消
						listener.onCancel();
					} else if (resultSign == 0) { // 其它错误
						listener.onError(new GyyxError("0000"));
					} else {
						String result = bundle.getString("resultStatus");
						// Success needs both resultStatus "9000" and the success flag; otherwise
						// the raw status string becomes the error code.
						if ("9000".equalsIgnoreCase(result) && bundle.getBoolean("success")) {
							// 支付成功
							Bundle value = new Bundle();
							value.putString("GameOrderNo", getIntent().getStringExtra("order_no"));
							value.putString("GyyxOrderNo", GyyxOrderNo);
							value.putDouble("RmbYuan", bundle.getDouble("total_fee"));
							value.putString("privatedata", getIntent().getStringExtra("privatedata"));

							// Unlike case 3, this branch tests the userId field taken from the
							// account extra and requires the GAuth extra to exist.
							GAuth temp = intent.getParcelableExtra("gauth");
							if (temp != null && userId.equals(RHelper.getStringResNameByName(GyRechargeActivity.this, "gy_auth"))) {
								temp.setUrlType(5);
								GyRechargeActivity.this.intent.putExtra("gauth", temp);
								GyRechargeActivity.this.intent.putExtras(value);
								GyRechargeActivity.this.intent.setClass(GyRechargeActivity.this, GyPostivePromptActivity.class);
								GyRechargeActivity.this.startActivity(GyRechargeActivity.this.intent);
							} else {
								listener.onComplete(value);
							}
						} else {
							// 支付失败
							listener.onError(new GyyxError(result));
						}

					}
					finish();
					return;
				case 6: // 检测到支付控件安装事件
					// Listens for app installs. When the Alipay package appears, the receiver
					// unregisters itself and retries payment with the saved GyyxOrderNo.
					IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
					filter.addDataScheme("package");
					GyRechargeActivity.this.registerReceiver(new BroadcastReceiver() {

						@Override
						public void onReceive(Context context, Intent intent) {
							if (TextUtils.equals(intent.getDataString(), "package:com.alipay.android.app")) {
								GyRechargeActivity.this.unregisterReceiver(this);
								new GAlipay(GyRechargeActivity.this).pay(GyyxOrderNo, "http://api.pay.example/alipaydirect/callback/",
										getIntent().getStringExtra("item"), (String) tvItem.getText(), totalAmount(getIntent()), handler);
							}
						}
					}, filter);
					break;
				case GyyxConfig.CREATE_ORDER_SUCCESS:
					// arg1 is the enum ordinal set in dealWithOrderInfo; unmatched ordinals fall
					// back to the Alipay path.
					switch (msg.arg1) {
						case 0:
							handerCreateOrderSuccess(msg);
							break;
						case 1:
							handerCreateOrderSuccessWX(msg);
							break;
						case 2:
							handerCreateOrderSuccessCFT(msg);
							break;
						default:
							handerCreateOrderSuccess(msg);
							break;
					}
					break;
				case GyyxConfig.CREATE_ORDER_FAIL:
					// Accepts either a JSON reply or a plain error-code string. The string form is
					// reported as it stands and also looked up as a string resource name for the
					// toast. Either way the activity finishes.
					try {
						JSONObject json = (JSONObject) msg.obj;
						listener.onError(new GyyxError(json.getString("ResultMessage").toLowerCase()));
						boolean isShow = json.getBoolean("IsShow");
						if (isShow) {
							Toast.makeText(GyRechargeActivity.this, json.getString("ResultMessage"), Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						Toast.makeText(GyRechargeActivity.this, RHelper.getStringResNameByName(GyRechargeActivity.this, "光宇币兑换失败"),
								Toast.LENGTH_LONG).show();
					} catch (ClassCastException e) {
						if (msg.obj != null) {
							listener.onError(new GyyxError(msg.obj.toString()));
							Toast.makeText(GyRechargeActivity.this, RHelper.getStringResNameByName(GyRechargeActivity.this, msg.obj.toString()),
									Toast.LENGTH_LONG).show();
						}
					}
					finish();
					break;
				case GyyxConfig.GET_BALANCE_SUCCESS:
					handerGetBalanceSuccess(msg);
					break;
				case GyyxConfig.CREATE_WXORDER_SUCCESS:
					handerCreateOrderSuccessWX(msg);
					break;
				case GyyxConfig.CREATE_CFTORDER_SUCCESS:
					payCft(msg);
					break;
				case GyyxConfig.CREATE_ORDER_FAIL_WX: // 显示错误提示
					String errorMeg = RHelper.getStringResNameByName(GyRechargeActivity.this, "error_data_format");
					// Only shows a toast and keeps the screen open, so the user can pick another
					// channel; onClick also uses this path when WeChat is missing or too old.
					if (msg.obj != null) {
						errorMeg = msg.obj.toString();
					}
					Toast.makeText(GyRechargeActivity.this, errorMeg, Toast.LENGTH_LONG).show();
					break;
				case CREATE_ORDER_FAIL_CFT:
					String failedesc = (String) msg.obj;
					// A non-empty failure text is reported and ends the screen; an empty one
					// reports an empty error code and stays open.
					if (!TextUtils.isEmpty(failedesc)) {
						listener.onError(new GyyxError(failedesc));
						finish();
						return;
					}
					listener.onError(new GyyxError(""));
					break;
				case GyyxConfig.CREATE_YLORDER_SUCCESS:
					Log.i("GYYX_SDK", "银联支付");
					String union_order_no = "";
					String gyyx_order = "";
					// Needs both union_order_no and order_no. If either is missing, the failure is
					// re-posted as CREATE_ORDER_FAIL with a string code instead of starting
					// payment.
					try {
						JSONObject json = (JSONObject) msg.obj;
						union_order_no = json.getString("union_order_no");
						gyyx_order = json.getString("order_no");
					} catch (JSONException e) {
						handler.obtainMessage(GyyxConfig.CREATE_ORDER_FAIL, "error_data_format").sendToTarget();
						break;
					}
					// The listener finishes this activity once the UnionPay flow reports it is
					// done.
					new YLPayGyyx(GyRechargeActivity.this, union_order_no, gyyx_order, new YLPayGyyx.YLPayListener() {

						@Override
						public void hasFinish() {
							GyRechargeActivity.this.finish();
						}
					});
					break;
				case GyyxConfig.CREATE_LLORDER_SUCCESS:
					Log.i("GYYX_SDK", "连连支付");
					gyyxPay(msg, LIANLIAN);
					break;
				case GyyxConfig.CREATE_BFBORDER_SUCCESS:
					Log.i("GYYX_SDK", "百富通支付");
					gyyxPay(msg, BAIDU);
					break;
			}
			// Reached only by cases that break, so the progress bar is cleared and the controls
			// are usable again.
			stopLoading();
		}

	};

	/**
	 * Shows the RmbYuan text from the balance reply as it is; any parse or cast error is only
	 * printed.
	 */
	private void handerGetBalanceSuccess(Message msg) {
		try {
			JSONObject json = (JSONObject) msg.obj;
			tvBalance.setText(json.getString("RmbYuan"));
			stopLoading();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handerCreateOrderSuccess(Message msg) {
		try {
			JSONObject json = (JSONObject) msg.obj;
			// Saved before paying so the later Alipay result and the install retry can report this
			// order number.
			GyyxOrderNo = json.getString("GyyxOrderNo");
			// 调用支付宝支付
			new GAlipay(GyRechargeActivity.this).pay(json.getString("GyyxOrderNo"), json.getString("BandCallBackUrl"), getIntent()
					.getStringExtra("item"), (String) tvItem.getText(), totalAmount(getIntent()), handler);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		stopLoading();
	}

	private void handerCreateOrderSuccessWX(Message msg) {
		JSONObject json = (JSONObject) msg.obj;
		try {
			// A result other than "success" sends the server's message to CREATE_ORDER_FAIL_WX,
			// which only shows a toast.
			if (!json.getString("result").equals("success")) {
				String message = json.getString("message");
				Message meg2 = new Message();
				meg2.what = GyyxConfig.CREATE_ORDER_FAIL_WX;
				meg2.obj = message;
				handler.sendMessage(meg2);
			} else {
				// Stored statically, and the app id is registered with the WeChat API before pay
				// is called.
				GWxpay.wxAppID = json.getString("app_id");
				String nonceStr = json.getString("nonce_str");
				String prepayId = json.getString("prepay_id");
				String appId = json.getString("app_id");
				String partnerId = json.getString("partner_id");
				String packageValue = json.getString("package_value");
				String timeStamp = json.getString("time_stamp");
				String sign = json.getString("sign");
				GWxpay pay = new GWxpay(this);
				boolean registerResult = pay.getApi().registerApp(json.getString("app_id"));
				Log.i("----->", "registerResult is " + registerResult);
				pay.pay(appId, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign, privateData);
				// Closes the screen once the WeChat request is handed off; the result arrives
				// later through getWXListener.
				finish();
			}
		} catch (JSONException e) {
			handler.obtainMessage(GyyxConfig.CREATE_ORDER_FAIL_WX).sendToTarget();
			e.printStackTrace();
		}
	}

	private void handerCreateOrderSuccessCFT(Message msg) {
		Log.i("----->", "财付通2");
	}

	// 百富通,连连支付
	private void gyyxPay(Message msg, int payPlatform) {
		JSONObject json = (JSONObject) msg.obj;
		String goodsName = getIntent().getStringExtra("item");
		String gameOrder = tvOrderNo.getText().toString();
		String totalMoney = tvAmount.getText().toString();
		// Shadows the field: LianLian receives the "userId" extra, not the account value held in
		// the field.
		String userId = intent.getExtras().getString("userId");
		try {
			String orderNo = json.getString("order_no");
			String notifyUrl = json.getString("notify_url");
			GyyxPay gyyxPay = null;
			switch (payPlatform) {
				case BAIDU:
					gyyxPay = new BaiduPayGyyx(this, orderNo, notifyUrl, goodsName, totalMoney, gameOrder, listener);
					break;
				case LIANLIAN:
					gyyxPay = new LianLianPayGyyx(this, orderNo, notifyUrl, goodsName, totalMoney, gameOrder, listener, userId);
					break;
			}
			gyyxPay.pay();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs a non-empty token_id; otherwise it does nothing and the screen stays open.
	 */
	public void payCft(Message msg) {
		String tokenId = getTokenId(msg);
		if (!TextUtils.isEmpty(tokenId)) {
			payCftNetWork(tokenId);
		}
	}

	private void payCftNetWork(String tokenId) {
		// The CFT screen reports through the same caller listener. finish only schedules teardown,
		// so startActivity below still runs.
		GyPayCftActivity.payListener = listener;
		finish();
		Intent intent = new Intent();
		intent.setClass(this, GyPayCftActivity.class);
		intent.putExtra("tokenId", tokenId);
		intent.putExtra("gameOrder", tvOrderNo.getText().toString());
		intent.putExtra("privatedata", getIntent().getExtras().getString("privatedata"));
		pbLoading.setVisibility(View.INVISIBLE);
		startActivity(intent);
	}

	/**
	 * Returns null when token_id is missing; payCft treats that as empty.
	 */
	private String getTokenId(Message msg) {
		JSONObject json = (JSONObject) msg.obj;
		String tokenId = null;
		try {
			tokenId = json.getString("token_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tokenId;
	}

	/**
	 * 请求用户余额
	 * 
	 * @param bundle
	 */
	@Deprecated
	public void getUserBalance(Bundle bundle) {
		// Signs the balance request like the order request, over "/user/balance/?" plus its
		// parameters with client_key, then runs the call on a new thread and posts the result to
		// the handler.
		final String clientId = bundle.getString("client_id");
		final String token = bundle.getString("access_token");
		final String clientKey = bundle.getString("client_key");

		if (!AppHelper.isNetworkAvailable(this)) {
			// Message 0 is the handler's no-network case, which reports error_no_network.
			handler.sendEmptyMessage(0);
		} else {
			loading();

			final HashMap<String, String> header = new HashMap<String, String>();
			header.put("client_id", clientId);
			header.put("token", token);
			header.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			header.put("common_param", ""); // 通用参数
			header.put("sign", MD5.sign("/user/balance/?" + UrlHelper.signString(header), clientKey, "UTF-8"));
			header.put("sign_type", GyyxConfig.SIGN_TYPE);

			new Thread() {
				public void run() {
					RestResult restResult = NetHelper.gyyxApiRequest("GET", "https://api.account.example/user/balance/",
							UrlHelper.encodeQueryString(header));
					if (restResult.getContent() == null) {
						Message message = GyRechargeActivity.this.handler.obtainMessage(GyyxConfig.GET_BALANCE_FAIL, "error_request");
						GyRechargeActivity.this.handler.sendMessage(message);
					} else {
						try {
							JSONObject json = new JSONObject(restResult.getContent());
							// Both 200 and 201 count as success; otherwise the code becomes
							// "error_" plus the lowercased ResultMessage, such as
							// "error_invalid_token".
							if (restResult.getStatusCode() != 200 && restResult.getStatusCode() != 201) {
								Message message = GyRechargeActivity.this.handler.obtainMessage(GyyxConfig.GET_BALANCE_FAIL, "error_" + json.getString(
										"ResultMessage").toLowerCase());
								GyRechargeActivity.this.handler.sendMessage(message);
								return;
							}
							Message message = GyRechargeActivity.this.handler.obtainMessage(GyyxConfig.GET_BALANCE_SUCCESS, json);
							GyRechargeActivity.this.handler.sendMessage(message);
						} catch (JSONException e) {
							Message message = GyRechargeActivity.this.handler.obtainMessage(GyyxConfig.GET_BALANCE_FAIL, "error_data_format");
							GyRechargeActivity.this.handler.sendMessage(message);
						}
					}
				}
			}.start();
		}
	}

	public void onBack(View sender) {
		back();
	}

	/**
	 * The back key goes through back(), which reports to the caller and finishes, before the
	 * default handling runs.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		return super.onKeyUp(keyCode, event);
	};

	/**
	 * Chooses the callback from the GAuth url type: types 1 and 2 cancel through the registration
	 * listener, 4 cancels, and 5 completes with the intent extras that cases 3 and 5 filled. With
	 * no GAuth it cancels; other url types report nothing.
	 */
	private void back() {
		GAuth temp = intent.getParcelableExtra("gauth");
		if (temp != null) {
			if (temp.getUrlType() == 1 || temp.getUrlType() == 2) {
				GRegister.listener.onCancel();
			}
			if (temp.getUrlType() == 4) {

				listener.onCancel();
			}
			if (temp.getUrlType() == 5) {
				listener.onComplete(intent.getExtras());
			}
		} else {
			listener.onCancel();
		}
		finish();
	}

	@Deprecated
	public void onRecharge(View sender) {
		Intent intent = new Intent();
		intent.setClass(this, GyGybChargeActivity.class);
		intent.putExtra("client_id", getIntent().getStringExtra("client_id"));
		intent.putExtra("extend_id", getIntent().getStringExtra("extend_id"));
		intent.putExtra("client_key", getIntent().getStringExtra("client_key"));
		intent.putExtra("account", getIntent().getStringExtra("account"));
		intent.putExtra("activity_type", "GyRecharge");
		intent.putExtra("access_token", getIntent().getStringExtra("access_token"));
		intent.putExtras(getIntent().getExtras());
		startActivity(intent);
		finish();
	}

	@Deprecated
	public void onPay(View sender) {
	}

	public void onAlipay(final View sender) {
		setOnPay(onPayType.AliPay, rbAli);
	}

	public void onPayWithWx(View v) {
		setOnPay(onPayType.WX, rbWx);
	}

	public void onPayWithCft(View v) {
		setOnPay(onPayType.CFT, rbCft);
	}

	public void onPayWithYL(View v) {
		setOnPay(onPayType.YL, rbYL);
	}

	public void onPayWithLL(View v) {
		setOnPay(onPayType.LL, rbLL);
	}

	public void onPayWithBfb(View v) {
		setOnPay(onPayType.BFB, rbBfb);
	}

	/**
	 * Gives six separate buttons single-choice behavior: it clears all of them, checks the tapped
	 * one and records its channel for onClick.
	 */
	private void setOnPay(onPayType type, RadioButton button) {
		rbWx.setUnChecked();
		rbAli.setUnChecked();
		rbCft.setUnChecked();
		rbLL.setUnChecked();
		rbYL.setUnChecked();
		rbBfb.setUnChecked();
		button.setChecked();
		payType = type;
	}

	public void onClick(View v) {
		if (payType == null) {
			// Without a chosen channel it shows the prompt text with the full-width colon removed
			// and creates no order.
			Toast.makeText(this, RHelper.getStringResNameByName(this, "gy_tv_charge_methods").replace("：", ""), Toast.LENGTH_SHORT).show();
		} else {
			// WeChat is checked on the UI thread before any order is created, so a missing or
			// outdated app never creates a server order.
			if (payType == onPayType.WX) {
				if (!new GWxpay(this).isWXAppInstalled()) {
					Message msg = new Message();
					msg.what = GyyxConfig.CREATE_ORDER_FAIL_WX;
					msg.obj = RHelper.getStringResNameByName(this, "gy_noinstall_wx");
					handler.sendMessage(msg);
					return;
				}
				if (!new GWxpay(this).isWXAppSupportAPI()) {
					Message msg = new Message();
					msg.what = GyyxConfig.CREATE_ORDER_FAIL_WX;
					msg.obj = RHelper.getStringResNameByName(this, "gy_nosupport_wx");
					handler.sendMessage(msg);
					return;
				}
			}
			// Disables the back and recharge controls until the handler calls stopLoading or the
			// activity finishes.
			loading();
			new Thread() {
				public void run() {
					getOrderInfo(payType);
				}
			}.start();
		}
	}

	/**
	 * Called statically with the WeChat result code. 0 completes using the GWxpay statics set in
	 * getOrderInfo, where rmb "37.02" is parsed to 37.02; any other code cancels.
	 */
	public static void getWXListener(int reCode) {
		switch (reCode) {
			case 0:
				Bundle value = new Bundle();
				value.putDouble("RmbYuan", Double.parseDouble(GWxpay.rmb));
				value.putString("GameOrderNo", GWxpay.GameOrderNo);
				value.putString("GyyxOrderNo", GWxpay.GameOrderNo);
				listener.onComplete(value);
				break;
			default:
				listener.onCancel();
				break;
		}
	}

	void handleCreateOrderSuccess(Activity activity, Message msg, GyyxListener listener, int orientation) {

	}

	/**
	 * Each channel pairs the URL path segment used for createorder and signing with the handler
	 * code posted on success; the declaration order sets the ordinals the handler dispatches on.
	 */
	private enum onPayType {
		AliPay("alipaydirect", GyyxConfig.CREATE_ORDER_SUCCESS), WX("WeiXinDirect", GyyxConfig.CREATE_WXORDER_SUCCESS), CFT("TenPaydirect", GyyxConfig.CREATE_CFTORDER_SUCCESS), LL("LianLianPayDirect", GyyxConfig.CREATE_LLORDER_SUCCESS), YL("UnionPayDirect", GyyxConfig.CREATE_YLORDER_SUCCESS), BFB(
				"BaiFuDirect", GyyxConfig.CREATE_BFBORDER_SUCCESS);
		private String urlType;
		private int successHandlerCode;

		private onPayType(String urlType, int successHandlerCode) {
			this.urlType = urlType;
			this.successHandlerCode = successHandlerCode;
		}

		public String getUrlType() {
			return this.urlType;
		}

		public int getSuccessCode() {
			return this.successHandlerCode;
		}
	}

	/**
	 * The price is cut to two decimals, not rounded: 12.349 becomes 12.34, and with count 3 the
	 * total is about 37.02. Price must be in (0, 10000], count in [1, 100] and the total at most
	 * 999999.99, so price 10000 with count 100 is rejected. A rejection reports error_amount,
	 * finishes and returns 0.
	 */
	private double totalAmount(Intent intent) {
		double price = new BigDecimal(String.valueOf(intent.getDoubleExtra("price", 0))).setScale(2, BigDecimal.ROUND_DOWN).doubleValue();
		int count = intent.getIntExtra("count", 0);
		double amount = price * count;
		if (price <= 0 || price > 10000 || count <= 0 || count > 100 || 999999.99 < amount) {
			listener.onError(new GyyxError("error_amount"));
			Toast.makeText(this, RHelper.getStringResNameByName(this, "error_ammount"), Toast.LENGTH_LONG).show();
			finish();
			return 0;
		}
		return amount;
	}

	private void stopLoading() {
		pbLoading.setVisibility(View.GONE);
		tvBack.setEnabled(true);
		tvRecharge.setEnabled(true);
		tvRefresh.setEnabled(true);
	}

	/**
	 * Leaves the refresh view enabled; stopLoading re-enables all three views.
	 */
	private void loading() {
		pbLoading.setVisibility(View.VISIBLE);
		tvBack.setEnabled(false);
		tvRecharge.setEnabled(false);
	}

	@Override
	void setContentView() {
		setContentView(RHelper.getLayoutResIDByName(this, "gy_activity_recharge"));
	}
}
