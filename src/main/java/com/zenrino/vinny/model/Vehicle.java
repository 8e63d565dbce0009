/*
 * Holds one vehicle looked up by VIN: its price quotes, the user's mileage, condition, loan and
 * notes, photo ids and location, and keeps it in step with the server. A locally entered VIN
 * starts a background refresh. The reply goes to parseJSON, which fills the fields, may split an
 * ambiguous reply into per-style child vehicles, and may start VIN decoding or a specifications
 * fetch. Setters raise _dirty only when a value changes. commit saves the vehicle in the Garage,
 * then uploads photos that lack a remote link to S3 before posting the vehicle JSON, and a
 * successful post clears _dirty and commits again.
 */
package com.zenrino.vinny.model;

import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.zenrino.vinny.core.CoreApp;
import com.zenrino.vinny.services.ServiceCalls;
import com.zenrino.vinny.util.FlurryUtil;
import com.zenrino.vinny.util.ImageUtil;
import com.zenrino.vinny.util.Trace;
import com.zenrino.vinny.util.UploadResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vehicle {
	
	/**
	 * History result from the server. parseString matches names case-insensitively and falls back
	 * to NONE on null or an unknown value, so "good" gives GOOD and "bad" gives NONE.
	 */
	public enum HISTORY_STATUS {
		NONE,
		GOOD,
		ISSUES;
		
		public static HISTORY_STATUS parseString(String value) {
			HISTORY_STATUS stat = NONE;
			
			if (value != null) {
				for (HISTORY_STATUS s : HISTORY_STATUS.values()) {
					if (s.toString().toLowerCase(Locale.US).equals(value.toLowerCase(Locale.US))) {
						stat = s;
						break;
					}
				}
			}
			
			return stat;
		}
	}
	
	/**
	 * Lookup state. getStatus returns INVALID_VEHICLE, INVALID_VIN and AMBIGUOUS_VIN as stored and
	 * recomputes the others from the last lookup time. parseString falls back to NOT_LOOKED_UP.
	 */
	public enum VEHICLE_LOOKUP {
		OUT_OF_DATE,
		NOT_LOOKED_UP,
		UP_TO_DATE,
		INVALID_VEHICLE, INVALID_VIN, AMBIGUOUS_VIN;
		
		public static VEHICLE_LOOKUP parseString(String value) {
			VEHICLE_LOOKUP look = NOT_LOOKED_UP;
			
			if (value != null) {
				for (VEHICLE_LOOKUP l : VEHICLE_LOOKUP.values()) {
					if (l.toString().toLowerCase(Locale.US).equals(value.toLowerCase(Locale.US))) {
						look = l;
						break;
					}
				}
			}
			
			return look;
		}
	}
	
	private String _vin = null;
	private String _title = null;
	private String _style = null;
	/**
	 * Used as the mileage until the server sends average_mileage; it is also the point where the
	 * mileage adjustment is zero.
	 */
	private int _averageMileage = 70000;
	/**
	 * Per-source prices, where -1 means no price; getNumberAsFormattedDollars shows any negative
	 * value as "N/A".
	 */
	private int _autotrader = -1;
	private int _ebay = -1;
	private int _carsdotcom = -1;
	private int _kbb = -1;
	private int _nada = -1;
	private int _allState = -1;
	private int _geico = -1;
	private int _farmers = -1;
	private int _progressive = -1;
	private int _stateFarm = -1;
	private HISTORY_STATUS _history = HISTORY_STATUS.NONE;
	private String _basedOnInfo = null;
	/**
	 * Zero means no computed price; adjustedPriceFrom returns zero unchanged, and the formatted
	 * string reads "$0".
	 */
	private int _basePrice = 0;
	/**
	 * Scale factors for the price adjustments; at zero the matching adjustment term vanishes.
	 */
	private float _mileageParameter = 0;
	private float _conditionParameter = 0;
	private int _mileage = 0;
	private int _askingPrice = 0;
	/**
	 * Condition on a numeric scale: 2 is the default used when nothing is saved, and 3 gives a
	 * zero condition adjustment.
	 */
	private int _condition = 0;
	/**
	 * Time of the last server lookup in milliseconds; zero or less makes getStatus report
	 * NOT_LOOKED_UP.
	 */
	private long _lastLookUpDate = 0;

	/**
	 * Marks changes not yet posted to the server; UploadVehicle clears it only after a successful
	 * post.
	 */
	private boolean _dirty = false;
	/**
	 * Database id of the thumbnail image, where zero or less means none; _thumbnailBitmap caches
	 * its decoded bitmap.
	 */
	private long _thumbnail = -1;
	private Bitmap _thumbnailBitmap = null;
	private List<Long> _photos = new ArrayList<Long>();
	private Location _location = null;
	private boolean _showLocation = false;
	private String _notes = null;
	private VEHICLE_LOOKUP _status = VEHICLE_LOOKUP.NOT_LOOKED_UP;
	/**
	 * True for a VIN entered on the device. parseJSON then stamps the lookup time as now and
	 * starts VIN decoding, instead of reading the saved status, dirty flag and loan fields.
	 */
	private boolean _newSearch = false;
	/**
	 * When set, a successful upload does not trigger commit.
	 */
	private boolean _isInvalid = false;

	private JSONObject _specifications = null;
	
	private int _loanAmount = 0;
	private float _loanInterest = 0;
	private int _loanTerm = 0;
	private float _loanPayment = 0;
	private boolean _selfOwned = false;
	
	/**
	 * Per-style child vehicles built from an ambiguous reply; null until gotMultipleVehicles runs.
	 */
	private List<Vehicle> _vehicles = null;
	
	/**
	 * With fromServer true, it only records the VIN as a clean AMBIGUOUS_VIN vehicle and sends no
	 * request; parseJSON builds its per-style children this way. Otherwise it marks the vehicle
	 * new and dirty and starts a refresh that reports to handler, which may be null.
	 */
	public Vehicle(String vin, boolean fromServer, Handler handler) {
		
		if (fromServer) {
			_vin = vin;
			_status = VEHICLE_LOOKUP.AMBIGUOUS_VIN;
			_dirty = false;
			_newSearch = false;
			
		}
		else {
			_vin = vin;
			_status = VEHICLE_LOOKUP.NOT_LOOKED_UP;
			_dirty = true;
			_newSearch = true;
			refreshDataFromServer(handler);	
		}
	}
	
	void refreshDataFromServer(Handler refreshDataHandler) {
		// VINs shorter than 10 characters are rejected on the device: the status becomes
		// INVALID_VEHICLE and the handler, if any, gets a message whose obj is this vehicle, with
		// no request sent.
		if (_vin.length() < 10) {
			_status = VEHICLE_LOOKUP.INVALID_VEHICLE;
			if (refreshDataHandler != null) {
				Message msg = new Message();
				msg.obj = this;
				refreshDataHandler.sendMessage(msg);
			}
		}
		else {
			ServiceCalls.RefreshDataFromServerTask refresh = new ServiceCalls.RefreshDataFromServerTask(refreshDataHandler);
			refresh.execute(this);
		}
	}
	
	public void parseJSON(JSONObject jo) {
		Trace.i("JSON", jo.toString());
		
		// A missing status is passed as an empty string. A null parse result skips the switch and
		// continues to the general parse.
		ServiceCalls.VIN_RESPONSE_STATUS vin_status = ServiceCalls.VIN_RESPONSE_STATUS.parse(jo.optString("status", ""));
		List<Vehicle> ambiguous = new ArrayList<Vehicle>();
		
		if (vin_status != null) {
			switch (vin_status) {
			// Returns before any other field is touched. The status changes only if the vehicle
			// was never looked up.
			case INVALID_VIN:
				gotInvalidVinResponse();
				return;
			// Builds one child per style string, all sharing this VIN; for example styles
			// ["A","B"] gives two children. They are attached only after the general parse below,
			// so a reply that fails the key count drops them.
			case PRICE_AMBIGUOOUS:
				{
					_title = jo.optString("title", null);
					JSONArray ar = jo.optJSONArray("styles");
					if (ar != null) {
						for (int i = 0; i < ar.length(); i++) {
							Vehicle v = new Vehicle(_vin, true, null);
							v._style = ar.optString(i);
							ambiguous.add(v);
						}
					}
					break;
				}
			case PRICE_UNAVAILIABLE:
				gotBadRead();
				return;
			default:
				break;
			}
		}
		// A reply with fewer than three keys counts as a bad read; for example {status, title}
		// stops here. gotBadRead changes the status only for a vehicle never looked up.
		if (jo.length() < 3) {
			gotBadRead();
			return;
		}
		
		_title = jo.optString("title", null);
		_style = jo.optString("style", null);
		// A missing or zero price keeps the old base price. The first nonzero price after zero
		// marks the vehicle dirty, and later prices just replace it.
		int priceNumber = jo.optInt("vinny_price", 0);
		if (priceNumber != 0) {
			if (_basePrice == 0) {
				_dirty = true;
			}
			_basePrice = priceNumber;
		}
		_averageMileage = jo.optInt("average_mileage", _averageMileage);
		_basedOnInfo = jo.optString("based_on_info", null);
		_mileageParameter = (float) jo.optDouble("miles_parameter", 0);
		_conditionParameter = (float) jo.optDouble("condition_parameter", 0);
		// Missing source prices are reset to -1 rather than kept.
		_autotrader = jo.optInt("autotrader_price", -1);
		_ebay = jo.optInt("ebay_price", -1);
		_carsdotcom = jo.optInt("carsdotcom_price", -1);
		_kbb = jo.optInt("kbb_price", -1);
		_nada = jo.optInt("nada_price", -1);
		_allState = jo.optInt("allstate_price", -1);
		_farmers = jo.optInt("farmers_price", -1);
		_geico = jo.optInt("geico_price", -1);
		_progressive = jo.optInt("progressive_price", -1);
		_stateFarm = jo.optInt("statefarm_price", -1);
		_notes = jo.optString("notes", null);
		// A stored copy restores its saved status, lookup time and dirty flag. A new search stamps
		// the lookup as now, so getStatus reports UP_TO_DATE for the next day.
		if (!_newSearch) {
			_status = VEHICLE_LOOKUP.parseString(jo.optString("lookup_status", _status.toString()));
			_lastLookUpDate = jo.optLong("last_lookup", 0);
			_dirty = jo.optBoolean("dirty", _dirty);
		}
		else {
			_lastLookUpDate = System.currentTimeMillis();
		}
		
		// getStatus, not _status, picks the case. Ambiguous and never-looked-up vehicles reset
		// mileage to the average and condition to 2, and only the latter is marked dirty. Other
		// vehicles read their saved mileage and condition with the same defaults.
		switch (getStatus()) {
		case AMBIGUOUS_VIN:
			_mileage = _averageMileage;
			_condition = 2;
			break;
		case NOT_LOOKED_UP:
			_mileage = _averageMileage;
			_condition = 2;
			_dirty = true;
			break;
		default:
			_mileage = jo.optInt("mileage", _averageMileage);
			_condition = jo.optInt("condition", 2);
			break;
		}
		_history = HISTORY_STATUS.parseString(jo.optString("history", HISTORY_STATUS.NONE.toString()));
		_askingPrice = jo.optInt("asking_price", -1);
		_thumbnail = jo.optLong("thumbnail", -1);
		// The photo list is replaced, not merged; entries that are not numbers are logged and
		// skipped.
		_photos = new ArrayList<Long>();
		JSONArray photos = jo.optJSONArray("photos");
		_specifications = jo.optJSONObject("specifications");
		_selfOwned = jo.optBoolean("self_owned", false);
		
		if (photos != null) {
			for (int i=0; i<photos.length(); i++) {
				try {
					_photos.add(Long.valueOf(photos.getLong(i)));
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
			}
		}

		// The latitude and longitude keys win. location_lat and location_long are read only when
		// both of those are zero or missing.
		double lat = jo.optDouble("latitude", 0);
		double lng = jo.optDouble("longitude", 0);
		if (lat == 0 && lng == 0) {
			lat = jo.optDouble("location_lat", 0);
			lng = jo.optDouble("location_long", 0);
		}
		// A zero in either coordinate leaves no location; for example (40.1, 0) gives null.
		if (lat == 0 || lng == 0) {
			_location = null;
		}
		else {
			_location = new Location("stored");
			_location.setLatitude(lat);
			_location.setLongitude(lng);
		}
		
		_showLocation = jo.optBoolean("show_location", false);
		
		// A non-empty child list switches the status to AMBIGUOUS_VIN. This runs after the status
		// was set above, so it overrides any saved lookup status.
		if (ambiguous != null && ambiguous.size() > 0)
			gotMultipleVehicles(ambiguous);
		else
			postNotification();
		
		// A new search keeps its current loan values and decodes the VIN in the background. A
		// stored copy reads its loan fields, defaulting to zero.
		if (_newSearch) {
			ServiceCalls.DecodeVinTask decodeTask = new ServiceCalls.DecodeVinTask();
			decodeTask.execute(this);
		}
		else {
			_loanAmount = jo.optInt("loan_amount", 0);
			_loanInterest = (float) jo.optDouble("interest_rate", 0);
			_loanPayment = (float) jo.optDouble("monthly_payment", 0);
			_loanTerm = jo.optInt("loan_term", 0);
		}

		// Specifications are fetched when absent, or when at least three groups are present but
		// their nested objects hold no entries in total. Fewer than three groups return without a
		// fetch; for example {} returns here, while three empty groups give count 0 and trigger a
		// fetch.
		if (_specifications == null) {
			ServiceCalls.GetVehicleSpecificationsTask spec = new ServiceCalls.GetVehicleSpecificationsTask(null);
			spec.execute(this);
		}
		else {
			if (_specifications.length() < 3)
				return;
			
			int count = 0;
			
			Iterator<String> iterator = _specifications.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				JSONObject obj = _specifications.optJSONObject(key);
				if (obj != null)
					count += obj.length();
			}
			
			if (count <= 0) {
				ServiceCalls.GetVehicleSpecificationsTask spec = new ServiceCalls.GetVehicleSpecificationsTask(null);
				spec.execute(this);
			}
		}
	}
	
	/**
	 * withPrices true builds the upload payload. It holds condition, mileage, five prices run
	 * through adjustedPriceFrom, and the asking price, all as strings, plus the adjusted base
	 * price as a number and none of the other five prices. withPrices false builds the full record
	 * with raw numbers and the extra keys parseJSON reads back. putOpt skips null values, so a
	 * null title, style or notes is left out.
	 */
	public JSONObject getJSON(boolean withPrices) {
		JSONObject jo = new JSONObject();
		try {
			jo.putOpt("vin", _vin);
			jo.putOpt("style", _style);
			if (withPrices) {
				jo.putOpt("condition", Integer.toString(_condition));
				jo.putOpt("mileage", Integer.toString(_mileage));
				jo.putOpt("autotrader_price", Integer.toString(adjustedPriceFrom(_autotrader)));
				jo.putOpt("ebay_price", Integer.toString(adjustedPriceFrom(_ebay)));
				jo.putOpt("carsdotcom_price", Integer.toString(adjustedPriceFrom(_carsdotcom)));
				jo.putOpt("kbb_price", Integer.toString(adjustedPriceFrom(_kbb)));
				jo.putOpt("nada_price", Integer.toString(adjustedPriceFrom(_nada)));
				jo.putOpt("asking_price", Integer.toString(_askingPrice));
				jo.putOpt("vinny_price", adjustedPriceFrom(_basePrice));
			}
			else {
				jo.putOpt("condition", _condition);
				jo.putOpt("mileage", _mileage);
				jo.putOpt("autotrader_price", _autotrader);
				jo.putOpt("ebay_price", _ebay);
				jo.putOpt("carsdotcom_price", _carsdotcom);
				jo.putOpt("kbb_price", _kbb);
				jo.putOpt("nada_price", _nada);
				jo.putOpt("allstate_price", _allState);
				jo.putOpt("farmers_price", _farmers);
				jo.putOpt("geico_price", _geico);
				jo.putOpt("progressive_price", _progressive);
				jo.putOpt("statefarm_price", _stateFarm);
				jo.putOpt("asking_price", _askingPrice);
				jo.putOpt("vinny_price", _basePrice);
			}
			jo.putOpt("loan_amount", _loanAmount);
			jo.putOpt("interest_rate", _loanInterest);
			jo.putOpt("monthly_payment", _loanPayment);
			jo.putOpt("loan_term", _loanTerm);
			jo.putOpt("self_owned", _selfOwned);
			jo.putOpt("notes", _notes);
			jo.putOpt("show_location", _showLocation);
			// Written under the keys parseJSON checks first.
			if (_location != null) {
				jo.putOpt("latitude", _location.getLatitude());
				jo.putOpt("longitude", _location.getLongitude());
			}
			if (!withPrices) {
				jo.putOpt("title", _title);
				jo.putOpt("average_mileage", _averageMileage);
				jo.putOpt("based_on_info", _basedOnInfo);
				jo.putOpt("miles_parameter", _mileageParameter);
				jo.putOpt("condition_parameter", _conditionParameter);
				jo.putOpt("history", _history.toString());
				jo.putOpt("last_lookup", _lastLookUpDate);
				jo.putOpt("thumbnail", _thumbnail);
				if (_photos != null)
					jo.putOpt("photos", new JSONArray(_photos));
				jo.putOpt("lookup_status", getStatus().toString());
				jo.putOpt("specifications", _specifications);
				jo.putOpt("dirty", _dirty);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}
	
	private void postNotification() {

	}
	
	/**
	 * Replaces any earlier child list and marks the vehicle ambiguous.
	 */
	private void gotMultipleVehicles(List<Vehicle> vehicles) {
		_vehicles = vehicles;
		_status = VEHICLE_LOOKUP.AMBIGUOUS_VIN;
	}
	
	public List<Vehicle> getAmbiguousVechiles() {
		return _vehicles;
	}
	
	/**
	 * Only a vehicle never looked up becomes INVALID_VIN, so a stored vehicle keeps its status
	 * after a later invalid reply.
	 */
	private void gotInvalidVinResponse() {
		if (_status == VEHICLE_LOOKUP.NOT_LOOKED_UP) {
			_status = VEHICLE_LOOKUP.INVALID_VIN;
		}
	}
	
	public void setDirty(boolean dirty) {
		_dirty = dirty;
	}
	
	public void setInvalid(boolean value) {
		_isInvalid = value;
	}
	
	public void gotBadRead() {
		if (_status == VEHICLE_LOOKUP.NOT_LOOKED_UP)
			_status = VEHICLE_LOOKUP.INVALID_VEHICLE;
	}
	
	/**
	 * When images were queued, the JSON post is left to the image task. That task runs once
	 * uploads finish and their new links are saved, so the payload carries the links.
	 */
	public void sendUpdateToServerIfDirty() {
		boolean sentPhotos = sendAnyMissingImages();
		if (_dirty && !sentPhotos)
			sendJsonIfDirty();
	}
	
	/**
	 * Adds image_uri_list with each photo's trimmed remote link and skips blank links. The
	 * database read runs on the calling thread.
	 */
	private void sendJsonIfDirty() {
		if (_dirty) {
			Trace.i("UPLOAD", "SENDING DIRTY JSON: " + _title);
    		JSONObject jo = getJSON(true);
			if (_photos != null) {
				try {
					List<ImageRef> imgs = CoreApp.getDatabaseHandler().imageRead(_photos);
					JSONArray list = new JSONArray();
					for (ImageRef i : imgs) {
						String l = i.getLinkPath();
						if (l != null && l.trim().length() > 0)
							list.put(l.trim());
					}
					jo.put("image_uri_list", list);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
    		if (jo != null) {
    			UploadVehicle upload = new UploadVehicle(_vin);
    			upload.execute(jo);
    		}
		}
	}
	
	/**
	 * Returns true whenever the vehicle has any image rows, even if all of them already have
	 * links. In that case the task uploads nothing and goes straight to sendJsonIfDirty.
	 */
	private boolean sendAnyMissingImages() {
		boolean sentChanges = false;
		List<Long> ids = getPhotoIds();
		List<ImageRef> images = CoreApp.getDatabaseHandler().imageRead(ids);
		if (images.size() > 0) {
			UploadImagesTask task = new UploadImagesTask(images);
			task.execute();
			sentChanges = true;
		}
		return sentChanges;
	}
	
	/**
	 * Uploads images in the background and records their remote keys on completion.
	 */
	private class UploadImagesTask extends AsyncTask<String, Integer, List<UploadResult>> {
		
		List<ImageRef> _images;
		
		public UploadImagesTask(List<ImageRef> images) {
			_images = images;
		}

		@Override
		protected List<UploadResult> doInBackground(String... params) {
			List<UploadResult> results = new ArrayList<UploadResult>();
			for (ImageRef image : _images) {
				String linkPath = image.getLinkPath();
				if (linkPath == null || linkPath.length() <= 0) {
					UploadResult result = uploadImage(image.getKey(), image.getFilePath());
					if (result != null) {
						results.add(result);
						Trace.i("UPLOAD", "UPLOAD COMLETED: " + result.name);
					}
				}
			}
			return results;
		}

		@Override
		protected void onPostExecute(List<UploadResult> results) {
			super.onPostExecute(results);
			
			if (results != null && results.size() > 0) {
				for (UploadResult r : results) {
					CoreApp.getDatabaseHandler().imageUpdateLink(r.id, r.name);
					_dirty = true;
				}
			}
			sendJsonIfDirty();
		}
	}
	
	private class UploadVehicle extends AsyncTask<JSONObject, Integer, Boolean> {
		
		/**
		 * The VIN captured when the task is created; it shadows the outer field.
		 */
		private String _vin = null;
		
		public UploadVehicle(String vin) {
			_vin = vin;
		}
		
		@Override
		protected Boolean doInBackground(JSONObject... params) {
    		JSONObject jo = params[0];
    		
			Map<String,String> arguments = new HashMap<String,String>();
			arguments.put("vin", _vin);
			FlurryUtil.onEventStart("Upload Car Details", arguments);
    		
    		HttpClient httpclient = new DefaultHttpClient();
    		Uri.Builder b = Uri.parse(ServiceCalls.getBaseUrl() + "/api/1.0/vehicles/add.json").buildUpon();
    		b.appendQueryParameter("install_id", Preferences.getInstance().getUniqueIdentifier());
    		b.appendQueryParameter("apiKey", ServiceCalls.getApiKey());
    		b.appendQueryParameter("vehicle_data", jo.toString());
    		
    		String flurryError = "Upload Car Details Failed During Send";
    		String error = "failed to insert new car details";
    		
    		HttpResponse response = ServiceCalls.runGet(httpclient, b, flurryError, error);
			if (response != null) {
    			HttpEntity ent = response.getEntity();
    			if (ent != null) {
    				FlurryUtil.onEventEnd("Upload Car Details", arguments);
    				return true;
    			}
    			else {
    				FlurryUtil.logError(flurryError, error + ": invalid entity", null);
    			}
			}
			FlurryUtil.onEventEnd("Upload Car Details", arguments);
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				_dirty = false;
				if (!_isInvalid)
					commit();
			}
		}
	}
	
	public String getVin() {
		return _vin;
	}
	
	public String getStyle() {
		return _style;
	}
	
	public String getTitle() {
		return _title;
	}
	
	/**
	 * Stored invalid or ambiguous states are returned as they are. Otherwise the time since lookup
	 * decides: zero or less gives NOT_LOOKED_UP, up to one day either way gives UP_TO_DATE, and
	 * more gives OUT_OF_DATE. For example, a lookup 25 hours ago gives OUT_OF_DATE.
	 */
	public VEHICLE_LOOKUP getStatus() {
		VEHICLE_LOOKUP lookup = VEHICLE_LOOKUP.OUT_OF_DATE;
		if (_status == VEHICLE_LOOKUP.INVALID_VEHICLE || _status == VEHICLE_LOOKUP.INVALID_VIN || _status == VEHICLE_LOOKUP.AMBIGUOUS_VIN)
			return _status;
		if (_lastLookUpDate <= 0)
			lookup = VEHICLE_LOOKUP.NOT_LOOKED_UP;
		else {
			long timeLimit = DateUtils.DAY_IN_MILLIS;
			long deltaTime = Math.abs(System.currentTimeMillis() - _lastLookUpDate);
			if (deltaTime > timeLimit)
				lookup = VEHICLE_LOOKUP.OUT_OF_DATE;
			else
				lookup = VEHICLE_LOOKUP.UP_TO_DATE;
		}
		return lookup;
	}
	
	public int getAutoTrader() {
		return _autotrader;
	}
	
	/**
	 * The five string getters up to getNADAString, and getCalculatedPriceString, format the price
	 * after adjustedPriceFrom; the five after getNADAString format the raw value.
	 */
	public String getAutoTraderString() {
		
		return getNumberAsFormattedDollars(adjustedPriceFrom(_autotrader));
	}
	
	public int getEbay() {
		return _ebay;
	}
	
	public String getEbayString() {
		return getNumberAsFormattedDollars(adjustedPriceFrom(_ebay));
	}
	
	public int getCarsDotCom() {
		return _carsdotcom;
	}
	
	public String getCarsDotComString() {
		return getNumberAsFormattedDollars(adjustedPriceFrom(_carsdotcom));
	}
	
	public int getKellyBlueBook() {
		return _kbb;
	}
	
	public String getKellyBlueBookString() {
		return getNumberAsFormattedDollars(adjustedPriceFrom(_kbb));
	}
	
	public int getNADA() {
		return _nada;
	}
	
	public String getNADAString() {
		return getNumberAsFormattedDollars(adjustedPriceFrom(_nada));
	}
	
	public int getAllState() {
		return _allState;
	}
	
	public String getAllStateString() {
		return getNumberAsFormattedDollars(_allState);
	}
	
	public int getFarmers() {
		return _farmers;
	}
	
	public String getFarmersString() {
		return getNumberAsFormattedDollars(_farmers);
	}
	
	public int getGeico() {
		return _geico;
	}
	
	public String getGeicoString() {
		return getNumberAsFormattedDollars(_geico);
	}
	
	public int getProgressive() {
		return _progressive;
	}
	
	public String getProgressiveString() {
		return getNumberAsFormattedDollars(_progressive);
	}
	
	public int getStateFarm() {
		return _stateFarm;
	}
	
	public String getStateFarmString() {
		return getNumberAsFormattedDollars(_stateFarm);
	}
	
	public int getCalculatedPrice() {
		return _basePrice;
	}
	
	public String getCalculatedPriceString() {
		return getNumberAsFormattedDollars(adjustedPriceFrom(_basePrice));
	}
	
	public String getBasedOn() {
		return _basedOnInfo;
	}
	
	/**
	 * Returns 0 or -1, which mean no price, as they are. Otherwise it adds a condition term and a
	 * mileage term. The condition term is zero at condition 3, because exp(3/1.86387) ≈ 5 =
	 * normal. At the default condition 2, exp(1.073) ≈ 2.92, so the term is about -2.08 ×
	 * _conditionParameter. The mileage term is zero when _mileage equals _averageMileage. At
	 * 40,000 miles against a 70,000 average it is P·(e^-1.333 − e^-2.333) ≈ 0.167 ×
	 * _mileageParameter. intValue truncates toward zero.
	 */
	private int adjustedPriceFrom(int originalPrice) {
		// Prices of zero or below skip adjustment, so "no price" values such as -1 still format as
		// "N/A".
		if (originalPrice <= 0)
			return originalPrice;
		
		double normal = 5.0;
		Double conditionAdjustment = _conditionParameter * (Math.exp(_condition/1.86387) - normal);
		Double mileageAdjustment = (_mileageParameter / Math.exp(_mileage / 30000.0)) - (_mileageParameter / Math.exp(_averageMileage/30000.0));
		Double adjusted = originalPrice + conditionAdjustment + mileageAdjustment;
		
		return adjusted.intValue();
	}
	
	/**
	 * Uses US digit grouping; for example 12345 gives "$12,345", 0 gives "$0", and -1 gives "N/A".
	 */
	private String getNumberAsFormattedDollars(int number) {
		if (number < 0)
			return "N/A";
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		return "$" + nf.format(number);
	}
	
	public int getCondition() {
		return _condition;
	}
	
	public int getMileage() {
		return _mileage;
	}
	
	/**
	 * This and the setters below mark the vehicle dirty only when the value actually changes.
	 */
	public void setCondition(int value) {
		if (_condition != value) {
			_condition = value;
			_dirty = true;
		}
	}
	
	public void setMileage(int value) {
		if (value != _mileage) {
			_mileage = value;
			_dirty = true;
		}
	}
	
	/**
	 * Saves locally first, then uploads. The upload's success path calls commit again.
	 */
	public void commit() {
		Garage.getInstance().updateVehicle(this);
		sendUpdateToServerIfDirty();
	}
	
	public int getAskingPrice() {
		return _askingPrice;
	}
	
	public void setAskingPrice(int newPrice) {
		if (_askingPrice != newPrice) {
			_askingPrice = newPrice;
			_dirty = true;
		}
	}
	
	/**
	 * Creates the database row. Only an id above zero is added to the list, and the first such id
	 * becomes the thumbnail. The id is returned either way, so callers should check it.
	 */
	public long addImage(String file) {
		long id = CoreApp.getDatabaseHandler().imageCreate(file);
		if (id > 0) {
			if (_thumbnail <= 0)
				_thumbnail = id;
			
			_photos.add(Long.valueOf(id));
			_dirty = true;
		}
		return id;
	}
	
	/**
	 * Runs on the background thread. It decodes the file with ImageUtil at size 640, compresses it
	 * to JPEG at quality 75 and puts it in the bucket under the key below. It returns the image id
	 * and key, or null if the file cannot be decoded or the put throws.
	 */
	private UploadResult uploadImage(long id, String file) {
		AmazonS3Client s3Client = new AmazonS3Client(new BasicAWSCredentials(ServiceCalls.getAmazonAccess(), ServiceCalls.getAmazonSecret()));
		
		Bitmap photo = ImageUtil.getOrientatedBitmap(file, 640);
		if (photo == null) {
			FlurryUtil.logError("Image", "File doesn't exist: " + file, null);
			return null;
		}

		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 75, jpeg);

		try {
			String iid = Preferences.getInstance().getUniqueIdentifier();
			long time = System.currentTimeMillis() / 1000;
			// The key is install id / VIN / upload time in seconds _ image id.
			String picName = String.format(Locale.US, "%1$s/%2$s/%3$d_%4$d.jpg", iid, _vin, time, id);
			
			String bucketName = ServiceCalls.getAmazonBucket();
			InputStream stream;
			ObjectMetadata metadata = new ObjectMetadata();
			byte[] ba = jpeg.toByteArray();
			stream = new ByteArrayInputStream(ba);
			metadata.setContentLength(ba.length);
			metadata.setContentType("image/jpeg");
			
			PutObjectRequest por = new PutObjectRequest(bucketName, picName, stream, metadata);
			s3Client.putObject(por);
			
			UploadResult result = new UploadResult();
			result.id = id;
			result.name = picName;
			
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Removes the database rows for every photo id but leaves _photos and _thumbnail as they are.
	 */
	public void deleteAllImages() {
		CoreApp.getDatabaseHandler().imageRemove(_photos);
	}
	
	/**
	 * If the thumbnail is removed, the first remaining photo becomes the thumbnail. The id is
	 * dropped from the list only, and the vehicle is always marked dirty.
	 */
	public void removeImage(long id) {
		if (_thumbnail == id) {
			_thumbnail = -1;
			_thumbnailBitmap = null;
		}
		_photos.remove(Long.valueOf(id));
		if (_thumbnail <= 0 && _photos.size() > 0)
			_thumbnail = _photos.get(0);
		_dirty = true;
	}

	/**
	 * Decodes the thumbnail at size 160 on first use and caches it. Returns null when there is no
	 * thumbnail.
	 */
	public Bitmap getPhotoBitmap() {
		if (_thumbnail > 0) {
			if (_thumbnailBitmap == null) {
				String photo = CoreApp.getDatabaseHandler().imageReadPath(_thumbnail);
				_thumbnailBitmap = ImageUtil.getOrientatedBitmap(photo, 160);
			}
		}
		return _thumbnailBitmap;
	}
	
	/**
	 * Returns the live list, so a caller's changes alter this vehicle.
	 */
	public List<Long> getPhotoIds() {
		return _photos;
	}
	
	/**
	 * Builds a shareable page address from the VIN and the install id.
	 */
	public String getLink() {
		Uri.Builder b = Uri.parse(ServiceCalls.getLinkUrl() + "/cardata.php").buildUpon();
		b.appendQueryParameter("vin", _vin);
		b.appendQueryParameter("install_id", Preferences.getInstance().getUniqueIdentifier());
		return b.build().toString();
	}
	
	/**
	 * Takes the nested specifications object of a response and always marks the vehicle dirty when
	 * the key is present. A response without that key clears existing specifications, and marks
	 * dirty only if some were set.
	 */
	public void setSpecificationsJSON(JSONObject spec) {
		if (spec != null && spec.has("specifications")) {
			_dirty = true;
			_specifications = spec.optJSONObject("specifications");
		}
		else {
			if (_specifications != null) {
				_dirty = true;
				_specifications = null;
			}
		}
	}
	
	public JSONObject getSpecificationsJSON() {
		return _specifications;
	}
	
	public int getLoanAmount() {
		return _loanAmount;
	}
	
	public float getInterest() {
		return _loanInterest;
	}
	
	public int getTerm() {
		return _loanTerm;
	}
	
	public float getPayment() {
		return _loanPayment;
	}
	
	public void setLoanAmount(int value) {
		if (_loanAmount != value) {
			_loanAmount = value;
			_dirty = true;
		}
	}
	
	public void setInterest(float value) {
		if (_loanInterest != value) {
			_loanInterest = value;
			_dirty = true;
		}
	}
	
	public void setTerm(int value) {
		if (_loanTerm != value) {
			_loanTerm = value;
			_dirty = true;
		}
	}
	
	public void setPayment(float value) {
		if (_loanPayment != value) {
			_loanPayment = value;
			_dirty = true;
		}
	}
	
	/**
	 * Choosing a style resolves an ambiguous vehicle: the status becomes UP_TO_DATE and the
	 * vehicle is marked dirty, even when the style is unchanged.
	 */
	public void setStyle(String value) {
		if (_style != value) {
			_style = value;
			_dirty = true;
		}
		if (_status == VEHICLE_LOOKUP.AMBIGUOUS_VIN) {
			_status = VEHICLE_LOOKUP.UP_TO_DATE;
			_dirty = true;
		}
	}
	
	public boolean isSelfOwned() {
		return _selfOwned;
	}
	
	public void setSelfOwned(boolean selfOwned) {
		if (_selfOwned != selfOwned) {
			_selfOwned = selfOwned;
			_dirty = true;
		}
	}

	public String getNotes() {
		return _notes;
	}
	
	public void setNotes(String notes) {
		if (_notes != notes) {
			_notes = notes;
			_dirty = true;
		}
	}
	
	public Location getLocation() {
		return _location;
	}
	
	/**
	 * With report true, the location is sent to the server in the background, whether or not it
	 * changed.
	 */
	public void setLocation(Location location, boolean report) {
		if (_location != location) {
			_location = location;
			_dirty = true;
		}
		if (report) {
			ServiceCalls.ReportLocationTask task = new ServiceCalls.ReportLocationTask(_vin);
			task.execute(location);
		}
	}
	
	public boolean getShowLocation() {
		return _showLocation;
	}
	
	public void setShowLocation(boolean value) {
		if (_showLocation != value) {
			_showLocation = value;
			_dirty = true;
		}
	}
}
