/*
 * Drives the feedback, start and crash screens under Robolectric and checks what the user would
 * see. Tests set up the feedback thread directly or through its JSON file in the app's files
 * folder. One sends comments, one has the start screen pick up a reply on resume, and one raises a
 * crash through the installed handler and follows the error screen's buttons.
 */
package com.gardavio.unitylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.avos.avoscloud.feedback.Comment;
import com.avos.avoscloud.feedback.FeedbackThread;
import com.gardavio.unitylib.activity.ErrorActivity;
import com.gardavio.unitylib.activity.FeedbackActivity;
import com.gardavio.unitylib.activity.MessageActivity;
import com.gardavio.unitylib.activity.StartActivity;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * The Robolectric application; its files folder holds feedback_thread.json, which the tests
     * read and write.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The thread is kept once per process, and each test is a new one. */
    @Before
    @After
    public void forgetThread() throws Exception {
        // Reflection reaches the private static field, and setting it to null drops the thread the
        // previous test left.
        Field instance = FeedbackThread.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Joins each adapter item's text with a trailing bar, so two comments read as first|second|
     * and an empty list as an empty string.
     */
    private static String shown(ListView list) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.append(list.getAdapter().getItem(i)).append('|');
        }
        return texts.toString();
    }

    @Test
    public void feedbackActivitySendsAndShowsTheThread() throws Exception {
        // A comment added before the activity starts must appear in its list once the activity is
        // set up.
        FeedbackThread.a().a(new Comment("first"));
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.feedback_list);
        assertEquals("first|", shown(list));

        // Sending with the input empty is expected to show the prompt toast and add nothing, as
        // the list later holds just two items.
        activity.findViewById(R.id.feedback_send).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        EditText input = (EditText) activity.findViewById(R.id.feedback_input);
        input.setText("second");
        activity.findViewById(R.id.feedback_send).performClick();
        assertEquals("first|second|", shown(list));
        assertEquals("", input.getText().toString());
        // The sent comment must be stored in feedback_thread.json, found there as a quoted JSON
        // string.
        String stored = new String(Files.readAllBytes(new File(app.getFilesDir(), "feedback_thread.json").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(stored.contains("\"second\""));
    }

    @Test
    public void startNotifiesAReplyOnResume() throws Exception {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification with this id exists yet, so the one read after resuming comes from the
        // pause and resume cycle.
        assertNull(shadowOf(manager).getNotification(996));

        // The developer answers on the server.
        Files.write(new File(app.getFilesDir(), "feedback_thread.json").toPath(),
                "{\"comments\":[{\"content\":\"Fixed in V2\",\"type\":\"dev\"}]}".getBytes(StandardCharsets.UTF_8));
        // Pausing and resuming the start screen is expected to read the thread file again and post
        // the reply as a notification.
        start.pause().resume();
        Notification reply = shadowOf(manager).getNotification(996);
        assertEquals("Fixed in V2", shadowOf(reply).getContentText().toString());
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(reply.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(app.getString(R.string.feedback_commit_text), ShadowToast.getTextOfLatestToast());
    }

    /** After a handled crash, and on restart, the library ends the process: not the test JVM. */
    @Implements(CustomActivityOnCrash.class)
    public static class ProcessKeptAlive {
        @Implementation
        protected static void killCurrentProcess() {
        }
    }

    @Test
    @Config(shadows = ProcessKeptAlive.class, instrumentedPackages = "cat.ereza.customactivityoncrash")
    public void crashOpensErrorActivityThatSendsCopiesRestartsAndOpensFeedback() throws Exception {
        // The JVM's own default handler is saved so the finally block can restore it; otherwise
        // the handler installed here would stay for later tests.
        Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        // As the system does at start, the manifest's provider installs the crash handler.
        ProviderInfo provider = app.getPackageManager().resolveContentProvider(
                "com.gardavio.unitylib.customactivityoncrashinitprovider", 0);
        // Creating the provider with the manifest's provider info runs its onCreate, the step the
        // system would run at start.
        Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        MessageActivity crashed = Robolectric.buildActivity(MessageActivity.class).setup().get();
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        }
        assertTrue(crashed.isFinishing());
        Intent crash = shadowOf(app).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), crash.getComponent().getClassName());

        // The intent the handler started is handed to the error screen, which is expected to send
        // a report into the feedback thread during setup.
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, crash).setup().get();
        List<Comment> thread = FeedbackThread.a().b();
        // The newest comment is the report: it must start with the automatic-report prefix and
        // hold the exception line followed by two bars.
        String sent = thread.get(thread.size() - 1).b();
        assertTrue(sent, sent.startsWith("自动发送错误信息") && sent.contains("IllegalStateException: boom||"));

        // The positive button is expected to copy the report; idling the main looper lets posted
        // work finish before the clipboard is read.
        error.findViewById(R.id.error_img).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // In the clipboard the exception line ends with a newline, where the sent report has bars.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("IllegalStateException: boom\n"));

        error.findViewById(R.id.error_open_feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(error).getNextStartedActivity().getComponent().getClassName());
        // Restart is expected to open the start screen and finish the error screen.
        error.findViewById(R.id.error_restart).performClick();
        assertEquals(StartActivity.class.getName(), shadowOf(error).getNextStartedActivity().getComponent().getClassName());
        assertTrue(error.isFinishing());
    }
}
