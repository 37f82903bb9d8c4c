/*
 * Wraps a Subject so that values given to call pass one thread at a time through a
 * SerializedAction, while subscribers attach straight to the wrapped subject through
 * unsafeSubscribe.
 */
package com.b.subject;

import rx.Subscriber;

public class SerializedSubject<T, R> extends Subject<T, R> {

    private final SerializedAction<T> serializer;
    private final Subject<T, R> subject;
    
    public SerializedSubject(final Subject<T, R> subject) {
        super(new OnSubscribe<R>() {
            @Override
            public void call(Subscriber<? super R> t) {
                subject.unsafeSubscribe(t);
            }
        });
        this.subject = subject;
        this.serializer = new SerializedAction<T>(subject);
    }
    @Override
    public void call(T t) {
        serializer.call(t);
    }

}
