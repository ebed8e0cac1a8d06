/*
 * Gson maps action_type by enum constant name, so a JSON value outside these six names leaves it
 * null.
 */
package com.norratia.android.server.model.sdk;

/**
 * One in-app notification and what tapping it opens.
 */
public class NotificationModel {
    public String id;
    public boolean read;
    public String text;
    public Action action;

    /**
     * url is the target of the browser, web view and store actions.
     */
    public static class Action {
        public Type action_type;
        public String url;

        public enum Type {
            VIDEO, USER, SDK_CREATE_PROFILE, SDK_OPEN_BROWSER, SDK_OPEN_WEBVIEW, SDK_OPEN_PLAYSTORE
        }
    }
}
