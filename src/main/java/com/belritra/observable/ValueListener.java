/*
 * Callback that receives the previous value and the new value.
 */
package com.belritra.observable;

public interface ValueListener<ValueType>  {
	public void onValueChanged(ValueType oldValue, ValueType newValue);
}
