package com.norratia.android.ui.adapters;

import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norratia.android.server.model.sdk.NotificationModel;

import app.util.CommonUtils;

import java.util.List;

/**
 * Notification rows showing the notification's text; unread ones stand out with a tinted
 * background and bold text. The caller's list is used as is and changed by the caller in place.
 */
public final class NotificationListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<NotificationModel> notifications;

    private final int rowLayout = CommonUtils.getResourceId("layout", "z_norratia_row_notification");
    private final int textId = CommonUtils.getResourceId("id", "notificationRowText");
    private final int readColor = CommonUtils.getColorResource("norratiaNotificationRowRead");
    private final int unreadColor = CommonUtils.getColorResource("norratiaNotificationRowUnread");

    public NotificationListAdapter(FragmentActivity activity, List<NotificationModel> notifications) {
        this.inflater = LayoutInflater.from(activity);
        this.notifications = notifications;
    }

    /** Flags every notification with this id as read and redraws the rows. */
    public void markAsRead(String notificationId) {
        for (NotificationModel notification : notifications) {
            if (notification.id != null && notification.id.equals(notificationId)) {
                notification.read = true;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    /** The notification at position, or null for a position outside the data. */
    @Override
    public NotificationModel getItem(int position) {
        return (position >= 0 && position < notifications.size()) ? notifications.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = (convertView != null) ? convertView : inflater.inflate(rowLayout, parent, false);
        NotificationModel notification = notifications.get(position);

        TextView text = (TextView) row.findViewById(textId);
        text.setText(notification.text);
        text.setTypeface(null, notification.read ? Typeface.NORMAL : Typeface.BOLD);
        row.setBackgroundColor(notification.read ? readColor : unreadColor);
        return row;
    }
}
