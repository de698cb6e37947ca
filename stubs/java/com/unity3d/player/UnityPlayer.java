// Stand-in for Unity's com.unity3d.player.UnityPlayer (Unity's classes.jar): UnitySendMessage keeps each
// message in MESSAGES (for tests and the start example to read) and prints it.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
	/** each message as {gameObject, method, msg}, in the order sent */
	public static final List<String[]> MESSAGES = Collections.synchronizedList(new ArrayList<String[]>());

	public static void UnitySendMessage(String gameObject, String method, String msg) {
		MESSAGES.add(new String[] { gameObject, method, msg });
		System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + msg + ")");
	}
}
