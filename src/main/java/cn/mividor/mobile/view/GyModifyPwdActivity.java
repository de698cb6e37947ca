/*
 * Decides which password-change path applies to the signed-in account and offers it through a
 * single button. onCreate reads the parcelable GAuth and fetches basic user info on a background
 * thread. handler sorts the result: a guest gets the register view, an account with AuthInfo gets
 * a second lookup of its masked account and phone followed by the normal view, and other accounts
 * are sent to phone or community authentication. The type field records which view is shown and
 * decides what onClick does: open registration, open phone authentication, or request an SMS code
 * and then open GyModifyPwdPhoneActivity. Failures show a string resource named by the error and
 * close the screen.
 */
package cn.mividor.mobile.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.mividor.mobile.annotate.GySetTitle;
import cn.mividor.mobile.module.GAuth;
import cn.mividor.mobile.module.GAuthPhone;
import cn.mividor.mobile.module.GLogin;
import cn.mividor.mobile.module.GyyxConfig;
import cn.mividor.mobile.utils.NetHelper;
import cn.mividor.mobile.utils.RHelper;
import cn.mividor.mobile.utils.RestResult;

import java.text.MessageFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@GySetTitle(textResName = "gy_tv_set_pwd_title")
public class GyModifyPwdActivity extends GyAbstractBaseActivity
{
	private GAuth gAuth;
	private GLogin gLogin;
	/**
	 * account and phone are assigned only in the GET_AUTH_PHONE_COMPLETE branch.
	 */
	private String account;
	private String phone;

	private RelativeLayout rl_account;
	private RelativeLayout rl_phone;
	private RelativeLayout rl_no_auth;
	private RelativeLayout rl_no_reg;
	private Button btn_kown;
	private TextView tv_account;
	private TextView tv_phone;
	private ProgressBar pb_loading;
	/**
	 * Starts as NORMAL. btn_kown is unclickable during the first load, and each show*View method
	 * sets the real value.
	 */
	private Type type = Type.NORMAL;

	private enum Type
	{
		AUTO, NOTAUTH, NORMAL;
	}

	public void onBack(View v)
	{
		back();
	}
	
	/**
	 * Acts on whichever view is shown. The AUTO and NOTAUTH branches start the next screen and
	 * close this one; NORMAL stays here until the SMS result arrives.
	 */
	public void onClick(View v) 
	{
		Intent intent = new Intent();
		switch (type) 
		{
			case AUTO:
				Log.i("----->", "是游客登录");
				intent.setClass(this, GyRegisterActivity.class) ;
				intent.putExtra("gauth", gAuth);
				startActivity(intent);
				back();
				break ;
				
			case NOTAUTH:
				Log.i("----->", "没有认证");
				intent.setClass(this, GyAuthPhoneActivity.class) ;
				intent.putExtra("client_id", gAuth.getClientId());
				intent.putExtra("client_key", gAuth.getClientKey());
				intent.putExtra("token", gAuth.getToken());
				intent.putExtra("AccountMask", account);
				intent.putExtra("orientation", gAuth.getOrientation());
				startActivity(intent);
				back();
				break ;
				
			case NORMAL:
				startLoading() ;
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// handler is passed in so the SMS outcome arrives as a message; handler
						// covers it with SEND_SMS_COMPLETE and SEND_SMS_FAILED.
						new GAuthPhone(gAuth.getClientId(), gAuth.getClientKey(), gAuth.getExtendId()).sendSms(GyModifyPwdActivity.this,
								account, gAuth.getToken(), handler, "ChangePassword");
					}
				}).start() ;
				break ;
				
			default:
				break;
		}
	}

	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case GyyxConfig.SEND_SMS_COMPLETE:
				{
					// 验证码发送成功
					stopLoading() ;
					JSONObject json = (JSONObject)msg.obj ;
					// Falls back to 60 when Countdown is missing or not an integer;
					// {"Countdown":90} would pass 90 as "time".
					int time = 60 ;
					try 
					{
						time = json.getInt("Countdown") ;
					}
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
					Intent intent = new Intent() ;
					intent.setClass(GyModifyPwdActivity.this, GyModifyPwdPhoneActivity.class) ;
					intent.putExtra("gauth", gAuth);
					intent.putExtra("phone", phone);
					intent.putExtra("account", account);
					intent.putExtra("time", time);
					startActivity(intent);
					finish();
					break;
				}
					
				case GyyxConfig.SEND_SMS_FAILED:
					// fail treats the text as a string resource name, shows it and closes the
					// screen.
					fail(msg.obj.toString());
					break;
					
				case GyyxConfig.USER_INFO_COMPLETE:
					try
					{
						JSONObject json = (JSONObject) msg.obj;
						String tempType = json.getString("Type");
						// "auto" must match exactly, while "findcode" matches in any case.
						if (tempType.equals("auto") || tempType.equalsIgnoreCase("findcode"))
						{
							// 游客登录
							showRegisterView();
						}
						else
						{// 普通用户
							// isNull is true for a missing key as well as for JSON null, so both
							// take the else branch.
							if(!json.isNull("AuthInfo"))
							{
								// 说明有安全认证，开启线程获取个人信息
								new Thread(new Runnable() 
								{
									@Override
									public void run()
									{
										// The completion and not-found codes tell GLogin which
										// messages to post back to handler.
										gLogin.getUserInfoV2(gAuth.getToken(), GyyxConfig.GET_AUTH_PHONE_COMPLETE, GyyxConfig.GET_AUTH_PHONE_NOT_FOUND, null, handler);
									}
								}).start() ;
							}
							else
							{
								String regEntry = json.getString("RegEntry");
								// Only the exact value "phone" goes to phone authentication; any
								// other RegEntry goes to community authentication.
								if(regEntry.equals("phone"))
								{
									// 手机注册
									intent.putExtra("client_id", gAuth.getClientId());
									intent.putExtra("client_key", gAuth.getClientKey());
									intent.putExtra("token", gAuth.getToken());
									intent.putExtra("AccountMask", json.getString("AccountMask"));
									intent.putExtra("RegEntry", regEntry);
									intent.putExtra("orientation", gAuth.getOrientation());
									intent.setClass(GyModifyPwdActivity.this, GyAuthPhoneActivity.class);
									startActivity(intent);
									finish();
								}
								else 
								{
									// 直接跳转到认证页面
									gAuth.setUrlType(6) ;
									intent.putExtra("gauth", gAuth);
									intent.putExtra("AccountMask", json.getString("AccountMask"));
									intent.putExtra("orientation", gAuth.getOrientation());
									intent.setClass(GyModifyPwdActivity.this, GyAuthCommunityActivity.class);
									startActivity(intent);
									finish();
								}
							}
						}
					}
					catch(Exception e)
					{
						Log.e("----->", e.toString()) ;
						fail(msg.obj.toString());
					}
					break;

				case GyyxConfig.USER_INFO_FAILED:
					fail(msg.obj.toString());
					break;
					
				case GyyxConfig.GET_AUTH_PHONE_COMPLETE:
					try
					{
						JSONObject json = (JSONObject)msg.obj ;
						Log.i("----->", "json.toString() is "+json.toString()) ;
						account = json.getString("AccountMask");
						phone = json.getJSONObject("AuthInfo").getString("PhoneNumberMask");
						showNormalView() ;
					}
					catch(Exception e)
					{
						fail("获取用户信息出错");
					}
					break;
					
				case GyyxConfig.GET_AUTH_PHONE_FAILED:
					fail(msg.obj.toString());
					break;
					
				case GyyxConfig.GET_AUTH_PHONE_NOT_FOUND:
					// No authenticated phone: the account is shown with the phone-authentication
					// button.
					showNotAuthView();
					break ;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A repeat count of 0 means a held back key closes the screen once; returning true
		// consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// initView must run first, because initData hides the panels it looks up.
		initView();
		initData();
	}

	private void initView()
	{
		rl_account = (RelativeLayout) findViewById(RHelper.getIdResIDByName(
				this, "rl_account"));
		rl_phone = (RelativeLayout) findViewById(RHelper.getIdResIDByName(this,
				"rl_phone"));
		rl_no_auth = (RelativeLayout) findViewById(RHelper.getIdResIDByName(this,
				"rl_no_auth"));
		rl_no_reg = (RelativeLayout) findViewById(RHelper.getIdResIDByName(this,
				"rl_no_reg"));
		btn_kown = (Button) findViewById(RHelper.getIdResIDByName(this,
				"btn_kown"));
		tv_account = (TextView) findViewById(RHelper.getIdResIDByName(this,
				"tv_account"));
		tv_phone = (TextView) findViewById(RHelper.getIdResIDByName(this,
				"tv_phone"));
		pb_loading = (ProgressBar) findViewById(RHelper.getIdResIDByName(this,
				"pb_loading"));
	}

	private void initData()
	{
		rl_account.setVisibility(View.GONE);
		rl_phone.setVisibility(View.GONE);
		rl_no_auth.setVisibility(View.GONE);
		rl_no_reg.setVisibility(View.GONE);
		pb_loading.setVisibility(View.GONE) ;
		// Stored in the intent field, which is not declared in this class; the phone branch of
		// USER_INFO_COMPLETE later adds its extras to it.
		intent = getIntent() ;
		gAuth = intent.getParcelableExtra("gauth") ;
		// Without a gauth extra no request starts and every panel stays hidden.
		if(gAuth != null)
		{
			gLogin = new GLogin(gAuth.getClientId(), gAuth.getClientKey(), gAuth.getExtendId()) ;
			//开启子线程获取个人信息
			startLoading() ;
			new Thread(new Runnable() 
			{
				@Override
				public void run()
				{
					GetUserInfoV2(gAuth.getToken());
				}
			}).start() ;
		}
	}

	private void back()
	{
		finish() ;
	}
	
	private void startLoading()
	{
		pb_loading.setVisibility(View.VISIBLE);
		// Only btn_kown is blocked; the back control stays usable while loading.
		btn_kown.setClickable(false);
	}
	
	private void stopLoading() 
	{
		pb_loading.setVisibility(View.GONE);
		btn_kown.setClickable(true);
	}
	
	/***************************************************************
	 * 以下为网络请求方法
	 * *************************************************************
	 */
	private void GetUserInfoV2(String accessToken)
	{
		try
		{
			HashMap<String, String> header = new HashMap<String, String>();
			// Builds "Bearer <token>", the OAuth2 bearer form of the Authorization header.
			header.put("Authorization", MessageFormat.format("{0} {1}", "Bearer", accessToken));
			RestResult restResult = NetHelper.gyyxHttpsApiRequest("GET",
					"https://ssl.vendor.example/oauth2/v2/user/basic", "",
					header);
			
			if (restResult.getContent() == null)
			{
				Message message = handler.obtainMessage(GyyxConfig.USER_INFO_FAILED,"error_request");
				handler.sendMessage(message);
			}
			else
			{
				JSONObject json = new JSONObject(restResult.getContent());
				// Only 200 counts as success here; any other status is read as an error body.
				if (restResult.getStatusCode() == 200)
				{
					Message message = handler.obtainMessage(GyyxConfig.USER_INFO_COMPLETE, json);
					handler.sendMessage(message);
				}
				else
				{
					// The error field in lowercase becomes the resource name: "invalid_token"
					// gives "error_invalid_token".
					Message message = handler.obtainMessage(GyyxConfig.USER_INFO_FAILED,"error_" + json.getString("error").toLowerCase());
					handler.sendMessage(message);
				}
			}
		}
		catch (JSONException e)
		{
			// Raised either by a body that is not JSON or by a missing "error" field.
			Message message = handler.obtainMessage(GyyxConfig.USER_INFO_FAILED, "error_data_format");
			handler.sendMessage(message);
		}
	}

	private void fail(String error)
	{
		Toast.makeText(this, RHelper.getStringResNameByName(this, error), Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Guests cannot change a password, so the button turns into an account-registration prompt.
	 */
	private void showRegisterView()
	{
		stopLoading() ;
		type = Type.AUTO;
		rl_account.setVisibility(View.GONE);
		rl_phone.setVisibility(View.GONE);
		rl_no_auth.setVisibility(View.GONE);
		rl_no_reg.setVisibility(View.VISIBLE);
		btn_kown.setBackgroundResource(RHelper.getDrawableResIDByName(this,
				"account_register"));
		btn_kown.setText(RHelper.getStringResNameByName(this,
				"gy_btn_account_register"));
	}

	// 未认证的话，隐藏手机
	private void showNotAuthView()
	{
		stopLoading() ;
		type = Type.NOTAUTH;
		rl_phone.setVisibility(View.GONE);
		rl_no_reg.setVisibility(View.GONE);
		rl_account.setVisibility(View.VISIBLE);
		rl_no_auth.setVisibility(View.VISIBLE);
		tv_account.setText(account);
		btn_kown.setBackgroundResource(RHelper.getDrawableResIDByName(this, "identigy"));
		btn_kown.setText(RHelper.getStringResNameByName(this, "gy_tv_auth_phone_title"));
	}

	/**
	 * 普通用户的页面
	 */
	private void showNormalView()
	{
		// The normal view changes the button's background but keeps its current text.
		stopLoading() ;
		type = Type.NORMAL;
		rl_no_auth.setVisibility(View.GONE);
		rl_no_reg.setVisibility(View.GONE);
		rl_account.setVisibility(View.VISIBLE);
		rl_phone.setVisibility(View.VISIBLE);
		btn_kown.setBackgroundResource(RHelper.getDrawableResIDByName(this, "auth_phone_ensure_icon"));
		tv_account.setText(account);
		tv_phone.setText(phone);
	}

	@Override
	void setContentView()
	{
		setContentView(RHelper.getLayoutResIDByName(this,
				"gy_activity_modifypwd"));
	}
}
