// Stand-in for SlidingMenu 1.x (jfeinstein10): a behind (menu) view under an above (content) view that slides aside.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    private final FrameLayout behind, above;
    private Drawable shadow;
    private int shadowWidth, behindOffset, touchModeAbove, touchSlop;
    private float fadeDegree, downX;
    private boolean menuShowing, dragging;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
        updateOffsets();
    }

    public void setContent(View view) { above.removeAllViews(); above.addView(view); }
    public void setMenu(View view) { behind.removeAllViews(); behind.addView(view); }
    public void setShadowWidthRes(int resId) { shadowWidth = getResources().getDimensionPixelSize(resId); invalidate(); }
    public void setShadowDrawable(int resId) { shadow = getResources().getDrawable(resId, getContext().getTheme()); invalidate(); }
    public void setBehindOffsetRes(int resId) { behindOffset = getResources().getDimensionPixelSize(resId); requestLayout(); }
    public void setFadeDegree(float degree) { fadeDegree = degree; updateOffsets(); }
    /** 0: a swipe from the left margin opens the menu, 1: a swipe anywhere, 2: no swipe. */
    public void setTouchModeAbove(int mode) { touchModeAbove = mode; }
    public boolean isMenuShowing() { return menuShowing; }
    /**
     * Jumps straight to the open state; SlidingMenu's showMenu() scrolls there with an animation.
     */
    public void showMenu() { menuShowing = true; updateOffsets(); }
    public void showContent() { menuShowing = false; updateOffsets(); }
    public void toggle() { if (menuShowing) showContent(); else showMenu(); }

    private int menuWidth() { return Math.max(0, getWidth() - behindOffset); }

    private void updateOffsets() {
        above.setTranslationX(menuShowing ? menuWidth() : 0);
        behind.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
        // The menu is invisible whenever this fade applies, so fadeDegree shows nothing, unlike
        // SlidingMenu, which darkens the menu as it slides shut.
        behind.setAlpha(menuShowing ? 1f : 1f - fadeDegree);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        int w = getMeasuredWidth() - behindOffset, h = getMeasuredHeight();
        behind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, w), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateOffsets();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (shadow != null && shadowWidth > 0 && menuShowing) {
            int left = (int) above.getTranslationX();
            shadow.setBounds(left - shadowWidth, 0, left, getHeight());
            shadow.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (menuShowing) return ev.getX() >= above.getTranslationX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = touchModeAbove == 1 || (touchModeAbove == 0 && downX < Math.max(touchSlop * 3, getWidth() / 10));
                return false;
            case MotionEvent.ACTION_MOVE:
                return dragging && ev.getX() - downX > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The content does not follow the finger and only jumps on release, whereas SlidingMenu
        // drags it along.
        if (ev.getActionMasked() != MotionEvent.ACTION_UP) return true;
        if (menuShowing) showContent(); else if (dragging && ev.getX() - downX > touchSlop) showMenu();
        dragging = false;
        return true;
    }
}
