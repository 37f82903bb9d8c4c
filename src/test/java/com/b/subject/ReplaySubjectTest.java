/*
 * Tests, under Robolectric, that ReplaySubject and its serialized wrapper pass values on to
 * subscribers; each observer appends what it gets to its own list, so the lists show which calls
 * reached which observer.
 */
package com.b.subject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Subscription;

// RxJava reads android.os.Build once it sees Android classes, which needs the Android runtime.
@RunWith(RobolectricTestRunner.class)
public class ReplaySubjectTest {

    @Test
    public void relaysEachValueToTheObserversSubscribedAtTheTime() {
        ReplaySubject<Integer> subject = ReplaySubject.create();
        List<Integer> first = new ArrayList<>();
        List<Integer> second = new ArrayList<>();

        Subscription firstSubscription = subject.subscribe(first::add);
        subject.call(1);
        // This observer subscribes after 1 was sent, and the test expects it to get only later
        // values, so nothing from before is replayed.
        subject.subscribe(second::add);
        subject.call(2);
        // Unsubscribing stops the first observer, so 3 reaches only the second.
        firstSubscription.unsubscribe();
        subject.call(3);

        assertEquals(Arrays.asList(1, 2), first);
        assertEquals(Arrays.asList(2, 3), second);
    }

    @Test
    public void theSerializedSubjectRelaysThroughTheWrappedOne() {
        ReplaySubject<String> subject = ReplaySubject.create();
        SerializedSubject<String, String> serialized = subject.toSerialized();
        List<String> seen = new ArrayList<>();
        serialized.subscribe(seen::add);

        serialized.call("a");
        // A value sent on the wrapped subject directly still reaches the serialized one's
        // subscriber.
        subject.call("b");

        assertEquals(Arrays.asList("a", "b"), seen);
        assertSame(serialized, serialized.toSerialized());
    }
}
