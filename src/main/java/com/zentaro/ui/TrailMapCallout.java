/*
 * Builds a map callout in code. It has a filled bubble with rounded corners that holds a title and
 * a subtitle stacked vertically with an info icon to their right, and a triangular nub below the
 * bubble that points at the spot. The constructor creates every child once and keeps the two text
 * views, so setTitle and setSubtitle only replace text. transitionIn plays a pop-in that grows the
 * callout from its bottom center while fading it in.
 */
package com.zentaro.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentaro.main.R;

/**
 * A view which can be added programmatically as a child of MapView. It renders
 * a callout bubble on top of a point of interest on a map. You can set a title
 * and subtitle beneath, with an info icon beside them.
 * 
 */
public class TrailMapCallout extends RelativeLayout {
	private TextView title;
	private TextView subtitle;

	/**
	 * A little nub that points down to the center of a point of interest.
	 */
	private static class Nub extends View {
		private Paint paint;
		private Path path;

		public Nub(Context context) {
			super(context);
			paint = new Paint();
			path = new Path();
			paint.setStyle(Paint.Style.FILL);
			// Uses the same fill as the bubble background so that the nub and the bubble read as
			// one shape.
			paint.setColor(0xFF313231 & 0xFFFFFFFF);
			paint.setAntiAlias(true);

			// The path starts at the origin, runs 20dp to the right, goes to (10dp, 15dp) and
			// closes. The result is a downward triangle with its tip at the horizontal middle,
			// matching the 20 by 15 dp size set in onMeasure.
			path.lineTo(getDIP(context, 20), 0);
			path.lineTo(getDIP(context, 10), getDIP(context, 15));
			path.close();
		}

		@Override
		public void onDraw(Canvas canvas) {
			canvas.drawPath(path, paint);
			super.onDraw(canvas);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// A fixed size that ignores the parent's measure specs, so the triangle is never
			// clipped or stretched.
			setMeasuredDimension(getDIP(getContext(), 20),
					getDIP(getContext(), 15));
		}
	}

	public TrailMapCallout(Context context) {
		super(context);
		// Create the background of the bubble shape
		LinearLayout bubble = new LinearLayout(context);
		// The id lets the nub's BELOW rule refer to the bubble among this layout's children.
		bubble.setId(1);
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(0xFF313231 & 0xFFFFFFFF);
		drawable.setCornerRadius(getDIP(context, 4));
		bubble.setBackgroundDrawable(drawable);
		// Converts 17dp to pixels once and uses the result for all four sides.
		int dip = getDIP(context, 17);
		bubble.setPadding(dip, dip, dip, dip);
		addView(bubble, new LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		// Create the nub that points to the point of interest
		Nub nub = new Nub(context);
		LayoutParams nubParams = new LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Places the nub under the bubble and centers it across the callout.
		nubParams.addRule(RelativeLayout.BELOW, bubble.getId());
		nubParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(nub, nubParams);
		LinearLayout textParent = new LinearLayout(context);
		textParent.setOrientation(LinearLayout.VERTICAL);
		bubble.addView(textParent, new LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		// Caps both text lines at 230dp wide, so long text wraps instead of widening the bubble.
		int max_text_w = getDIP(context, 230);
		title = new TextView(context);
		title.setTextColor(0xFFFFFFFF & 0xFFFFFFFF);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
		title.setMaxWidth(max_text_w);
		textParent.addView(title, new LinearLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		subtitle = new TextView(context);
		subtitle.setTextColor(0xFF88AFCA & 0xFFFFFFFF);
		subtitle.setTypeface(Typeface.SANS_SERIF);
		subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				14);
		subtitle.setMaxWidth(max_text_w);

		textParent.addView(subtitle, new LinearLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
			
		// The bubble LinearLayout keeps its default horizontal orientation, so this icon container
		// sits to the right of the text column. It matches the bubble's height so that the icon
		// can be centered vertically.
		RelativeLayout infoLayout = new RelativeLayout(context);
		bubble.addView(infoLayout, new LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		
		
		ImageView infoIconImage = new ImageView(context);
		infoIconImage.setImageResource(R.drawable.callout_info_icon);
		infoIconImage.setScaleType(ImageView.ScaleType.MATRIX);
		LayoutParams info_icon_params = new LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		info_icon_params.addRule(RelativeLayout.CENTER_VERTICAL);
		info_icon_params.leftMargin = getDIP(context, 10);
		
		
		infoLayout.addView(infoIconImage,info_icon_params);
		

	}

	/**
	 * Converts dp to pixels using the display density and truncates the result. For example, 17dp
	 * at density 1.5 is 25.5, which gives 25px.
	 */
	private static int getDIP(Context context, int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				value, context.getResources().getDisplayMetrics());
	}

	public void setSubtitle(CharSequence text) {
		subtitle.setText(text);
	}

	public void setTitle(CharSequence text) {
		title.setText(text);
	}

	public void transitionIn() {
		// Scales from 0 to 1 around a pivot at half the width and the full height, so the callout
		// grows out of its bottom center where the nub's tip is. The overshoot interpolator
		// briefly takes it past full size.
		ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				1.0f);
		scale.setInterpolator(new OvershootInterpolator(1.2f));
		scale.setDuration(250);
		AlphaAnimation alpha = new AlphaAnimation(0, 1);
		alpha.setDuration(200);
		// Passing false lets the scale and the fade keep their own interpolators and durations,
		// 250 ms and 200 ms.
		AnimationSet animation = new AnimationSet(false);
		animation.addAnimation(scale);
		animation.addAnimation(alpha);
		startAnimation(animation);
	}
}
