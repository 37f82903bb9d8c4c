/*
 * Turns a push broadcast into a system notification. The JSON under the push data extra becomes a
 * PushMessage, is cached, and its type chooses the Activity that opens on tap. Type 1 opens
 * StartActivity, type 2 opens ProjectActivity with a project built from the message, type 3 passes
 * the URL to TBSActivity, type 4 opens FeedbackActivity, and every other type falls back to
 * StartActivity. Any exception inside onReceive is logged rather than thrown.
 */
package com.gardavio.unitylib.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.avos.avoscloud.y;
import com.gardavio.unitylib.R;
import com.gardavio.unitylib.activity.FeedbackActivity;
import com.gardavio.unitylib.activity.ProjectActivity;
import com.gardavio.unitylib.activity.StartActivity;
import com.gardavio.unitylib.activity.TBSActivity;
import com.gardavio.unitylib.db.CacheStore;
import com.gardavio.unitylib.model.ProjectInfo;
import com.gardavio.unitylib.model.PushMessage;
import com.gardavio.xlib.util.RandomUtil;
import com.gardavio.xlib.util.Logger;

import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            Bundle bundle = intent.getExtras();

            // A missing bundle or a missing data extra goes to the warning branch. Malformed JSON
            // throws and ends in the catch.
            if(bundle != null && bundle.getString("com.avos.avoscloud.Data")!=null){
                PushMessage message = PushMessage.fromJson(new JSONObject(bundle.getString("com.avos.avoscloud.Data")));
                CacheStore.addItem(message);
                if(message!=null){
                    String contentStr = message.getContent();
                    int type = message.getType();
                    String url = message.getUrl();
                    Intent tapIntent;
                    switch (type){
                        case 1:
                            tapIntent = new Intent(y.a, StartActivity.class);
                            break;
                        case 2:
                            // The message URL is used as the project id and the message title as
                            // its thumbnail.
                            ProjectInfo project = new ProjectInfo();
                            project.setId(url);
                            project.setThumbnail(message.getTitle());
                            tapIntent = new Intent(y.a, ProjectActivity.class);
                            tapIntent.putExtra("project", project);
                            break;
                        case 3:
                            tapIntent = new Intent(y.a, TBSActivity.class);
                            tapIntent.putExtra("url", url);
                            break;
                        case 4:
                            tapIntent = new Intent(y.a, FeedbackActivity.class);
                            break;
                        default:
                            tapIntent = new Intent(y.a, StartActivity.class);
                    }
                    // One random value serves as both the notification id and the PendingIntent
                    // request code. Pushes therefore usually get separate notifications, but a
                    // repeated value replaces the earlier one, and FLAG_UPDATE_CURRENT overwrites
                    // that intent's extras.
                    int notificationId = RandomUtil.nextInt(9999);
                    PendingIntent pendingIntent = PendingIntent.getActivity(y.a, notificationId, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(y.a)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(y.a.getResources().getString(R.string.app_name))
                            .setContentText(contentStr)
                            .setTicker(contentStr);

                    builder.setContentIntent(pendingIntent);
                    // Auto-cancel removes the notification once it is tapped.
                    builder.setAutoCancel(true);
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    NotificationManager notificationMgr = (NotificationManager) y.a.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification notification = builder.build();
                    // FLAG_ONLY_ALERT_ONCE stops a re-posted notification with the same id from
                    // sounding or vibrating again.
                    notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                    notificationMgr.notify(notificationId,notification);
                }

            }else{
                Logger.warn("推送消息不正确");
            }
        } catch (Exception e) {
            Logger.error("解析push异常", e);
        }
    }
}
