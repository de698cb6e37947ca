/*
 * Drives a password-recovery flow built from a chain of Android dialogs, each stored in the shared
 * static dialog field until the next screen replaces it. findPwd shows the account screen and can
 * branch to findPwdOther or to findPwd2 (account plus recovery code); its verify button runs
 * getIsGoOnFindPwd on a worker thread, which requests an SMS and reports back through the caller's
 * Handler. verifyIdentity shows the SMS-code and new-password screen, keeps the entered account in
 * AllAccount and drives a 60-second resend countdown on handlerFindPwd. Each network call builds a
 * parameter map, signs it with MD5, posts it and returns the outcome as a Handler message; the
 * handle* methods take such messages and show toasts or move to the next screen.
 */
package cn.mividor.mobile.module;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.mividor.mobile.GyyxListener;
import cn.mividor.mobile.GyyxMobile;
import cn.mividor.mobile.utils.Aes;
import cn.mividor.mobile.utils.Base64;
import cn.mividor.mobile.utils.DeviceInfo;
import cn.mividor.mobile.utils.MD5;
import cn.mividor.mobile.utils.NetHelper;
import cn.mividor.mobile.utils.RHelper;
import cn.mividor.mobile.utils.RestResult;
import cn.mividor.mobile.utils.UrlHelper;
import cn.mividor.mobile.utils.Util;
import cn.mividor.mobile.view.GyRegisterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GPassWord {
	/**
	 * Static and shared, it holds whichever screen was shown last; the click listeners read it
	 * when they are clicked, not when they are created, so they act on the current dialog.
	 */
	public static Dialog dialog;
	private Button btnSendSms;
	/**
	 * Holds the account typed on the first screen. verifyIdentity clears it and adds exactly one
	 * entry, which OnSendSms and verifyfindPwd read with get(0), so those calls must come after
	 * verifyIdentity.
	 */
	private List<String> AllAccount = new ArrayList<String>();
	public static MD5 md5 = new MD5();
	private String clientId;
	private String clientKey;
	private String extendId;
	/**
	 * Set only by findPwd; getIsGoOnFindPwd and OnSendSms use it to look up error strings, so
	 * findPwd must have run first.
	 */
	public static Activity activity;
	private static final String DISPLAY_STRING = "mobile";
	private static final String RESPONSE_TYPE = "code";
	private static final String REDIRECT_URI = "gyconnect://success";
	public List<Bitmap> bitmap = new ArrayList<Bitmap>();
	public List<String> bitCookie = new ArrayList<String>();
	 /**
	  * Seconds left before the resend button is re-enabled; reset to 60 before each countdown
	  * starts.
	  */
	 private int countdown = 60;
	 private String scopes = "userinfo.basic";

	public GPassWord(String cid ,String ckey,String eid) {
		this.clientId = cid;
		this.clientKey = ckey;
		this.extendId = eid;
	}
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that creates this
	 * object, and the countdown changes the button from that thread, so GPassWord has to be
	 * constructed on the UI thread.
	 */
	private Handler handlerFindPwd = new Handler(){
		
	};

	/**
	 * Each tick shows the current count, then decrements and reposts itself one second later.
	 * Starting at 60, the ticks show 60, 59 ... 1. The 61st tick, about 60 s in, writes 0 and
	 * decrements to -1; it then restores the button's label, drawable and padding instead of
	 * reposting.
	 */
	private Runnable countDownRunable = new Runnable() {
		@Override
		public void run() {
			btnSendSms.setText(countdown +"秒后重新获取");
			countdown--;
			if(countdown<0)
			{
				//计时器设置
				btnSendSms.setText(RHelper.getStringResNameByName(GyyxMobile.activity, "gy_send_sms"));
				btnSendSms.setEnabled(true);
				btnSendSms.setBackgroundResource(RHelper.getDrawableResIDByName(GyyxMobile.activity, "find_password_btn_icon"));
				// Padding is set again after the background change, because a new background
				// drawable can replace the view's padding.
				btnSendSms.setPadding(Util.dip2px(GyyxMobile.activity, 4), Util.dip2px(GyyxMobile.activity, 10), Util.dip2px(GyyxMobile.activity, 4), Util.dip2px(GyyxMobile.activity, 10));
				// Removes any other pending tick, so no second chain keeps decrementing countdown.
				handlerFindPwd.removeCallbacks(countDownRunable);
			}
			else
			{
				handlerFindPwd.postDelayed(this, 1000);
			}
		}
	};
	

	/**
	 * 找回密码成功响应
	 * 
	 * @param activity
	 * @param msg
	 * @param handler 
	 */
	public void handleFindPwdSuccess(Activity activity, Message msg, int orientation, GyyxListener listener, Handler handler) {

		// Only a description equal to "success", ignoring case, moves on; any other value does
		// nothing. A missing key or a msg.obj that is not JSON lands in the catch and shows the
		// data-format error.
		try {
			JSONObject obj = (JSONObject) msg.obj;
			String description = obj.getString("description");
			if (description.equalsIgnoreCase("success")) {
				Toast.makeText(activity, "找回密码成功，请登录", Toast.LENGTH_LONG).show();
				GLogin gLogin = new GLogin(clientId ,clientKey ,extendId );
				dialog.setContentView(RHelper.getLayoutResIDByName(activity, "gy_activity_verifyfindpwd"));
				// Closes the recovery dialog and opens the account screen through a new GLogin
				// built with the same client credentials.
				dialog.dismiss();
				gLogin.showAccountActivity(activity, orientation, listener, handler);
			}
		} catch (Exception e) {
			Toast.makeText(activity, RHelper.getStringResNameByName(activity, "error_data_format"), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * 找回密码失败响应
	 * 
	 * @param activity
	 * @param msg
	 * @param handler 
	 */
	public void handleFindPwdFail(Activity activity, Message msg, int orientation, GyyxListener listener, Handler handler) {
		try {
			JSONObject json = (JSONObject) msg.obj;
			// The server decides whether its description may be shown: only an isshow equal to the
			// string "true" displays it; otherwise a generic "password recovery failed" toast
			// appears.
			if ("true".equals(json.getString("isshow"))) {
				Toast.makeText(activity, json.getString("description"), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity, "找回密码失败", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Toast.makeText(activity, RHelper.getStringResNameByName(activity, "error_data_format"), Toast.LENGTH_LONG)
					.show();
		}

	}

	/**
	 * 重发短信成功
	 * 
	 * @param activity
	 * @param msg
	 * @param handler 
	 */
	public void handleSendSmsSuccess(Activity activity, Message msg, Handler handler) {
		try {
			JSONObject obj = (JSONObject) msg.obj;
			// Any non-null JSON body is treated as a successful resend.
			if (obj != null) {
				Toast.makeText(activity, "重发短信成功", Toast.LENGTH_LONG).show();
				// Disables and greys the button, then restarts the countdown from 60; the grey
				// colour stays until the countdown's last tick restores the drawable.
				btnSendSms.setEnabled(false);
				btnSendSms.setBackgroundColor(Color.rgb(0xbb, 0xbb, 0xbb));
				btnSendSms.setPadding(Util.dip2px(GyyxMobile.activity, 4), Util.dip2px(GyyxMobile.activity, 10), Util.dip2px(GyyxMobile.activity, 4), Util.dip2px(GyyxMobile.activity, 10));
				countdown = 60;
				handlerFindPwd.post(countDownRunable);
			} else {
				Toast.makeText(activity, "重发短信失败", Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {
			Toast.makeText(activity, RHelper.getStringResNameByName(activity, "error_data_format"), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * 找回密码
	 * 
	 * @param activity
	 * @param orientation
	 * @param listener
	 * @param handler 
	 */

	public void findPwd(Activity activity, int orientation, GyyxListener listener, Handler handler) {
		// Stores the activity in the static field that the worker-thread methods use for resource
		// strings.
		GPassWord.activity = activity;
		// 初始化Dialog，设置style
		dialog = new Dialog(activity, RHelper.getStyleResIDByName(activity, "gyyx_dialog_white"));
		dialog.setContentView(RHelper.getLayoutResIDByName(activity, "gy_activity_findpwd"));

		// 验证身份按钮
		Button btnVerify = (Button) dialog.findViewById(RHelper.getIdResIDByName(activity, "gy_find_pwd"));
		TextView textViewBack = (TextView) dialog.findViewById(RHelper.getIdResIDByName(activity, "tv_back_title"));
		LinearLayout rlFindPwd = (LinearLayout) dialog.findViewById(RHelper.getIdResIDByName(activity, "rl_findpwd"));
		final ProgressBar pbLoading = (ProgressBar) dialog.findViewById(RHelper.getIdResIDByName(activity, "pb_loading"));

		pbLoading.setVisibility(View.GONE);
		// Tapping the form background hides the soft keyboard.
		rlFindPwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
		// Back leaves recovery entirely and reopens the account screen through GLogin.
		textViewBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				GLogin gLogin = new GLogin(clientId ,clientKey ,extendId );
				gLogin.showAccountActivity(activity, orientation, listener, handler);
			}
		});

		btnVerify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// getIsGoOnFindPwd blocks on the network, so it runs on a new thread. The spinner
				// is hidden by a Runnable posted to the same handler after the request returns.
				pbLoading.setVisibility(View.VISIBLE);
				new Thread() {
					@Override
					public void run() {
						getIsGoOnFindPwd(dialog,handler);
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								pbLoading.setVisibility(View.GONE);
							}
						});
					}
				}.start();
			}
		});

		dialog.findViewById(RHelper.getIdResIDByName(activity, "tv_findword_other")).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
						findPwdOther(activity, orientation, listener, handler);
					}
				});

		dialog.findViewById(RHelper.getIdResIDByName(activity, "tv_findword")).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
						findPwd2(activity, orientation, listener, handler);
					}
				});

		// The height value 370 and the width value 20 * 23 = 460 both pass through Util.getInt
		// before they are applied to the window.
		final Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		int x = 20;
		lp.height = Util.getInt(activity, 370); // 高度
		lp.width = Util.getInt(activity, x * 23); // 宽度
		dialogWindow.setAttributes(lp);

		// The back key may close the dialog, but a tap outside it may not.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * 找回密码的其它方式
	 * 
	 * @param activity
	 * @param orientation
	 * @param listener
	 * @param handler 
	 */
	public void findPwdOther(Activity activity, int orientation, GyyxListener listener, Handler handler) {
		// Shows an informational screen with only a back link, which rebuilds the first screen
		// through findPwd.
		dialog = new Dialog(activity, RHelper.getStyleResIDByName(activity, "gyyx_dialog_white"));
		dialog.setContentView(RHelper.getLayoutResIDByName(activity, "gy_dialog_findpwd_other"));

		TextView textViewBack = (TextView) dialog.findViewById(RHelper.getIdResIDByName(activity, "tv_back_title"));

		// 回到找回密码界面
		textViewBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				findPwd(activity, orientation, listener, handler);
			}
		});

		final Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		int x = 20;
		lp.height = Util.getInt(activity, 370); // 高度
		lp.width = Util.getInt(activity, x * 23); // 宽度
		dialogWindow.setAttributes(lp);

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * 找回密码的第二种方式
	 * 
	 * @param activity
	 * @param orientation
	 * @param listener
	 * @param handler 
	 */
	public void findPwd2(final Activity activity, final int orientation, final GyyxListener listener, final Handler handler) {

		// Second route: the user enters an account and a recovery code instead of receiving an
		// SMS.
		dialog = new Dialog(activity, RHelper.getStyleResIDByName(activity, "gyyx_dialog_white"));
		dialog.setContentView(RHelper.getLayoutResIDByName(activity, "gy_activity_findpwd2"));

		final EditText account = (EditText) dialog.findViewById(RHelper.getIdResIDByName(activity, "gy_account"));
		final EditText password = (EditText) dialog.findViewById(RHelper.getIdResIDByName(activity, "gy_pwd"));
		Button btnVerify = (Button) dialog.findViewById(RHelper.getIdResIDByName(activity, "gy_find_pwd"));
		RelativeLayout rlFindCode = (RelativeLayout) dialog.findViewById(RHelper.getIdResIDByName(activity, "rl_findcode_post"));
		TextView textViewBack = (TextView) dialog.findViewById(RHelper.getIdResIDByName(activity, "tv_back_title"));
		final ProgressBar pbLoading = (ProgressBar) dialog.findViewById(RHelper.getIdResIDByName(activity, "pb_loading"));
		pbLoading.setVisibility(View.GONE);
		

		rlFindCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
		textViewBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				findPwd(activity, orientation, listener, handler);
			}
		});

		btnVerify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pbLoading.setVisibility(View.VISIBLE);
				String accountStr = account.getText().toString();
				String passwordStr = password.getText().toString();
				// Both fields are checked on the UI thread before any request is made. An empty
				// value hides the spinner again and shows a toast (empty username, or empty
				// recovery code).
				if (Util.isEmpty(accountStr)) {
					Toast.makeText(activity, "用户名不能为空", Toast.LENGTH_SHORT).show();
					pbLoading.setVisibility(View.GONE);
				} else if (Util.isEmpty(passwordStr)) {
					pbLoading.setVisibility(View.GONE);
					Toast.makeText(activity, "找回码不能为空", Toast.LENGTH_SHORT).show();
				} else {

					// getFindPassWord2 blocks, so it runs on a worker thread. Its result is null
					// on any exception and is handled back on the handler's thread.
					new Thread() {
						public void run() {
							Log.i("----->", "点击了");
							final RestResult restResult = getFindPassWord2(activity, account.getText().toString(), password.getText()
									.toString());
							handler.post(new Runnable() {
								@Override
								public void run() {
									// A 200 response carries an access_token; a null result or any
									// other status takes the error branch.
									if (restResult != null && restResult.getStatusCode() == 200) {
										try {
											String token = new JSONObject(restResult.getContent()).getString("access_token");

											// 构建GAuth对象，传递给“设置密码”界面
											GAuth gAuth = new GAuth(activity);
											gAuth.setClientId(clientId);
											gAuth.setClientKey(clientKey);
											gAuth.setExtendId(extendId);
											gAuth.setUrlType(9);
											gAuth.setOrientation(orientation);
											gAuth.setToken(token);
											try {
												// The token is encrypted with AES under clientKey,
												// Base64-encoded and stored as "token" in the
												// private "TokenPref" preferences. Any failure here
												// is swallowed, so the next screen still opens.
												SharedPreferences settings = activity.getSharedPreferences(
														"TokenPref", Context.MODE_PRIVATE);
												SharedPreferences.Editor editor = settings.edit();
												editor.putString("token",
														Base64.encode(Aes.encrypt(token.getBytes("UTF-8"), clientKey)));
												editor.commit();
											} catch (Exception e) {

											}
											Intent intent = new Intent(activity, GyRegisterActivity.class);
											intent.putExtra("gauth", gAuth);
											activity.startActivity(intent);

											// Runs only after startActivity. If access_token is
											// missing, the JSONException skips both steps and this
											// dialog stays open.
											dialog.dismiss();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									} else {
										// The error_description from the body is sent as message
										// 67 to the caller's handler. It is null when there is no
										// result or the body is not JSON.
										String error = null;
										if (restResult != null) {
											try {
												error = new JSONObject(restResult.getContent()).getString("error_description");
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										handler.obtainMessage(67, error).sendToTarget();
									}
									// Hides the spinner on both branches.
									pbLoading.setVisibility(View.GONE);
								}
							});

						}
					}.start();
				}
			}
		});
		final Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		int x = 20;
		lp.height = Util.getInt(activity, 370); // 高度
		lp.width = Util.getInt(activity, x * 23); // 宽度
		dialogWindow.setAttributes(lp);

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * 在找回密码界面，点击验证身份按钮时的操作
	 * 
	 * @param dialog
	 * @param handler 
	 */
	public void getIsGoOnFindPwd(Dialog dialog,  Handler handler) {
		// Called on a worker thread by findPwd's verify button. Each outcome goes to the handler
		// as GET_AUTH_PHONE_FINDPWD with the JSON body, or as GET_AUTH_PHONE_FAILED_FINDPWD with a
		// text.
		try {
			EditText editAccount = (EditText) dialog.findViewById(RHelper.getIdResIDByName(GyyxMobile.activity,
					"gy_account"));
			// An account made only of whitespace counts as empty, and no request is sent.
			if (editAccount.getText().toString().trim().equals("")) {
				Message message = handler.obtainMessage(GyyxConfig.GET_AUTH_PHONE_FAILED_FINDPWD, "帐号信息不能为空");
				handler.sendMessage(message);
			} else {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("account", editAccount.getText().toString());
				param.put("sourceType", "FindPassword");
				param.put("clientId", clientId);
				// Unix time in seconds; for example, 1234567890123 ms becomes "1234567890".
				param.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
				// The signature covers only the entries added so far. sign_type is added
				// afterwards and is not part of the signed string, so any new parameter must be
				// put before this line to be signed.
				param.put("sign", MD5.sign("/sending/?" + UrlHelper.signString(param), clientKey, "UTF-8"));
				param.put("sign_type",GyyxConfig.SIGN_TYPE);
				RestResult restResult = NetHelper.gyyxApiRequest("POST", "http://sms-api.example/sending/",
						UrlHelper.encodeQueryString(param));

				// Null content is treated as a failed request.
				if (restResult.getContent() == null) {
					Message message = handler.obtainMessage(GyyxConfig.GET_AUTH_PHONE_FAILED_FINDPWD,
							RHelper.getStringResNameByName(activity, "error_request"));
					handler.sendMessage(message);
				} else {
					JSONObject json = new JSONObject(restResult.getContent());
					// The SMS endpoint reports success with status 202. For any other status, the
					// server's "Message" field is passed on in lower case. A body without that
					// field throws, and the catch sends the text "error_data_format".
					if (restResult.getStatusCode() == 202) {
						Message message = handler.obtainMessage(GyyxConfig.GET_AUTH_PHONE_FINDPWD, json);
						handler.sendMessage(message);
					} else {
						Message message = handler.obtainMessage(GyyxConfig.GET_AUTH_PHONE_FAILED_FINDPWD, json.getString("Message")
								.toLowerCase());
						handler.sendMessage(message);
					}
				}
			}
		} catch (Exception e) {
			Message message = handler.obtainMessage(GyyxConfig.GET_AUTH_PHONE_FAILED_FINDPWD, "error_data_format");
			handler.sendMessage(message);
		}
	}

	/**
	 * 点击重发短信按钮后的操作
	 * 
	 * @param dialog
	 * @param handler 
	 */
	public void OnSendSms(Dialog dialog,  Handler handler) {
		// Sends the same request as getIsGoOnFindPwd, but for the account saved by verifyIdentity.
		// Results go out as ON_SEND_PWD_SUCCESS with the JSON or ON_SEND_PWD_FAIL with a text.
		try {
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("account", AllAccount.get(0));
			param.put("sourceType", "FindPassword");
			param.put("clientId", clientId);
			param.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			param.put("sign", MD5.sign("/sending/?" + UrlHelper.signString(param), clientKey, "UTF-8"));
			param.put("sign_type",GyyxConfig.SIGN_TYPE);
			RestResult restResult = NetHelper.gyyxApiRequest("POST", "http://sms-api.example/sending/",
					UrlHelper.encodeQueryString(param));

			if (restResult.getContent() == null) {
				Message message = handler.obtainMessage(GyyxConfig.ON_SEND_PWD_FAIL, "error_request");
				handler.sendMessage(message);
			} else {
				JSONObject json = new JSONObject(restResult.getContent());

				if (restResult.getStatusCode() == 202) {
					Message message = handler.obtainMessage(GyyxConfig.ON_SEND_PWD_SUCCESS, json);
					handler.sendMessage(message);
				} else {
					Message message = handler.obtainMessage(GyyxConfig.ON_SEND_PWD_FAIL, json.getString("Message")
							.toLowerCase());
					handler.sendMessage(message);
				}
			}
		} catch (JSONException e) {
			Message message = handler.obtainMessage(GyyxConfig.ON_SEND_PWD_FAIL,
					RHelper.getStringResNameByName(activity, "error_data_format"));
			handler.sendMessage(message);
		}
	}

	/**
	 * 验证身份界面
	 * 
	 * @param activity
	 * @param orientation
	 * @param listener
	 * @param handler 
	 */
	public void verifyIdentity(final Activity activity, final int orientation, final GyyxListener listener, final Handler handler) {
		// Reads the account from the dialog that is still current. This must be called while
		// findPwd's dialog is the shared one, before it is replaced below.
		final EditText editAccount = (EditText) dialog.findViewById(RHelper.getIdResIDByName(activity, "gy_account"));
		if (AllAccount != null) {
			AllAccount.clear();
		}
		// Leaves exactly one entry: the account that was typed.
		AllAccount.add(editAccount.getText().toString());
		dialog.dismiss();
		dialog = new Dialog(activity, RHelper.getStyleResIDByName(activity, "gyyx_dialog_white"));
		dialog.setContentView(RHelper.getLayoutResIDByName(activity, "gy_activity_verifyfindpwd"));

		// 发送短信按钮
		btnSendSms = (Button) dialog.findViewById(RHelper.getIdResIDByName(activity, "gy_btn_sms"));
		// 显示密码按钮
		final Button btnDisplayPwd = (Button) dialog.findViewById(RHelper.getIdResIDByName(activity, "gy_btn_pwd"));
		// 确定按钮
		Button btnVerify = (Button) dialog.findViewById(RHelper.getIdResIDByName(activity, "gy_btn_verify"));
		RelativeLayout rlVerifyPwd = (RelativeLayout) dialog.findViewById(RHelper.getIdResIDByName(activity,
				"rl_verifyfindpwd"));

		final EditText editPassword = (EditText) dialog.findViewById(RHelper.getIdResIDByName(activity, "gy_pwd"));
		final EditText editVerify = (EditText) dialog.findViewById(RHelper.getIdResIDByName(activity, "gy_sms"));

		TextView textViewBack = (TextView) dialog.findViewById(RHelper.getIdResIDByName(activity, "tv_back_title"));

		final ProgressBar pbLoading = (ProgressBar) dialog.findViewById(RHelper.getIdResIDByName(activity, "pb_loading"));
		
		//设置短信验证码按钮倒计时
		btnSendSms.setEnabled(false);
		btnSendSms.setBackgroundColor(Color.rgb(0xbb, 0xbb, 0xbb));
		countdown = 60;
		handlerFindPwd.removeCallbacks(countDownRunable);
		handlerFindPwd.post(countDownRunable);
		pbLoading.setVisibility(View.GONE);
		

		rlVerifyPwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});

		// Back restores the resend button and stops the countdown before rebuilding the first
		// screen, so no ticks keep running after this screen is left.
		textViewBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnSendSms.setText(RHelper.getStringResNameByName(GyyxMobile.activity, "gy_send_sms"));
				btnSendSms.setEnabled(true);
				btnSendSms.setBackgroundResource(RHelper.getDrawableResIDByName(GyyxMobile.activity, "find_password_btn_icon"));
				btnSendSms.setPadding(Util.dip2px(GyyxMobile.activity, 4), Util.dip2px(GyyxMobile.activity, 10), Util.dip2px(GyyxMobile.activity, 4), Util.dip2px(GyyxMobile.activity, 10));
				countdown = 60;
				handlerFindPwd.removeCallbacks(countDownRunable);
				dialog.dismiss();
				findPwd(activity, orientation, listener, handler);
			}
		});

		// Runs OnSendSms on a worker thread. The button is disabled again by handleSendSmsSuccess,
		// not here.
		btnSendSms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pbLoading.setVisibility(View.VISIBLE);
				new Thread() {
					@Override
					public void run() {
						OnSendSms(dialog,  handler);
						handler.post(new Runnable() {
							@Override
							public void run() {
								pbLoading.setVisibility(View.GONE);
							}
						});
					}
				}.start();
			}
		});

		
		// The toggle depends on the button's current label. "显示密码" (show password) switches the
		// field to plain text and relabels the button to hide; any other label masks the field
		// again.
		btnDisplayPwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (btnDisplayPwd.getText().toString().equalsIgnoreCase("显示密码")) {
					editPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());// 设置可见
					btnDisplayPwd.setText("隐藏密码");
				} else {
					editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());// 设置隐藏
					btnDisplayPwd.setText("显示密码");
				}
			}
		});

		// Sends the account saved in AllAccount, not a field on this screen, together with the new
		// password and the SMS code. FINDPWD_SUCCESS is the message code used on a 200 response.
		btnVerify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pbLoading.setVisibility(View.VISIBLE);
				new Thread() {
					@Override
					public void run() {
						verifyfindPwd(GyyxConfig.FINDPWD_SUCCESS, AllAccount.get(0), editPassword.getText().toString(),
								editVerify.getText().toString(), handler);
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								pbLoading.setVisibility(View.GONE);
							}
						});
					}
				}.start();
			}
		});

		final Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		int x = 20;
		// Here the height value is 20 * 16 = 320 before Util.getInt, shorter than the 370 used on
		// the other screens.
		lp.height = Util.getInt(activity, x * 16); // 高度
		lp.width = Util.getInt(activity, x * 23); // 宽度
		dialogWindow.setAttributes(lp);

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * 找回密码请求
	 * 
	 * @param completeCode
	 * @param account
	 * @param password
	 * @param verifyCode
	 * @param handler 
	 */
	public void verifyfindPwd(int completeCode, String account, String password, String verifyCode, Handler handler) {

		try {
			HashMap<String, String> queryString = new HashMap<String, String>();
			// The MD5 helper's digest of the password is sent, not the raw text.
			String pwdMd5 = MD5.getDigest(password).toString();
			queryString.put("scope", scopes);
			queryString.put("response_type", RESPONSE_TYPE);
			queryString.put("redirect_uri", REDIRECT_URI);
			queryString.put("display", DISPLAY_STRING);
			queryString.put("client_id", clientId);
			// platform_id is sent as an empty value.
			queryString.put("platform_id", "");
			queryString.put("i", extendId);
			queryString.put("md5_extend_id", GyyxMobile.md5_extend_id);
			queryString.put("account", account);
			queryString.put("verify_code", verifyCode);
			queryString.put("password", pwdMd5);
			queryString.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			// The path in the signed string is the same as the endpoint path posted to below.
			queryString.put("sign",
					MD5.sign("/oauth2/PwdForSDK/FindPwd/?" + UrlHelper.signString(queryString), clientKey, "UTF-8"));
			queryString.put("sign_type",GyyxConfig.SIGN_TYPE);
			RestResult restResult = NetHelper.gyyxHttpsApiRequest("POST", "https://ssl-auth.example/oauth2/PwdForSDK/FindPwd/",
					UrlHelper.encodeQueryString(queryString));
			// No content, or JSON that cannot be parsed, sends FINDPWD_ERROR with a null object. A
			// 200 status sends completeCode with the JSON, and any other status sends
			// FINDPWD_FAILD with the JSON; handleFindPwdFail reads isshow and description from
			// that kind of object.
			if (restResult.getContent() == null) {
				Message message = handler.obtainMessage(GyyxConfig.FINDPWD_ERROR, null);
				handler.sendMessage(message);
			} else {
				JSONObject json = new JSONObject(restResult.getContent());

				if (restResult.getStatusCode() == 200) {
					Message message = handler.obtainMessage(completeCode, json);
					handler.sendMessage(message);
				} else {
					Message message = handler.obtainMessage(GyyxConfig.FINDPWD_FAILD, json);
					handler.sendMessage(message);
				}
			}
		} catch (JSONException e) {
			Message message = handler.obtainMessage(GyyxConfig.FINDPWD_ERROR, null);
			handler.sendMessage(message);
		}
	}

	/**
	 * 获取找回密码所需信息
	 * 
	 * @param activity
	 * @param account
	 * @param password
	 * @return RestResult
	 */
	private RestResult getFindPassWord2(Activity activity, String account, String password) {
		// Returns null when building or sending the request throws; findPwd2 treats null like a
		// failed response.
		RestResult restResult = null;
		try {
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("grant_type", "device");
			param.put("client_id", clientId);
			// clientKey is sent as client_secret alongside the recovery code. DeviceInfo fills
			// mac_address and imei, while the iOS-only fields stay empty.
			param.put("client_secret", clientKey);
			param.put("scope", "userinfo.basic");
			param.put("i", extendId);
			param.put("md5_extend_id", GyyxMobile.md5_extend_id);
			param.put("auto_account", account);
			param.put("find_code", password);
			param.put("mac_address", DeviceInfo.getMacAddr(activity));
			param.put("imei", DeviceInfo.getImei(activity));
			param.put("ios_id", "");
			param.put("idfv", "");
			param.put("idfa", "");
			param.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			// This endpoint's signature uses a fixed key string instead of clientKey, and its
			// sign_type is the literal "MD5" rather than GyyxConfig.SIGN_TYPE.
			param.put("sign", MD5.sign("/oauth2/v2/token/FindCodeChecker/?" + UrlHelper.signString(param),"YOUR_SIGN_SECRET",  "UTF-8"));
			param.put("sign_type", "MD5");
			restResult = NetHelper.gyyxHttpsApiRequest("POST", "https://ssl-auth.example/oauth2/v2/token/FindCodeChecker/", UrlHelper.encodeQueryString(param));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return restResult;
	}

}
