/*
 * Process-wide store of vehicles keyed by VIN, persisted as one JSON string per VIN in a private
 * SharedPreferences file. The in-memory map is static and is loaded lazily; most read and write
 * methods call getVehicles first so the map exists before use. Adds and updates write only the
 * changed entry to prefs, while removals drop the entry and ask ServerDeletionManager to delete
 * the vehicle on the server. Creating the singleton also pushes dirty vehicles and queued
 * deletions to the server.
 */
package com.zenrino.vinny.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrino.vinny.core.CoreApp;
import com.zenrino.vinny.services.ServerDeletionManager;
import com.zenrino.vinny.util.Trace;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Garage
{
	private static Garage _instance = null;
	private final String PREF_VEHICLES_KEY = "vinny_garage_vehicles";
	private SharedPreferences _vehiclesPrefs = null;
	
	/**
	 * Static, so it is shared by every Garage instance; null means the map has not yet been read
	 * from prefs.
	 */
	private static Map<String,Vehicle>    _vehicles = null; // <vin,obj>
	
	// Public interface
	public static Garage getInstance()
	{
		if(_instance == null)
		{
			_instance = new Garage(CoreApp.getContext());
			// Runs only on first access, so the map is loaded from prefs and dirty vehicles are
			// sent before the instance is returned.
			_instance.sendDirtyCars();
			_instance.sendQueuedDeleteRequests();
		}
		
		return _instance;		
	}
	
	public Garage(Context cxt)
	{
		_vehiclesPrefs = cxt.getSharedPreferences(PREF_VEHICLES_KEY, Context.MODE_PRIVATE);
	}
	
	public Map<String,Vehicle> getVehicles()
	{
	    if(_vehicles == null)
	    {
	        // not yet read into memory
	        _vehicles = readVehicleMappings();	        
	    }
	    
		return _vehicles;
	}
	
	public Vehicle getVehicle(String vin)
	{
	    if(_vehicles == null)
	    {	        
	        getVehicles();
	    }
	    
		return _vehicles.get(vin);
	}
	
	public int getVehicleCount()
	{
	    if(_vehicles == null)
        {           
            getVehicles();
        }
	    
		return _vehicles.size();
	}
	
	public void addVehicleToGarage(Vehicle v)
	{
	    getVehicles();
	    
		// HashMap.put would keep the existing key object; removing first makes the map key this
		// vehicle's own VIN string.
		if(_vehicles.containsKey(v.getVin()))
		{
			// replace, remove first since i want to define the key.
			_vehicles.remove(v.getVin());	
		}
		
		_vehicles.put(v.getVin(),v);
		// Writes only this VIN's prefs entry; other entries are left untouched.
		commitVehicle(v);
	}
	
	public void removeVehicleFromGarage(String vin)
	{
        getVehicles();
        
		// Unknown VINs are ignored and nothing is sent for deletion. Unlike the Vehicle overload,
		// this one does not delete images, and it sends the deletion queue right away.
		if(_vehicles.containsKey(vin))
		{
			_vehicles.remove(vin);

			ServerDeletionManager.getInstance().ensureDeletionOfVehicleFromServer(vin);
									
			// now remove from prefs
			SharedPreferences.Editor prefsEditor = _vehiclesPrefs.edit();
			prefsEditor.remove(vin);
	        prefsEditor.commit();	        
	        ServerDeletionManager.getInstance().sendQueuedDeleteRequests();
		}
	}
	
	public void removeVehicleFromGarage(Vehicle v)
	{
	    getVehicles();
	    String vin = v.getVin();
	    
		// Images are deleted only when the VIN was present. The server request is left to
		// ServerDeletionManager, and sendQueuedDeleteRequests is not called here.
		if(_vehicles.containsKey(vin))
		{
			_vehicles.remove(vin);

			// now remove from prefs
			SharedPreferences.Editor prefsEditor = _vehiclesPrefs.edit();
			prefsEditor.remove(vin);
	        prefsEditor.commit();
	        
	        // then cascade through images.
	        v.deleteAllImages();
			
			// now, send to server
	        ServerDeletionManager.getInstance().ensureDeletionOfVehicleFromServer(vin);
		}		
	}
	
	/**
	 * Rewrites the whole prefs file in one commit: it clears the file, then writes one entry per
	 * vehicle in the map.
	 */
	private void commitVehicles()
	{
        if(_vehicles != null)
        {
            SharedPreferences.Editor prefsEditor = _vehiclesPrefs.edit();
            prefsEditor.clear();
            
            for(Vehicle v : _vehicles.values())
            {
                prefsEditor.putString(v.getVin(),v.getJSON(false).toString());
            }
            
            if(prefsEditor != null)
            {                
                prefsEditor.commit();
            }
        }
    }
	
	private void commitVehicle(Vehicle v)
    {
        SharedPreferences.Editor prefsEditor = _vehiclesPrefs.edit();
        prefsEditor.putString(v.getVin(),v.getJSON(false).toString());
        
        if(prefsEditor != null)
        {                
            prefsEditor.commit();
        }
    }
	
	public void updateVehicle(Vehicle vehicle)
	{
		// Precondition: the map must already be loaded, because this method does not call
		// getVehicles first.
		_vehicles.put(vehicle.getVin(), vehicle);
		commitVehicle(vehicle);
	}
	
	public void sendDirtyCars()
	{
	    if(_vehicles == null)
        {           
            getVehicles();
        }
	    
		// Each vehicle checks its own dirty flag, so clean vehicles send nothing.
		for(Vehicle v : _vehicles.values())
		{
			v.sendUpdateToServerIfDirty();
		}
	}
	
	private void sendQueuedDeleteRequests()
	{
		ServerDeletionManager.getInstance().sendQueuedDeleteRequests();
	}
	
	/**
	 * Marks every loaded vehicle dirty so that all of them are resent. Like updateVehicle, it
	 * needs the map loaded first.
	 */
	public void forceRelookup()
	{
		for(Vehicle v : _vehicles.values())
		{
			Trace.i("Migration", "force dirty: " + v.getTitle());
			v.setDirty(true);
		}
		
		this.sendDirtyCars();
	}
	
	///////////////////////////////////////////////////////////////////////
	//	
	//	Marshall / unmarshall
	//
	///////////////////////////////////////////////////////////////////////
	
	private Map<String, Vehicle> readVehicleMappings() {

		// Assumes every value in this file is a JSON string as written by commitVehicle.
		Map<String, String> rawVehicles = (Map<String, String>) _vehiclesPrefs.getAll();
		Map<String, Vehicle> response = new HashMap<String, Vehicle>();		
		for(String key : rawVehicles.keySet())
		{			
			
			// The VIN comes from the prefs key. An entry whose JSON fails to parse is logged and
			// left out of the map, but it stays in prefs.
			Vehicle v = new Vehicle(key,true,null);
			try
			{				
				JSONObject json = new JSONObject(rawVehicles.get(key));
				v.parseJSON(json);				
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				v = null;
			}
			
			if(v != null)
				response.put(v.getVin(),v);
		}
		
		return response;
	}

	/**
	 * Reads the given vehicle from prefs.
	 * NB: does not cache! only use when must!
	 */
	public Vehicle readVehicle(String vin)
	{
	    // Returns null when the VIN has no entry or its JSON fails to parse. The result is a new
	    // object, separate from any vehicle held in the map.
	    Vehicle v = null;
	    
	    try{	    
	        String readValue = _vehiclesPrefs.getString(vin, null);
	        if(readValue != null)
	        {
	            JSONObject json = new JSONObject(readValue);	        
    	        if(json != null)
    	        {
    	            v = new Vehicle(vin,true,null);
    	            v.parseJSON(json);                
    	        }
	        }
	    }
	    catch(JSONException jex)
	    {
	        jex.printStackTrace();
	        v = null;
	    }
	    
	    return v;
	}
		
}
