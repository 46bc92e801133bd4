/*
 * Stand-in for the Google Maps Android API (gms maps): a plain replacement, not the real library.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Web Mercator mapping between screen pixels and LatLng for one camera position and view size:
 * the camera target sits at the view's centre, the world is 256 dp wide at zoom 0 and doubles
 * with each zoom level. Tilt and bearing are ignored.
 */
public final class Projection {
	private final double worldSize;
	private final double centerX;
	private final double centerY;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height, float density) {
		this.worldSize = 256 * density * Math.pow(2, camera.zoom);
		this.centerX = x(camera.target.longitude);
		this.centerY = y(camera.target.latitude);
		this.width = width;
		this.height = height;
	}

	private double x(double lng) {
		return (lng + 180) / 360 * worldSize;
	}

	private double y(double lat) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	public LatLng fromScreenLocation(Point point) {
		double wx = centerX + point.x - width / 2.0;
		double wy = centerY + point.y - height / 2.0;
		double lng = wx / worldSize * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize))));
		return new LatLng(lat, lng);
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round(x(location.longitude) - centerX + width / 2.0),
				(int) Math.round(y(location.latitude) - centerY + height / 2.0));
	}
}
