/*
 * Shows notifications as rows whose text weight and background follow each item's read flag.
 * markAsRead lets the screen flip that flag locally and redraw the list.
 */
package com.norratia.android.ui.adapters;

import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norratia.android.server.model.sdk.NotificationModel;

import app.util.CommonUtils;

import java.util.List;

/**
 * Notification rows showing the notification's text; unread ones stand out with a tinted
 * background and bold text.
 */
public final class NotificationListAdapter extends ListRowAdapter<NotificationModel> {
    private final int rowLayout = CommonUtils.getResourceId("layout", "z_norratia_row_notification");
    private final int textId = CommonUtils.getResourceId("id", "notificationRowText");
    /**
     * Both colours are resolved once by resource name when the adapter is built.
     */
    private final int readColor = CommonUtils.getColorResource("norratiaNotificationRowRead");
    private final int unreadColor = CommonUtils.getColorResource("norratiaNotificationRowUnread");

    public NotificationListAdapter(FragmentActivity activity, List<NotificationModel> notifications) {
        super(activity, notifications);
    }

    /** Flags every notification with this id as read and redraws the rows. */
    public void markAsRead(String notificationId) {
        for (NotificationModel notification : items) {
            // The loop does not stop at the first match, so duplicate ids are all marked; a null
            // argument matches nothing.
            if (notification.id != null && notification.id.equals(notificationId)) {
                notification.read = true;
            }
        }
        // The list is redrawn even when no notification matched.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = (convertView != null) ? convertView : inflater.inflate(rowLayout, parent, false);
        NotificationModel notification = items.get(position);

        TextView text = (TextView) row.findViewById(textId);
        text.setText(notification.text);
        // Typeface and background are set on every bind, because a recycled row may still carry
        // the other state.
        text.setTypeface(null, notification.read ? Typeface.NORMAL : Typeface.BOLD);
        row.setBackgroundColor(notification.read ? readColor : unreadColor);
        return row;
    }
}
