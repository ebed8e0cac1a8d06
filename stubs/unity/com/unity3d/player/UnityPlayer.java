/*
 * Stand-in for the Unity player (test scope): a Unity game carries the real class, which the SDK
 * finds by reflection. This one only records each message, so the SDK's Unity bridge runs.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike Unity, sent messages reach no scene GameObject.
 */
public final class UnityPlayer {
    /** Each message sent, as {gameObject, method, data}, in order. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    private UnityPlayer() {
    }

    public static void UnitySendMessage(String gameObject, String method, String data) {
        messages.add(new String[] {gameObject, method, data});
    }
}
