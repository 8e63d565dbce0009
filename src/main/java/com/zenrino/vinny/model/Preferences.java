/*
 * Singleton wrapper over a private SharedPreferences file of app-wide settings: Facebook and
 * Twitter credentials, the install and user identifiers, the backend environment, a one-time
 * account-check flag and migration flags. The enum maps most settings to the literal key strings
 * stored on disk, so renaming those strings would make reads fall back to their defaults. Setters
 * open an editor and commit synchronously, and getters fall back to null, 0, false or "prd" when
 * nothing is stored. The install identifier is generated and stored on its first read.
 */
package com.zenrino.vinny.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrino.vinny.core.CoreApp;
import com.zenrino.vinny.util.FlurryUtil;
import com.zenrino.vinny.util.Utilities;

import java.util.Locale;

public class Preferences
{
	private static Preferences _instance = null;
	private final String PREF_KEY = "vinny_preferences";
	private SharedPreferences _prefs = null;
	
	public static Preferences getInstance()
	{
		// Needs CoreApp.onCreate to have set the context before the first call; after that the
		// same instance is reused.
		if(_instance == null)
			_instance = new Preferences(CoreApp.getContext());
		
		return _instance;
	}
	
	
	////////////////////////////////////////////////////////////////
	// 
	// Keys Enum
	//
	////////////////////////////////////////////////////////////////
	public enum KEYS
	{
		/**
		 * The strings, not the constant names, are the stored keys, and some differ from the
		 * names; for example, HAS_CHECKED_ACCOUNT is stored under "hasAccountChecked".
		 */
		FACEBOOK_ACCESS_TOKEN("FACEBOOK_ACCESS_TOKEN"),
		FACEBOOK_EXPIRATION("FACEBOOK_EXPIRATION"),
		INSTALL_ID("INSTALL_ID"),
		USER_ID("USER_ID"),
		HAS_CHECKED_ACCOUNT("hasAccountChecked"),
		// debug
		BACKEND_ENV("backend_env"),
		// migration flags
		ALREADY_RESET_VEHICLES("AlreadyResetVehiclesDirtyFlagsBoolUserDefaultsKey"),
		ALREADY_RESET_IMAGES("AlreadyResetImageURLsBoolUserDefaultsKey");
		
		String _value;
		KEYS(String value)
		{
			_value = value;
		}
		
		public String getValue()
		{
			return _value;
		}
	}
	
	public Preferences(Context cxt)
	{
		_prefs = cxt.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns a raw editor; callers must commit it themselves for their changes to be saved.
	 */
	public SharedPreferences.Editor getEditor()
	{
		return _prefs.edit();
	}
	
	public void saveFacebookSSO(String accessToken, long expiration)
	{
		SharedPreferences.Editor editor = _prefs.edit();
		editor.putString(KEYS.FACEBOOK_ACCESS_TOKEN.getValue(),accessToken);
		editor.putLong(KEYS.FACEBOOK_EXPIRATION.getValue(), expiration);
		// Both values go in one commit, which writes synchronously on the calling thread.
		editor.commit();
	}
	
	public String getFacebookToken()
	{
		return _prefs.getString(KEYS.FACEBOOK_ACCESS_TOKEN.getValue(), null);
	}
	
	public long getFacebookExpiration()
	{
		// Returns 0 when no expiration has been saved.
		return _prefs.getLong(KEYS.FACEBOOK_EXPIRATION.getValue(),0);
	}
	
	private void setUniqueIdentifier(String id)
	{
		SharedPreferences.Editor editor = _prefs.edit();
		editor.putString(KEYS.INSTALL_ID.getValue(), id);
		
		// The id is handed to FlurryUtil before the commit, whereas setUserId does it after.
		FlurryUtil.setId(id);
		
		editor.commit();
	}
	
	public String getUniqueIdentifier()
	{
		String response = _prefs.getString(KEYS.INSTALL_ID.getValue(), null);
		
		// Generated only once; after setUniqueIdentifier stores it, later calls return the stored
		// string.
		if(response == null)
		{
			// generate one based on the following [ seconds since epoch ] + [ version ] + [ 3 digit rand ]
			long secSinceEpoch = System.currentTimeMillis()/1000;			
			int version = Utilities.getVersionCode();			
			int lastThree = Utilities.getRandom(1, 100);
			
			// For example, 1000000000 seconds, version 42 and random 7 give "100000000042007";
			// %03d pads the random part to at least three digits.
			response = String.format(Locale.US, "%d%s%03d", secSinceEpoch,version,lastThree);
			
			// store & return.
			setUniqueIdentifier(response);
		}
		
		return response;
	}
	
	public String getUserId()
	{
		return _prefs.getString(KEYS.USER_ID.getValue(), null);
	}
	
	public void setUserId(String userId)
	{
		SharedPreferences.Editor editor = _prefs.edit();		
		editor.putString(KEYS.USER_ID.getValue(), userId);
		editor.commit();
		
		FlurryUtil.setId(userId);
	}
	
	/*
	 * Environment
	 */
	public String getEnvironment()
	{
		// Defaults to "prd" when no environment has been stored.
		return _prefs.getString(KEYS.BACKEND_ENV.getValue(), "prd");
	}
	
	public void setEnvironment(String value)
	{
		SharedPreferences.Editor editor = _prefs.edit();
		editor.putString(KEYS.BACKEND_ENV.getValue(), value);
		editor.commit();
	}
	
	/*
	 * Misc.
	 */
	public boolean getBoolean(String key, boolean def)
	{
		return _prefs.getBoolean(key, def);
	}
	
	public String getString(String key, String def)
	{
		return _prefs.getString(key, def);
	}
	
	/*
	 * Migration flags.
	 */
	public boolean getTriggeredVehicleMigration()
	{
		// Both migration flags default to false, which means that reset has not run yet.
		return _prefs.getBoolean(KEYS.ALREADY_RESET_VEHICLES.getValue(),false);
	}
	
	public boolean getTriggeredImageMigration()
	{
		return _prefs.getBoolean(KEYS.ALREADY_RESET_IMAGES.getValue(),false);
	}
	
	public void setTriggeredVehicleMigration(boolean value)
	{
		SharedPreferences.Editor editor = _prefs.edit();
		editor.putBoolean(KEYS.ALREADY_RESET_VEHICLES.getValue(), value);
		editor.commit();
	}
	
	public void setTriggeredImageMigration(boolean value)
	{
		SharedPreferences.Editor editor = _prefs.edit();
		editor.putBoolean(KEYS.ALREADY_RESET_IMAGES.getValue(), value);
		editor.commit();
	}
	
	/* 
	 * Account check
	 */
	public void setHasCheckedAccount(boolean value)
	{		
		SharedPreferences.Editor editor = _prefs.edit();
		editor.putBoolean(KEYS.HAS_CHECKED_ACCOUNT.getValue(),value);
		editor.commit();
	}
	
	public boolean getHasCheckedAccount()
	{
		// Stays false until setHasCheckedAccount(true) is stored; CoreApp starts an account check
		// on every launch while it is false.
		return _prefs.getBoolean(KEYS.HAS_CHECKED_ACCOUNT.getValue(),false);
	}
	
	/////////////////////////////////////////////
	//
	// twitter
	//
	/////////////////////////////////////////////
	public String getTwitterToken(){
		// The Twitter token and secret use literal keys outside the KEYS enum, and both read as
		// null until they are set.
		return _prefs.getString("twitter_access_token",null);
	}
	
	public void setTwitterToken(String tok){
		SharedPreferences.Editor editor = _prefs.edit();
		editor.putString("twitter_access_token",tok);
		editor.commit();
	}
	
	public String getTwitterSecret(){
		return _prefs.getString("twitter_access_token_secret",null);
	}
	
	public void setTwitterSecret(String secret){
		SharedPreferences.Editor editor = _prefs.edit();
		editor.putString("twitter_access_token_secret",secret);
		editor.commit();
	}
}
