/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, with only the members this library calls.
 * In a game, Unity supplies the real class; this one is compiled against and never packaged.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logs; Unity calls the GameObject's method instead.
        Log.i("UnityPlayer", gameObject + "." + method + "(\"" + message + "\")");
    }
}
