/*
 * Keeps the app's migration flags in local preferences in step with copies held on the server,
 * through one lazily created instance. sync() starts two async requests, one for the list settings
 * and one for the map settings. Their replies come back through static Handlers, which call into
 * the instance to remove local keys. The trigger methods run a one-time vehicle or image reset and
 * then report the matching flag with setFlagForKey. The local flag is only written when
 * FlagForKeyHandler passes the server's echo to onSetKeyForFlagResult.
 */
package com.zenrino.vinny.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.zenrino.vinny.core.CoreApp;
import com.zenrino.vinny.model.Garage;
import com.zenrino.vinny.model.Preferences;
import com.zenrino.vinny.util.FlurryUtil;
import com.zenrino.vinny.util.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MigrationAssistant {

	/**
	 * Created on the first getInstance call, with the application context from CoreApp.
	 */
	private static MigrationAssistant _instance = null;
	
	/**
	 * The constant names, read through name(), are the JSON field names looked up in the server's
	 * sync replies.
	 */
	private enum KEYS {
		settings_list,
		settings_map,
	}
	
	/**
	 * Keys whose local boolean flags must be confirmed by the server's settings_list; the
	 * constructor fills it with the two reset flags.
	 */
	private List<String> _userDefautlsListKeys = new ArrayList<String>();
	/**
	 * Entries in a settings_map reply are only removed locally when they appear in this list.
	 */
	private List<String> _userDefaultsMapKeys = new ArrayList<String>(); 
	private List<String> _legacyUserDefaultsKeys = new ArrayList<String>();
			
	/**
	 * A Handler built with no arguments binds to the Looper of the thread that initialises the
	 * class, so the result methods run on that thread. A message whose obj is not a JSONObject,
	 * such as a failed request with a null result, is dropped, and preferences stay as they are.
	 */
	private static Handler FlagTaskHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			if( msg.obj != null && msg.obj instanceof JSONObject ) {
				MigrationAssistant.getInstance().onSyncFlagResult((JSONObject)msg.obj);
			}
			
		}
	};
	
	private static Handler MapTaskHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			if( msg.obj != null && msg.obj instanceof JSONObject ) {
				MigrationAssistant.getInstance().onSyncMapResult((JSONObject)msg.obj);
			}
			
		}
	};
	
	/**
	 * Acts only on a reply shaped like {"settings_list":[...]}; any other shape is just logged,
	 * and no flag is stored.
	 */
	private static Handler FlagForKeyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			
			if( msg.obj != null && msg.obj instanceof JSONObject ) {
				JSONObject jsonObj = (JSONObject)msg.obj;
				if( jsonObj.has("settings_list") ) {
					try {
						JSONArray arr = jsonObj.getJSONArray("settings_list");
						MigrationAssistant.getInstance().onSetKeyForFlagResult(arr);
						Trace.i("Migration", "FlagForKeyHandler success: " + msg.obj);
					} catch (JSONException e) {
						Trace.i("Migration", "FlagForKeyHandler: " + e.getMessage());
					}
					
				} else {
					Trace.i("Migration", "FlagForKeyHandler no settings_list");
				}		
			} else {
				Trace.i("Migration", "FlagForKeyHandler fault");
			}
			
		}
	};
	
	private static Handler StringForKeyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			if( msg.obj != null && msg.obj instanceof JSONObject ) {
				MigrationAssistant.getInstance().onSetStringForKeyResult((JSONObject)msg.obj);
			}
			
		}
	};
	
	public static MigrationAssistant getInstance() {
		if( _instance == null ) {
			_instance = new MigrationAssistant(CoreApp.getContext());
		}
		return _instance;
	}
	
	/**
	 * Registers the image and vehicle reset flags, so that onSyncFlagResult checks both of them
	 * against the server.
	 */
	public MigrationAssistant(Context cxt) {
		removeLegacyKeys();
		_userDefautlsListKeys.add(Preferences.KEYS.ALREADY_RESET_IMAGES.getValue());
		_userDefautlsListKeys.add(Preferences.KEYS.ALREADY_RESET_VEHICLES.getValue());
	}
	
	/**
	 * The two requests are independent and may finish in either order; each reply is handled by
	 * its own Handler and commits on its own.
	 */
	public void sync() {
		
		Trace.i("Sync", "Sync");
		
		Map<String, String> args = new HashMap<String, String>();
		args.put("install_id", Preferences.getInstance().getUniqueIdentifier());
		args.put("settings_type", "list");
		FlurryUtil.onEventStart("Sync Device Settings Request", args);
		
		ServiceCalls.SyncRequestFlagKeyTask flagTask = new ServiceCalls.SyncRequestFlagKeyTask(FlagTaskHandler, args);
		flagTask.execute();
		
		args.put("settings_type", "map");
		FlurryUtil.onEventStart("Sync Device Settings Request", args);
		
		ServiceCalls.SyncRequestMapKeyTask mapTask = new ServiceCalls.SyncRequestMapKeyTask(MapTaskHandler, args);	
		mapTask.execute();
	
	}
	
	/**
	 * A key that was never stored reads as false.
	 */
	private boolean flagIsSetForKey(String key) {
		return Preferences.getInstance().getBoolean(key, false);
	}
	
	/**
	 * Sends the key as a one-element JSON array. Nothing is written locally here: the boolean is
	 * stored only after the server echoes the key back through FlagForKeyHandler, so a failed
	 * request leaves the local flag unset.
	 */
	private void setFlagForKey(String key) {
		
		Map<String, String> args = new HashMap<String, String>();
		args.put("install_id", Preferences.getInstance().getUniqueIdentifier());
		args.put("setting", key);
		
		JSONArray arr = new JSONArray();
		arr.put(key);
		
		ServiceCalls.SetFlagForKeyTask task = new ServiceCalls.SetFlagForKeyTask(FlagForKeyHandler, args);
		
		FlurryUtil.onEventStart("Send Device Setting Request", args);
		task.execute(arr);
	}
	
	private String stringForKey(String key) {
		return Preferences.getInstance().getString(key, null);
	}
	
	/**
	 * Sends the pair as a one-key JSON object. If building the body throws, the error is only
	 * printed and no request is sent.
	 */
	private void setStringForKey(String key, String value) {
		
		Map<String, String> args = new HashMap<String, String>();
		args.put("install_id", Preferences.getInstance().getUniqueIdentifier());
		args.put("settings_key", key);
		args.put("settings_value", value);
		
		JSONObject json = new JSONObject();
		try {
			json.put(key, value);
			
			ServiceCalls.SetStringForKeyTask task = new ServiceCalls.SetStringForKeyTask(StringForKeyHandler, args);
			
			FlurryUtil.onEventStart("Send Device Setting Request", args);
			task.execute(json);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * An empty reply object {} returns early and clears nothing. A non-empty reply that lacks
	 * settings_list, or has an empty one, clears every registered flag. Example: the registered
	 * keys are the image and vehicle flags, and the reply holds settings_list containing only the
	 * vehicle flag; the image flag is removed, the vehicle flag stays, and a single commit
	 * follows.
	 */
	protected void onSyncFlagResult(JSONObject json) {
		
		if( json == null || ! json.keys().hasNext() ) {
			Trace.i("MigrationAssistant", "onSyncFlagResult: empty or null");
			return;
		}
		
		Trace.i("MigrationAssistant", "onSyncFlagResult: " + json.toString());

		JSONArray arr = json.optJSONArray(KEYS.settings_list.name());
		SharedPreferences.Editor editor = Preferences.getInstance().getEditor();
		
		boolean changed = false;
		
		List<String> settings = new ArrayList<String>();
		
		if( arr != null && arr.length() > 0) {
			String val = null;
			for( int i=0; i<arr.length(); i++ ) {			
				val = arr.optString(i);
				if( val != null ) {
					settings.add(val);
				}
			}
	
		} 
		
		// flags the server does not know about are cleared locally
		boolean reset = false;
		for( String key : _userDefautlsListKeys ) {
			reset = ! settings.contains(key);
			if( reset ) {
				editor.remove(key);
				changed = true;
				Trace.i("MigrationAssistant", "Reset of \"" + key + "\"");
			} else {
				Trace.i("MigrationAssistant", "setting \"" + key + "\" is in place on server");
			}
		}
		
		// Commits only when a key was removed, which avoids a needless write.
		if( changed ) {
			editor.commit();
		}
		
	}
	
	/**
	 * Works the opposite way from onSyncFlagResult: a key is removed locally when the server lists
	 * it and it is also registered in _userDefaultsMapKeys. An entry that can't be read as a
	 * string is printed and skipped, and the loop carries on with the rest.
	 */
	protected void onSyncMapResult(JSONObject json) {
		
		if( json == null || ! json.keys().hasNext() ) {
			Trace.i("MigrationAssistant", "onSyncMapResult: empty or null");
			return;
		}
		
		Trace.i("MigrationAssistant", "onSyncMapResult: " + json.toString());
		
		JSONArray arr = json.optJSONArray(KEYS.settings_map.name());
		SharedPreferences.Editor editor = Preferences.getInstance().getEditor();
		boolean changed = false;

		if( arr != null && arr.length() > 0) {
		
			String str = null;
			for( int i=0; i<arr.length(); i++ ) {	
				try {
					str = arr.getString(i);
					
					if( _userDefaultsMapKeys.contains(str) ) {
						Trace.i("MigrationAssistant", "Reset of \"" + str + "\"");
						editor.remove(str);
						changed = true;
					} else {
						Trace.i("MigrationAssistant", "setting \"" + str + "\" is in place on server");
					}
						
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}
				
		if( changed ) {
			editor.commit();
		}
		
	}
	
	/**
	 * Stores true under every name the server echoed, then commits even if some names were empty
	 * strings.
	 */
	private void onSetKeyForFlagResult(JSONArray arr) {
		
		if( arr == null || arr.length() == 0 ) {
			Trace.i("MigrationAssistant", "onSetKeyForFlagResult: empty or null");
			return;
		}

		SharedPreferences.Editor prefsEdit = Preferences.getInstance().getEditor();
		
		String str;
		for( int i=0; i<arr.length(); i++ ) {
			str = arr.optString(i);
			Trace.i("MigrationAssistant", "onSetKeyForFlagResult: " + str);
			prefsEdit.putBoolean(str, true);
		}
		prefsEdit.commit();
		
	}
	
	/**
	 * Copies each top-level key of the reply into preferences, storing the value in its string
	 * form.
	 */
	private void onSetStringForKeyResult(JSONObject json) {
		
		if( json == null || ! json.keys().hasNext() ) {
			Trace.i("MigrationAssistant", "onSetStringForKeyResult: empty or null");
			return;
		}
		
		Trace.i("MigrationAssistant", "onSetStringForKeyResult: " + json.toString());
		
		SharedPreferences.Editor prefsEdit = Preferences.getInstance().getEditor();
		Iterator<String> iter = json.keys();
		String key, value;
		while (iter.hasNext()) {
			
			key = iter.next();
			value = json.optString(key, null);
			prefsEdit.putString(key, value);
			
            Trace.i("MigrationAssistant", "onSetStringForKeyResult added: " + key + "::" + value);
		}
		
		prefsEdit.commit();
		
	}
	
	private void removeLegacyKeys() {
	
	}
	
	/**
	 * When the stored trigger is unset, calls the Garage relookup and then reports the vehicle
	 * reset flag to the server. The method returns true on both paths, so its result never signals
	 * that the reset was skipped.
	 */
	public boolean triggerVehicleMigrationIfAppropriate() {

		boolean alreadyTriggered = Preferences.getInstance().getTriggeredVehicleMigration();
		
		if( alreadyTriggered ) {
			Trace.i(MigrationAssistant.class.getSimpleName()
					, "already triggered reset of vehicle dirty flag to accomplish vehicle migration, so will _not_ reset again.");
		} else {
			Garage.getInstance().forceRelookup();
			Trace.i(MigrationAssistant.class.getSimpleName()
					, "executed the reset of vehicle dirty flags to trigger vehicle migration, so registering success");
			setFlagForKey(Preferences.KEYS.ALREADY_RESET_VEHICLES.getValue());
			alreadyTriggered = true;
		}
		
		return alreadyTriggered;
		
	}
	
	/**
	 * Same pattern as the vehicle trigger: when unset, resets all image links through the database
	 * handler and reports the image reset flag. It likewise returns true on both paths.
	 */
	public boolean triggerImageMigrationIfAppropriate() {

		boolean alreadyTriggered = Preferences.getInstance().getTriggeredImageMigration();
		
		if( alreadyTriggered ) {
			Trace.i(MigrationAssistant.class.getSimpleName()
					, "already triggered image url reset to accomplish image migration, so will _not_ reset again.");
		} else {
			CoreApp.getDatabaseHandler().imageUpdateResetAllLinks();
			setFlagForKey(Preferences.KEYS.ALREADY_RESET_IMAGES.getValue());
			alreadyTriggered = true;
		}
		
		return alreadyTriggered;
		
	}
}
