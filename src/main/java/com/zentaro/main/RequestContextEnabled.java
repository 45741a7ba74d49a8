package com.zentaro.main;

import com.b.a.a.a_2;

public interface RequestContextEnabled {
	public a_2 getSpiceManager();
}
