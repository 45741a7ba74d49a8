/*
 * Callbacks for the start and the end of an Animation.
 */
package com.zentaro.ui;

public interface AnimationListener
{
    void onAnimationStart(Animation animation);

    void onAnimationEnd(Animation animation);
}
