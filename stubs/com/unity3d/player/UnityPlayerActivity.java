/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayerActivity: the engine itself is not rebuilt.
 * Like Unity's, its onCreate makes this activity UnityPlayer.currentActivity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
