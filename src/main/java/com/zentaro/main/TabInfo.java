/*
 * Pairs a tab identifier with the fragment class that TabManager instantiates for it.
 */
package com.zentaro.main;

class TabInfo {
    String name;
    Class fragmentClass;

    public TabInfo(String name, Class activityClass) {
        this.name = name;
        this.fragmentClass = activityClass;
    }

}
