/*
 * Holds one selectable choice: its display text, key and selected flag.
 */
package com.zentaro.datamodel;

/**
 Individual category
 */
public class QueryParamChoice {

    public String text;

    public String key;

    public boolean selected;

}
