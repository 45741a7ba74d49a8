/*
 * Describes one query parameter: a name, a reference, whether one or several choices may be picked
 * (TYPE_SINGLE by default, or TYPE_MULTIPLE), and its list of choices.
 */
package com.zentaro.datamodel;

import java.util.ArrayList;

/**
 Container holding various categories/labels
 */
public class QueryParam {

    public static final String TYPE_MULTIPLE = "multiple";

    public static final String TYPE_SINGLE = "single";

    public static final String TAG = "QueryParam";

    public String name;
    public String reference;

    public String type = TYPE_SINGLE;

    public ArrayList<QueryParamChoice> choices = new ArrayList<QueryParamChoice>();

    public void addChoice(QueryParamChoice choice) {
        // Recreates the list in case the public field was set to null.
        if (choices == null) choices = new ArrayList<QueryParamChoice>();
        choices.add(choice);
    }

    public ArrayList<QueryParamChoice> getChoices() {
        return choices;
    }

}
