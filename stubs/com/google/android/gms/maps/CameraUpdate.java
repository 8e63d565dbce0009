// Stand-in for Google Maps' CameraUpdate: where to move the camera (the plain view has no zoom).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	final LatLng target;

	CameraUpdate(LatLng target) {
		this.target = target;
	}
}
