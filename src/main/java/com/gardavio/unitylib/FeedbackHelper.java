/*
 * Checks a feedback thread for new replies and, when there are any, shows a toast and a
 * notification that opens FeedbackActivity. The constructor keeps the context and a thread object.
 * showReplyNotification records the current comment count and starts a sync with a callback. The
 * callback's second method compares the returned list with that count.
 */
package com.gardavio.unitylib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.feedback.Comment;
import com.avos.avoscloud.feedback.FeedbackThread;
import com.avos.avoscloud.feedback.d;
import com.gardavio.unitylib.activity.FeedbackActivity;
import com.gardavio.xlib.util.Logger;

import java.util.List;

/**
 * 反馈帮助类
 */
public class FeedbackHelper {
    boolean enabled = true;
    Context context;
    FeedbackThread feedback;

    public FeedbackHelper(Context context) {
        this.context = context;
        feedback = FeedbackThread.a();
    }


    public FeedbackThread getFeedback() {
        return feedback;
    }

    /**
     * 显示通知栏消息
     */
    public void showReplyNotification() {
        // The count is captured before the sync starts, so only a list longer than this count is
        // treated as having new replies.
        final int count = this.feedback.b().size();
        this.feedback.a(new FeedbackThread.SyncCallback() {
            @Override
            public void a(List<Comment> list, AVException e) {
            }

            @Override
            public void b(List<Comment> list, AVException e) {
                if (list.size() > count) {
                    Logger.toast(context, context.getString(R.string.feedback_commit_text));
                    final Intent intent = new Intent(context, FeedbackActivity.class);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                    // refreshes it on each call.
                    final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    final NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.avoscloud_feedback_notification)
                            .setContentTitle(context.getResources().getString(d.c.a(context)))
                            .setContentText(list.get(list.size() - 1).b());
                    builder.setAutoCancel(true);
                    builder.setContentIntent(pendingIntent);
                    final Notification notification = builder.build();
                    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The fixed id 996 makes each new notification replace the previous one
                    // instead of stacking. It shows the last comment in the list and is dismissed
                    // when tapped.
                    notificationManager.notify(996, notification);
                }
            }
        });
    }
}
