// Stand-in for Google Play services' ConnectionResult: the status code for available services.
package com.google.android.gms.common;

public class ConnectionResult {
	/**
	 * Only SUCCESS is defined here, while the library also defines the failure codes.
	 */
	public static final int SUCCESS = 0;
}
