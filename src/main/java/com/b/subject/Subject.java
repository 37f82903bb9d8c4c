package com.b.subject;

import rx.Observable;

/**
 * Represents an object that is both an Observable and an Observer.
 * 
 * @param <T> the value type observed
 * @param <R> the value type emitted
 */
public abstract class Subject<T, R> extends Observable<R> implements rx.functions.Action1<T> {
    /**
     * Constructor.
     * @param onSubscribe the subscription handler
     */
    protected Subject(OnSubscribe<R> onSubscribe) {
        super(onSubscribe);
    }
    /**
     * Wraps this Subject and serializes the calls to the onXXX methods, making sure
     * the upstream conforms to the Rx design guidelines, even though, multiple threads are calling
     * the original Subject.
     * 
     * @return the serialized subject
     */
    public final SerializedSubject<T, R> toSerialized() {
        // Exact class match: an already serialized subject is returned as is rather than wrapped
        // twice, but a subclass of SerializedSubject is wrapped again.
        if (getClass() == SerializedSubject.class) {
            return (SerializedSubject<T, R>)this;
        }
        return new SerializedSubject<T, R>(this);
    }
}
