/*
 * Counts uses per app version in a private preferences file and, once the count reaches MIN_COUNT,
 * may show a review dialog three seconds later. askForReviewIfShould gates on the count;
 * askForReview then requires that this version is unanswered, that a day has passed since the last
 * showing and that the Play Store is present. Yes opens the store listing and No only dismisses,
 * and both mark the version answered; Later just closes. The count and the answered flag are keyed
 * by version, while the last showing time is shared across versions.
 */
package com.zenrino.vinny.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.zenrino.vinny.R;

/**
 * Asks for a Play Store review after enough counted uses (incrementCounter, once per VIN lookup) of
 * this version, at most about once a day. It
 * stops asking once the user answers Yes or No for this version.
 */
public class Reviewer {
	
    /**
     * For example, the fourth incrementCounter call stores 4, and from then on every
     * askForReviewIfShould call goes on to askForReview.
     */
    private final int MIN_COUNT = 4;
    
    /**
     * One day in milliseconds, compared with the time elapsed since the dialog was last posted.
     */
    private final long MIN_TIME = DateUtils.DAY_IN_MILLIS;
    
	private String _launchCountKey;
	private String _reviewedThisVersionKey;
	private Context _cxt = null;

    private final String PREF_KEY = "vinny_reviewer";
    private SharedPreferences _prefs = null;
    
    /**
     * Not suffixed with the version, so a new version still waits a day after the last showing.
     */
    private final String _lastReviewTimeKey = "LastReviewDate";
    
	public Reviewer(Context cxt, String versionNumber){
		
		_prefs = cxt.getSharedPreferences(PREF_KEY, Activity.MODE_PRIVATE);
		
		// Version-suffixed keys make each new version start at count 0 and unanswered.
		this._launchCountKey = "AppLaunchesKey_" + versionNumber;
		this._reviewedThisVersionKey = "ReviewedCurrentVersion_" + versionNumber;
		this._cxt = cxt;
	}
	
	/**
	 * Edits made through this editor are written only when the caller commits or applies them.
	 */
	public SharedPreferences.Editor getEditor(){
		return _prefs.edit();
	}

	public void incrementCounter() {
		
		int count = getCounter();
		
		count += 1;

        SharedPreferences.Editor editor = _prefs.edit();
        editor.putInt(this._launchCountKey, count);
        editor.commit();
	}
	

	private int getCounter()
    {
        // Retrieve from sharedPreferences
        return _prefs.getInt(_launchCountKey, 0);
    }
	
	private long getLastReviewDate()
    {
        // Retrieve from sharedPreferences
        return _prefs.getLong(this._lastReviewTimeKey, 0);
    }
	
	private void setLastReviewDate(long value)
    {
        // Set to sharedPreferences
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putLong(this._lastReviewTimeKey, value);
        editor.commit();
    }
	
	private boolean getReviewedCurrentVersion(){
        return _prefs.getBoolean(_reviewedThisVersionKey, false);
	}
	
	private void setReviewedCurrentVersion(boolean value){
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putBoolean(_reviewedThisVersionKey, value);
        editor.commit();
	}
	
	public void askForReviewIfShould(Activity act){
		if(getCounter() >= MIN_COUNT){
			askForReview(act);
		}
	}
	
	private void askForReview(final Activity act){
		/*inform user*/
		
		long timeDelta = Math.abs(System.currentTimeMillis() - getLastReviewDate());
		
		//did user review current version, we dont show anything
		boolean reviewedThisVersion = getReviewedCurrentVersion();
		
		// Math.abs lets a stored time ahead of the clock count as elapsed; with nothing stored,
		// the default 0 passes the day check.
		if(!reviewedThisVersion && timeDelta >= MIN_TIME && isPlayStoreInstalled()){
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setTitle(R.string.reviewTitle);
			builder.setMessage(R.string.reviewMessage);
			builder.setPositiveButton(R.string.reviewYes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialogInterface, int i) {
			        dialogInterface.dismiss();
			        
			        goToReview();
			        
			        setReviewedCurrentVersion(true);
			        
			    }
			});
			// Later changes no stored value, so the dialog can return after another day.
			builder.setNeutralButton(R.string.reviewLater, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialogInterface, int i) {
			    	//just close it
			        dialogInterface.dismiss();
			    }
			});
			builder.setNegativeButton(R.string.reviewNo, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialogInterface, int i) {
			        dialogInterface.dismiss();
			        
			        setReviewedCurrentVersion(true);
			        
			    }
			});
			
			// new Handler() binds to the calling thread's Looper, so this must be called on a
			// thread that has one, such as the UI thread.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					try{
						if(!act.isFinishing() && !act.isDestroyed())
						builder.show();
						
						//set last review date
						setLastReviewDate(System.currentTimeMillis());
					}catch(Throwable e){
						e.printStackTrace();
					}
				}
			}, 3000);
		}
	}
	
	private void goToReview(){
		try {

		    //Open the native market page.
		    _cxt.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + _cxt.getPackageName())));

		} catch (ActivityNotFoundException anfe) {
		    // Shown when no activity handles the market URI; the Yes handler still marks the
		    // version answered afterwards.
		    Toast.makeText(_cxt, "Could not launch Play Store!",
		            Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Check if the Play store is installed
	 * @return boolean
	 */
	private Boolean isPlayStoreInstalled(){
	   
		PackageManager packageManager = _cxt.getPackageManager();
		
		try{ 
			// Throws NameNotFoundException when the Play Store package is not installed.
			packageManager.getApplicationInfo("com.android.vending", 0);
		} 
		catch (PackageManager.NameNotFoundException e){ 
		    return false;
		}
		
		return true;
	}
	
}
