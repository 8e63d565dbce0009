// Stand-in for Google Play services' GooglePlayServicesUtil: the stand-in services are always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * OK only closes this dialog, while the library's dialog leads to the Play Store or settings.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
			.setTitle("Google Play services")
			.setMessage("Google Play services are not available on this device (error " + errorCode + ").")
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
}
