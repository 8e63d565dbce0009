/*
 * Keeps two queues, image names and VINs awaiting deletion on the server, in a private preferences
 * file as comma-joined strings. The constructor reads them back, and each enqueue or dequeue that
 * changes a list saves both lists at once. Queuing a VIN sends a delete request right away for
 * every queued VIN. Each DeleteVinTask makes an HTTP GET, and in onPostExecute it removes the VIN
 * from the queue once the server confirms. VINs that fail stay queued and are sent again by the
 * next enqueue or by sendQueuedDeleteRequests.
 */
package com.zenrino.vinny.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import com.zenrino.vinny.core.CoreApp;
import com.zenrino.vinny.model.Preferences;
import com.zenrino.vinny.util.FlurryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ServerDeletionManager {

	private static ServerDeletionManager _instance = null;
	
	/**
	 * The constant names serve as the preferences file name and as the keys of the two stored
	 * strings.
	 */
	private enum KEYS {
		PREF_DELETE_MANAGER,
		IMAGES,
		VINS
	}
	
	private SharedPreferences _deletePrefs = null;
	/**
	 * Order is kept, and the contains checks in the enqueue methods keep duplicates out.
	 */
	private List<String> _targetImages = new ArrayList<String>();
	private List<String> _targetVins = new ArrayList<String>();
	
	private boolean _reachabilityNotificationInPlace = false;
	
	
	/**
	 * Entries are split on commas, and blank ones are skipped but not trimmed. Example: a stored
	 * "A,,B" becomes [A, B], while " A" would be kept with its space.
	 */
	public ServerDeletionManager(Context cxt) {
		
		_deletePrefs = cxt.getSharedPreferences(KEYS.PREF_DELETE_MANAGER.name(), Context.MODE_PRIVATE);
		String strImages = _deletePrefs.getString(KEYS.IMAGES.name(), null);
		String strVins = _deletePrefs.getString(KEYS.VINS.name(), null);
		
		String[] arr;
		if( strImages != null ) {
			arr = strImages.split(",");
			for( String image : arr ) {
				if( image != null && image.trim().length() > 0 ) {
					_targetImages.add(image);
				}
			}
		}
		
		if( strVins != null ) {
			arr = strVins.split(",");
			for( String vin : arr ) {
				if( vin != null && vin.trim().length() > 0 ) {
					_targetVins.add(vin);
				}
			}
		}
		
		_reachabilityNotificationInPlace = false;
		configureReachabilityNotification();
		
	}
	
	public static ServerDeletionManager getInstance() {
		if( _instance == null ) {
			_instance = new ServerDeletionManager(CoreApp.getContext());
		}
		return _instance;
	}
	
	/**
	 * Example: [A, B] is written as "A,B". An empty list writes "", which the constructor reads
	 * back as no entries, because the single blank piece is skipped.
	 */
	private synchronized void save() {
		SharedPreferences.Editor prefsEditor = _deletePrefs.edit();
		
		StringBuilder sb = new StringBuilder();
		for( int i=0; i<_targetImages.size(); i++ ) {
			sb.append(_targetImages.get(i));
			if( i < _targetImages.size()-1 ) {
				sb.append(",");
			}
		}
		prefsEditor.putString(KEYS.IMAGES.name(), sb.toString());
		
		sb = new StringBuilder();
		for( int i=0; i<_targetVins.size(); i++ ) {
			sb.append(_targetVins.get(i));
			if( i < _targetVins.size()-1 ) {
				sb.append(",");
			}
		}
		prefsEditor.putString(KEYS.VINS.name(), sb.toString());
		
		prefsEditor.commit();

	}
	
	public void ensureDeletionOfImageFromServer(String imageName) {
		enqueueImage(imageName);
	}
	
	public void ensureDeletionOfVehicleFromServer(String vin) {
		enqueueVin(vin);
	}
	
	public void ensureImageNotMarkedForDelete(String imageName) {
		dequeueImage(imageName);
	}
	
	
	public void ensureVehicleNotMarkedForDelete(String vin) {
		dequeueVin(vin);
	}

	/**
	 * Vehicles are sent first, then images.
	 */
	public void sendQueuedDeleteRequests() {
		sendQueuedVehicleDeleteRequests();
		sendQueuedImageDeleteRequests();
	}
	
	private synchronized void enqueueImage(String imageName) {
		if( ! _targetImages.contains(imageName) ) {
			_targetImages.add(imageName);
			save();
		}
	}
	
	private synchronized void dequeueImage(String imageName) {
		if( _targetImages.contains(imageName) ) {
			_targetImages.remove(imageName);
			save();
		}
	}
	
	/**
	 * The send runs even when the VIN was already queued, and it covers every pending VIN, so
	 * repeated calls start more requests for VINs still waiting.
	 */
	private synchronized void enqueueVin(String vin) {
		if( ! _targetVins.contains(vin) ) {
			_targetVins.add(vin);
			save();
		} 
		sendQueuedVehicleDeleteRequests();		
	}
	
	/**
	 * Reports whether the VIN was present, so that onPostExecute can tell a fresh confirmation
	 * from one whose VIN had already left the queue.
	 */
	private synchronized boolean dequeueVin(String vin) {
		boolean removed = false;
		if( _targetVins.contains(vin) ) {
			_targetVins.remove(vin);
			save();
			removed = true;
		} 
		return removed;
	}
	
	private void sendQueuedImageDeleteRequests() {
		if( _targetImages.size() > 0 ) {
			
			for( String imageName : _targetImages ) {
				sendImageDeleteRequest(imageName);
			}

		}
	}
	
	private synchronized void sendQueuedVehicleDeleteRequests() {
		if( _targetVins.size() > 0 ) {
			
			for( String vin : _targetVins ) {
				sendVehicleDeleteRequest(vin);
			}
			
		}
	}
	
	/**
	 * The args map only feeds the analytics event; the task itself receives only the VIN.
	 */
	private void sendVehicleDeleteRequest(String vin) {
		DeleteVinTask task = new DeleteVinTask();
		
		Map<String, String> args = new HashMap<String, String>();
		args.put("install_id", Preferences.getInstance().getUniqueIdentifier());
		args.put("vin", vin);
		FlurryUtil.onEventStart("Delete Vehicle Request", args);
		
		task.execute(vin);
	}
	
	private void sendImageDeleteRequest(String imageName) {
		
	}
	
	private class DeleteResult {
		public String vin = null;
		public boolean success = false;
	}
	
	private class DeleteVinTask extends AsyncTask<String, Integer, DeleteResult> {

		/**
		 * Builds a GET with vin, apiKey and install_id as query parameters. A result counts as
		 * success only on status 200 with a matching vin in the reply. A missing vin reads as ""
		 * and fails the match. Any exception, whether from the network or from parsing, also ends
		 * as failure.
		 */
		@Override
		protected DeleteResult doInBackground(String... params) {
			
			String vin = params[0];
			
			HttpClient httpClient = new DefaultHttpClient();
			
			Uri.Builder builder = Uri.parse(ServiceCalls.getBaseUrl() + "/api/1.0/vehicles/delete.json").buildUpon();
			builder.appendQueryParameter("vin", vin);
			builder.appendQueryParameter("apiKey", ServiceCalls.getApiKey());
			builder.appendQueryParameter("install_id"
					, Preferences.getInstance().getUniqueIdentifier());
			
			HttpGet httpGet = new HttpGet(builder.build().toString());
			
			DeleteResult result = new DeleteResult();
			result.vin = vin;
			
			try {
				
				HttpResponse http = httpClient.execute(httpGet);
				int status = http.getStatusLine().getStatusCode();
				
				if( status == 200 ) {
					JSONObject response = ServiceCalls.getJsonFromResponse(http);
					
					String responseVin = response.optString("vin");
					
					// the server echoes the vin it deleted
					if( responseVin.equals(vin) ) {
						result.success = true;
						return result;
					}
				}
				
			} catch (Exception e) {
			}
			
			result.success = false;
			return result;

		}
		
		@Override
		protected void onPostExecute(DeleteResult result) {
			super.onPostExecute(result);
			
			Map<String, String> args = new HashMap<String, String>();
			args.put("install_id", Preferences.getInstance().getUniqueIdentifier());
			args.put("vin", result.vin);
			FlurryUtil.onEventEnd("Delete Vehicle Request", args);
			
			if( result.success ) {
				
				boolean removed = dequeueVin(result.vin);
				configureReachabilityNotification();
				
				if( removed ) {
					FlurryUtil.onEvent("Delete Vehicle Request Resolved with Success from Remote", args);
				} else {
					FlurryUtil.onEvent("Delete Vehicle Request Resolved with Failure from Remote", args);
				}
				
			} else {
				
				FlurryUtil.onEvent("Delete Vehicle Request Resolved with Failure from Remote", args);
				
			}
			FlurryUtil.onEventEnd("Delete Vehicle Request");
			
		}
		
	}
	
	
	
	private void configureReachabilityNotification() {
		
	}

}
