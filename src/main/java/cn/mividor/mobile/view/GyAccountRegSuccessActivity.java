/*
 * Registration-success screen that shows the new account name from the intent extras. The click
 * handler saves a picture of the game screen with this screen on top, then returns; the back key
 * and onBack only return. Returning notifies the game when urlType is 1, finishes, and, if a token
 * exists, starts a worker thread that fetches the user's basic info and then the account image.
 * Each result is posted through mHandler to the main thread: user info starts a game registration
 * call, and the image is shown in a floating view with a prompt.
 */
package cn.mividor.mobile.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.mividor.mobile.GyyxMobile;
import cn.mividor.mobile.annotate.GySetTitle;
import cn.mividor.mobile.module.GAuth;
import cn.mividor.mobile.module.GRegister;
import cn.mividor.mobile.utils.BitmapHelper;
import cn.mividor.mobile.utils.DeviceInfo;
import cn.mividor.mobile.utils.NetHelper;
import cn.mividor.mobile.utils.RHelper;
import cn.mividor.mobile.utils.RestResult;
import cn.mividor.mobile.utils.Util;
import cn.mividor.mobile.view.floating.GyyxFloatUserAccount;

import java.text.MessageFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@GySetTitle(textResName = "gy_screen_shot_title")
public class GyAccountRegSuccessActivity extends GyAbstractBaseActivity
{
	private final static int REGISTER_SUCCESS = 1;
	/**
	 * Message codes that the worker thread posts to mHandler.
	 */
	private final static int USER_INFO_SUCCESS = 5;
	private final static int USER_ACCOUNT_PNG_SUCCESS = 7;
	private String mToken;
	private String userName;
	private GAuth mGAuth;
	/**
	 * 用户账号信息
	 */
	private TextView tvAccount;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mGAuth = getIntent().getParcelableExtra("gauth");
		mToken = getIntent().getStringExtra("token");
		userName = getIntent().getStringExtra("userName");

		/**
		 * 设置用户账号信息值
		 */
		tvAccount = (TextView) this.findViewById(RHelper.getIdResIDByName(this,
				"tv_screen_shot_account_reg_success"));
		tvAccount.setText(userName);

		// Created on the main thread in onCreate, so its messages run there, and results from the
		// worker thread reach views and follow-up calls only through it.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case USER_ACCOUNT_PNG_SUCCESS:
					userAccountPngSuccess((Bitmap) msg.obj);
					break;
				case USER_INFO_SUCCESS:
					userInfoSuccess(msg.obj);
					break;
				default:
					break;
				}
			}
		};

	}

	public void click(View v)
	{
		saveScreenToSd();
		returnToGame();
	}

	/**
	 * 保存当前界面到SD卡
	 */
	private void saveScreenToSd()
	{
		// The game activity is captured first and this screen second, so this screen is drawn on
		// top at the top-left corner.
		Bitmap gameBg = BitmapHelper.screenShot(GyyxMobile.activity);
		Bitmap account = BitmapHelper.screenShot(this);
		Bitmap compose = BitmapHelper.composeBitmap(gameBg, account);

		// 保存到系统图库
		String insertImage = MediaStore.Images.Media.insertImage(
				getContentResolver(), compose, "游戏账号", "");

		// insertImage returns null when the gallery insert fails; the bitmap then goes to
		// DCIM/Camera through BitmapHelper instead, and any exception there is ignored.
		if (insertImage != null)
		{
			if (DeviceInfo.getApiLevel(this) < Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
						Uri.parse("file://"
								+ Environment.getExternalStorageDirectory())));
			} else
			{

				// Newer API levels scan the path of the public DCIM directory.
				MediaScannerConnection
						.scanFile(
								this,
								new String[] { Environment
										.getExternalStoragePublicDirectory(
												Environment.DIRECTORY_DCIM)
										.getPath() + "/" },
								null,
								null);

			}
			Toast.makeText(this, "保存成功", Toast.LENGTH_LONG).show();
		} else
		{
			// 保存到SD卡
			try
			{
				BitmapHelper.saveBitmapToSD(this, compose);
			} catch (Exception e)
			{

			}
		}
		System.gc();
	}

	private void returnToGame()
	{
		// urlType 1 is the registration path; other values skip the game notification and get a
		// different prompt later.
		if (mGAuth.getUrlType() == 1)
		{

			notifyGame();
		}
		// Results can still arrive through mHandler after finish, since the thread keeps a
		// reference to this activity.
		finish();
		if (mToken != null)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// User info is fetched before the account image, one after the other on the
					// same thread.
					getUserInfo(mToken);
					getUserAccountPng();
				}
			}).start();
		}
	}

	/**
	 * 游戏自己判断是什么类型
	 */
	private void notifyGame()
	{

		SharedPreferences mPrefs = this.getSharedPreferences("TokenPref",
				Context.MODE_PRIVATE);
		// A missing pushId yields an empty string, which goes into the bundle as it is.
		String pushId = mPrefs.getString("pushId", "");
		Bundle bundle = new Bundle();

		bundle.putString("token", mToken);
		if (pushId != null)
		{
			bundle.putString("pushId", pushId);
		} else
		{
			bundle.putString("pushId", "-1");
		}
		if (mGAuth.getUrlType() == 1)
		{
			// 注册成功
			GRegister.listener.onComplete(bundle);
		}

	}

	public void getUserAccountPng()
	{
		// A null bitmap means nothing is posted and no floating view appears.
		Bitmap bitmap = Util.getUserAccountBitmap(mToken,
				GyAccountRegSuccessActivity.this, mGAuth.getExtendId());
		if (bitmap != null)
		{
			mHandler.obtainMessage(USER_ACCOUNT_PNG_SUCCESS, bitmap)
					.sendToTarget();
		}
	}

	public void userAccountPngSuccess(Bitmap bitmap)
	{
		String prompt;
		if (mGAuth.getUrlType() == 1)
		{
			prompt = "注册成功,";
		} else
		{
			prompt = "转正成功,";
		}

		GyyxFloatUserAccount.showUserAccount(getApplicationContext(), bitmap,
				prompt);

	}

	private void userInfoSuccess(Object obj)
	{
		try
		{
			JSONObject json = (JSONObject) obj;
			// Any failure, such as a missing type or code field, is swallowed.
			new GRegister(mGAuth.getClientId(), mGAuth.getClientKey(),
					mGAuth.getExtendId()).RegisterGameStart("",
					mGAuth.getExtendId(), json.getString("type"),
					json.getString("code"), "", mToken);
		} catch (Exception e)
		{
			// 错误不处理

		}

	}

	private void getUserInfo(final String access)
	{
		HashMap<String, String> headers = new HashMap<String, String>();
		// Builds the header as "Bearer" followed by a space and the token, e.g. "Bearer abc".
		headers.put(
				"Authorization",
				MessageFormat.format("{0} {1}", "Bearer", access));
		RestResult result = NetHelper
				.gyyxHttpsApiRequest(
						"GET",
						"https://ssl.sdk-host.example/oauth2/user/basic",
						"",
						headers);
		// No result, status 0 or an empty body ends without posting, and so do unparsable JSON and
		// any status other than 200.
		if (result == null || result.getStatusCode() == 0
				|| result.getContent() == null)
		{
			return;
		}
		JSONObject json = null;
		try
		{
			json = new JSONObject(result.getContent());
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		if (json == null || result.getStatusCode() != 200)
			return;
		mHandler.obtainMessage(USER_INFO_SUCCESS, json).sendToTarget();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		// Only the first back-key event returns to the game; held-down repeats fall through to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0)
		{
			returnToGame();
			handled = true;
		} else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	public void onBack(View v)
	{
		returnToGame();
	}

	@Override
	void setContentView()
	{
		setContentView(RHelper.getLayoutResIDByName(this,
				"gy_activity_screen_shot_reg_success"));
	}

}
