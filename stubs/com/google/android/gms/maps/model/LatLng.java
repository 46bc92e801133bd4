/*
 * Stand-in for the Google Maps Android API (gms maps): a plain replacement, not the real library.
 */
package com.google.android.gms.maps.model;

/** A point on the earth in degrees. */
public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
