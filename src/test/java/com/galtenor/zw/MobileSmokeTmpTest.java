package com.galtenor.zw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import cn.mividor.mobile.GyyxError;
import cn.mividor.mobile.GyyxListener;
import cn.mividor.mobile.GyyxMobile;
import cn.mividor.mobile.module.GAuth;
import cn.mividor.mobile.view.GyAuthPhoneActivity;
import cn.mividor.mobile.view.GyModifyPwdActivity;
import cn.mividor.mobile.view.GyRechargeActivity;
import cn.mividor.mobile.view.floating.GyyxFloat;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

public class MobileSmokeTmpTest extends Host {
	@org.junit.BeforeClass
	public static void server() {
		java.security.Provider c = java.security.Security.getProvider("Conscrypt");
		System.out.println("PROVIDERS " + java.util.Arrays.toString(java.security.Security.getProviders()));
		if (c != null) java.security.Security.removeProvider("Conscrypt");
		StubServer.start();
		if (c != null) java.security.Security.insertProviderAt(c, 1);
	}

	static boolean floatShowing() throws Exception {
		Field f = GyyxFloat.class.getDeclaredField("isButtonShowing");
		f.setAccessible(true);
		return f.getBoolean(GyyxFloat.getInstance(GyyxMobile.activity));
	}

	Intent next(Class<?> cls) {
		Intent i, found = null;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) found = i;
		}
		return found;
	}

	@Test
	public void smoke() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		StubServer.addAccount("smoke1", "pw123456", "custom", null);
		main.gyyx_login();
		Dialog d = dialogWith("btn_account_login");
		type(d, "gy_account", "smoke1");
		type(d, "gy_pwd", "bad");
		find(d, "btn_account_login").performClick();
		await(new Callable<Boolean>() { public Boolean call() {
			return "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()); }});
		assertNull(unity("LoginResult"));
		type(d, "gy_pwd", "pw123456");
		find(d, "btn_account_login").performClick();
		await(new Callable<Boolean>() { public Boolean call() { return unity("LoginResult") != null; }});
		System.out.println("LOGIN " + unity("LoginResult"));
		GyyxMobile m = GyyxMobile.getInstance(main, "", "", "", GyyxMobile.md5_extend_id);
		assertSame(m, GyyxMobile.getInstance(main, "", "", "", ""));
		m.resume(main);
		assertTrue(floatShowing());
		m.pause();
		assertFalse(floatShowing());
		m.resume(main);

		// positive: custom account refused
		final boolean[] cancelled = {false};
		m.positive(0, new GyyxListener() {
			public void onComplete(Bundle v) {}
			public void onError(GyyxError e) {}
			public void onException(Exception e) {}
			public void onCancel() { cancelled[0] = true; }
		});
		await(new Callable<Boolean>() { public Boolean call() { return cancelled[0]; }});
		System.out.println("POSITIVE toast " + ShadowToast.getTextOfLatestToast());

		// authPhone: no phone bound -> GyAuthPhoneActivity
		m.authPhone(0);
		final Intent[] ia = new Intent[1];
		await(new Callable<Boolean>() { public Boolean call() { return (ia[0] = next(GyAuthPhoneActivity.class)) != null; }});
		System.out.println("AUTHPHONE " + ia[0].getExtras());

		// recharge
		Bundle b = new Bundle();
		b.putString("item", "gem"); b.putInt("count", 1); b.putDouble("price", 6.0); b.putString("order_no", "O1");
		b.putInt("orientation", 0);
		m.recharge(b, new GyyxListener() {
			public void onComplete(Bundle v) {}
			public void onError(GyyxError e) { System.out.println("PAY ERR " + e.getError()); }
			public void onException(Exception e) {}
			public void onCancel() {}
		});
		await(new Callable<Boolean>() { public Boolean call() { return (ia[0] = next(GyRechargeActivity.class)) != null; }});
		System.out.println("RECHARGE " + ia[0].getExtras());
		assertNotNull(GyRechargeActivity.listener);

		m.modifyPwd(0);
		Intent mp = next(GyModifyPwdActivity.class);
		GAuth g = mp.getParcelableExtra("gauth");
		System.out.println("MODIFY token " + g.getToken());
		assertEquals(unity("LoginResult"), g.getToken());

		main.gyyx_logout();
		await(new Callable<Boolean>() { public Boolean call() { return unity("LogoutResult") != null; }});
		shadowOf(Looper.getMainLooper()).idle();
		int n = 0;
		for (String[] msg : com.unity3d.player.UnityPlayer.MESSAGES) if ("LogoutResult".equals(msg[1])) n++;
		assertEquals(1, n);
		assertFalse(floatShowing());
		assertEquals("", main.getSharedPreferences("TokenPref", 0).getString("token", ""));
		m.resume(main);
		assertFalse(floatShowing());
	}
}
