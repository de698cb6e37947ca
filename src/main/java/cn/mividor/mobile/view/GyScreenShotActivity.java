/*
 * Shows a freshly generated account name and a random five-digit find code, and registers them
 * with the auth server when the OK button is clicked. The request runs on a worker thread, and its
 * outcome comes back to the main thread as a message on the static mHandler. On success the access
 * token is AES-encrypted with the client key, Base64-encoded and stored in the "TokenPref"
 * preferences. Further threads then fetch the user info, log the registration and build the
 * account bitmap for the floating window. A composite screenshot is saved to the gallery, and the
 * token and pushId are sent to mobileHandler, which must already be set through setMobileHandler.
 */
package cn.mividor.mobile.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.mividor.mobile.GyyxMobile;
import cn.mividor.mobile.module.GAuth;
import cn.mividor.mobile.module.GyyxConfig;
import cn.mividor.mobile.utils.Aes;
import cn.mividor.mobile.utils.AppHelper;
import cn.mividor.mobile.utils.Base64;
import cn.mividor.mobile.utils.BitmapHelper;
import cn.mividor.mobile.utils.DeviceInfo;
import cn.mividor.mobile.utils.MD5;
import cn.mividor.mobile.utils.NetHelper;
import cn.mividor.mobile.utils.RHelper;
import cn.mividor.mobile.utils.RestResult;
import cn.mividor.mobile.utils.StorageUtil;
import cn.mividor.mobile.utils.UrlHelper;
import cn.mividor.mobile.utils.Util;
import cn.mividor.mobile.view.floating.GyyxFloatUserAccount;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机游戏注册后显示游戏账号 并提示截屏保存游戏账号
 */
public class GyScreenShotActivity extends GyAbstractBaseActivity {
	private LinearLayout llScreenShot;
	private TextView tvAccount;
	private ProgressBar progressBar;
	/**
	 * Static, so the setters and the back-key path share it with other code; worker threads post
	 * results and UI work through it to the main thread.
	 */
	private static Handler mHandler;
	private GAuth mGauth;
	private EditText evFindcode;
	/**
	 * Message sent through mHandler when the user backs out; set by setMessage, and while it is
	 * null nothing is sent.
	 */
	private static Message mMsg;
	/**
	 * Receives the LOGIN_GETTOKEN message carrying token, pushId and register type once
	 * registration succeeds.
	 */
	private static Handler mobileHandler;
	/**
	 * Account bitmap shown in the floating window on back press, then cleared to null.
	 */
	private static Bitmap userAccountPng;
	// 注册失败
	private final static int REGISTER_FAIL = 1;
	// 注册成功
	private final static int REGISTER_SUCCESS = 2;
	private static final int REGISTER_EXCEPTION = 3;
	private static final int USINFO_RESULT_EXCEPTION = 4;
	private static final int USER_INFO_SUCCESS = 5;
	private static final int USER_INFO_FAIL = 6;
	private static final int USER_ACCOUNT_PNG_SUCCESS = 7;
	private float mScaledDensity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGauth = getIntent().getParcelableExtra("gauth");
		initView();
		// Created after initView, so the handler is bound to the main thread; any handler
		// installed earlier through setHandler is replaced here.
		mHandler = new MyHandler();
	}

	/**
	 * Only the three register outcomes are dispatched; any other what value is ignored.
	 */
	class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REGISTER_FAIL:
				registerFailCallback((String) msg.obj);
				break;
			case REGISTER_SUCCESS:
				registerSuccessCallback((String) msg.obj);
				break;
			case REGISTER_EXCEPTION:
				progressBar.setVisibility(View.INVISIBLE);
				Toast.makeText(GyScreenShotActivity.this, "注册过程发生异常，请重试", Toast.LENGTH_LONG).show();
				break;
			}
		}
	}
	private void initView() {
		llScreenShot=(LinearLayout) findViewById(RHelper.getIdResIDByName(this, "ll_screen_shot"));
		progressBar = (ProgressBar) findViewById(RHelper.getIdResIDByName(this,
				"pb_screen_shot"));
		tvAccount = (TextView) findViewById(RHelper.getIdResIDByName(this,
				"tv_screen_shot_account"));
		evFindcode = (EditText) findViewById(RHelper.getIdResIDByName(this,
				"et_screen_shot_findcode"));
		// A random UUID without dashes has 32 hex digits; the first 16 are kept and uppercased,
		// e.g. "3F2A9C1B7D4E4A10", where the 13th character is always the version digit 4.
		String accountUUID = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
		SecureRandom rand=new SecureRandom();
		String findCode="";
		// Five draws of 0–9 appended as text, so leading zeros survive, e.g. 0,4,7,1,9 gives
		// "04719".
		for (int i=0;i<5;i++){
			findCode+=rand.nextInt(10);
		}
		tvAccount.setText(accountUUID);
		evFindcode.setText(findCode);
		// Tapping the container closes the soft keyboard opened by the find-code field.
		llScreenShot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
		
	}

	
	/**
	 * Only emptiness and a length of exactly five are checked; the characters themselves may be
	 * non-digits if the user edited the field.
	 */
	public void click(View v){
		String findcode=evFindcode.getText().toString();
		if (TextUtils.isEmpty(findcode)) {
			Toast.makeText(this, "请输入5位数找回码", Toast.LENGTH_SHORT).show();
			return;
		}
		if (findcode.length() != 5) {
			Toast.makeText(this, "请输入5位数找回码", Toast.LENGTH_SHORT).show();
			return;
		}
		progressBar.setVisibility(View.VISIBLE);
		int id = RHelper.getIdResIDByName(this, "btn_ok");
		// The network call must stay off the main thread, so registration runs on a new thread.
		if (v.getId() == id) {
			new Thread() {
				@Override
				public void run() {
					findcodeRegister();
				}
			}.start();
		}
	}
	
	private void findcodeRegister() {
		Map<String,String> urlData = new HashMap<String, String>();
		urlData.put("grant_type", "device");
		urlData.put("client_id", mGauth.getClientId());
		urlData.put("client_secret", mGauth.getClientKey());
		urlData.put("scope", "userinfo.basic");
		urlData.put("i", mGauth.getExtendId());
		urlData.put("md5_extend_id", GyyxMobile.md5_extend_id);
		urlData.put("auto_account", tvAccount.getText().toString());
		urlData.put("find_code", evFindcode.getText().toString());
		urlData.put("mac_address", DeviceInfo.getMacAddr(GyScreenShotActivity.this));
		urlData.put("imei", DeviceInfo.getImei(GyScreenShotActivity.this));
		urlData.put("ios_id", "");
		urlData.put("idfv", "");
		urlData.put("idfa", "");
		urlData.put("timestamp", String.valueOf(System.currentTimeMillis()/1000));
		// The signature covers the API path plus every parameter added so far, so sign and
		// sign_type must be put in only after it is computed.
		urlData.put("sign", MD5.sign("/oauth2/v2/token/FindCodeRegister/?" + UrlHelper.signString(urlData), "YOUR_SIGN_KEY", "UTF-8"));
		urlData.put("sign_type", "MD5");
		RestResult result = NetHelper.gyyxHttpsApiRequest("POST", "https://ssl.sdk-auth.example/oauth2/v2/token/FindCodeRegister/", UrlHelper.encodeQueryString(urlData));
		// A null result, status 0 or a missing body counts as a transport failure; 200 is success,
		// and any other status passes the server body to the failure path.
		if (result == null || result.getStatusCode() == 0 || result.getContent() == null) {
			mHandler.obtainMessage(REGISTER_EXCEPTION, "注册过程发生异常").sendToTarget();
		} else if (result.getStatusCode() == 200) {
			registerSuccess(result.getContent());
		} else {
			registerFail(result.getContent());
		}
	}
	/**
	 * Hands the error body to the main thread, because the toast and progress bar must be touched
	 * there.
	 */
	private void registerFail(String content) {
		mHandler.obtainMessage(REGISTER_FAIL, content).sendToTarget();
		
	}
	/**
	 * Shows the server's error_description; if the body is not JSON or lacks that key, a generic
	 * retry toast appears instead, and either way the spinner is hidden.
	 */
	private void registerFailCallback(String serverResult){
		JSONObject obj;
		try {
			obj = new JSONObject(serverResult);
			String msg = obj.getString("error_description");
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			progressBar.setVisibility(View.INVISIBLE);
		} catch (JSONException e) {
			e.printStackTrace();
			progressBar.setVisibility(View.INVISIBLE);
			Toast.makeText(this, "注册过程发生异常，请重试", Toast.LENGTH_LONG).show();
		}
	}
	private void registerSuccess(String content) {
		mHandler.obtainMessage(REGISTER_SUCCESS, content).sendToTarget();
	}
	/**
	 * Runs on the main thread. If the body lacks a parseable access_token, only the spinner is
	 * hidden and the activity stays open for another try.
	 */
	private void registerSuccessCallback(String serverResult){
		JSONObject obj;
		String token= null;
		try {
			obj = new JSONObject(serverResult);
			token = (String) obj.get("access_token");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (TextUtils.isEmpty(token)) {
			progressBar.setVisibility(View.GONE);
		}else{
			// 取出推送id
			SharedPreferences settings = getSharedPreferences("TokenPref", Context.MODE_PRIVATE);
			// "-1" is returned when no push id has been stored yet.
			final String pushId = settings.getString("pushId", "-1");
			// 加密 并且保存token值
			SharedPreferences.Editor editor = settings.edit();
			try {
				editor.putString("token", Base64.encode(Aes.encrypt(
						token.getBytes("UTF-8"), mGauth.getClientKey())));
				// The token is stored together with the time of this first fast login and a count
				// reset to 1.
				editor.putLong("firstFastLoginTime", System.currentTimeMillis());
				editor.putInt("fastLoginCount", 1);
				editor.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		// 获取UID并记录注册信息
		getUID(token, true);
		// 显示浮窗账号
		final String tokenTemp = token;
		new Thread() {
			public void run() {
				// The bitmap is built off the main thread, and the floating window is shown on the
				// main thread through mHandler only if a bitmap came back.
				final Bitmap userAccountPngTemp = Util.getUserAccountBitmap(tokenTemp, GyScreenShotActivity.this, mGauth.getExtendId());
				mHandler.post(new Runnable() {
					public void run() {
						// 悬浮窗显示游戏账号
						if (null != userAccountPngTemp) {
							 GyyxFloatUserAccount.showUserAccount(GyScreenShotActivity.this, userAccountPngTemp, "注册成功,");
						}
					}
				});
			};
		}.start();
		progressBar.setVisibility(View.INVISIBLE);
		// Runs synchronously on the main thread before finish, while this activity's window can
		// still be captured.
		saveScreenToSd();

		

		// 给游戏保存pushid和Token
		Bundle bundle = new Bundle();
		bundle.putString("token", token);
		bundle.putString("pushId", pushId);
		bundle.putString("register", "fast");
		Message msg = new Message();
		msg.setData(bundle);
		msg.what = GyyxConfig.LOGIN_GETTOKEN;
		// Handing the token to mobileHandler before finish lets the host game complete its login.
		mobileHandler.sendMessage(msg);
		finish();
		}
	}
	
	private void showUserInfoPNG() {
		DisplayMetrics dm = new DisplayMetrics(); 
		Display d = getWindowManager().
		getDefaultDisplay(); 
		int width = d.getWidth();
		DisplayMetrics metric = getResources().getDisplayMetrics();  
        mScaledDensity = metric.scaledDensity; 
		float scaleWidth = (width * 0.8f) / 320;
		float scaleHeight = scaleWidth;
		// 取得想要缩放的matrix参数  
		Matrix matrix = new Matrix();  
		matrix.postScale(scaleWidth, scaleHeight);  
		
		// 得到新的图片    
		Bitmap bitmap = Bitmap.createBitmap(userAccountPng, 0, 0, userAccountPng.getWidth(), userAccountPng.getHeight(), matrix, true);  
		
		ImageView iv  = (ImageView) findViewById(RHelper.getIdResIDByName(this, "iv_screen_shot_user_png"));
		BitmapDrawable bd = new BitmapDrawable(bitmap);
		iv.setBackgroundDrawable(bd);
	}


	/**
	 * Composes a capture of the host game activity with one of this window, and inserts the result
	 * into MediaStore. If the insert returns null, BitmapHelper writes the file instead, and a
	 * failure there shows a toast.
	 */
	private void saveScreenToSd() {
		Bitmap backgroudBitmap = BitmapHelper.screenShot(GyyxMobile.activity);
		Bitmap foregroundBitmap = BitmapHelper.screenShot(this);
		Bitmap newBitmap = BitmapHelper.composeBitmap(backgroudBitmap, foregroundBitmap);
		String url = MediaStore.Images.Media.insertImage(getContentResolver(), newBitmap, "游戏账号", "");
		if (url != null) {
			// Below API 17 a media-mounted broadcast triggers a rescan of external storage; on
			// newer levels the DCIM directory is scanned directly.
			if (DeviceInfo.getApiLevel(this) < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
				sendBroadcast(intent);
			} else {
				MediaScannerConnection.scanFile(this, new String[] { Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/" },
						null, null);
			}
			Toast.makeText(this, "保存成功", Toast.LENGTH_LONG).show();
		} else {
			try {
				BitmapHelper.saveBitmapToSD(this, newBitmap);
			} catch (Exception e) {
				Toast.makeText(this, "保存失败", Toast.LENGTH_LONG).show();
			}
		}
		System.gc();
	}

	public void toastMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// A repeat count of 0 reacts only to the first back press, not to auto-repeat while the
		// key is held.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// 登录回调--取消
			GyyxMobile.loginlistener.onCancel();
			Log.d("GYYX_SDK", "用户取消登陆回调");
			if (mHandler != null && mMsg != null){
				// Lets whoever installed mHandler and mMsg through the static setters learn of the
				// cancel.
				mHandler.sendMessage(mMsg);
			}
			GyyxFloatUserAccount.showUserAccount(this.getApplicationContext(), userAccountPng, "欢迎您,");
			// Cleared after display so a later back press does not show the same bitmap again.
			userAccountPng = null;
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * UID获取
	 */
	public void getUID(final String accessToken,final boolean register){
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", MessageFormat.format("{0} {1}", "Bearer", accessToken));
                final RestResult restResult = NetHelper.gyyxHttpsApiRequest("GET", "https://ssl.sdk-auth.example/oauth2/user/basic", "", headers);
                mHandler.post(new Runnable() {
					@Override
					public void run() {
						
						
						try {
							if(restResult!=null){
								JSONObject jsonObject = new JSONObject(restResult.getContent());
								Log.i("----->",jsonObject.toString());
								final String type = jsonObject.getString("type");
								final String code = jsonObject.getString("code");
								
								if(register){
									Thread thread = new Thread(new Runnable() {
										@Override
										public void run() {
											// The user-info code is logged as user_id, with empty
											// operators and user flag "0".
											writeGameRegisterPhoneLog("", mGauth.getExtendId(), type, code, "0", accessToken);
										}
									});
									thread.start();
								}
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * 记录手机注册信息
	 */
	private void writeGameRegisterPhoneLog(String operators,String platform_id,String reg_type,
			String user_id,String user_flag,String token){
		 Map<String, String> urlData = new HashMap<String, String>();
		 String macAddress = AppHelper.getWifiInfo(GyyxMobile.activity).getMacAddress();
		 urlData.put("client_id", mGauth.getClientId());
		 urlData.put("mac_address",macAddress);
		 urlData.put("imei", Util.getimei(GyyxMobile.activity));
		 urlData.put("ifa", "");
		 urlData.put("ifv", "");
		 urlData.put("i", platform_id);
		 urlData.put("md5_extend_id", GyyxMobile.md5_extend_id);
		 urlData.put("os_type", "Android");
		 urlData.put("os_version", Build.VERSION.RELEASE);
		 urlData.put("resolution", Util.getResolution(GyyxMobile.activity));
		 urlData.put("operators", operators);
		 urlData.put("reg_type", reg_type);
		 urlData.put("device_model", Build.MODEL);
		 urlData.put("user_id", user_id);
		 urlData.put("user_flag", user_flag);
		 urlData.put("token", token);
		 urlData.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		 urlData.put("sign", MD5.sign("/api/GameRegister/PostGameRegisterInfoRecord/?" + UrlHelper.signString(urlData),mGauth.getClientKey(), "UTF-8"));
		 urlData.put("sign_type", GyyxConfig.SIGN_TYPE);
		 NetHelper.gyyxApiRequest("POST", "https://api.sdk-mobile.example/api/GameRegister/PostGameRegisterInfoRecord/", UrlHelper.encodeQueryString(urlData));
	}
	
	/**
	 * Replaces the shared handler; since onCreate installs its own MyHandler, a value set here
	 * survives only if set after onCreate.
	 */
	public static void setHandler(Handler handler) {
		GyScreenShotActivity.mHandler = handler;
	}

	public static void setMessage(Message msg) {
		GyScreenShotActivity.mMsg = msg;
	}

	public static Handler getMobileHandler() {
		return mobileHandler;
	}

	/**
	 * Must be called before a registration succeeds, because the success path sends the token
	 * through this handler.
	 */
	public static void setMobileHandler(Handler handler) {
		GyScreenShotActivity.mobileHandler = handler;
	}
	
	public static Bitmap getUserInfoPng() {
		return userAccountPng;
	}

	public static void setUserInfoPng(Bitmap userAccountPng) {
		GyScreenShotActivity.userAccountPng = userAccountPng;
	}
	@Override
	@SuppressWarnings("deprecation")
	void setContentView() {
		setContentView(RHelper.getLayoutResIDByName(this,"gy_activity_screen_shot"));
	}
	
	

	
	private void saveScreenShot() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDensity = 1;
		Bitmap backgroudBitmap = BitmapFactory.decodeFile(getCacheDir() + "/screenShot.png", options);
		Bitmap result = Bitmap.createBitmap(backgroudBitmap.getWidth(), backgroudBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		canvas.drawBitmap(backgroudBitmap, new Matrix(), paint);
		View view = getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		view.setDrawingCacheQuality(LinearLayout.DRAWING_CACHE_QUALITY_LOW);
		backgroudBitmap = view.getDrawingCache();
		canvas.drawBitmap(backgroudBitmap, 0, 0, new Paint());
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		Bitmap newBitmap = result;
		String url = MediaStore.Images.Media.insertImage(getContentResolver(), newBitmap, "游戏账号", "");
		if (url != null) {
			if (DeviceInfo.getApiLevel(this) < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
				sendBroadcast(intent);
			} else {
				MediaScannerConnection.scanFile(this, new String[] { Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/" },
						null, null);
			}
			Toast.makeText(this, "保存成功", Toast.LENGTH_LONG).show();
		} else {
			try {
				saveBitmapToSD(newBitmap);
			} catch (Exception e) {
				Toast.makeText(this, "保存失败", Toast.LENGTH_LONG).show();
			}
		}
		System.gc();
	}
	
	/**
	 * Writes the bitmap to DCIM/Camera as "<current millis>.png", creating the folder and the file
	 * first. It triggers a media scan and the success toast only when the file exists afterwards.
	 */
	public void saveBitmapToSD(Bitmap bitmap){
		File filePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+Environment.DIRECTORY_DCIM+"/Camera/");
        if(filePath != null && !filePath.exists()){
            filePath.mkdirs();
        }
        File file = new File(filePath, System.currentTimeMillis()+".png");
        if(file != null && !file.exists()){
        	try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        StorageUtil.saveBmpToSdCard(file, bitmap);
        if(file != null && file.exists()){
        	// Before API 17 the whole external storage is rescanned through the broadcast; later
        	// levels scan just the new file.
        	if (DeviceInfo.getApiLevel(this) < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        		Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
        		sendBroadcast(intent);
        	} else {
        		MediaScannerConnection.scanFile(this, new String[] { file.getPath() },
        				null, null);
        	}
        	Toast.makeText(this, "保存成功", Toast.LENGTH_LONG).show();
        }
    }
}
