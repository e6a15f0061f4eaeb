/*
 * Stand-in for Play services tasks (part of the Firebase Remote Config stand-in): told when a
 * task completes.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
	void onComplete(Task<T> task);
}
