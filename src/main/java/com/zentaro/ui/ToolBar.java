/*
 * Event source that notifies registered java.beans PropertyChangeListeners when a named property,
 * such as PROPERTY_SETTINGS, is fired.
 */
package com.zentaro.ui;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class ToolBar {
	public static final String PROPERTY_SETTINGS = "_settings";

	PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);

	}

	/**
	 * Sends no old value and an empty new one; only the property name carries meaning.
	 */
	public void fireVirtualProperty(String property){
		// Because the old value is null, PropertyChangeSupport delivers the event every time, even
		// when the same property is fired repeatedly.
		changeSupport.firePropertyChange(property, null, "");
	}

	public PropertyChangeListener[] getListeners() {
		return changeSupport.getPropertyChangeListeners();
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}
}
