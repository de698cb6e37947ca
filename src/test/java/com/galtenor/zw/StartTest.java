/*
 * Checks that launching MainActivity sets both static GyyxMobile listeners and makes the server
 * log a new start for appId zw1001.
 */
package com.galtenor.zw;

import static org.junit.Assert.assertNotNull;

import cn.mividor.mobile.GyyxMobile;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.server.StubServer;

public class StartTest extends Host {
	/** start logs the stand-in server got with the manifest's appId */
	private static int starts() {
		int n = 0;
		for (Map<String, String> log : StubServer.logs()) {
			if ("start".equals(log.get("kind")) && "zw1001".equals(log.get("app_id"))) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void launchRunsInit() {
		// Nulled first, so listeners left by earlier tests cannot satisfy the asserts.
		GyyxMobile.logOutlistener = null;
		GyyxMobile.postivelistener = null;
		final int before = starts();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNotNull(GyyxMobile.logOutlistener);
		assertNotNull(GyyxMobile.postivelistener);
		await(() -> starts() > before);
	}
}
