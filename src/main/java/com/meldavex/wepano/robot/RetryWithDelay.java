/*
 * Turns a stream of failures into a stream of retry signals, in the shape RxJava 1's retryWhen
 * takes. Each failure becomes a timer of delayMillis until the failure count passes maxRetries;
 * after that the failure itself is emitted and the retrying ends.
 */
package com.meldavex.wepano.robot;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

public class RetryWithDelay implements Func1<Observable<? extends Throwable>, Observable<?>> {
    private final int maxRetries;
    /**
     * Never reset, so the count runs across every use of one instance; with maxRetries 2, failures
     * one and two each wait delayMillis and the third is passed on.
     */
    private int retryCount;
    private final int delayMillis;

    public RetryWithDelay(int maxRetries, int delayMillis) {
        this.maxRetries = maxRetries;
        this.delayMillis = delayMillis;
    }

    @Override
    public Observable<?> call(Observable<? extends Throwable> attempts) {
        return retry(attempts);
    }

    public Observable<?> retry(Observable<? extends Throwable> attempts) {
        return attempts.flatMap(new Func1<Throwable, Observable<?>>() {
            @Override
            public Observable<?> call(Throwable throwable) {
                return handleError(throwable);
            }

            public Observable<?> handleError(Throwable throwable) {
                if (++retryCount <= maxRetries) {
                    // Emit after the delay so that another attempt can be made.
                    return Observable.timer(delayMillis, TimeUnit.MILLISECONDS);
                }
                // Max retries hit. Just pass the error along.
                return Observable.error(throwable);
            }
        });
    }
}
