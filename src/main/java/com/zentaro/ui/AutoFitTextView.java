/*
 * Text view that sizes its text from one shared base size rather than from its own content. On the
 * first visible adjustTextSize call with a measured content box, a binary search between
 * mMinTextSize and mMaxTextSize finds the largest pixel size at which REFERENCE_TEXT fits that
 * box. The fit is tested by mSizeTester on a copied paint. The result is stored in static fields
 * shared by all instances, and each later call applies that base divided by a factor chosen from
 * reduceFontSize. The setTextSize overrides only record the search's upper bound and clear the
 * cache, and onMeasure makes the view square from the height spec.
 */
package com.zentaro.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoFitTextView extends TextView {

    /**
     * Static and set once: no shown code resets it after the first successful search, so later
     * size changes in any instance reuse the same base.
     */
    private static boolean baseFontSizeInit = false;
    /**
     * Fallback base in pixels, used until a search has succeeded.
     */
    private static int baseFontSize = 37;
    /**
     * Measured instead of the view's own text, so every instance derives its size from the first
     * view that gets measured.
     */
    private static String REFERENCE_TEXT = "MMMMMMMMMMMMMg";
    /**
     * Selects the divisor in adjustTextSize: 1 to 4 map to 1, 1.15, 1.5 and 2.8, and any other
     * value leaves 1.
     */
    private int reduceFontSize;
    private RectF mTextRect = new RectF();
    private RectF mAvailableSpaceRect;

    /**
     * Maps text length to a found size. SparseIntArray.get returns 0 for absent keys, so a stored
     * 0 counts as missing.
     */
    private SparseIntArray mTextCachedSizes;

    private TextPaint mPaint;

    /**
     * Exclusive upper bound of the search, in pixels; it starts as the inflated text size.
     */
    private float mMaxTextSize;

    private float mSpacingMult = 1.0f;

    private float mSpacingAdd = 0.0f;

    /**
     * Lower bound and starting point of the search, in pixels.
     */
    private float mMinTextSize = 18;

    /**
     * Content width, used both as the fit limit and as the wrap width of the StaticLayout in
     * mSizeTester.
     */
    private int mWidthLimit;

    private static final int NO_LINE_LIMIT = -1;
    /**
     * Own copy of the line limit, because getMaxLines is overridden to return it; the line setters
     * keep it in step with the superclass.
     */
    private int mMaxLines;

    private boolean mEnableSizeCache = false;
    /**
     * adjustTextSize does nothing until initialize has run.
     */
    private boolean mInitiallized;

    /**
     * Returns -1 when the text at suggestedSize fits availableSPace and 1 otherwise. It never
     * returns 0, so the early return in binarySearch is never taken.
     */
    private final SizeTester mSizeTester = new SizeTester() {
        @Override
        @TargetApi(16)
        public int onTestSize(String text, int suggestedSize, RectF availableSPace) {
            // Sizes only the copied paint, so testing leaves the view's own paint unchanged.
            mPaint.setTextSize(suggestedSize);
            boolean singleline = getMaxLines() == 1;
            if (singleline) {
                mTextRect.bottom = mPaint.getFontSpacing();
                mTextRect.right = mPaint.measureText(text);
            } else {
                // Wraps at mWidthLimit, which adjustTextSize sets before the search runs.
                StaticLayout layout = new StaticLayout(text, mPaint, mWidthLimit, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true);
                // More lines than the limit counts as not fitting, whatever the height.
                if (getMaxLines() != NO_LINE_LIMIT && layout.getLineCount() > getMaxLines()) {
                    return 1;
                }

                mTextRect.bottom = layout.getHeight();
                // The widest line gives the text's width, e.g. lines of 120 and 180 px give 180.
                int maxWidth = -1;
                for (int l = 0; l < layout.getLineCount(); l++) {
                    if (maxWidth < layout.getLineWidth(l)) {
                        maxWidth = (int) layout.getLineWidth(l);
                    }
                }
                mTextRect.right = maxWidth;
            }

            // Moving the box to the origin lets contains compare width and height against the
            // space rect, whose left and top are 0.
            mTextRect.offsetTo(0, 0);
            if (availableSPace.contains(mTextRect)) {
                return -1;
            }

            return 1;
        }
    };


    public AutoFitTextView(Context context) {
        super(context);
        initialize();
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public AutoFitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Searches sizes from start to end - 1. A fitting mid raises lo, and a failing mid lowers hi
     * to mid - 1 and records it. Example with start 18, end 40 and sizes up to 30 fitting: mids
     * 28, 34, 31, 29 and 30 end with lastBest 30. If even start fails, the result is start - 1.
     */
    private static int binarySearch(String text, int start, int end, SizeTester sizeTester, RectF availableSpace) {
        int lastBest = start;
        int lo = start;
        int hi = end - 1;
        int mid;
        while (lo <= hi) {
            // The unsigned shift halves the sum even if lo + hi overflows int.
            mid = (lo + hi) >>> 1;
            int midValue = sizeTester.onTestSize(text, mid, availableSpace);
            if (midValue < 0) {
                lastBest = lo;
                lo = mid + 1;
            } else if (midValue > 0) {
                hi = mid - 1;
                lastBest = hi;
            } else {
                return mid;
            }
        }

        return lastBest;
    }

    /**
     * With the cache on, results are keyed only by text length, so two strings of equal length
     * share one size.
     */
    private int efficientTextSizeSearch(String text, int start, int end, SizeTester sizeTester, RectF availableSpace) {
        if (!mEnableSizeCache) {
            return binarySearch(text, start, end, sizeTester, availableSpace);
        }

        // A null text maps to key 0, the same key as an empty string.
        int key = text == null ? 0 : text.length();
        int size = mTextCachedSizes.get(key);
        if (size != 0) {
            return size;
        }

        size = binarySearch(text, start, end, sizeTester, availableSpace);
        mTextCachedSizes.put(key, size);

        return size;
    }

    private void initialize() {
        mPaint = new TextPaint(this.getPaint());
        mMaxTextSize = this.getTextSize();
        mAvailableSpaceRect = new RectF();
        mTextCachedSizes = new SparseIntArray();
        // A limit of 0 is taken as unset and becomes no limit.
        if (mMaxLines == 0) {
            mMaxLines = NO_LINE_LIMIT;
        }
        mInitiallized = true;
    }

    private void reAdjust() {
        adjustTextSize(getText().toString());
    }

    public void adjustTextSize() {
        adjustTextSize(getText().toString());
    }

    /**
     * The text argument only gates on being non-empty; the size comes from REFERENCE_TEXT, not
     * from this text.
     */
    public void adjustTextSize(String text) {
        if (!mInitiallized)
            return;
        if (text == null || text.length() == 0)
            return;
        if (this.getVisibility() == VISIBLE) {
            // The base search waits until the content box has positive width and height, and it is
            // retried on later calls until that holds.
            if (!baseFontSizeInit) {
                int startSize = (int) mMinTextSize;
                int heightLimit = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();
                mWidthLimit = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
                if (mWidthLimit > 0 && heightLimit > 0) {
                    mAvailableSpaceRect.right = mWidthLimit;
                    mAvailableSpaceRect.bottom = heightLimit;
                    baseFontSize = efficientTextSizeSearch(REFERENCE_TEXT, startSize, (int) mMaxTextSize, mSizeTester, mAvailableSpaceRect);
                    baseFontSizeInit = true;
                }
            }
            int newSize = baseFontSize;
            double customFactor = 1;
            switch (getReduceFontSize()) {
                case 1:
                    customFactor = 1;
                    break;
                case 2:
                    customFactor = 1.15;
                    break;
                case 3:
                    customFactor = 1.5;
                    break;
                case 4:
                    customFactor = 2.8;
                    break;
                default:
                    break;
            }

            // Example: base 36 with reduceFontSize 3 gives 36 / 1.5 = 24, and with 4 gives 12.857,
            // rounded to 13.
            float newSizeFloat = Math.round(newSize / customFactor);
            // Calls the superclass directly, because this class's setTextSize overrides only store
            // the bound and would not change the shown size.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSizeFloat);
        }
    }

    public void enableSizeCache(boolean enable) {
        mEnableSizeCache = enable;
        // Drops sizes found under the previous setting before readjusting the current text.
        mTextCachedSizes.clear();
        adjustTextSize(getText().toString());
    }

    @Override
    public int getMaxLines() {
        return mMaxLines;
    }

    public int getReduceFontSize() {
        return reduceFontSize;
    }

    /**
     * Uses the height-derived size for both dimensions, so the view is square and the width spec
     * is ignored.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dim = this.getDefaultSize(this.getSuggestedMinimumHeight(), heightMeasureSpec);
        this.setMeasuredDimension(dim, dim);
    }

    /**
     * Readjusts only when the size actually changed; this never recomputes the static base once it
     * is set.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (getVisibility() != VISIBLE) {
            return;
        }
        mTextCachedSizes.clear();
        if (w != oldw || h != oldh) {
            reAdjust();
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
    }

    /**
     * Keeps the spacing for the StaticLayout built in mSizeTester.
     */
    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        mSpacingMult = mult;
        mSpacingAdd = add;
    }

    /**
     * mMaxLines mirrors each line setter because getMaxLines is overridden to read it.
     */
    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        mMaxLines = lines;
    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        mMaxLines = maxlines;
    }

    public void setMinTextSize(float minTextSize) {
        this.mMinTextSize = minTextSize;
    }

    public void setReduceFontSize(int reduceFontSize) {
        this.reduceFontSize = reduceFontSize;
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        mMaxLines = 1;
    }

    /**
     * false maps to no line limit, not to any earlier value.
     */
    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        if (singleLine) {
            mMaxLines = 1;
        } else {
            mMaxLines = NO_LINE_LIMIT;
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
    }

    /**
     * Unlike TextView, this does not change the displayed size; it only sets the search's upper
     * bound, taken here as pixels.
     */
    @Override
    public void setTextSize(float size) {
        mMaxTextSize = size;
        mTextCachedSizes.clear();
    }

    /**
     * Converts to pixels with the display metrics, e.g. 20 sp at scaledDensity 2 gives 40 px, and
     * stores the result only as the upper bound.
     */
    @Override
    public void setTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;
        if (c == null)
            r = Resources.getSystem();
        else
            r = c.getResources();
        mMaxTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        mTextCachedSizes.clear();
    }


    /**
     * The contract for one fit test used by binarySearch; the sign of the result steers the
     * search.
     */
    private interface SizeTester {
        /**
         * @param suggestedSize Size of text to be tested
         * @param availableSPace available space in which text must fit
         * @return an integer < 0 if after applying {@code suggestedSize} to
         * text, it takes less space than {@code availableSpace}, > 0
         * otherwise
         */
        public int onTestSize(String text, int suggestedSize, RectF availableSPace);

    }
}
