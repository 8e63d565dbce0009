/*
 * Reports whether the device has an active network that is connected or still connecting, asking
 * the system connectivity service on each call.
 */
package com.zenrino.vinny.util;

import android.content.Context;
import android.net.ConnectivityManager;

public class ConnectivityUtil {

    public static boolean isOnline(Context cxt) {
        ConnectivityManager cm =
            (ConnectivityManager)cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null &&
               cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }
}
