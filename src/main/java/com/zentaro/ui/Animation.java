package com.zentaro.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's "loading" state (the toolbar's refresh animation): start and end are told to the
 * listeners once per change.
 */
public class Animation {

	private final List<AnimationListener> listeners = new CopyOnWriteArrayList<AnimationListener>();
	private boolean running = false;

	public void addListener(AnimationListener listener) {
		listeners.add(listener);
	}

	public void removeListener(AnimationListener listener) {
		listeners.remove(listener);
	}

	public void start() {
		if (!running) {
			running = true;
			for (AnimationListener listener : listeners) {
				listener.onAnimationStart(this);
			}
		}
	}

	public void end() {
		if (running) {
			running = false;
			for (AnimationListener listener : listeners) {
				listener.onAnimationEnd(this);
			}
		}
	}
}
