/*
 * Plain Gson model holding one page of notification elements and the token for the next page.
 */
package com.norratia.android.server.model.sdk;

import java.util.List;

/**
 * One page of the signed-in user's notifications; next_page is null on the last page.
 */
public class NotificationListModel {
    public List<NotificationModel> notification_list;
    public String next_page;
}
