/*
 * Stand-in for the Google Maps Android API (gms maps): a plain replacement, not the real library.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker icon: a drawable resource or a bitmap. Nothing draws it. */
public final class BitmapDescriptor {
	final int resourceId;
	final Bitmap bitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
	}
}
