// Stand-in for Google Maps' GoogleMap over a plain view: a tap on the view is a map click at the camera's target.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	private final View view;
	private final UiSettings uiSettings = new UiSettings();
	private LatLng target = new LatLng(0, 0);
	private OnMapClickListener clickListener;

	GoogleMap(View view) {
		this.view = view;
		view.setOnClickListener(v -> {
			if (clickListener != null)
				clickListener.onMapClick(target);
		});
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		target = update.target;
	}

	public Marker addMarker(MarkerOptions options) {
		return new Marker(options);
	}

	// the plain view draws no markers, so no info window is ever asked for
	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		clickListener = listener;
	}

	// a plain bitmap of the map view's size (at least 1x1)
	public void snapshot(SnapshotReadyCallback callback) {
		// The callback runs at once on the calling thread, before snapshot returns, while the
		// library calls it later.
		callback.onSnapshotReady(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
	}
}
