package com.gardavio.unitylib.view;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Detects a pan gesture and reports how far the centroid of the touching
 * pointers has moved since the reference event.
 */
public class TwoFingerPanDetector extends TouchGestureHandler {
	private GestureListener listener;

	private PointF previousCenter;
	private PointF currentCenter;

	private PointF delta = new PointF();

	public TwoFingerPanDetector(Context context, GestureListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	protected void onGestureMove(MotionEvent e) {
		// Masking strips the pointer index bits, so only the action type is compared below.
		final int action = e.getAction() & MotionEvent.ACTION_MASK;

		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// onEnd runs before reset(), so the listener still sees the state from the last move.
			listener.onEnd(this);
			reset();
			break;
		case MotionEvent.ACTION_MOVE:
			// We need to re-calculate the change in position of the focal point
			// of the fingers.
			updateState(e);

			// Returning true makes this event the new reference, so later deltas are per-move.
			// Returning false keeps the original down event, so deltas add up from the gesture
			// start.
			if (listener.onUpdate(this)) {

				// The listener has asked us to update the reference event (the
				// event we're tracking).
				downEvent.recycle();
				downEvent = MotionEvent.obtain(e);
			}

			break;
		}
	}

	@Override
	protected void onGestureStart(MotionEvent e) {
		final int action = e.getAction() & MotionEvent.ACTION_MASK;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			reset();
			// A copy is kept because the framework may reuse the dispatched event after this call
			// returns.
			downEvent = MotionEvent.obtain(e);
			// The reference and the event are the same here, so the delta starts at zero.
			updateState(e);
			break;
		case MotionEvent.ACTION_MOVE:
			// The gesture is only in progress if the listener accepts the start.
			inProgress = listener.onStart(this);
			break;
		}
	}

	/**
	 * Recomputes the centroid delta between the reference event and the given
	 * event; the delta is zero when the pointer count has changed.
	 */
	@Override
	protected void updateState(MotionEvent e) {

		previousCenter = centroid(downEvent);
		currentCenter = centroid(e);

		boolean pointerCountChanged = downEvent.getPointerCount() != e
				.getPointerCount();

		// A finger landing or lifting shifts the centroid without any real movement. For example,
		// one finger at x=100 plus a second at x=300 moves the centroid to 200. Reporting zero
		// avoids that 100 pixel jump.
		delta.x = pointerCountChanged ? 0 : currentCenter.x
				- previousCenter.x;
		delta.y = pointerCountChanged ? 0 : currentCenter.y
				- previousCenter.y;
	}

	private PointF centroid(MotionEvent event) {
		final int count = event.getPointerCount();

		float x = 0.0f;
		float y = 0.0f;

		for (int i = 0; i < count; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}

		// A MotionEvent always has at least one pointer, so count is never zero.
		return new PointF(x / count, y / count);
	}

	public float getDeltaX() {
		return delta.x;
	}

	public float getDeltaY() {
		return delta.y;
	}

	/**
	 * The defaults accept every start and never move the reference, so deltas stay cumulative from
	 * the gesture start.
	 */
	public static class GestureListenerAdapter implements GestureListener {

		@Override
		public boolean onStart(TwoFingerPanDetector detector) {
			return true;
		}

		@Override
		public boolean onUpdate(TwoFingerPanDetector detector) {
			return false;
		}

		@Override
		public void onEnd(TwoFingerPanDetector detector) {

		}

	}

	public interface GestureListener {
		public boolean onStart(TwoFingerPanDetector detector);

		public boolean onUpdate(TwoFingerPanDetector detector);

		public void onEnd(TwoFingerPanDetector detector);
	}

}
