/*
 * A Unity activity that exposes SDK operations as public methods (login, pay, logs, real-name and
 * addiction checks), each forwarding to the GyyxSDKUnify singleton. Results come back through
 * listener fields, either as toasts or as UnityPlayer.UnitySendMessage calls to the "GameWorld"
 * object. onCreate initialises the SDK and registers the logout, positive and login listeners, and
 * the resume, pause and destroy lifecycle steps are forwarded to the SDK. userId is shared state
 * set only by a successful login; gyyx_pay refuses to run without it, while the real-name and
 * addiction calls pass it as is.
 */
package com.galtenor.zw;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.mividor.extension.common.GyyxListener;
import cn.mividor.platform.GyyxSDKUnify;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends UnityPlayerActivity {
	private GyyxSDKUnify sdk;
	private String token = "YOUR_TOKEN";
	/**
	 * Passed as notifyUrl on every recharge made by gyyx_pay.
	 */
	private String notify_url = "http://api.mobile.example/api/DemoGwsGameServerS";
	/**
	 * Stays null until loginListener.onComplete stores the "user_id" value.
	 */
	private String userId = null;
	/**
	 * Shared by upload_updating_log and upload_updated_log; extendMapLog below is reused by each
	 * upload_login_log call.
	 */
	private Map<String, String> extendMap = new HashMap<String, String>();
	private Map<String, String> extendMapLog = new HashMap<String, String>();

	private GyyxListener loginListener = new GyyxListener() {

		@Override
		public void onException(Exception e) {
			Toast.makeText(MainActivity.this, e.getMessage(),
					Toast.LENGTH_LONG).show();

		}

		@Override
		public void onError(Bundle bundle) {
			Toast.makeText(MainActivity.this,
					bundle.getString("err_message"),
					Toast.LENGTH_LONG).show();

		}

		@Override
		public void onComplete(Bundle value) {
			Log.d("GYYX4ZW", "onCreate");
			System.out.println(value.getString("token"));
			String token = value.getString("token");
			// This is the only place userId is assigned.
			userId = value.getString("user_id");
			 // Unity receives the token as the argument of the LoginResult message on the
			 // GameWorld object.
			 UnityPlayer.UnitySendMessage("GameWorld",
			 "LoginResult",token);

		}

		@Override
		public void onCancel() {

			Toast.makeText(MainActivity.this, "取消登陆", Toast.LENGTH_SHORT)
					.show();
			// On cancel there is no token to send.
			UnityPlayer.UnitySendMessage("GameWorld", "CancelResult", "");

		}

	};

	/**
	 * Errors and exceptions are ignored here; only completion and cancellation show a toast.
	 */
	private GyyxListener postiveListener = new GyyxListener() {

		@Override
		public void onException(Exception e) {

		}

		@Override
		public void onError(Bundle bundle) {

		}

		@Override
		public void onComplete(Bundle value) {

			Toast.makeText(MainActivity.this, "转正回调:用户转正成功",
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(MainActivity.this, "转正回调:用户取消转正",
					Toast.LENGTH_LONG).show();

		}

	};
	/**
	 * onException and onError tell the user that logout failed. Only onComplete notifies Unity.
	 */
	private GyyxListener loginOutListener = new GyyxListener() {

		@Override
		public void onException(Exception e) {
			Toast.makeText(MainActivity.this, "用户注销失败", Toast.LENGTH_LONG)
					.show();

		}

		@Override
		public void onError(Bundle bundle) {
			Toast.makeText(MainActivity.this, "用户注销失败", Toast.LENGTH_LONG)
					.show();

		}

		@Override
		public void onComplete(Bundle bundle) {
			Toast.makeText(MainActivity.this, "注销回调:用户注销成功",
					Toast.LENGTH_LONG).show();
			UnityPlayer.UnitySendMessage("GameWorld", "LogoutResult", "");
		}

		@Override
		public void onCancel() {
			Toast.makeText(MainActivity.this, "用户取消注销", Toast.LENGTH_LONG)
					.show();

		}

	};

	/**
	 * Recharge outcomes are shown only as toasts, and nothing is sent to Unity. On success, the
	 * toast includes "gyyx_order_no".
	 */
	private GyyxListener rechargeListener = new GyyxListener() {

		@Override
		public void onException(Exception e) {
			Toast.makeText(MainActivity.this, "回调:" + e.getMessage(),
					Toast.LENGTH_SHORT).show();

		}

		@Override
		public void onError(Bundle bundle) {

			Toast.makeText(
					MainActivity.this,
					"回调:"
							+ bundle.getString("err_message"), Toast.LENGTH_SHORT).show();

		}

		@Override
		public void onComplete(Bundle bundle) {
			String result = "支付回调成功:支付成功，光宇生成的订单号是 "
					+ bundle.getString("gyyx_order_no");
			Toast.makeText(MainActivity.this, result, Toast.LENGTH_SHORT).show();

		}

		@Override
		public void onCancel() {

			Toast.makeText(MainActivity.this, "回调：用户取消了支付", Toast.LENGTH_SHORT)
					.show();

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("GYYX4ZW", "onCreate");

		// init comes first, and the three listeners are then registered by type name.
		GyyxSDKUnify.getInstance().init(this, null);
		GyyxSDKUnify.getInstance().setExtendListener("logout", loginOutListener);
		GyyxSDKUnify.getInstance().setExtendListener("postive",
				postiveListener);
		GyyxSDKUnify.getInstance().setExtendListener("login", loginListener);

	}

	/**
	 * Returns null unless the Wi-Fi network is connected; in that case it reads the MAC address
	 * from the current connection info, turning Wi-Fi on first if it reports disabled.
	 */
	public String getMacFromWifi(Context context) {

		String mac = null;

		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED;
		if (wifi) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (!wm.isWifiEnabled()) {
		wm.setWifiEnabled(true);
		}
		WifiInfo wi = wm.getConnectionInfo();
		mac = wi.getMacAddress();
		}

		return mac;

		
	}

	public void gyyx_login() {
		 // The login call is started on a new thread rather than on the caller's thread.
		 new Thread(new Runnable() {
			@Override
			public void run() {
				GyyxSDKUnify.getInstance().login(MainActivity.this,loginListener);
			}
		}).start();
	}

	public void gyyx_logout() {
		GyyxSDKUnify.getInstance().logout(this,loginOutListener);
	}

	public void user_center() {
		
		GyyxSDKUnify.getInstance().showUserCenter(this,null);
	}

	public void gyyx_pay(String productName, String orderNO, String singleCount,
			String singlePrice) {
		// Missing fields, or a count containing any non-digit, end the call without a message. For
		// example, "-1" and "2.5" both fail isNumeric. singlePrice is checked only for being empty
		// here.
		if(TextUtils.isEmpty(productName)||TextUtils.isEmpty(orderNO)||TextUtils.isEmpty(singleCount)||!isNumeric(singleCount)||TextUtils.isEmpty(singlePrice)){
			  return; 
		  }
		// The 9-character cap keeps the count within int range before Integer.parseInt. For
		// example, "999999999" parses, while a 10-digit count is refused.
		if(singleCount.length()>9){
			
			Toast.makeText(this, "数量超过允许范围", Toast.LENGTH_SHORT).show();
		
			return;
		}
		if(singlePrice.length()>9){
			Toast.makeText(this, "单价超过允许范围", Toast.LENGTH_SHORT).show(); 
			return;
		}
		if(userId==null){
			Toast.makeText(this, "userid不能为空", Toast.LENGTH_SHORT).show(); 
			return;
		}
		 // The obligate map carries only a "privatedata" entry.
		 Map obligate = new HashMap();
        
			obligate.put("privatedata","it is a test");
			 GyyxSDKUnify.getInstance().recharge(this, userId, productName,
					Double.parseDouble(singlePrice),Integer.parseInt(singleCount), orderNO,
					notify_url, obligate, rechargeListener);
	}

	public void finger() {
		Log.e("GYYX4ZW", "finger");
		// On success, the "finger_print" value is sent to Unity as FingerResult and also logged;
		// errors show a toast, and exceptions and cancellation are ignored.
		GyyxSDKUnify.getInstance().getGyyxLifeFingerprint(new GyyxListener() {

			@Override
			public void onException(Exception e) {

			}

			@Override
			public void onError(Bundle bundle) {
				Toast.makeText(MainActivity.this,
						bundle.getString("err_message"),
						Toast.LENGTH_LONG).show();
				Log.e("GYYX4ZW",
						bundle.getString("err_message"));

			}

			@Override
			public void onComplete(Bundle bundle) {
				UnityPlayer.UnitySendMessage("GameWorld", "FingerResult",
						bundle.getString("finger_print"));
				String finger=bundle.getString("finger_print");
				Log.e("GYYX4ZW", finger);

			}

			@Override
			public void onCancel() {

			}

		});

	}

	/**
	 * Logs each argument, then sends all of them in one map under fixed keys, with userID stored
	 * as "userId".
	 */
	public void upload_login_log(String userID,String roleId, String roleName,
			String roleLevel, String serverId, String serverName) {
		Log.e("GYYX4ZW", "postInfo");
		Log.e("GYYX4ZW",userID);
		Log.e("GYYX4ZW",roleId);
		Log.e("GYYX4ZW",roleName);
		Log.e("GYYX4ZW",roleLevel);
		Log.e("GYYX4ZW",serverId);
		Log.e("GYYX4ZW",serverName);
		
		// 每次调用前必须清空map，否则会上传以前的数据。
		extendMapLog.clear();
		extendMapLog.put("roleId", roleId);
		extendMapLog.put("roleName", roleName);
		extendMapLog.put("roleLevel", roleLevel);
		extendMapLog.put("serverId", serverId);
		extendMapLog.put("serverName", serverName);
		extendMapLog.put("userId", userID);
		GyyxSDKUnify.getInstance().postEnterGameLog(extendMapLog, this);
	}

	/**
	 * Each name is paired with the boolean at the same index. The loop needs isList to be no
	 * longer than USET. userCenterCode is 0 when "usercenter" is available and 1 when it is not.
	 */
	public void required_method() {
		String[] USET = { "recharge","usercenter", "logout","showFloatWindow",
				"addictionPrevention", "realNameRegister","checkUpdate" };

		boolean[] isList = GyyxSDKUnify.getInstance().hasMethods(USET);
		// Built as "recharge:true--usercenter:false--..." from the paired entries.
		String src = "";
		for (int i = 0; i < isList.length; i++) {
			src += (USET[i] + ":" + isList[i] + "--");
		}
		// Concatenating a boolean with "" gives "true" or "false".
		String hasUserCenter=GyyxSDKUnify.getInstance().hasMethods(new String[]{"usercenter"})[0]+"";
		System.out.println(hasUserCenter);
		String[] USET1 = { "usercenter"};
		boolean[] isList1 = GyyxSDKUnify.getInstance().hasMethods(USET1);
		int userCenterCode=isList1[0]==true?0:1;
		System.out.println(userCenterCode);
	}

	
	public void gyyx_real_name() {
		// Every callback is empty, so the outcome of this call is not shown.
		GyyxSDKUnify.getInstance().realNameRegister(userId, new GyyxListener() {
			
			@Override
			public void onException(Exception e) {
				
			}
			
			@Override
			public void onError(Bundle bundle) {
				
			}
			
			@Override
			public void onComplete(Bundle bundle) {
				
			}
			
			@Override
			public void onCancel() {
				
			}
		});
	}

	  
	public void gyyx_addiction() {
	
		// Each outcome shows a toast: onError for a minor, onComplete for an adult, and onCancel
		// when no real-name record exists.
		GyyxSDKUnify.getInstance().addictionPrevention(userId, new GyyxListener() {
			
			@Override
			public void onException(Exception e) {
				
			}
			
			@Override
			public void onError(Bundle bundle) {
				Toast.makeText(MainActivity.this, "未成年", Toast.LENGTH_SHORT).show();
				
			}
			
			@Override
			public void onComplete(Bundle bundle) {
				Toast.makeText(MainActivity.this, "已成年 ", Toast.LENGTH_SHORT).show();
				
			}
			
			@Override
			public void onCancel() {
				Toast.makeText(MainActivity.this, "无该数据", Toast.LENGTH_SHORT).show();
				
			}
			
		});
	}

	/**
	 * upload_updating_log clears extendMap first, so it sends no keys left by this method.
	 */
	public void upload_updated_log() {
		// There is no clear here; the three puts overwrite their own keys, and no other method in
		// this class adds different keys to extendMap.
		extendMap.put("updateDataId", "updateDataId");
		extendMap.put("updateProgress", "updateProgress");
		extendMap.put("updateIsSuccess", "true");
		GyyxSDKUnify.getInstance().postUpdatedGameLog(extendMap, this);
	}

	  
	public void upload_updating_log() {
		extendMap.clear();
		extendMap.put("updateDataId", "updateDataId");
		GyyxSDKUnify.getInstance().postUpdatingGameLog(extendMap, this);
	}
	
	/**
	 * Checks each character with Character.isDigit. A zero-length input passes, because the loop
	 * never runs; gyyx_pay rejects empty input before calling this.
	 */
	public boolean isNumeric(String str){
		for (int i = 0; i < str.length(); i++){
			if (!Character.isDigit(str.charAt(i))){
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event, not auto-repeats, asks the SDK to exit. The listener
		// ignores every result, and the event is still passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			GyyxSDKUnify.getInstance().exit(this, new GyyxListener() {
				
				@Override
				public void onException(Exception e) {
					
				}
				
				@Override
				public void onError(Bundle bundle) {
					
				}
				
				@Override
				public void onComplete(Bundle bundle) {
					
				}
				
				@Override
				public void onCancel() {
					
					
				}
			});
			
		}
		
	
		
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Each SDK lifecycle call runs after the matching super call.
		GyyxSDKUnify.getInstance().resume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		GyyxSDKUnify.getInstance().pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GyyxSDKUnify.getInstance().destory();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}
}
