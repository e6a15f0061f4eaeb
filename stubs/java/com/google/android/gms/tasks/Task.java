/*
 * Stand-in for Play services tasks (part of the Firebase Remote Config stand-in): an operation
 * that completes once, successfully or not; its listeners are told on the main thread.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
	private boolean complete;
	private boolean successful;

	public synchronized boolean isSuccessful() {
		return successful;
	}

	public synchronized Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
		if (complete) {
			post(listener);
		} else {
			listeners.add(listener);
		}
		return this;
	}

	/**
	 * Completes the task and tells its listeners.
	 */
	public synchronized void complete(boolean success) {
		if (complete) return;
		complete = true;
		successful = success;
		for (OnCompleteListener<T> listener : listeners) {
			post(listener);
		}
		listeners.clear();
	}

	private void post(final OnCompleteListener<T> listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(Task.this);
			}
		});
	}
}
