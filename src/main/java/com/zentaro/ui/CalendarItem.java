/*
 * Placeholder class whose constructor and main method both do nothing.
 */
package com.zentaro.ui;

public class CalendarItem
{
	public CalendarItem() {
		
	}
	
	public static void main(String [] args) {
		
	}

}
