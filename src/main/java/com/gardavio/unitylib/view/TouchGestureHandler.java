/*
 * Abstract base for touch gestures that sends each event to onGestureStart or onGestureMove,
 * depending on inProgress. Subclasses set inProgress and may hold MotionEvent copies in downEvent
 * and lastEvent, which reset recycles.
 */
package com.gardavio.unitylib.view;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Gesture Handler for View
 */
public abstract class TouchGestureHandler {
    protected Context context;
    protected boolean inProgress;
    protected MotionEvent downEvent;
    protected MotionEvent lastEvent;


    public TouchGestureHandler(Context context) {
        this.context = context;
    }


    protected abstract void onGestureStart(MotionEvent event);

    protected abstract void onGestureMove(MotionEvent event);

    protected abstract void updateState(MotionEvent event);


    /**
     * Events go to onGestureStart until inProgress becomes true, then to onGestureMove.
     * updateState is never called from here.
     */
    public boolean handleTouch(MotionEvent event) {
        if (!this.inProgress) {
            onGestureStart(event);
        }else {
            onGestureMove(event);
        }

        return true;
    }

    /**
     * Recycles and nulls both stored events so they are not reused, then returns routing to
     * onGestureStart.
     */
    protected void reset() {
        if (downEvent != null) {
            downEvent.recycle();
            downEvent = null;
        }

        if (lastEvent != null) {
            lastEvent.recycle();
            lastEvent = null;
        }

        inProgress = false;
    }
}
