/*
 * Stand-in for Google Maps (the map renderer is not rebuilt here): it keeps what it is given and
 * draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
