/*
 * Stand-in for Google Play services location (gms location): a plain replacement, not the real
 * library.
 */
package com.google.android.gms.location;

/** How often and how precisely to get updates; each setter returns this request. */
public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	long interval = 3600000;
	long fastestInterval = 600000;
	float smallestDisplacement = 0;
	int priority = 102;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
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

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}
}
