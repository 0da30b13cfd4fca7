/*
 * Stand-in for Google Maps (the map renderer is not rebuilt here): it keeps what it is given and
 * draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_SATELLITE = 2;

	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private CameraPosition cameraPosition;

	public interface CancelableCallback {
	}

	public final void setMapType(int type) {
	}

	public final void setMyLocationEnabled(boolean enabled) {
	}

	public final void clear() {
		markers.clear();
	}

	public final void addMarker(MarkerOptions options) {
		markers.add(options);
	}

	public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		cameraPosition = update.position;
	}

	/** The markers added since the last clear, in order. */
	public final List<MarkerOptions> getMarkers() {
		return markers;
	}

	public final CameraPosition getCameraPosition() {
		return cameraPosition;
	}
}
