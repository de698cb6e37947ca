/*
 * First step of phone binding: the user enters a phone number, which is checked locally and then
 * sent an SMS code on a background thread. Client id, key, token, account mask and orientation
 * come in as intent extras in onCreate, where a GAuth of URL type 7 is built from them. When the
 * handler hears that the code was sent, it opens either the confirm screen or
 * GyAuthCommunityActivity, depending on the "RegEntry" extra. It finishes itself when that child
 * returns result code 0.
 */
package cn.mividor.mobile.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.mividor.mobile.annotate.GySetTitle;
import cn.mividor.mobile.module.GAuth;
import cn.mividor.mobile.module.GAuthPhone;
import cn.mividor.mobile.module.GLogin;
import cn.mividor.mobile.module.GyyxConfig;
import cn.mividor.mobile.utils.RHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类为绑定手机第一步 输入手机号并发送验证码
 */
@GySetTitle(textResName = "gy_tv_auth_phone_title")
public class GyAuthPhoneActivity extends GyAbstractBaseActivity {

	private TextView tvAccount;//帐号掩码
	private EditText etPhone;
	private ProgressBar pbLoading;
	/**
	 * Comes from the "RegEntry" extra. A null value or "phone" routes to the confirm screen;
	 * anything else routes to the identity form.
	 */
	private String RegEntry;
	private GAuthPhone gAuthPhone;
	private String account;
	private GAuth gAuth;
	private GLogin gLogin;
	private String token;
	
	public void onNextStep(View view){
		// The empty check runs first, then the format check; only a number that passes both starts
		// a request.
		if(etPhone.getText().toString().equalsIgnoreCase("")){//号码为空
			Toast.makeText(this,RHelper.getStringResNameByName(GyAuthPhoneActivity.this, "gy_phone_empty"), Toast.LENGTH_LONG).show();
		}else if(!isCellphone(etPhone.getText().toString())){//号码格式有误
			Toast.makeText(this,
			RHelper.getStringResNameByName(GyAuthPhoneActivity.this, "gy_phone_error"), Toast.LENGTH_LONG).show();
		}else{
			// Either SMS result message hides this again.
			pbLoading.setVisibility(View.VISIBLE);
			new Thread() {

				@Override
				public void run() {
					gAuthPhone.sendSms(GyAuthPhoneActivity.this, etPhone.getText()
							.toString(), token, handler,"AuthPhoneOnPhone");
				}
			}.start();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gAuthPhone = new GAuthPhone(getIntent().getStringExtra("client_id"),
				getIntent().getStringExtra("client_key"),"");
		account=getIntent().getStringExtra("AccountMask");
		gAuth=new GAuth(GyAuthPhoneActivity.this);
		gAuth.setClientId(getIntent().getStringExtra("client_id"));
		gAuth.setClientKey(getIntent().getStringExtra("client_key"));
		gAuth.setToken(getIntent().getStringExtra("token"));
		gAuth.setExtendId("");
		// Type 7 makes GyAuthCommunityActivity show its phone-binding form when this object is
		// passed on.
		gAuth.setUrlType(7);
		gAuth.setOrientation(getIntent().getIntExtra("orientation", Configuration.ORIENTATION_PORTRAIT));
		gLogin=new GLogin(getIntent().getStringExtra("client_id"),getIntent().getStringExtra("client_key"),"");
		tvAccount = (TextView) findViewById(RHelper.getIdResIDByName(GyAuthPhoneActivity.this, "tv_account"));
		etPhone = (EditText) findViewById(RHelper.getIdResIDByName(GyAuthPhoneActivity.this, "et_phone"));
		pbLoading = (ProgressBar) findViewById(RHelper.getIdResIDByName(
				GyAuthPhoneActivity.this, "pb_loading"));
		pbLoading.setVisibility(View.GONE);
		RegEntry=getIntent().getStringExtra("RegEntry");
		tvAccount.setText(account);
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 0 is RESULT_CANCELED, which is also what a child returns if it finishes
		// without setting a result, so that case closes this step too.
		if(resultCode==0){
			finish();
		}
	}
	@Override
	void setContentView() {
		setContentView(RHelper.getLayoutResIDByName(this,
				"gy_activity_auth_phone"));
	}
	
	public void onBack(View sender) {//返回处理
		finish();
	}
	
	private static boolean isCellphone(String str) {   
        // matches() needs the whole string to match, so only 11 digits starting with 1 pass. For
        // example, "13800000000" passes, while "1380000000" (10 digits) and "+8613800000000" fail.
        Pattern pattern = Pattern.compile("1[0-9]{10}");   
        Matcher matcher = pattern.matcher(str);   
        return matcher.matches();
    }
	
	private Handler handler = new Handler() {
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			// Code 12 carries JSON whose "account" field replaces the displayed account.
			case 12:
			 try {
				JSONObject json = (JSONObject) msg.obj;
				tvAccount.setText(json.getString("account"));
			} catch (JSONException e) {
				Toast.makeText(GyAuthPhoneActivity.this,
						RHelper.getStringResNameByName(
								GyAuthPhoneActivity.this, "error_data_format"),
						Toast.LENGTH_LONG).show();
			}
				break;
			case GyyxConfig.SEND_SMS_FAILED: // 短信验证码发送失败
				pbLoading.setVisibility(View.GONE);
				Toast.makeText(GyAuthPhoneActivity.this, (String) msg.obj,
						Toast.LENGTH_LONG).show();
				break;
			case GyyxConfig.SEND_SMS_COMPLETE: // 短信验证码发送成功
				pbLoading.setVisibility(View.GONE);
				Intent intent=new Intent();
				// The account mask is added before the target is chosen, so both branches pass it
				// on.
				intent.putExtra("AccountMask", account);
				int countdown = 60;
				JSONObject json = (JSONObject) msg.obj;
				try {
					// The server's "Countdown" is forwarded only to the confirm screen; without
					// it, 60 is used.
					countdown = json.getInt("Countdown");
				} catch (JSONException e) {
					countdown = 60;
				}
				String phone=etPhone.getText().toString();
				if(RegEntry == null || RegEntry.equals("phone")){
					intent.setClass(GyAuthPhoneActivity.this, GyAuthPhoneConfirmActivity.class);
					intent.putExtra("phone", phone);
					intent.putExtra("client_id",getIntent().getStringExtra("client_id"));
					intent.putExtra("client_key", getIntent().getStringExtra("client_key"));
					intent.putExtra("orientation", getIntent().getIntExtra("orientation", Configuration.ORIENTATION_PORTRAIT));
					intent.putExtra("countdown", countdown);
					// Both branches use request code 0, and onActivityResult looks only at the
					// result code.
					startActivityForResult(intent, 0);
					
				}else{
					intent.putExtra("gauth", gAuth);
					intent.putExtra("phone", phone);
					intent.putExtra("orientation", getIntent().getIntExtra("orientation", Configuration.ORIENTATION_PORTRAIT));
					intent.setClass(GyAuthPhoneActivity.this, GyAuthCommunityActivity.class);
					startActivityForResult(intent, 0);
				}
				break;

			case 13: // 用户错误
				Toast.makeText(GyAuthPhoneActivity.this, 
				RHelper.getStringResNameByName(GyAuthPhoneActivity.this,
								"error_user_error"), Toast.LENGTH_LONG)
				.show();
				break;
				
			}
			super.handleMessage(msg);
		};
	};
}
