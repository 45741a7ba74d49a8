package com.belritra.picker;

/**
 * A small interface to inform about size changes of a view.
 */
public interface SizeListener {

    /**
     * Called when the size of the view changed
     *
     * @param width
     *            the width of the view
     * @param height
     *            the height of the view
     */
    public void onSizeChanged(int width, int height);

}
