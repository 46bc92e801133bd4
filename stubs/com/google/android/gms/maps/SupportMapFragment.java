/*
 * Stand-in for the Google Maps Android API (gms maps): a plain replacement, not the real library.
 * The fragment shows a plain grey view instead of map tiles.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(Color.LTGRAY);
		return view;
	}

	/** The same map on every call. */
	public GoogleMap getMap() {
		if (map == null)
			map = new GoogleMap(this);
		return map;
	}
}
