/*
 * Image state button that can draw its content rotated. When rotation is non-zero it swaps the
 * measured width and height and turns the canvas around its top-left corner.
 */
package com.belritra.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;

import com.belritra.base.geometry.Rect;

@SuppressLint("ViewConstructor")
public class RotatedStateButton extends ImageStateButton {

	private int rotation = 0;

	public RotatedStateButton(Context context, Rect rect, int rotation) {
		super(context, rect);
		this.rotation = rotation;
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (this.rotation != 0) {
			// Swaps the measured dimensions, so a 100x40 measurement becomes 40x100.
			setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (this.rotation != 0) {
			canvas.save();
			// Rotation alone would move the content outside the view. With rotation -90, a point
			// (x, y) ends up at (y, getWidth() - x).
			canvas.translate(0, getWidth());
			canvas.rotate(this.rotation, 0, 0);	
		}
		
		super.draw(canvas);
		
		if (this.rotation != 0) {
			// Restoring pairs with the save above, so the transform does not reach later drawing.
			canvas.restore();
		}
	}
}
