/*
 * Holds one value and notifies registered listeners with the old and new value whenever setValue
 * stores a different value. The listener list is guarded by its own lock.
 */
package com.belritra.observable;

import java.util.ArrayList;

public class ObservableValue<T> {
	
	private T value;
	private final ArrayList<ValueListener<T>> listeners;
	
	public ObservableValue(T value) {
		super();
		this.value = value;
		this.listeners = new ArrayList<ValueListener<T>>();
	}
	
	/**
	 * Duplicates are found by identity (==), not equals, and a repeat registration returns false.
	 * A new listener gets a call with the current value as both old and new.
	 */
	public boolean addListener(ValueListener<T> l) {
		synchronized (this.listeners) {
			for (ValueListener<T> listener : this.listeners) {
				if (listener == l) {
					return false;
				}
			}
			
			this.listeners.add(l);
			// A new listener is told the current value right away.
			l.onValueChanged(this.value, this.value);
		}
		
		return true;
	}
	
	public boolean removeListener(ValueListener<T> l) {
		synchronized (this.listeners) {
			return this.listeners.remove(l);
		}
	}
	
	public void setValue(T value) {
	
		// Notifies only on a real change. For example, null to null and "a" to an equal "a" are
		// ignored, while null to "a" and "a" to "b" notify.
		if ((value == null && this.value != null) || (value != null && this.value == null) || (value != null && !value.equals(this.value))) {
			T oldValue = this.value;
			this.value = value;
			
			// Listeners run while the list lock is held, so a listener must not add or remove
			// listeners while the loop iterates.
			synchronized (this.listeners) {
				for (ValueListener<T> listener : this.listeners) {
					listener.onValueChanged(oldValue, value);
				}
			}
		}
	}
	
	public T getValue() {
		return this.value;
	}
}
