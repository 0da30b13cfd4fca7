/*
 * Stand-in for Google Maps (the map renderer is not rebuilt here): it keeps what it is given and
 * draws nothing.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity());
		view.setBackgroundColor(Color.rgb(0x55, 0x8B, 0x2F));
		return view;
	}

	public final GoogleMap getMap() {
		return map;
	}
}
