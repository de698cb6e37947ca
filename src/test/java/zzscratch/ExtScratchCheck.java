package zzscratch;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.Looper;

import cn.mividor.extension.common.GyyxListener;
import cn.mividor.extension.common.GyyxLogRecord;
import cn.mividor.extension.common.GyyxSdkBaseAdapter;
import cn.mividor.extension.getui.PushMsgApi;
import cn.mividor.platform.GyyxSDKUnify;
import cn.mividor.platform.module.GyyxSDKExtract;
import com.galtenor.zw.MainActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ExtScratchCheck {
	@Test
	public void run() throws Exception {
		StubServer.start();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int i = 0; i < 50 && !hasKind("start"); i++) Thread.sleep(100);
		System.out.println("LOGS " + StubServer.logs());
		assertTrue(hasKind("start"));
		ShadowLooper.idleMainLooper();
		System.out.println("getui_id " + PushMsgApi.getui_id);
		System.out.println("config " + GyyxSdkBaseAdapter.mConfig.getAppId() + " " + GyyxSdkBaseAdapter.mConfig.getOriention());
		boolean[] h = GyyxSDKUnify.getInstance().hasMethods(new String[] { "recharge","usercenter", "logout","showFloatWindow", "addictionPrevention", "realNameRegister","checkUpdate" });
		System.out.println(java.util.Arrays.toString(h));
		a.finger();
		for (int i = 0; i < 50 && UnityPlayer.MESSAGES.isEmpty(); i++) { Thread.sleep(100); ShadowLooper.idleMainLooper(); }
		System.out.println("toast " + ShadowToast.getTextOfLatestToast());
		a.upload_login_log("u1", "r1", "role", "5", "s1", "server");
		for (int i = 0; i < 50 && !hasKind("login"); i++) Thread.sleep(100);
		System.out.println("LOGS " + StubServer.logs());
		a.upload_updated_log();
		System.out.println(new String(Files.readAllBytes(new File(a.getFilesDir(), GyyxLogRecord.LOG_FILE).toPath()), "UTF-8"));
		// token upload failure
		final Bundle[] err = new Bundle[1];
		GyyxListener l = new GyyxListener() {
			public void onComplete(Bundle b) {}
			public void onError(Bundle b) { err[0] = b; }
			public void onException(Exception e) {}
			public void onCancel() {}
		};
		assertFalse(GyyxSDKExtract.getInstance().uploadToken(GyyxSdkBaseAdapter.mConfig, l, "badtoken", ""));
		ShadowLooper.idleMainLooper();
		System.out.println("err " + err[0]);
		assertFalse(GyyxSDKExtract.getInstance().rechargeParamJudge(0, 1, "o", l));
		ShadowLooper.idleMainLooper();
		System.out.println("err " + err[0]);
		a.user_center();
		ShadowLooper.idleMainLooper();
		a.required_method();
		System.out.println("UNITY " + UnityPlayer.MESSAGES.size());
		for (String[] m : UnityPlayer.MESSAGES) System.out.println(java.util.Arrays.toString(m));
	}

	private boolean hasKind(String k) {
		for (Map<String, String> m : StubServer.logs()) if (k.equals(m.get("kind"))) return true;
		return false;
	}
}
