package com.belritra.picker.scan.overlay.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.ViewGroup;

import com.belritra.base.geometry.Rect;
import com.belritra.widget.ImageStateButton;

/**
 * A square overlay button placed by position() in a top corner, below the search bar. Without an
 * image for its state it shows a word; a "&lt;state&gt;_pressed" image is used while pressed.
 */
@SuppressLint("ViewConstructor")
abstract class OverlayButton extends ImageStateButton {

    private final boolean right;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String baseState = "off";

    OverlayButton(Context context, boolean tablet, boolean right) {
        super(context, new Rect());
        this.right = right;
        float density = context.getResources().getDisplayMetrics().density;
        rect.width = rect.height = Math.round((tablet ? 72 : 56) * density);
        setLayoutParams(new ViewGroup.LayoutParams(rect.width, rect.height));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * density);
    }

    /** The word shown when there is no image. */
    abstract String getLabel();

    public void setImage(String state, android.graphics.Bitmap image) {
        putStateImage(state, image);
    }

    void showState(String state) {
        baseState = state;
        setState(state);
        if (isPressed()) {
            setState(state + "_pressed");
        }
        invalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (baseState != null) {
            showState(baseState);
        }
    }

    /** Puts the button in its corner of a view of width x height, below a bar of barHeight. */
    public void position(int width, int height, int barHeight) {
        int margin = rect.width / 4;
        rect.x = right ? width - rect.width - margin : margin;
        rect.y = barHeight + margin;
        setX(rect.x);
        setY(rect.y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null) {
            textPaint.setAlpha(isEnabled() ? 255 : 128);
            float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(getLabel(), getWidth() / 2f, y, textPaint);
        }
    }
}
