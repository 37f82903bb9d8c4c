package com.gardavio.unitylib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.af;

import com.avos.avoscloud.feedback.ThreadActivity;
import com.avos.avoscloud.feedback.c;
import com.avos.avoscloud.feedback.d;
import com.avos.avoscloud.i;
import com.gardavio.xlib.util.Logger;

import java.util.List;

/**
 * 反馈帮助类
 */
public class FeedbackHelper {
    boolean enabled = true;
    Context context;
    c feedback;

    public FeedbackHelper(Context context) {
        this.context = context;
        feedback = c.a();
    }


    public c getFeedback() {
        return feedback;
    }

    /**
     * 显示通知栏消息
     */
    public void showReplyNotification() {
        final int count = this.feedback.b().size();
        this.feedback.a(new c.a_2() {
            @Override
            public void a(List<com.avos.avoscloud.feedback.a_2> list, i e) {
            }

            @Override
            public void b(List<com.avos.avoscloud.feedback.a_2> list, i e) {
                if (list.size() > count) {
                    Logger.toast(context, context.getString(R.string.feedback_commit_text));
                    final int newCount = list.size() - count;
                    final Intent intent = new Intent(context, ThreadActivity.class);
                    final PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    final af.d builder = new af.d(context).a(R.drawable.avoscloud_feedback_notification)
                            .a(context.getResources().getString(d.c.a(context)))
                            .b(list.get(list.size() - 1).b());
                    builder.a(true);
                    builder.a(pi);
                    final Notification notification = builder.a();
                    final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.notify(996, notification);
                }
            }
        });
    }
}
