/*
 * Application subclass that, at process start, stores itself as a static context and creates a
 * Facebook session tracker whose callback saves the token and expiry once a session is open. It
 * also starts two background tasks: an account check, run on each launch until the stored flag is
 * set, and a report of app version and device details. Static getters then hand that context, the
 * tracker and a lazily built database handler to the rest of the app. getContext and
 * getDatabaseHandler give usable values only after onCreate has set the context.
 */
package com.zenrino.vinny.core;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.internal.SessionTracker;
import com.zenrino.vinny.model.DBHandler;
import com.zenrino.vinny.model.Preferences;
import com.zenrino.vinny.services.ServiceCalls;
import com.zenrino.vinny.util.Trace;

public class CoreApp extends Application 
{
	private static Context _mContext;
	private static SessionTracker _sessionTracker   = null;
	private static DBHandler _databaseHandler = null;
	
	private static Session.StatusCallback sessionTackerStatusChange = new Session.StatusCallback()
	{	
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{			
			Trace.i("FACEBOOK", session.toString() + " :: " + state.toString() + " :: " + exception);
			
			if(session.isOpened())
			{
				// opening. save SSO data
				Preferences.getInstance().saveFacebookSSO(session.getAccessToken(), session.getExpirationDate().getTime());
			}
		}
	};
	
	@Override 
	public void onCreate()
	{
		super.onCreate();
		
		// Must run before anything calls getDatabaseHandler or Preferences.getInstance, because
		// both read this static context.
		_mContext = this;
		_sessionTracker = new SessionTracker(this,sessionTackerStatusChange);
		
		if(!Preferences.getInstance().getHasCheckedAccount())
		{		
			ServiceCalls.HasAccountTask task = new ServiceCalls.HasAccountTask(null);
			task.execute(new String[0]);
		}
		
		try
		{
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			
			// send current version + OS info to server.
			ServiceCalls.ReportDeviceDetailsTask task = new ServiceCalls.ReportDeviceDetailsTask(packageInfo.versionName,
					Integer.toString(Build.VERSION.SDK_INT),
					Build.VERSION.RELEASE,
					Build.MANUFACTURER,
					Build.MODEL);		
			// Any failure is swallowed, including a missing package name, so start-up continues
			// without the report.
			task.execute(new String[0]);
		}catch(Exception ex){}
	}
	
	public static Context getContext()
	{
		return _mContext;
	}
	
	public static DBHandler getDatabaseHandler()
	{
		// Created on first call and then reused for the life of the process; onTerminate closes
		// it.
		if(_databaseHandler == null)
		{
			_databaseHandler = new DBHandler(_mContext);
		}
		
		return _databaseHandler;
	}
	
	public static SessionTracker getFacebookSessionTracker()
	{
		return _sessionTracker;
	}
	
	@Override 
	public void onTerminate()
	{
		if(_databaseHandler != null)
			_databaseHandler.close();
		
		super.onTerminate();
	} 
}
