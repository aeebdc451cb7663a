/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer: the engine itself is not rebuilt. It holds
 * only the members this project calls; each message to the game's scripts is written to the log
 * under the tag "Unity" as "<gameObject>.<methodName> <message>".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + " " + message);
    }
}
