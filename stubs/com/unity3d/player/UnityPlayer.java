// Stand-in for the Unity engine: UnitySendMessage only logs each message that would reach a
// game object, as "gameObject.methodName: message" under the tag "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
