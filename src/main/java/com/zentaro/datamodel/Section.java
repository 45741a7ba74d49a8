/*
 * A class with no fields and no methods.
 */
package com.zentaro.datamodel;

public class Section {

}
