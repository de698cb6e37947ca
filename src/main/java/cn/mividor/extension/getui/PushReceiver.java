/*
 * Receives the push SDK's broadcasts and forwards them to listeners that PushMsgApi stores in two
 * static fields. The int action extra picks the branch: 10001 turns the payload bytes into text
 * for updateShow. 10002 passes the clientid string to updateClientId and then
 * externalPostClientId. Other actions are ignored, and an unset listener is skipped.
 */
package cn.mividor.extension.getui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class PushReceiver extends BroadcastReceiver {
	/**
	 * Static so that each receiver instance the system creates sees the listener set earlier; each
	 * setter replaces the previous one.
	 */
	private static UpdatePushMsg updatePushMsg;
	private static ExternalPushClientId externalPushClientId;

	public static void setListenUpdateMsg(UpdatePushMsg updatePush){
		updatePushMsg = updatePush;
	}
	
	public static void setListenExternalPush(ExternalPushClientId externalPush){
		externalPushClientId = externalPush;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// A missing action key reads as 0 and falls to default.
		Log.d("----->", "onReceive() action=" + bundle.getInt("action"));
		switch (bundle.getInt("action")) {
		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");

			if (payload != null) {
				// Decoded with the platform default charset and prefixed with a label before
				// updateShow sees it.
				String data = new String(payload);
				if (updatePushMsg != null){
					updatePushMsg.updateShow("推送过来的消息是：" + data);
				}
			}
			break;

		case 10002:
			// 获取ClientID
			String push_client_id = bundle.getString("clientid");
			System.out.println("push_client_id = " + push_client_id);

			// The client id can be null here; PushMsgApi's updateClientId ignores null.
			if (updatePushMsg != null){
				updatePushMsg.updateClientId(push_client_id);
			}
			// 功能描述：提供外部游戏接口，用于获取cid，然后将cid以及需要参数给外部游戏，让游戏自己做处理。
			if(externalPushClientId!= null){
				externalPushClientId.externalPostClientId(push_client_id);
			}
			break;

		default:
			break;
		}
	}
	
	public interface UpdatePushMsg{
		/**
		 * 更新UI展示推送消息
		 * @param pushMsg 推送消息本身
		 */
		public void updateShow(String pushMsg);
	
		public void updateClientId(String cid);
	}
	
	public interface ExternalPushClientId{
		public void externalPostClientId(String cid);
	}
}
