/*
 * Tests RetryWithDelay as a retryWhen handler, counting the source's subscriptions to see how many
 * retries one instance allows and that a retry waits out its delay.
 */
package com.meldavex.wepano.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Observable;
import rx.observers.TestSubscriber;

// RxJava's schedulers read android.os.Build, which needs the Android runtime.
@RunWith(RobolectricTestRunner.class)
public class RetryWithDelayTest {

    @Test
    public void retriesUpToTheBudgetSharedOverTheInstanceLife() {
        AtomicInteger subscriptions = new AtomicInteger();
        // defer runs its factory at each subscription, retries included, so the counter equals the
        // number of tries.
        Observable<Object> failing = Observable.defer(() -> {
            subscriptions.incrementAndGet();
            return Observable.error(new IllegalStateException("busy"));
        });
        // Two retries; this one instance serves both subscriptions below.
        RetryWithDelay retry = new RetryWithDelay(2, 5);

        TestSubscriber<Object> first = new TestSubscriber<>();
        failing.retryWhen(retry).subscribe(first);
        // The retry fires after its delay, so the test waits for the terminal error before
        // checking counts.
        first.awaitTerminalEvent();
        first.assertError(IllegalStateException.class);
        assertEquals("the first try and two retries", 3, subscriptions.get());

        TestSubscriber<Object> second = new TestSubscriber<>();
        failing.retryWhen(retry).subscribe(second);
        second.awaitTerminalEvent();
        second.assertError(IllegalStateException.class);
        assertEquals("no retry is left for a second subscription", 4, subscriptions.get());
    }

    @Test
    public void aRetryWaitsForTheDelay() {
        AtomicInteger subscriptions = new AtomicInteger();
        // Only the first subscription fails, so one retry is enough to get "ok".
        Observable<String> flaky = Observable.defer(() -> subscriptions.incrementAndGet() == 1
                ? Observable.<String>error(new IllegalStateException("busy"))
                : Observable.just("ok"));

        long start = System.nanoTime();
        TestSubscriber<String> subscriber = new TestSubscriber<>();
        flaky.retryWhen(new RetryWithDelay(3, 200)).subscribe(subscriber);
        subscriber.awaitTerminalEvent();

        subscriber.assertValue("ok");
        // Integer division truncates, so this needs at least 200 whole milliseconds, the delay
        // given above.
        assertTrue((System.nanoTime() - start) / 1_000_000 >= 200);
    }
}
