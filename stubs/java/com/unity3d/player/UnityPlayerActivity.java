// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity (Unity's classes.jar): a plain Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
