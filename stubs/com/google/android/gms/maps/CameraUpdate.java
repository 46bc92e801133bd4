/*
 * Stand-in for the Google Maps Android API (gms maps): a plain replacement, not the real library.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A camera move: to a whole position, or to a target and zoom keeping tilt and bearing. */
public final class CameraUpdate {
	final CameraPosition position;
	final LatLng target;
	final float zoom;

	CameraUpdate(CameraPosition position, LatLng target, float zoom) {
		this.position = position;
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition apply(CameraPosition current) {
		if (position != null)
			return position;
		return new CameraPosition.Builder().target(target).zoom(zoom).tilt(current.tilt)
				.bearing(current.bearing).build();
	}
}
