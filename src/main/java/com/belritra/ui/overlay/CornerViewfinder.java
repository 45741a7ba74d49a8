package com.belritra.ui.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * A corner viewfinder
 */
public class CornerViewfinder extends ViewfinderBase {
	
	private Path cornerPath;
	private Paint strokePaint;
	
	private Rect lastBounds = null;
	
	/**
	 * Constructs the viewfinder view based on a previous one
	 * 
	 * @param context to use
	 * @param tablet true if the tablet layout is used
	 * @param old previous viewfinder view, passed on to the base class
	 */
	public CornerViewfinder(Context context, boolean tablet, ViewfinderBase old) {
		super(context, tablet, old);
		
	}
	
	
	/**
	 * Constructs the viewfinder view
	 * 
	 * @param context to use
	 * @param tablet true if the tablet layout is used
	 */
	public CornerViewfinder(Context context, boolean tablet) {
		this(context, tablet, null);
	}
	
	
	@Override
	protected void initPaint() {
		cornerPath = new Path();
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setFilterBitmap(true);
		
		strokePaint.setAntiAlias(true);
		strokePaint.setFilterBitmap(true);
		
		super.initPaint();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setColor(int color) {
		super.setColor(color);
		strokePaint.setColor(color);
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setLineWidth(int width) {
		super.setLineWidth(width);
		strokePaint.setStrokeWidth(dp(width));
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCornerRadius(int width) {
		super.setCornerRadius(width);
		lastBounds = null;
	}
	
	
	/**
	 * Tells whether the corners fit into the current bounds
	 * 
	 * @return true if corners can be drawn
	 */
	@Override
	public boolean canDrawCorners() {
		// The corners fit only if both corners and two radii are narrower than the bounds.
		// Example: outer 20, inner 10 and radius 4 need a width above 38.
		int cornerDim = metrics.getOuterSize() + metrics.getInnerSize() + getCornerRadius()*2;
		int minHeight = dp(6);
		
		Rect bounds = getBounds();
		
		return super.canDrawCorners() && cornerDim < bounds.width() && minHeight < bounds.height();
	}
	
	
	@Override
	void drawCorners(Context context, Canvas canvas, Rect bounds) {
		
		// the path is only rebuilt when the bounds change
		if(lastBounds == null || !lastBounds.equals(bounds)) {
			
			cornerPath.reset();
			
			int border = metrics.getOuterSize();
			int wings = metrics.getInnerSize();
			int outset = dp(2);
			
			boolean corner = canDrawCorners();
			
			// Without room for corners, the path becomes a plain rounded rectangle.
			if(!corner) {
				border = wings = 0;
				outset = 0;
			}
			
			// The radius is clamped to half the width and half the height so opposite curves never
			// overlap. Example: bounds 200x100 with an 80 px radius give 50.
			int radius = Math.min(bounds.height()/2, Math.min(bounds.width()/2, dp(getCornerRadius())));
			
			if(!corner) {
				cornerPath.moveTo(bounds.right - radius, bounds.bottom);
			}
			else {
				// With corners, the path starts and ends short of the bottom right. This leaves a
				// gap in the bottom edge between right - border - 2*outset - wings and right -
				// wings.
				cornerPath.moveTo(bounds.right - border - 2 * outset - wings, bounds.bottom);
			}
			
			cornerPath.lineTo(bounds.left + radius, bounds.bottom);
			addCornerCurve(bounds.left + radius, bounds.bottom, bounds.left, bounds.bottom, bounds.left, bounds.bottom - radius);
			cornerPath.lineTo(bounds.left, bounds.top + radius);
			addCornerCurve(bounds.left, bounds.top + radius, bounds.left, bounds.top, bounds.left + radius, bounds.top);
			cornerPath.lineTo(bounds.right - radius, bounds.top);
			addCornerCurve(bounds.right - radius, bounds.top, bounds.right, bounds.top, bounds.right, bounds.top + radius);
			cornerPath.lineTo(bounds.right, bounds.bottom - radius);
			addCornerCurve(bounds.right, bounds.bottom - radius, bounds.right, bounds.bottom, bounds.right - radius, bounds.bottom);
			
			if(!corner) {
				cornerPath.lineTo(bounds.right - radius, bounds.bottom);
			}
			else {
				cornerPath.lineTo(bounds.right - wings, bounds.bottom);
			}
			
			lastBounds = bounds;
		}
		canvas.drawPath(cornerPath, strokePaint);
		
	}
	
	
	/**
	 * The two handles lie c of the way from each end toward the rectangle corner. Example: from
	 * (10, 0) through (0, 0) to (0, 10), the handles are about (4.48, 0) and (0, 4.48).
	 */
	private void addCornerCurve(float fromX, float fromY, float ctrlPointX, float ctrlPointY, float endPointX, float endPointY) {
		
		// control point factor for a cubic approximation of a quarter circle
		float c = 0.552228474f;
		
		float xBetween1 = fromX + c * (ctrlPointX - fromX);
		float yBetween1 = fromY + c * (ctrlPointY - fromY);
		
		float xBetween2 = endPointX + c * (ctrlPointX - endPointX);
		float yBetween2 = endPointY + c * (ctrlPointY - endPointY);
		
		cornerPath.cubicTo(xBetween1, yBetween1, xBetween2, yBetween2, endPointX, endPointY);
		
	}

}
