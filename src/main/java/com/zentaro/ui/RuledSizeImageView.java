/*
 * Image view that, while static aspect ratio is on (the default, with a 1:1 ratio), replaces the
 * size from the normal measure pass with one derived from the width:height ratio. It fits the
 * width first and shrinks to the available height when needed.
 */
package com.zentaro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RuledSizeImageView extends ImageView {
    private boolean mStaticAspectRatio = true;
    private int mAspectRatioWidth = 1;
    private int mAspectRatioHeight = 1;

    public RuledSizeImageView(Context context) {
        super(context);
    }

    public RuledSizeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init( context, attrs );
    }


    private void init(Context context, AttributeSet attrs){

    }

    public boolean isStaticAspectRatio() {
        return mStaticAspectRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The width takes the full spec size and the height follows the ratio. If a positive
        // height limit is exceeded, the height is clamped and the width recomputed. Example: 16:9
        // with specs of 320 by 150 gives a height of 180, which exceeds 150, so the result is 150
        // high and 150*16/9 = 266 wide after integer truncation. A height spec size of 0 skips the
        // clamp.
        if(mStaticAspectRatio) {
            int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
            int newWidth = parentWidth;
            int newHeight = newWidth * mAspectRatioHeight / mAspectRatioWidth;
            if(parentHeight > 0  &&  newHeight > parentHeight){
            	newHeight=parentHeight;
            	newWidth = newHeight * mAspectRatioWidth / mAspectRatioHeight;
            }
            setMeasuredDimension(newWidth, newHeight);
        }

    }

    /**
     * Only stores the ratio; it takes effect on the next measure pass.
     */
    public void setAspectRatio(int widthRatio, int heightRatio){
        mAspectRatioWidth = widthRatio;
        mAspectRatioHeight = heightRatio;
    }

    public void setStaticAspectRatio(boolean staticAspectRatio) {
        this.mStaticAspectRatio = staticAspectRatio;
    }
};
