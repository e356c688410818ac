/*
 * Posts and cancels status-bar notifications through one eagerly created singleton, limited to a
 * fixed set of five ids. The constructor checks that those ids are distinct and keeps them in a
 * set. Each public send or cancel call first rejects any id outside that set with a
 * RuntimeException, then reaches NotificationManager through the context from AppUtils. Both send
 * methods fill the same custom RemoteViews layout with a title, a message and an optional right
 * icon, and one of them also fills a right-hand text view.
 */
package com.bellevo.spacemultiaccounts.upgrade.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.utils.AppUtils;

import java.util.Arrays;
import java.util.HashSet;

public class NotificationManagerWrapper {
    /**
     * Each constant is passed to NotificationManager as the notification id, so posting again with
     * the same id replaces the earlier notification, and cancelling removes it.
     */
    public static final int NOTIFICATION_UPGRADE = 100001;
    public static final int NOTIFICATION_CONNECTING = 100002;
    public static final int NOTIFICATION_FIRST_START_SERVICE = 100003;
    public static final int NOTIFICATION_MEDIA = 100004;
    public static final int NOTIFICATION_FIVE_STAR = 100005;

    /**
     * Created when the class is loaded, so a duplicate id fails class initialisation the first
     * time the class is touched.
     */
    private static NotificationManagerWrapper instance = new NotificationManagerWrapper();

    private Integer[] mNotificationId = new Integer[]{
            NOTIFICATION_UPGRADE,
            NOTIFICATION_CONNECTING,
            NOTIFICATION_FIRST_START_SERVICE,
            NOTIFICATION_MEDIA,
            NOTIFICATION_FIVE_STAR
    };
    private HashSet<Integer> mHashNotificationIdSet;

    private NotificationManagerWrapper() {
        // A set collapses duplicates, so a size smaller than the array means two constants share a
        // value; if two were both 100001, the set would hold 4 against an array length of 5.
        mHashNotificationIdSet = new HashSet<>(Arrays.asList(mNotificationId));
        if (mHashNotificationIdSet.size() != mNotificationId.length) {
            throw new RuntimeException("There are equal id in notification id.");
        }
    }


    public static NotificationManagerWrapper getInstance() {
        return instance;
    }


    /**
     * An undefined id throws before anything else; when AppUtils has no context, the call returns
     * without cancelling.
     */
    public void cancelNotification(int notifyId) {
        if (!mHashNotificationIdSet.contains(notifyId)) {
            throw new RuntimeException("The notification id is not defined.");
        }
        Context context = AppUtils.getContext();
        if (context != null) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(notifyId);
        }
    }

    public void sendNormalNotification(int id, CharSequence tickerText, CharSequence contentTitle, CharSequence contentText,
                                       PendingIntent contentIntent, int flags, int iconRes) {
        if (!mHashNotificationIdSet.contains(id)) {
            throw new RuntimeException("The notification id is not defined.");
        }
        // AppUtils.getContext() must be non-null here, since it is dereferenced directly.
        NotificationManager nm = (NotificationManager) AppUtils.getContext().getSystemService(
                Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        notification.icon = R.drawable.statusbar_icon_24;
        // A value of 0 or less falls back to FLAG_AUTO_CANCEL, so a tap clears the notification; a
        // positive value replaces that flag rather than adding to it, so passing
        // FLAG_ONGOING_EVENT alone gives a notification that is not auto-cancelled.
        notification.flags = flags > 0 ? flags : Notification.FLAG_AUTO_CANCEL;
        // Zero defaults means no default sound, vibration or light.
        notification.defaults = 0;
        notification.tickerText = tickerText;
        notification.contentIntent = contentIntent;
        RemoteViews view = new RemoteViews(AppUtils.getContext().getPackageName(), R.layout.notification_transfer_event);
        view.setTextViewText(R.id.titleTextView, contentTitle);
        view.setTextViewText(R.id.msgTextView, contentText);

        // The right icon is made visible only for a positive resource id; otherwise it keeps
        // whatever visibility the layout gives it.
        if (iconRes > 0) {
            view.setViewVisibility(R.id.right_icon, View.VISIBLE);
            view.setImageViewResource(R.id.right_icon, iconRes);
        }
        notification.contentView = view;
        nm.notify(id, notification);
    }

    /**
     * Same id check, flags fallback and icon rule as sendNormalNotification, plus rightText
     * written into the layout's right_text view.
     */
    public void sendNormalNotificationWithRightText(int id, CharSequence tickerText, CharSequence contentTitle, CharSequence contentText,
                                       PendingIntent contentIntent, int flags, int iconRes, CharSequence rightText) {
        if (!mHashNotificationIdSet.contains(id)) {
            throw new RuntimeException("The notification id is not defined.");
        }
        NotificationManager nm = (NotificationManager) AppUtils.getContext().getSystemService(
                Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        notification.icon = R.drawable.statusbar_icon_24;
        notification.flags = flags > 0 ? flags : Notification.FLAG_AUTO_CANCEL;
        notification.defaults = 0;
        notification.tickerText = tickerText;
        notification.contentIntent = contentIntent;
        RemoteViews view = new RemoteViews(AppUtils.getContext().getPackageName(), R.layout.notification_transfer_event);
        view.setTextViewText(R.id.titleTextView, contentTitle);
        view.setTextViewText(R.id.msgTextView, contentText);
        view.setTextViewText(R.id.right_text, rightText);

        if (iconRes > 0) {
            view.setViewVisibility(R.id.right_icon, View.VISIBLE);
            view.setImageViewResource(R.id.right_icon, iconRes);
        }
        notification.contentView = view;
        nm.notify(id, notification);
    }

    /**
     * Returns a builder with a white foreground span over the whole title; null gives null, and an
     * empty title gives an empty builder with no span.
     */
    private SpannableStringBuilder getTitleSpannableText(String title) {
        if (title == null) {
            return null;
        }
        SpannableStringBuilder titleSpannable = new SpannableStringBuilder(title);
        if (!TextUtils.isEmpty(title)) {
            titleSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, title.length(), Spannable
                    .SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return titleSpannable;
    }
}
