/*
 * Turns a FlagHolder into an integer score; implementations define the scale.
 */
package com.belritra.picker.config;

public interface Scorer {

    int score(FlagHolder ref);

}
