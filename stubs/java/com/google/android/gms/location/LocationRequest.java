/*
 * Stand-in for Play services location (which can't run here): how often and how precisely
 * fixes are wanted.
 */
package com.google.android.gms.location;

/**
 * Chained setters store each value unchecked, where Play services throws IllegalArgumentException
 * for a negative interval or unknown priority.
 */
public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
	private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
	private long interval = 3600000;
	private long fastestInterval = 600000;
	private float smallestDisplacement;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}

	public int getPriority() {
		return priority;
	}

	public long getInterval() {
		return interval;
	}

	public long getFastestInterval() {
		return fastestInterval;
	}

	public float getSmallestDisplacement() {
		return smallestDisplacement;
	}
}
