// Stand-in for Google Maps' SupportMapFragment: a support Fragment whose map view is a plain FrameLayout, one colour with the word "Map".
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(getActivity());
		view.setBackgroundColor(Color.rgb(0xc8, 0xe6, 0xc9));
		TextView word = new TextView(getActivity());
		word.setText("Map");
		word.setTextColor(Color.rgb(0x1b, 0x5e, 0x20));
		word.setGravity(Gravity.CENTER);
		view.addView(word, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		map = new GoogleMap(view);
		return view;
	}

	// null until the view exists, as when the real map is not ready
	public final GoogleMap getMap() {
		return map;
	}
}
