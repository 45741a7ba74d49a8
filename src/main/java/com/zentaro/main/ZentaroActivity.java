/*
 * Lets callers reach an activity's BaseActivitySupport without knowing its concrete class.
 */
package com.zentaro.main;

public interface ZentaroActivity {
    BaseActivitySupport getActivitySupport();
}
