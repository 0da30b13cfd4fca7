/*
 * Stand-in for Google Maps (the map renderer is not rebuilt here): it keeps what it is given and
 * draws nothing.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	/** The drawable the marker shows. */
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
