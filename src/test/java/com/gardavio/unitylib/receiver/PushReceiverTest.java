/*
 * Robolectric tests of push handling. A broadcast carrying JSON becomes a stored PushMessage and
 * an auto-cancelling notification, and a tap on it opens a screen chosen by the message type. The
 * push helper sends the broadcast, finds the notification by its text and returns the intent it
 * launches; openProject then starts that intent to check the project web page. The push table is
 * emptied before and after each test, so stored counts and list sizes start from zero. PushMessage
 * parsing and the message list screen are checked as well.
 */
package com.gardavio.unitylib.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.activity.FeedbackActivity;
import com.gardavio.unitylib.activity.MessageActivity;
import com.gardavio.unitylib.activity.ProjectActivity;
import com.gardavio.unitylib.activity.StartActivity;
import com.gardavio.unitylib.activity.TBSActivity;
import com.gardavio.unitylib.db.CacheStore;
import com.gardavio.unitylib.helper.Config;
import com.gardavio.unitylib.model.PushMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.xutils.DbManager;
import org.xutils.x;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The push table outlives the test (xUtils keeps its first application): start and end empty. */
    @Before
    @After
    public void emptyPushTable() throws Exception {
        // Deleting by class removes every stored PushMessage row from the push database.
        x.getDb(new DbManager.DaoConfig().setDbName("push")).delete(PushMessage.class);
    }

    /** Sends the push as LeanCloud does; returns the intent that its notification, showing text, opens. */
    private Intent push(String json, String text) {
        app.sendBroadcast(new Intent("com.avos.UPDATE_STATUS").putExtra("com.avos.avoscloud.Data", json));
        // The broadcast is handled when the main looper runs, so it must be idled before any
        // notification exists.
        ShadowLooper.idleMainLooper();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // All notifications are searched because earlier pushes in the same test are still posted;
        // the content text picks the right one.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (text.equals(shadowOf(n).getContentText().toString())) {
                // The bitwise and keeps only the auto-cancel bit, so other flags do not affect the
                // check.
                assertEquals("a tap clears it", Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
                // The saved intent is the one wrapped in the notification's PendingIntent, which
                // is what a tap would start.
                return shadowOf(n.contentIntent).getSavedIntent();
            }
        }
        throw new AssertionError("no notification " + text);
    }

    /** Opens the project page that a tapped notification starts: the push's url, its title, the token headers. */
    private static void openProject(Intent tapped, String url, String title) {
        assertEquals(ProjectActivity.class.getName(), tapped.getComponent().getClassName());
        // setup drives the activity through create, start and resume so that its views exist and
        // the web view has loaded.
        ProjectActivity page = Robolectric.buildActivity(ProjectActivity.class, tapped).setup().get();
        assertEquals(title, ((TextView) page.findViewById(R.id.actionbar_title)).getText().toString());
        WebView web = (WebView) page.findViewById(R.id.tbs_webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The page must send the stored token in the x-API-Token header.
        assertEquals(Config.getInstance().getString("token"), shadowOf(web).getLastAdditionalHttpHeaders().get("x-API-Token"));
    }

    @Test
    public void pushIsStoredAndNotifiedWithTheTargetOfItsType() {
        // Two type 2 pushes with different urls and titles check that each notification keeps its
        // own target, not the last one sent.
        Intent first = push("{\"type\":2,\"title\":\"作品审核\",\"content\":\"p\",\"url\":\"http://a.example/p\"}", "p");
        Intent second = push("{\"type\":2,\"title\":\"复审\",\"content\":\"q\",\"url\":\"http://a.example/q\"}", "q");
        openProject(first, "http://a.example/p", "作品审核");
        openProject(second, "http://a.example/q", "复审");
        // Type 3 has no content, so its alert is the shown text, and it opens TBSActivity with the
        // url as an extra.
        Intent page = push("{\"type\":3,\"alert\":\"page\",\"url\":\"http://a.example/w\"}", "page");
        assertEquals(TBSActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://a.example/w", page.getStringExtra("url"));
        // Type 4 opens FeedbackActivity, and a push with no type falls back to StartActivity.
        assertEquals(FeedbackActivity.class.getName(),
                push("{\"type\":4,\"content\":\"reply\"}", "reply").getComponent().getClassName());
        assertEquals(StartActivity.class.getName(), push("{\"content\":\"news\"}", "news").getComponent().getClassName());
        // All five pushes are stored; none is merged or dropped.
        assertEquals(5, CacheStore.loadItems().size());
    }

    @Test
    public void fromJsonTakesContentBeforeAlertAndTheNestedAction() throws Exception {
        // The JSON has both content and alert, and an action both at the top level and inside
        // data.
        PushMessage both = PushMessage.fromJson(new JSONObject(
                "{\"title\":\"t\",\"content\":\"c\",\"alert\":\"a\",\"action\":\"top\",\"data\":{\"action\":\"open\"}}"));
        assertEquals("c", both.getContent());
        // The action is checked through toString, whose output includes action='...'; here the
        // nested value is the one used.
        assertTrue(both.toString().contains("action='open'"));
        PushMessage alert = PushMessage.fromJson(new JSONObject("{\"alert\":\"a\",\"action\":\"top\"}"));
        assertEquals("a", alert.getContent());
        // Without a data object, the action stays null even though a top-level one exists. A
        // missing title reads null and a missing type reads 0.
        assertTrue(alert.toString().contains("action='null'"));
        assertNull(alert.getTitle());
        assertEquals(0, alert.getType());
    }

    @Test
    public void messageActivityListsTheStoredMessages() {
        // With an empty table, the screen shows the no-messages toast.
        Robolectric.buildActivity(MessageActivity.class).setup();
        assertEquals("您还没有消息", ShadowToast.getTextOfLatestToast());

        push("{\"title\":\"Hello\",\"content\":\"first message\"}", "first message");
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.message_list);
        // One stored push gives one row, showing its title, its content and a date formatted as
        // year-month-day hour:minute.
        assertEquals(1, list.getChildCount());
        assertEquals("Hello", ((TextView) list.getChildAt(0).findViewById(R.id.message_item_title)).getText().toString());
        assertEquals("first message", ((TextView) list.getChildAt(0).findViewById(R.id.message_item_content)).getText().toString());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.message_item_date)).getText().toString()
                .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
    }
}
