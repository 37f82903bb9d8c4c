/*
 * Checks WepanoProxy's queue of handler calls. Calls enqueued with no handler wait and are flushed
 * in order when a handler is set, and clearing the handler drops whatever is waiting.
 */
package com.gardavio.unitylib.unity;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WepanoProxyTest {
    @After
    public void clearHandler() {
        // The handler is static; clearing it keeps one test's handler out of the next.
        WepanoInterface.clearHandler();
    }

    // Calls wait in order for Unity's handler, go straight to it once set, and are dropped
    // with it; texture results reach their own handler method.
    @Test
    public void queueHoldsCallsUntilUnityRegistersAndClearDropsThem() {
        WepanoProxy.enqueueInvoke(WepanoProxy.invokeData.create("ResultPhoto", "a.jpg"));
        WepanoProxy.enqueueInvoke(WepanoProxy.invokeData.create("ResultVideo", "b.mp4"));
        UnityHandler unity = new UnityHandler();
        WepanoInterface.setHandler(unity);
        WepanoProxy.enqueueInvoke(WepanoProxy.invokeData.create("ResultAudio", "c.aac"));
        // The two queued calls arrive on registration, ahead of the one sent while the handler was
        // already set.
        assertEquals("[ResultPhoto a.jpg, ResultVideo b.mp4, ResultAudio c.aac]", unity.calls.toString());

        WepanoInterface.clearHandler();
        WepanoProxy.enqueueInvoke(WepanoProxy.invokeData.create("ResultPano", "lost"));
        // The second clear drops "lost", but the cutter result enqueued afterwards waits for the
        // next handler.
        WepanoInterface.clearHandler();
        WepanoProxy.enqueueInvoke(WepanoProxy.invokeData.createCutter(new int[]{1, 2, 3, 4}, true, 100, 50, 1, 0));
        UnityHandler next = new UnityHandler();
        WepanoInterface.setHandler(next);
        // createCutter's flip, 100 x 50 size and 1,0 padding reach ResultTextures, while the old
        // handler still holds only its three calls.
        assertEquals("[ResultTextures true 100x50 1,0]", next.calls.toString());
        assertEquals(3, unity.calls.size());
    }
}
