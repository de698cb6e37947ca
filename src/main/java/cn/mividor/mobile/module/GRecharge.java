/*
 * Decides which payment screen to open after a user result arrives as a Message whose obj is a
 * JSONObject. Each handler checks the account type. For "auto" or "findcode",
 * handlePayUserComplete opens the prompt screen with a prepared GAuth, while the other two
 * handlers show the registration-tips dialog. Any other type goes to the recharge or charge
 * screen. Fixed extras are written first and the Message's Bundle is copied after them. Malformed
 * JSON is reported through listener.onError together with a toast, and no screen is opened.
 */
package cn.mividor.mobile.module;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import cn.mividor.mobile.GyyxError;
import cn.mividor.mobile.GyyxListener;
import cn.mividor.mobile.GyyxMobile;
import cn.mividor.mobile.utils.AppHelper;
import cn.mividor.mobile.utils.RHelper;
import cn.mividor.mobile.utils.Util;
import cn.mividor.mobile.view.GyGybChargeActivity;
import cn.mividor.mobile.view.GyPostivePromptActivity;
import cn.mividor.mobile.view.GyRechargeActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class GRecharge {
	private String clientId;
	private String clientKey;
	private String extendId;

	public GRecharge(String clientId, String clientKey, String extendId) {
		this.clientId = clientId;
		this.clientKey = clientKey;
		this.extendId = extendId;
	}

	public void handlePayUserComplete(Activity activity, Message msg,
			GyyxListener listener, String token,int orientation) {
		Log.i("----->", "in handlePayUserComplete");
		Intent intent = new Intent();
		intent.putExtra("client_id", clientId);
		intent.putExtra("extend_id", extendId);

		intent.putExtra("client_key", clientKey);
		intent.putExtra("access_token", token);// 把游戏登陆access_token传到充值页面进行登陆
		// putExtras runs after the fixed extras, so a Bundle key such as "client_id" or
		// "access_token" replaces the value set above.
		intent.putExtras(msg.getData());
		try {
			JSONObject json = (JSONObject) msg.obj;
			String account = json.getString("AccountMask");
			// This method reads capitalised keys ("Type", "AccountMask"), whereas the other two
			// handlers read "type" and "account". The "auto" test is case-sensitive but the
			// "findcode" test is not, so "AUTO" goes to the else branch. A missing key throws and
			// takes the error path.
			if (json.get("Type").equals("auto") ||json.getString("Type").equalsIgnoreCase("findcode")) {
				intent.setClass(activity, GyPostivePromptActivity.class);
				// In this branch the account extra becomes the text resolved from the gy_auth
				// resource, not the masked account.
				account= RHelper.getStringResNameByName(activity, "gy_auth");
 				GAuth gauth=new GAuth(activity);
				gauth.setClientId(clientId);
				gauth.setExtendId(extendId);
				gauth.setOrientation(orientation);
				gauth.setScopes(new String[]{"userinfo.basic","gyb.read","gyb.write"});
				gauth.setClientKey(clientKey);
				gauth.setUrlType(4);
				WifiInfo wifiInfo = AppHelper.getWifiInfo(activity);
				// Colons are removed from the MAC, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
				gauth.setMacAddress(wifiInfo.getMacAddress().replace(":", "") );
 				gauth.setToken(token);
				intent.putExtra("gauth", gauth);
			} else {
				intent.setClass(activity, GyRechargeActivity.class);
			}
			intent.putExtra("account", account);// 把account账号传到充值页面
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onError(new GyyxError("error_data_format"));
			Toast.makeText(activity,
					RHelper.getStringResNameByName(activity, "error_data_format"),
					Toast.LENGTH_LONG).show();
			return;
		}
		activity.startActivity(intent);
	}

	public void handlePayUserToCharge(Activity activity, Message msg,
			final GyyxListener listener, String token) {
		String account;
		try {
			JSONObject json = (JSONObject) msg.obj;
			// account is read before the type check, so a reply without "account" fails even when
			// its type would have led to the dialog.
			account = json.getString("account");
			if (json.get("type").equals("auto") ||json.getString("type").equalsIgnoreCase("findcode")) {
				// The orientation comes from the Message's Bundle and defaults to 0 when absent.
				showRegTipsDialog(activity, msg.getData().getInt("orientation", 0), listener);
				return;
			}
		} catch (JSONException e) {
			listener.onError(new GyyxError("error_data_format"));
			Toast.makeText(activity,
					RHelper.getStringResNameByName(activity, "error_data_format"),
					Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent();
		intent.setClass(activity, GyGybChargeActivity.class);
		intent.putExtra("client_id", clientId);
		intent.putExtra("extend_id", extendId);

		intent.putExtra("client_key", clientKey);
		intent.putExtra("activity_type", "GyGybCharge");
		// An empty account is not forwarded, so the charge screen receives no account extra in
		// that case.
		if (!account.equals("")) {
			intent.putExtra("account", account);// 把account账号传到充值页面
		}
		intent.putExtra("access_token", token);
		intent.putExtras(msg.getData());
		activity.startActivity(intent);
	}

	public void handleChargeUserComplete(Activity activity, Message msg,
			final GyyxListener listener, String token) {
		try {
			JSONObject json = (JSONObject) msg.obj;
			// Same routing as handlePayUserToCharge, except that no account or activity_type extra
			// is added.
			if (json.get("type").equals("auto") ||json.getString("type").equalsIgnoreCase("findcode")) {
 
				showRegTipsDialog(activity, msg.getData().getInt("orientation", 0), listener);
				return;
			}
		} catch (JSONException e) {
			listener.onError(new GyyxError("error_data_format"));
			Toast.makeText(activity,
					RHelper.getStringResNameByName(activity, "error_data_format"),
					Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent();
		intent.setClass(activity, GyGybChargeActivity.class);
		intent.putExtra("client_id", clientId);
		intent.putExtra("extend_id", extendId);

		intent.putExtra("client_key", clientKey);
		intent.putExtra("access_token", token);
		intent.putExtras(msg.getData());
		activity.startActivity(intent);
	}

	/**
	 * Both buttons and a back-press cancel end in listener.onCancel. Only the bind button also
	 * starts the positive flow, through GyyxMobile's shared instance and its static
	 * postivelistener.
	 */
	public void showRegTipsDialog(final Activity activity, final int orientation,
			final GyyxListener listener) {
		final Dialog dialog = new Dialog(activity, RHelper.getStyleResIDByName(
				activity, "gyyx_dialog_white"));
		dialog.setContentView(RHelper.getLayoutResIDByName(activity,
				"gy_dialog_recharge_reg"));
		Button btnBind = (Button) dialog.findViewById(RHelper.getIdResIDByName(
				activity, "btn_bind"));
		Button btnSkip = (Button) dialog.findViewById(RHelper.getIdResIDByName(
				activity, "btn_skip"));

		btnBind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss does not fire the cancel listener, so each button press calls onCancel
				// exactly once.
				dialog.dismiss();
				listener.onCancel();
				GyyxMobile.getInstance(activity, "", "", "", GyyxMobile.md5_extend_id).positive(orientation,GyyxMobile.postivelistener);
			}
		});
		btnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.onCancel();
			}
		});

		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.height = Util.getInt(activity, 300);
		lp.width = Util.getInt(activity, 460);
		dialogWindow.setAttributes(lp);
		dialog.setCancelable(true);
		// This fires only on a back-press, because touching outside the dialog is set not to
		// cancel it.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
}
