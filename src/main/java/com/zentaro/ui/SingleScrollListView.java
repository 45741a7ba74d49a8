/*
 * ListView that keeps at most one header added through the three-argument overload. While
 * scrollHeader is true, that header's own touch handling decides whether the list intercepts touch
 * events.
 */
package com.zentaro.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class SingleScrollListView extends ListView {
	private View mHeaderView;
	private boolean scrollHeader = true;

	public SingleScrollListView(Context context) {
		super(context);
	}

	public SingleScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SingleScrollListView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);

	}

	@Override
	public void addHeaderView(View v, Object data, boolean isSelectable) {
		// Removes the previous header first, so mHeaderView always refers to the single header
		// added this way.
		if (mHeaderView != null) {
			removeHeaderView(mHeaderView);
		}
		mHeaderView = v;
		super.addHeaderView(v, data, isSelectable);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The header's onTouchEvent result becomes the intercept decision, and ListView's own
		// interception is skipped. With no header, or with scrollHeader false, the normal
		// behaviour applies.
		if (mHeaderView != null && scrollHeader)
			return mHeaderView.onTouchEvent(ev);
		return super.onInterceptTouchEvent(ev);
	}

	public boolean isScrollHeader() {
		return scrollHeader;

	}

	public void setScrollHeader(boolean scrollHeader) {
		this.scrollHeader = scrollHeader;
	}
}
