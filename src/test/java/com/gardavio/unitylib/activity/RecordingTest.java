/*
 * Drives the audio recording dialog, the audio screen and the video screen under Robolectric, and
 * checks what each sends through the UnityHandler, whose calls list holds each message as "name
 * path" in order. Each test starts from the MainActivity that unity.start() opens, and
 * WepanoInterface is cleared afterwards so no handler carries into the next test. Touches go
 * through the root view's dispatchTouchEvent, so they take the same hit path as real input.
 * waitFor polls real time while draining the main looper, because recording and its timers run
 * apart from the test thread. Every recorded path is checked to exist as a file before its name is
 * matched.
 */
package com.gardavio.unitylib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.SystemAnswers;
import com.gardavio.unitylib.helper.Recorder;
import com.gardavio.unitylib.helper.FileUtils;
import com.gardavio.unitylib.unity.UnityHandler;
import com.gardavio.unitylib.unity.WepanoInterface;
import com.gardavio.unitylib.view.AudioRecordDialog;
import com.gardavio.unitylib.view.VideoProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Recording for Unity: the audio dialog, the audio screen with playback, and the video screen. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Collects every message sent to Unity, in order; recorded() and the size checks read it by
     * position.
     */
    private final UnityHandler unity = new UnityHandler();
    private MainActivity activity;

    @Before
    public void openUnity() throws Exception {
        // A fresh host activity for each test; the WepanoInterface calls below use it to show
        // their dialogs and start screens.
        activity = unity.start();
    }

    @After
    public void clearHandler() {
        // Runs after every test so a later test starts without this one's handler.
        WepanoInterface.clearHandler();
    }

    /** A finger on the view, through its window as the system delivers it; dy moves it down. */
    private static void touch(View view, int action, float dy) {
        // getLocationInWindow gives the top-left corner in window coordinates, and adding half the
        // width and height aims at the centre. For example, a 100x40 view at (20, 300) is touched
        // at (70, 320), and dy = -150 moves that to (70, 170), above the view.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // Dispatching from the root lets the window route the event to whatever view lies under
        // the point. Down time and event time are both now, and the last argument is the meta
        // state.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f + dy, 0));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 150 rounds of 20 ms, about 3 s; it returns quietly if the condition never holds,
        // so callers assert afterwards. The sleep lets background work move on, and idling then
        // runs what it posted to the main thread.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private String recorded(int index, String kind) {
        // Each entry is "kind path", so skipping kind and its space leaves the path. With
        // "onRecordAudio /x/a.aac", kind is 13 characters and the path starts at index 14. An
        // entry of "onRecordAudio null" leaves "null", which the isFile check rejects.
        String path = unity.calls.get(index).substring(kind.length() + 1);
        assertTrue(path, new File(path).isFile());
        return path;
    }

    private Dialog openAudioDialog() {
        WepanoInterface.recordAudio(activity, 0);
        // The permission answer comes before idling, so the dialog the grant leads to is already
        // created when getLatestDialog is read.
        SystemAnswers.permissions(activity, true);
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Press, a move 150 px up, and a release at that same raised point: the swipe that drops a
     * take.
     */
    private void slideAway(View button) {
        touch(button, MotionEvent.ACTION_DOWN, 0);
        touch(button, MotionEvent.ACTION_MOVE, -150);
        touch(button, MotionEvent.ACTION_UP, -150);
    }

    // Held, the dialog's button records; a swipe up drops the take, a release sends it to
    // Unity and closes the dialog, and so does reaching the time limit.
    @Test
    public void audioDialogRecordsWhileHeld() throws Exception {
        Dialog dialog = openAudioDialog();
        View button = dialog.findViewById(R.id.audio_dialog_btn);
        // A swiped-away take must neither reach Unity nor close the dialog.
        slideAway(button);
        assertTrue(unity.calls + " " + dialog.isShowing(), unity.calls.isEmpty() && dialog.isShowing());
        touch(button, MotionEvent.ACTION_DOWN, 0);
        touch(button, MotionEvent.ACTION_UP, 0);
        // The release ends the take, but the dialog closes later, so this waits instead of
        // asserting at once.
        waitFor(() -> !dialog.isShowing());
        // The kept take lands in the wepano audio folder with an aac name.
        assertTrue(recorded(0, "onRecordAudio").matches(".*/wepano/audio/audio_.*\\.aac"));

        // No permission answer is given here; the grant from the first dialog still holds.
        WepanoInterface.recordAudio(activity, 1);
        ShadowLooper.idleMainLooper();
        Dialog limited = ShadowDialog.getLatestDialog();
        // Press only, with no release. The take runs until the limit stops it and sends its file,
        // which brings calls to two.
        touch(limited.findViewById(R.id.audio_dialog_btn), MotionEvent.ACTION_DOWN, 0);
        waitFor(() -> unity.calls.size() > 1);
        // Released after the limit stopped it: nothing more is sent.
        touch(limited.findViewById(R.id.audio_dialog_btn), MotionEvent.ACTION_UP, 0);
        waitFor(() -> !limited.isShowing());
        assertFalse(limited.isShowing());
        recorded(1, "onRecordAudio");
        // Exactly two messages: the release after the limit adds none.
        assertEquals(2, unity.calls.size());
        assertEquals(activity.getString(R.string.time_end), ShadowToast.getTextOfLatestToast());
    }

    // A take slid away and held again at once runs one clock from zero; the back key while
    // recording drops the take and stops the clock.
    @Test
    public void audioDialogRetakeAndBackKey() throws Exception {
        Dialog dialog = openAudioDialog();
        View button = dialog.findViewById(R.id.audio_dialog_btn);
        // The clock reads "MM:SS", and substring(3) keeps the seconds, so "00:02" gives 2.
        TextView clock = (TextView) dialog.findViewById(R.id.audio_dialog_time);
        slideAway(button);
        touch(button, MotionEvent.ACTION_DOWN, 0);
        long held = System.currentTimeMillis();
        // Holds for more than 2.5 s of wall time. A clock still counting from the swiped-away take
        // could show more whole seconds than have passed, and the next check rejects that.
        waitFor(() -> System.currentTimeMillis() - held > 2500);
        int seconds = Integer.parseInt(clock.getText().toString().substring(3));
        // For example, after 2.7 s the bound is 2, so the clock must show 1 or 2.
        assertTrue(clock.getText().toString(), seconds > 0 && seconds <= (System.currentTimeMillis() - held) / 1000);

        // Back is pressed while the button is still held down.
        dialog.onBackPressed();
        long back = System.currentTimeMillis();
        // Waits 1.2 s so that a clock still ticking would have changed its text from 00:00.
        waitFor(() -> System.currentTimeMillis() - back > 1200);
        assertFalse(dialog.isShowing());
        assertEquals("00:00", clock.getText().toString());
        // Neither dropped take leaves a file in the audio folder.
        assertEquals(0, FileUtils.getSubDirectory("audio").list().length);
    }

    // Slid up and released while the dialog's first press asks for the microphone.
    @Test
    public void audioDialogSwipeWhileThePermissionIsAsked() {
        // Built directly rather than through WepanoInterface and given no permission answer, so
        // the microphone request is still open while the swipe happens.
        AudioRecordDialog dialog = new AudioRecordDialog(activity, 0);
        dialog.show();
        ShadowLooper.idleMainLooper();
        View button = dialog.findViewById(R.id.audio_dialog_btn);
        slideAway(button);
        assertTrue(dialog.isShowing());
        assertTrue(unity.calls.isEmpty());
    }

    // The bar at its end calls its end action once, however often it is drawn.
    @Test
    public void progressBarEndsOnce() {
        VideoProgressBar bar = new VideoProgressBar(activity);
        // A one-element array so the lambda can change the count.
        int[] ends = new int[1];
        bar.setOnProgressEndListener(() -> ends[0]++);
        bar.setMaxTime(1000);
        // With these values the bar is at its end, so the first draw fires the listener, and the
        // second draw must not fire it again.
        bar.setProgress(10);
        // The 10x10 bitmap only gives draw() a target; nothing is read back from it.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        bar.draw(canvas);
        bar.draw(canvas);
        assertEquals(1, ends[0]);
    }

    // The audio screen records once the microphone is allowed, sends the file once, and plays
    // it back until stopped.
    @Test
    public void audioScreenRecordsAndPlaysBack() throws Exception {
        ActivityController<AudioActivity> controller = Robolectric.buildActivity(AudioActivity.class).setup();
        AudioActivity audio = controller.get();
        // Start, grant, close: recording begins only once the grant arrives, and the close click
        // ends it and sends the path.
        audio.findViewById(R.id.audio_open).performClick();
        SystemAnswers.permissions(audio, true);
        audio.findViewById(R.id.audio_close).performClick();
        String path = recorded(0, "onRecordAudio");

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every source reports a 1000 ms length and no preparation delay, so the player can reach
        // STARTED when the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Keeps the shadow of each MediaPlayer created, so the test can read the one the play
        // button makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        audio.findViewById(R.id.audio_play).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // The player is playing the very file that was sent to Unity.
        assertEquals(Uri.parse(path), players.get(0).getSourceUri());
        audio.findViewById(R.id.audio_stop).performClick();
        // END is the state a MediaPlayer reaches once released, so stop releases the player rather
        // than pausing it.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        controller.pause().stop().destroy();
        // Tearing the screen down must not send a second message.
        assertEquals(1, unity.calls.size());
    }

    // A second tap on start starts nothing more, and leaving mid-take stops the recorder.
    @Test
    public void audioScreenStartsOnceAndStopsWhenLeft() throws Exception {
        ActivityController<AudioActivity> controller = Robolectric.buildActivity(AudioActivity.class).setup();
        View start = controller.get().findViewById(R.id.audio_open);
        start.performClick();
        SystemAnswers.permissions(controller.get(), true);
        ShadowLooper.idleMainLooper();
        // Counts toasts after the first start, so a toast shown by the second tap would change the
        // count.
        int toasts = ShadowToast.shownToastCount();
        start.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Reads the private recorder field before destroy, so it can still be checked once the
        // screen is gone.
        Recorder recorder = ReflectionHelpers.getField(controller.get(), "recorder");
        controller.pause().stop().destroy();
        assertFalse(recorder.isRecording());
        // Leaving mid-take sends one message, with null in place of a path.
        assertEquals("[onRecordAudio null]", unity.calls.toString());
    }

    private ActivityController<TakeVideoActivity> videoScreen(Intent intent) {
        ActivityController<TakeVideoActivity> controller = Robolectric.buildActivity(TakeVideoActivity.class, intent).setup();
        SurfaceView surface = (SurfaceView) controller.get().findViewById(R.id.tv_surface);
        // The fake holder never makes a surface, so each registered callback gets surfaceCreated
        // by hand before the screen is touched.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        return controller;
    }

    // A take held long enough can be saved and goes to Unity; a take slid up is dropped, and
    // leaving without saving sends Unity null.
    @Test
    public void takeVideoSavesOrCancels() throws Exception {
        // The 15000 comes back as the "time" extra of the intent that starts the video screen.
        WepanoInterface.takeVideo(activity, 15000);
        SystemAnswers.permissions(activity, true);
        // The grant makes the host start the video screen. Its intent is reused for both screens
        // below.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(15000, intent.getIntExtra("time", 0));

        ActivityController<TakeVideoActivity> saved = videoScreen(intent);
        View control = saved.get().findViewById(R.id.tv_control);
        touch(control, MotionEvent.ACTION_DOWN, 0);
        // Moves the looper clock 1.5 s on while held, a take long enough to be kept.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        touch(control, MotionEvent.ACTION_UP, 0);
        // Releasing a long enough take shows the save layout.
        assertEquals(View.VISIBLE, saved.get().findViewById(R.id.tv_save_layout).getVisibility());
        saved.get().findViewById(R.id.tv_save).performClick();
        assertTrue(saved.get().isFinishing());
        saved.pause().stop().destroy();
        // The saved take is an mp4 in the wepano video folder.
        assertTrue(recorded(0, "ResultVideo").matches(".*/wepano/video/video_.*\\.mp4"));

        ActivityController<TakeVideoActivity> cancelled = videoScreen(intent);
        control = cancelled.get().findViewById(R.id.tv_control);
        touch(control, MotionEvent.ACTION_DOWN, 0);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // Moving up and releasing at the raised point drops the take and shows the cancel_save
        // toast.
        touch(control, MotionEvent.ACTION_MOVE, -150);
        touch(control, MotionEvent.ACTION_UP, -150);
        assertEquals(cancelled.get().getString(R.string.cancel_save), ShadowToast.getTextOfLatestToast());
        // The next take, not slid up, is kept.
        touch(control, MotionEvent.ACTION_DOWN, 0);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        touch(control, MotionEvent.ACTION_UP, 0);
        assertEquals(View.VISIBLE, cancelled.get().findViewById(R.id.tv_save_layout).getVisibility());
        // Closing without saving, after a kept take, is what sends Unity null.
        cancelled.get().findViewById(R.id.tv_close).performClick();
        cancelled.pause().stop().destroy();
        // Index 1, because the first screen's saved video is entry 0.
        assertEquals("ResultVideo null", unity.calls.get(1));
    }
}
