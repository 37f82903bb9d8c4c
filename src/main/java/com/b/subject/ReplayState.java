package com.b.subject;

import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.subscriptions.Subscriptions;

/**
 * The state implementation for the ReplaySubject.
 * 
 * <p>
 * This version doesn't track terminal events.
 *
 * @param <T> the value type
 */
final class ReplayState<T> extends AtomicReference<ReplayState.SubscriberArray<T>> implements Observable.OnSubscribe<T> {
    /** Wraps a downstream observer. */
    static final class ReplayObserver<T> implements Observer<T> {
        /** The actual downstream subscriber. */
        final Observer<? super T> downstream;
        boolean active = true;
        
        ReplayObserver(Observer<? super T> downstream) {
            this.downstream = downstream;
        }
        
        @Override
        public void onNext(T t) {
            downstream.onNext(t);
        }

        @Override
        public void onError(Throwable e) {
            // Terminal events are never expected here; reaching one throws AssertionError.
            throw new AssertionError();
        }

        @Override
        public void onCompleted() {
            throw new AssertionError();
        }
    }
    /**
     * Copy-on-write: add and remove build new arrays and never modify the current one, so readers
     * can iterate a snapshot without locking.
     */
    static final class SubscriberArray<T> {
        /** An empty array of subscribers. */
        @SuppressWarnings("rawtypes")
        static final SubscriberArray EMPTY = new SubscriberArray(new ReplayObserver[0]);
        /** The subscribers. */
        final ReplayObserver[] subscribers;
        
        SubscriberArray(ReplayObserver[] subscribers) {
            this.subscribers = subscribers;
        }
        
        SubscriberArray add(ReplayObserver o) {
            int n = subscribers.length;
            ReplayObserver[] a = new ReplayObserver[n + 1];
            System.arraycopy(subscribers, 0, a, 0, n);
            a[n] = o;
            return new SubscriberArray(a);
        }
        
        SubscriberArray remove(ReplayObserver o) {
            ReplayObserver[] src = subscribers;
            int n = src.length;
            if (n == 1 && src[0] == o) {
                return EMPTY;
            }
            if (n == 0) {
                return this;
            }
            
            ReplayObserver[] a = new ReplayObserver[n - 1];
            int j = 0;
            for (int i = 0; i < n; i++) {
                ReplayObserver e = src[i];
                if (e == o) {
                    continue;
                }
                // All n-1 slots are filled and o was not seen, so o is absent; returning this lets
                // removeSubscriber stop without writing.
                if (j == n - 1) {
                    return this;
                }
                a[j++] = e;
            }
            
            // Every entry was o, as happens with duplicates.
            if (j == 0) {
                return EMPTY;
            }
            
            // Each duplicate of o leaves a slot unused; e.g. [A, o, o] fills one of two slots, so
            // the result is trimmed to [A].
            if (j < n - 1) {
                ReplayObserver[] b = new ReplayObserver[j];
                System.arraycopy(a, 0, b, 0, j);
                a = b;
            }
            return new SubscriberArray(a);
        }
    }
    boolean active = true;
    /** Called for the new downstream subscriber before adding it, 
     * but right after subscribing. */
    Action1<ReplayObserver<T>> onStart = Actions.empty();
    /** Called right after a new downstream subscriber is added. */
    Action1<ReplayObserver<T>> onAdd = Actions.empty();
    /**
     * Constructor.
     */
    ReplayState() {
        super(SubscriberArray.EMPTY);
    }
    @Override
    public void call(Subscriber<? super T> t) {
        ReplayObserver<T> o = new ReplayObserver<T>(t);
        // The removal is registered first, so an unsubscribe at any later point removes o.
        addRemoval(t, o);
        // onStart runs while o is not yet in the array, so it cannot receive values from call yet.
        onStart.call(o);
        if (!t.isUnsubscribed()) {
            addSubscriber(o);
            // if removed before adding, remove since it won't receive any terminal event
            if (t.isUnsubscribed()) {
                removeSubscriber(o);
            }
        }
    }
    /**
     * Adds the unsubscription subscription to the subscriber.
     * @param t the target subscriber
     * @param o the wrapped observer
     */
    private void addRemoval(Subscriber<? super T> t, final ReplayObserver<T> o) {
        t.add(Subscriptions.create(new Action0() {
            @Override
            public void call() {
                removeSubscriber(o);
            }
        }));
    }
    /**
     * Returns the current array of subscribers.
     * @return the array of subscribers
     */
    ReplayObserver<T>[] getSubscribers() {
        // The returned array is shared with every other reader; callers must not write to it.
        return get().subscribers;
    }
    /**
     * Atomically add a new subscriber to the subscribers' array. 
     * @param o the observer to add
     */
    private void addSubscriber(ReplayObserver<T> o) {
        for (;;) {
            SubscriberArray<T> a = get();
            SubscriberArray<T> b = a.add(o);
            // Another thread changed the array since the read; retry against the new one.
            if (compareAndSet(a, b)) {
                break;
            }
        }
        onAdd.call(o);
    }
    /**
     * Atomically remove the observer from the subscribers array. 
     * @param o the observer to remove
     */
    void removeSubscriber(ReplayObserver<T> o) {
        for (;;) {
            SubscriberArray<T> a = get();
            SubscriberArray<T> b = a.remove(o);
            // a == b means o was absent, so nothing is written and the loop ends.
            if (a == b || compareAndSet(a, b)) {
                break;
            }
        }
    }

}
