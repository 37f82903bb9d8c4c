/*
 * Shows and updates one status-bar notification per instance, always under the id picked at
 * construction, so each repost replaces the previous one. show builds a fresh builder.
 * updateProgress, setTargetActivity and cancel reuse that builder and do nothing before show has
 * run.
 */
package com.meldavex.wepano.core.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;

import com.meldavex.wepano.interfaces.R;

public class NotificationHelper {

    private Context context;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private int notificationId;

    public NotificationHelper(Context context){
        this.context = context;
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Random id from 0 to 999.
        notificationId = (int)(Math.random()*1000);
    }

    public NotificationHelper show(String title, String body) {
        // A new builder drops any progress or tap target set by earlier calls.
        builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.icon_wepano)
                .setContentTitle(title)
                .setContentText(body);
        notificationManager.notify(notificationId, builder.build());
        return this;
    }

    public NotificationHelper updateProgress(int progress, int max) {
        if (builder != null) {
            // Determinate bar; progress 30 with max 100 shows it 30% full.
            builder.setProgress(max, progress, false);
            notificationManager.notify(notificationId, builder.build());
        }
        return this;
    }

    public NotificationHelper setTargetActivity(Activity activity) {
        if (builder == null)
            return this;
        if (activity == null) {
            builder.setContentIntent(null);
        }
        else {
            Intent intent = new Intent(context, activity.getClass());
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (builder != null) {
                // The notification is removed when tapped.
                builder.setAutoCancel(true);
                builder.setContentIntent(pendingIntent);
            }
        }
        notificationManager.notify(notificationId, builder.build());
        return this;
    }

    public NotificationHelper cancel() {
        if (builder != null) {
            // The builder is kept, so a later updateProgress posts the notification again.
            notificationManager.cancel(notificationId);
        }
        return this;
    }
}
