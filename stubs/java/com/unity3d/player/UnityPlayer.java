// Stand-in for the Unity engine's player class (classes.jar of the Unity editor, not in any registry).
// It keeps the activity Unity runs in, and records and logs each message sent to the game's scripts,
// so that the host example and the tests can read them.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as {gameObject, method, message}, oldest first. */
    public static final List<String[]> sentMessages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        sentMessages.add(new String[] {gameObject, method, message});
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
