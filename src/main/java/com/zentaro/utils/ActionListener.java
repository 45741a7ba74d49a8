/*
 * Callback with two outcomes, one for a performed action and one for a cancelled one.
 */
package com.zentaro.utils;

public interface ActionListener{
    public void actionPerformed();
    public void actionCanceled();
}
