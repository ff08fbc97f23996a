package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity, the game's launcher activity that Unity hands to the
 * plug-in. Unity itself is not part of this project.
 */
public class UnityPlayerActivity extends Activity {
}
