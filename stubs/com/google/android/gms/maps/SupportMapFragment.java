// Stand-in for Google Maps' SupportMapFragment: a support Fragment whose map view is a plain FrameLayout.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(getActivity());
		map = new GoogleMap(view);
		return view;
	}

	// null until the view exists, as when the real map is not ready
	public final GoogleMap getMap() {
		return map;
	}
}
