/*
 * Stand-in for the Unity engine's player class, which the host game supplies at run time.
 * It is compiled against and never shipped in the SDK's jar. Whoever plays the host sets
 * currentActivity; every message the SDK sends is kept in order so the host side can read it.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    public static final List<String[]> messages = new ArrayList<>();

    /**
     * Only stores the call in messages, whereas Unity's own UnitySendMessage invokes the named
     * method on the named GameObject.
     */
    public static void UnitySendMessage(String objectName, String methodName, String message) {
        synchronized (messages) {
            messages.add(new String[]{objectName, methodName, message});
        }
    }
}
