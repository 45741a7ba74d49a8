package com.zentaro.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MapBalloon extends LinearLayout {
	public MapBalloon(Context context) {
		super(context);
	}

	public MapBalloon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Everything is painted before super.dispatchDraw, so the balloon sits behind the child views.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		Paint paint = new Paint();
		// transparent base over the whole view, only the balloon is visible
		paint.setARGB(0, 0, 0, 0);

        RectF rf = new RectF();
        rf.set(0, 0, (float) getMeasuredWidth(), (float) getMeasuredHeight());
        canvas.drawRoundRect(rf, 5, 5, paint);

        // draw the balloon, 2/3 of the total height
        RectF rect = new RectF();
        // Integer division runs before the float conversion: a height of 100 gives 100/3*2 = 66,
        // not 66.67.
        rect.set(0, 0, (float) getMeasuredWidth(), getMeasuredHeight()/3*2);
 
		// just as 'background'
		paint.setARGB(230, 255, 255, 255);
		canvas.drawRoundRect(rect, 10, 10, paint);
 
		// draw the peak
		Path path = new Path();
		// The peak's base spans 5/8 to 3/4 of the width at the balloon's bottom, and its tip is at
		// half the width on the view's bottom. With a width of 160 that is 100 to 120, with the
		// tip at 80.
		path.moveTo(getMeasuredWidth()/8*5, getMeasuredHeight()/3*2);
		path.lineTo(getMeasuredWidth()/2, getMeasuredHeight());
		path.lineTo(getMeasuredWidth()/4*3, getMeasuredHeight()/3*2);
		canvas.drawPath(path, paint);
 
		// draw the child views
		super.dispatchDraw(canvas);
	}
}
