/*
 * Stand-in for the Google Maps Android API (gms maps): a plain replacement, not the real library.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker on the stand-in map. Its info window is the view the map's InfoWindowAdapter returns;
 * it is kept here (see {@link #getInfoWindowView()}) instead of being drawn.
 */
public final class Marker {
	private final GoogleMap map;
	private final String id;
	private final LatLng position;
	private View infoWindow;
	private boolean infoWindowShown = false;

	/** Made by {@link GoogleMap#addMarker(MarkerOptions)}; the app never calls this. */
	public Marker(GoogleMap map, String id, MarkerOptions options) {
		this.map = map;
		this.id = id;
		this.position = options.position;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	/** Asks the map's adapter for the window (getInfoWindow, then getInfoContents) and keeps it. */
	public void showInfoWindow() {
		GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
		View view = null;
		if (adapter != null) {
			view = adapter.getInfoWindow(this);
			if (view == null)
				view = adapter.getInfoContents(this);
		}
		infoWindow = view;
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	/** The view the adapter gave at the last showInfoWindow, or null. For tests. */
	public View getInfoWindowView() {
		return infoWindow;
	}
}
