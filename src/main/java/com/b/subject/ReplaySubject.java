package com.b.subject;

/**
 * Emits each value to the observers currently subscribed.
 * 
 * @param <T> the value type
 */
public class ReplaySubject<T> extends Subject<T, T> {
    /** The enclosed state implementation. */
    private final ReplayState<T> state;
    /**
     * Creates a new instance.
     */
    public static <T> ReplaySubject<T> create() {
        ReplayState<T> state = new ReplayState<T>();
        return new ReplaySubject<T>(state, state);
    }
    /**
     * Constructor.
     * @param onSubscribe the subscription handler
     * @param state the subscriber state
     */
    protected ReplaySubject(OnSubscribe<T> onSubscribe, ReplayState<T> state) {
        super(onSubscribe);
        this.state = state;
    }
    @Override
    public void call(T t) {
        // Iterates the array captured at this moment, so observers added meanwhile miss this value
        // and one removed meanwhile may still get it.
        for (ReplayState.ReplayObserver<T> o : state.getSubscribers()) {
            o.onNext(t);
        }
    }
}
