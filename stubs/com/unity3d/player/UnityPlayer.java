// Stand-in for the Unity engine's player: it holds the current activity and logs each message that
// the plug-in sends to a game object instead of delivering it to a running game.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", object + "." + method + " " + message);
    }
}
