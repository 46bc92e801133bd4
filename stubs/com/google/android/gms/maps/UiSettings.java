/*
 * Stand-in for the Google Maps Android API (gms maps): a plain replacement, not the real library.
 */
package com.google.android.gms.maps;

/** The map's control settings, only stored. */
public final class UiSettings {
	private boolean zoomControlsEnabled = true;
	private boolean compassEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}
}
