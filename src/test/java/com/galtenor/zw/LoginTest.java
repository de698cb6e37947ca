package com.galtenor.zw;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import stubs.server.StubServer;

public class LoginTest extends Host {
	@Test
	public void accountLoginSendsTokenToUnity() {
		StubServer.addAccount("zwplayer1", "pass1234", "custom", null);
		assertNotNull(login("zwplayer1", "pass1234"));
	}
}
