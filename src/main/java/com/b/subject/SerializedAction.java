package com.b.subject;

import rx.functions.Action1;

/**
 * Serializes calls to an action, making sure only one thread calls the
 * action at a time; values arriving meanwhile are queued.
 *
 * @param <T> the element type
 */
final class SerializedAction<T> implements Action1<T> {

    private final Action1<? super T> action;
    
    /** Indicates some thread is emitting to the subscribers. */
    private boolean emitting;
    /** The queue holding values to be relayed serially. */
    private NotificationQueue<T> queue;
    /**
     * Constructor.
     * @param action the action to call
     */
    SerializedAction(Action1<? super T> action) {
        this.action = action;
    }

    @Override
    public void call(T value) {
        synchronized (this) {
            // Another thread is emitting, so the value is queued for that thread to deliver and
            // this call returns at once.
            if (emitting) {
                NotificationQueue<T> q = queue;
                if (q == null) {
                    q = new NotificationQueue<T>();
                    queue = q;
                }
                q.add(value);
                return;
            }
            emitting = true;
        }
        // The action runs outside the lock, so other threads can queue values meanwhile.
        action.call(value);
        outer:
        for (;;) {
            int c = 0;
            for (;;) {
                NotificationQueue<T> q;
                synchronized (this) {
                    q = queue;
                    if (q == null) {
                        // Cleared in the same lock that found no queue, so no value can be queued
                        // without an emitter left to drain it.
                        emitting = false;
                        break outer;
                    }
                    queue = null;
                }
                for (T v : q.items) {
                    // The array is larger than size and unused slots are null, so iteration stops
                    // at the first null.
                    if (v == null) {
                        break;
                    }
                    action.call(v);
                }
                
                if (c++ == 1024) {
                    break;
                }
            }
        }
    }
    /** Minimal array-based queue. */
    private static final class NotificationQueue<T> {
        T[] items;
        int size;
        /**
         * Adds the value to the queue.
         * @param value the value
         */
        void add(T value) {
            int i = size;
            T[] a = items;
            
            if (a == null) {
                a = (T[])new Object[16];
                items = a;
            } else
            if (i == a.length) {
                // Grows by a quarter: 16 slots become 20, then 25.
                int j = i + (i >> 2);
                Object[] b = new Object[j];
                System.arraycopy(a, 0, b, 0, i);
                a = (T[])b;
                items = a;
            }
            a[i] = value;
            size = i + 1;
        }
    }
}
