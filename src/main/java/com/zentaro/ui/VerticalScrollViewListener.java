/*
 * Callback that is told when a vertical scroll has been cancelled.
 */
package com.zentaro.ui;

public interface VerticalScrollViewListener {
    void onVerticalScrollCancelled();
}
