/*
 * ScrollView that takes over a touch gesture only when its normal interception agrees and a
 * gesture detector judges the drag to be mostly vertical. A drag that is not mostly vertical is
 * reported to an optional VerticalScrollViewListener.
 */
package com.zentaro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class VerticalScrollView extends ScrollView {

	private GestureDetector mGestureDetector;
	private View.OnTouchListener mGestureListener;
	private VerticalScrollViewListener listener = null;

	public VerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Not created when the view is rendered in edit mode, such as in layout previews.
		if (!isInEditMode()) {
			mGestureDetector = new GestureDetector(context,
					new YScrollDetector());
		}
		setFadingEdgeLength(0);

	}

	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// The vertical direction wins only when it is strictly larger. Distances of 3 across
			// and 10 down return true, while 10 and 3, or equal values, notify the listener and
			// return false.
			if (Math.abs(distanceY) > Math.abs(distanceX)) {
				return true;
			}
			if (listener != null) {
				listener.onVerticalScrollCancelled();
			}
			return false;

		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// Because && short-circuits, the detector sees only the events that the scroll view
		// already wants to intercept.
		return super.onInterceptTouchEvent(ev)
				&& mGestureDetector.onTouchEvent(ev);
	}

	public void setListener(VerticalScrollViewListener listener) {
		this.listener = listener;
	}
}
