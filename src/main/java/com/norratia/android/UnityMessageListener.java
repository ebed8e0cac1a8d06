/*
 * Each NorratiaListener callback becomes one call with a method name formed by an underscore plus
 * the callback name. Every callback sends an empty data string except the enabled change, which
 * sends JSON. After the first reflective failure, both targets are cleared and every later event
 * is dropped silently.
 */
package com.norratia.android;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Forwards view events to Unity by calling a static method reflectively with (gameObject, method,
 * data). Every event targets the "NorratiaPrefab" object.
 */
public final class UnityMessageListener implements NorratiaListener {

    /**
     * Null in either field means sending is disabled; the constructor accepts nulls, and
     * sendToUnity clears both on error.
     */
    private Class<?> targetClass;
    private Method targetMethod;

    UnityMessageListener(final Class<?> targetClass, final Method targetMethod) {
        this.targetClass = targetClass;
        this.targetMethod = targetMethod;
    }

    private void sendToUnity(final String gameObject, final String method, final String data) {
        if (targetClass != null && targetMethod != null) {
            try {
                // A null receiver means targetMethod must be static and take three String
                // arguments; an exception thrown inside it arrives as InvocationTargetException.
                targetMethod.invoke(null, gameObject, method, data);
            } catch (IllegalArgumentException e) {
                Norratia.NorratiaLog.logError("Illegal argument to unity message.");
                e.printStackTrace();
                // All three handlers clear both fields, so one bad call disables this listener for
                // good.
                targetClass = null;
                targetMethod = null;
                return;
            } catch (IllegalAccessException e) {
                Norratia.NorratiaLog.logError("Illegal access by unity message.");
                e.printStackTrace();
                targetClass = null;
                targetMethod = null;
                return;
            } catch (InvocationTargetException e) {
                Norratia.NorratiaLog.logError("Invocation target invalid for unity message.");
                e.printStackTrace();
                targetClass = null;
                targetMethod = null;
                return;
            }
        }
    }

    @Override
    public final void NorratiaViewDidAppear() {
        sendToUnity("NorratiaPrefab", "_NorratiaViewDidAppear", "");
    }

    @Override
    public final void NorratiaViewDidDisappear() {
        sendToUnity("NorratiaPrefab", "_NorratiaViewDidDisappear", "");
    }

    @Override
    public final void NorratiaViewDidNotAppear() {
        sendToUnity("NorratiaPrefab", "_NorratiaViewDidNotAppear", "");
    }

    @Override
    public final void NorratiaIsEnabledChanged(final boolean enabled) {
        // The payload is a one-key JSON object, for example {"isEnabled":true} when enabled is
        // true.
        final Map<String, Boolean> map = new HashMap<String, Boolean>();
        map.put("isEnabled", enabled);
        final JSONObject json = new JSONObject(map);
        sendToUnity("NorratiaPrefab", "_NorratiaIsEnabledChanged", json.toString());
    }
}
