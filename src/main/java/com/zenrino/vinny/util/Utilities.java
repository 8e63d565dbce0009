/*
 * Reads this app's own version name and code from the package manager, with fixed fallbacks, and
 * draws random integers in a range.
 */
package com.zenrino.vinny.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zenrino.vinny.core.CoreApp;

import java.util.Random;

public class Utilities {
	
	public static String getVersionName() {
		String versionName;
		Context cxt = CoreApp.getContext();
		try {
			
			// On NameNotFoundException the name falls back to "ukn", and getVersionCode likewise
			// falls back to 100.
			PackageInfo pInfo = cxt.getPackageManager().getPackageInfo(cxt.getPackageName(), 0);
			versionName = pInfo.versionName;
			
		} catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "ukn";
        }
		
		return versionName;
	}
	
	public static int getVersionCode() {
		int versionCode;
		Context cxt = CoreApp.getContext();
		try {
			
			PackageInfo pInfo = cxt.getPackageManager().getPackageInfo(cxt.getPackageName(), 0);
			versionCode = pInfo.versionCode;
			
		} catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionCode = 100;
        }
		
		return versionCode;
	}
	
	public static int getRandom(int min, int max) {
		int delta = max - min;
        // Each call's generator gets a seed distinct from every other construction, so calls within
        // the same millisecond still return independent values.
        Random rdm = new Random();
        // nextInt(delta) yields 0 to delta-1, so the result runs from min up to but excluding max;
        // getRandom(3, 7) gives 3 to 6, and max must exceed min or nextInt throws.
        int result = rdm.nextInt(delta);
        return result + min;
	}

}
