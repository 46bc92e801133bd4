/*
 * Stand-in for the Google Maps Android API (gms maps): a plain replacement, not the real library.
 * Nothing is drawn: markers, camera, settings and listeners are kept as state.
 */
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final SupportMapFragment fragment;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private int nextMarkerId = 0;
	private int mapType = MAP_TYPE_NORMAL;
	private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
	private InfoWindowAdapter infoWindowAdapter;
	private OnMarkerClickListener onMarkerClickListener;
	private OnCameraChangeListener onCameraChangeListener;

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/** Uses the map view's size, or the screen's while the view is not laid out. */
	public Projection getProjection() {
		View view = fragment.getView();
		DisplayMetrics metrics = (view != null ? view.getResources() : Resources.getSystem()).getDisplayMetrics();
		if (view != null && view.getWidth() > 0 && view.getHeight() > 0)
			return new Projection(camera, view.getWidth(), view.getHeight(), metrics.density);
		return new Projection(camera, metrics.widthPixels, metrics.heightPixels, metrics.density);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, "m" + nextMarkerId++, options);
		markers.add(marker);
		return marker;
	}

	/** Removes every marker; their info windows close. */
	public void clear() {
		for (Marker marker : markers)
			marker.hideInfoWindow();
		markers.clear();
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, 0, null);
	}

	/**
	 * Moves the camera at once; the camera-change listener and callback.onFinish() follow in a
	 * post to the main thread.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		camera = update.apply(camera);
		final CameraPosition position = camera;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (onCameraChangeListener != null)
					onCameraChangeListener.onCameraChange(position);
				if (callback != null)
					callback.onFinish();
			}
		});
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/** The adapter Marker.showInfoWindow asks for views. */
	public InfoWindowAdapter getInfoWindowAdapter() {
		return infoWindowAdapter;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	/** The markers on the map now, in the order added. For tests. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	/**
	 * Simulates a tap on a marker: the click listener runs; unless it consumes the tap, the
	 * marker's info window opens and the camera moves to it. For tests.
	 */
	public void performMarkerClick(Marker marker) {
		if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker))
			return;
		marker.showInfoWindow();
		animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
	}
}
