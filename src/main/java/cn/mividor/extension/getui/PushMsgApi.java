/*
 * Connects the app to a push SDK and shows its messages as system notifications. Both init methods
 * first start the SDK through PushManager and then read PUSH_APPID from the manifest meta-data. A
 * listener is registered with PushReceiver's static fields only when that app id is present.
 * Through that listener, pass-through messages reach sendNotifaction, and a new client id is kept
 * in getui_id and in the TokenPref preferences. isNetworkConnected is a standalone connectivity
 * check, and stopReceive stops the SDK service.
 */
package cn.mividor.extension.getui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.igexin.sdk.PushManager;

public class PushMsgApi {
	/**
	 * Preferences file used by saveToken and isOldToken, where each token is its own key.
	 */
	private static final String PUSH_PREFERENCE_NAME = "push_client_id";
	/**
	 * 参数保存地址<br>
	 * 将参数发送到该地址<br>
	 */
	public static final String PATH_SAVE_PARAMETERS = "http://api.mobile.example/api/InformationPush/"; 
	
	/**
	 * Notification id counter: each post takes the current value and advances it, so messages get
	 * ids 0, 1, 2 and do not replace one another; it restarts at 0 with each process.
	 */
	private static int notifaction_num = 0;
    /**
     * Stays "0" until updateClientId receives a non-null id.
     */
    public static String getui_id = "0";
	
	/**
	 * The SDK is initialized before the app id check, so a missing PUSH_APPID still starts it but
	 * leaves only a toast and no listener; calling again replaces the earlier listener.
	 */
	public static void initPushParameters(String client_key,String client_id, String token,final Activity activity){
		startReceive(activity);
		String app_id = getAppid(activity);
		if(app_id == null){
			Toast.makeText(activity, "app_id不能为空!", Toast.LENGTH_SHORT).show();
		}else {
			// The anonymous listener captures activity, so notifications and preference writes use
			// that Activity for as long as PushReceiver holds it.
			PushReceiver.setListenUpdateMsg(new PushReceiver.UpdatePushMsg() {
				@Override
				public void updateShow(String pushMsg) {
					sendNotifaction(activity,pushMsg);
				}

				@Override
				public void updateClientId(String push_client_id) {
					if (push_client_id != null) {
						Log.i("----->", "push_client_id is is " + push_client_id);
						getui_id = push_client_id;
						// commit() writes synchronously; TokenPref is the same file
						// GAuthPhone.authPhone reads its token from.
						activity.getSharedPreferences("TokenPref", Context.MODE_PRIVATE).edit().putString("pushId", push_client_id).commit();
					}
				}
			});
		}
	}

	/**
	 * Same start-up and app id check, but fills the ExternalPushClientId slot, which PushReceiver
	 * calls after updateClientId when a client id arrives.
	 */
	public static void initExternalParameters(String client_id, String client_key, String platform_name, String user_code, String role_name, Activity activity){
		startReceive(activity);
		String app_id = getAppid(activity);
		if(app_id == null){
			Toast.makeText(activity, "app_id不能为空!", Toast.LENGTH_SHORT).show();
		}else {
			PushReceiver.setListenExternalPush(new PushReceiver.ExternalPushClientId() {
				@Override
				public void externalPostClientId(String push_client_id) {
					// 功能描述：提供外部游戏接口，用于获取cid，然后将cid以及需要参数给外部游戏，让游戏自己做处理。
				}
			});
		}
	}
	
	/**
	 * Tapping reopens the Activity with the intent that launched it, and FLAG_AUTO_CANCEL then
	 * removes the notification.
	 */
	private static void sendNotifaction(Activity activity, String pushMsg) {
		  NotificationManager manager = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
		  PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, activity.getIntent(), 0); // 此处的this,表示的当前的activity
		  Notification notification = new Notification();
		  notification.flags = (notification.flags | Notification.FLAG_AUTO_CANCEL);
		  // The icon is found by the drawable name push at run time; getIdentifier returns 0 when
		  // no such drawable exists.
		  int id = activity.getResources().getIdentifier("push", "drawable", activity.getPackageName());
		  notification.icon = id;
		  notification.tickerText = "你有一条新的消息.....";
		  notification.defaults = Notification.DEFAULT_SOUND; // 声音默认
		  notification.setLatestEventInfo(activity, "示例游戏", pushMsg, contentIntent);
		 //显示第n个通知
		  manager.notify(notifaction_num++, notification);
	}
	
	/**
	 * 检测网络是否可用
	 * @return
	 */
	public static boolean isNetworkConnected(Context context) {
		// Returns false with no active network; otherwise reports isAvailable, not whether the
		// network is connected.
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {  
            return mNetworkInfo.isAvailable();  
        }else {
        	return false;
        }
	}
	
	/**
	 * 保存token值
	 * @param token
	 * @param context
	 */
	private static void saveToken(String token,Context context) {
		// The token itself is the key and the current time in milliseconds the value, so
		// isOldToken can test by key alone.
		SharedPreferences preferences = context.getSharedPreferences(PUSH_PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit(); 
		editor.putString(token, String.valueOf(System.currentTimeMillis())); 
		editor.commit();
	}
	/**
	 * 判断token是否存在
	 * @param token
	 * @param context
	 * @return
	 */
	private static boolean isOldToken(String token, Context context) {
		boolean isOld = false;
		SharedPreferences preferences = context.getSharedPreferences(PUSH_PREFERENCE_NAME, Context.MODE_PRIVATE);
		// A token is old only if saveToken stored it before; the stored timestamp is never
		// compared.
		if (preferences.getString(token, null) != null) {  
	        isOld = true;  
	    } else {  
	    	isOld = false;
	    } 
		return isOld;
	}

	private static ParamsInfo paraminfo = null;

	/**
	 * Returns null with no meta-data, no PUSH_APPID key, or any exception; a numeric manifest
	 * value is stored as a number, so getString also yields null.
	 */
	private static String getAppid(Context context){
		ApplicationInfo appInfo = null;
		String appid = null;
		String packageName = context.getApplicationContext().getPackageName();
		try {
			appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			if(appInfo.metaData != null){
				appid = appInfo.metaData.getString("PUSH_APPID");
			}
		} catch (Exception e) {
		}
		return appid;
	}
    public static void stopReceive(Context context){
        PushManager.getInstance().stopService(context);
    }
	private static void startReceive(Context context){
		Log.i("----->", "Version is " + PushManager.getInstance().getVersion(context));
		PushManager.getInstance().initialize(context);
	}

	/**
	 * 连接超时时间(毫秒)
	 */
	public static final int CONNECTION_TIMEOUT_TIME = 8000;
	/**
	 * 读数据超时时间(毫秒)
	 */
	public static final int READ_TIMEOUT_TIME = 5000;
}
