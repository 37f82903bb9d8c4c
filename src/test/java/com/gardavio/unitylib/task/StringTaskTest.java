/*
 * Checks that StringTask runs runTask off the calling thread and hands the result to its listener
 * on the main looper, only once that looper is idled.
 */
package com.gardavio.unitylib.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringTaskTest {

    @Test
    public void runsOnAWorkerAndDeliversOnTheMainThread() throws Exception {
        // Under Robolectric the test thread is the main looper's thread, so comparing against it
        // tells the worker apart from the main thread.
        final Thread main = Thread.currentThread();
        final List<Thread> threads = new ArrayList<>();
        final List<String> results = new ArrayList<>();
        StringTask task = new StringTask(new StringTask.TaskListener() {
            @Override
            public void onTaskFinished(String result) {
                threads.add(Thread.currentThread());
                results.add(result);
            }
        }) {
            @Override
            protected String runTask(String... params) {
                threads.add(Thread.currentThread());
                return "page " + params[0];
            }
        };
        task.execute("2");
        task.get(5, TimeUnit.SECONDS);
        // The worker has finished, yet the listener has not run, because its delivery waits in the
        // main looper's queue.
        assertTrue(results.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[page 2]", results.toString());
        // threads holds the worker's thread first, then the listener's thread.
        assertNotSame(main, threads.get(0));
        assertSame(main, threads.get(1));
    }
}
