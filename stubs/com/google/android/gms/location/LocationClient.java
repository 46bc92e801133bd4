/*
 * Stand-in for Google Play services location (gms location): a plain replacement, not the real
 * library. It serves fixes from the platform LocationManager (GPS and network providers) and
 * never reports a connection failure.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final LocationManager locationManager;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<LocationListener, android.location.LocationListener>();
	private boolean connected = false;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	/** Posts onConnected to the main thread; does nothing while connected. */
	public void connect() {
		if (connected)
			return;
		connected = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (connected)
					callbacks.onConnected(null);
			}
		});
	}

	/** Stops all location updates. */
	public void disconnect() {
		connected = false;
		for (android.location.LocationListener l : listeners.values())
			locationManager.removeUpdates(l);
		listeners.clear();
	}

	/** The last known GPS fix, else the network one, else null. */
	public Location getLastLocation() {
		for (String provider : PROVIDERS) {
			if (locationManager.getAllProviders().contains(provider)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null)
					return location;
			}
		}
		return null;
	}

	/** Registers with the GPS and network providers, replacing an earlier request of the listener. */
	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		android.location.LocationListener old = listeners.remove(listener);
		if (old != null)
			locationManager.removeUpdates(old);
		android.location.LocationListener forward = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		for (String provider : PROVIDERS) {
			if (locationManager.getAllProviders().contains(provider))
				locationManager.requestLocationUpdates(provider, request.fastestInterval,
						request.smallestDisplacement, forward, Looper.getMainLooper());
		}
		listeners.put(listener, forward);
	}
}
