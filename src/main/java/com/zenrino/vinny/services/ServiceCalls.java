/*
 * Gives the app one place to reach its web API. Static helpers build request URLs from a base
 * picked by the stored environment preference, run GET or POST calls that turn any exception into
 * a null response, and parse response bodies into JSON objects. Each AsyncTask subclass makes one
 * request in doInBackground on a worker thread, using a fresh DefaultHttpClient and the install id
 * from Preferences. In onPostExecute it passes its result to an optional Handler as a Message. The
 * three login tasks share onLoginPostExecute, which turns a LoginResponse into a success or
 * failure message and stores the user id on success.
 */
package com.zenrino.vinny.services;

import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.zenrino.vinny.R;
import com.zenrino.vinny.model.Garage;
import com.zenrino.vinny.model.Preferences;
import com.zenrino.vinny.model.Vehicle;
import com.zenrino.vinny.util.FlurryUtil;
import com.zenrino.vinny.util.KeyManagement;
import com.zenrino.vinny.util.Trace;
import com.zenrino.vinny.util.Utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCalls {
		/**
		 * Website pages built by getHistoryUrl and getSpecificationsUrl use this fixed base, so
		 * unlike API calls they ignore the environment preference read by getBaseUrl.
		 */
		private static final String _websiteBaseURL = "https://www.vehicle-app.example";
		private static final String _facebookAppId  = "YOUR_FACEBOOK_APP_ID";
		private static final String _linkBaseURL    = "https://www.vehicle-app.example";
		/**
		 * Used only when the stored environment is "prd"; any other environment value replaces
		 * this base outright.
		 */
		private static final String _apiBaseURL     = "https://prd-api.vehicle-app.example";
		public  static final boolean STAGING        = false;
		/**
		 * These are resource ids, not keys: getApiKey, getAmazonAccess and getAmazonSecret pass
		 * them to KeyManagement.keyFromFile on every call, and this class keeps no copy of what it
		 * returns.
		 */
		private static final int    _apiKeyFile     = R.raw.prd_api_yek;
		private static final int    _amazonS3AccessKeyFile = R.raw.prd_s3_acs_yek;
		private static final int    _amazonS3SecretKeyFile = R.raw.prd_s3_sct_yek;
		private static final String _amazonBucket   = "prd-example-photos";
		
		/**
		 * Returns a Vehicle for the vin either way. A garage hit is refreshed through Garage and
		 * reported at once with what = 1, while a miss builds a new Vehicle that is given the
		 * handler to report on. The handler may be null; the garage path then sends nothing.
		 */
		public static Vehicle lookupVehicleWithVin(String vin, Handler responseHandler) {
			Vehicle garageVehicle = Garage.getInstance().readVehicle(vin);
			Vehicle vehicle = null;

			if(garageVehicle != null) {
					// If the vin is already in the garage, update it and report it through the handler
					Garage.getInstance().updateVehicle(garageVehicle);
					vehicle = garageVehicle;

					if(responseHandler != null) {
							Message msg = new Message();
							msg.obj = garageVehicle;
							msg.what = 1;
							responseHandler.sendMessage(msg);
					}
			} else {
					//otherwise, make sure the vehicle is not marked for deletion on the server
					ServerDeletionManager.getInstance().ensureVehicleNotMarkedForDelete(vin);

					// and create a new vehicle, which reports through the handler
					vehicle = new Vehicle(vin, false, responseHandler);
			}
			
			return vehicle;
	}
	
    /**
     * Turns a finished login request into one Message: what = 1 with a text on success, otherwise
     * what = 0 with a reason, starting from "Login failed". A null HTTP response, as built after a
     * network failure, skips every branch and sends that default. Only on success is the user id
     * stored in Preferences.
     */
    private static void onLoginPostExecute(Handler handler, LoginResponse response) {
            Message msg = new Message();

            msg.what = 0;
            msg.obj = "Login failed";

            JSONObject json = response.getJson();
            HttpResponse httpResponse = response.getResponse();
            int type = response.getType();

            if(httpResponse != null) {
                    // A body that is missing, not a JSON object, or without user_id counts as
                    // failure even when the HTTP call itself succeeded.
                    if(json != null && json.has("user_id")) {
                            String uid = json.optString("user_id");

                            // Any other type leaves the default failure message.
                            switch(type) {
                            case LoginResponse.TYPE_EMAIL:
                            case LoginResponse.TYPE_REGISTER:
                                    // Email flows judge success by api_status_code, not by
                                    // user_id's value, and a missing code reads as -1. For example
                                    // 201 gives what = 0 with "E-mail address is already used.",
                                    // while 100 or 200 stores user_id as given and reports "Linked
                                    // successfully".
                                    int statusCode = json.optInt("api_status_code", -1);
                                    String statusMessage = stringFromStatus(statusCode);

                                    if((statusCode == 100) || (statusCode == 200)) {
                                            Preferences.getInstance().setUserId(uid);
                                            msg.what = 1;
                                    } else {
                                            msg.what = 0;
                                    }

                                    msg.obj = statusMessage;
                                    break;
                            case LoginResponse.TYPE_TWITTER:
                            case LoginResponse.TYPE_FACEBOOK:
                                    // Social flows judge success by user_id parsing as an int
                                    // other than -1. "42" stores "42" and succeeds, while "-1", ""
                                    // or "abc" all fail and report the server's message field,
                                    // which optString turns into an empty string when it is
                                    // absent.
                                    String userIdStr = json.optString("user_id", "-1");
                                    int userId = tryParseInt(userIdStr);

                                    if(userId != -1) {
                                            Preferences.getInstance().setUserId(userIdStr);
                                            msg.what = 1;
                                            msg.obj = "Linked successfully";
                                    } else {
                                            msg.what = 0;
                                            msg.obj = json.optString("message");
                                    }
                                    break;
                            default:
                            }
                    } else {
                            msg.what = 0;

                            // When present, the status line object itself, not a string, becomes
                            // msg.obj; otherwise the "Login failed" default stays.
                            if(httpResponse.getStatusLine() != null)
                                    msg.obj = httpResponse.getStatusLine();
                    }
            }

            if(handler != null)
                    handler.sendMessage(msg);
    }

    /**
     * Returns -1 for any text that is not a decimal int, null included, the same as a missing
     * user_id.
     */
    private static int tryParseInt(String intToParse) {
            // Any exception is swallowed, not only NumberFormatException, so the -1 default is
            // what comes back.
            int retValue = -1;

            try {
                    retValue = Integer.parseInt(intToParse);
            } catch(Exception e) {
            }

            return retValue;
    }

    /**
     * Maps api_status_code to user text. 100 and 200 give success text, 201 means the e-mail is
     * taken, and every other code, 101 and -1 included, falls back to "Login failed".
     */
    private static String stringFromStatus(int statusCode) {
            String retValue = "Login failed";

            switch(statusCode) {
            case 100:
                    retValue = "Linked successfully";
                    break;
            case 101:
                    retValue = "Login failed";
                    break;
            case 200:
                    retValue = "Linked successfully";
                    break;
            case 201: //email address already used
                    retValue = "E-mail address is already used.";
                    break;
            default:
                    break;
            }

            return retValue;
    }

	/**
	 * Returns the production API base when the stored environment is "prd". Otherwise the
	 * environment string itself is the base, so it must hold a scheme and host, since every task
	 * appends a path such as "/api/1.0/vehicles/price.json" to it.
	 */
	public static String getBaseUrl() {
			String env = Preferences.getInstance().getEnvironment();
			return "prd".equals(env) ? _apiBaseURL : env;
	}
	
	public static String getLinkUrl() {
			return _linkBaseURL;
	}

	public static String getApiKey() {
		return KeyManagement.keyFromFile(_apiKeyFile);
	}
	
	public static String getAmazonAccess() {
		return KeyManagement.keyFromFile(_amazonS3AccessKeyFile);
	}
	
	public static String getAmazonSecret() {
		return KeyManagement.keyFromFile(_amazonS3SecretKeyFile);
	}
	
	public static String getAmazonBucket() {
		return _amazonBucket;
	}
	
	public static String getFacebookAppId(){
		return _facebookAppId;
	}
	
	/**
	 * Maps status strings from the API to constants. Matching ignores case, so "VEHICLE_PRICED"
	 * and "vehicle_priced" both give VEHICLE_PRICED.
	 */
	public enum VIN_RESPONSE_STATUS {
			VEHICLE_PRICED("vehicle_priced"),
			INVALID_VIN("vehicle_vin_invalid"),
			MISSING_PRICE("vehicle_with_missing_price_found"),
			PRICE_UNAVAILIABLE("vehicle_and_price_unavailable"),
			PRICE_AMBIGUOOUS("multiple_vehicles_prices_unavailable");
			
			String _val = null;
			
			VIN_RESPONSE_STATUS(String val) {
					_val = val;
			}
			
			/**
			 * Lowercases both sides under Locale.US so the result does not change with the device
			 * locale; value must not be null.
			 */
			public boolean is(String value) {
					return _val.toLowerCase(Locale.US).equals(value.toLowerCase(Locale.US));
			}
			
			/**
			 * Returns the first constant whose string matches, or null when none does, so callers
			 * must handle null for an unknown status.
			 */
			public static VIN_RESPONSE_STATUS parse(String value) {
					for(VIN_RESPONSE_STATUS status : VIN_RESPONSE_STATUS.values()) {
							if(status.is(value))
									return status;         
					}
					return null;
			}
	}

	/**
	 * Re-prices one vehicle from price.json, then passes the same Vehicle object, updated in
	 * place, to the handler with what left at 0.
	 */
	public static class RefreshDataFromServerTask extends AsyncTask<Vehicle, Integer, Vehicle> {
			private Handler _handler = null;
		
			public RefreshDataFromServerTask(Handler responseHandler) {
					_handler = responseHandler;
			}
	
			@Override
			protected Vehicle doInBackground(Vehicle... vehicles) {
					// Only the first vehicle passed to execute is used, and at least one is
					// required.
					Vehicle vehicle = vehicles[0];
					Map<String, String> args = new HashMap<String, String>();
					args.put("vin", vehicle.getVin());
					// The timed analytics event is ended on both branches below, keyed by this
					// same args map.
					FlurryUtil.onEventStart("Refresh Data for VIN", args);
					
					HttpClient httpClient = new DefaultHttpClient();
					JSONObject json = null;
					
					HttpResponse response = null;
					
					// Uri.Builder percent-encodes each appended value, so a version name with
					// spaces or symbols stays a single parameter.
					Uri.Builder b = Uri.parse(getBaseUrl() + "/api/1.0/vehicles/price.json").buildUpon();
					b.appendQueryParameter("vin", vehicle.getVin());
					b.appendQueryParameter("client_version", Utilities.getVersionName());
					b.appendQueryParameter("apiKey", ServiceCalls.getApiKey());
					
					Trace.i("Service_Call", "RefreshDataFromServerTask: vin=" + vehicle.getVin());
					
					response = runGet(httpClient, b);
					json = getJsonFromResponse(response);
					// A null result covers network failure, a missing body and a body that is not
					// a JSON object alike; all are treated as a bad vin read.
					if(json != null) {
							//If we got json, load the vehicle and clear any bad vin state
							vehicle.parseJSON(json);
							vehicle.setInvalid(false);
							FlurryUtil.onEventEnd("Refresh Data for VIN", args);						
					} else {
							//Otherwise, mark the vehicle as invalid, send it to the server and record the bad read
							vehicle.setDirty(true);
							vehicle.setInvalid(true);
									
							vehicle.sendUpdateToServerIfDirty();
							vehicle.gotBadRead();
									
							FlurryUtil.onEventEnd("Refresh Data for VIN", args);
					}
					
					return vehicle;
			}
	
			@Override
			protected void onPostExecute(Vehicle result) {		
					super.onPostExecute(result);
					
					if(_handler != null) {
							Message msg = new Message();
							msg.obj = result;
							_handler.sendMessage(msg);
					}
			}
	}
	
	/**
	 * Fetches specifications from show.json and stores them on the vehicle. The handler gets
	 * Boolean true only when a JSON object came back and was stored.
	 */
	public static class GetVehicleSpecificationsTask extends AsyncTask<Vehicle, Integer, Boolean>  {
			private Handler _handler = null;
			
			public GetVehicleSpecificationsTask(Handler responseHandler) {
					_handler = responseHandler;
			}

			@Override
			protected Boolean doInBackground(Vehicle... vehicles) {
					Vehicle vehicle = vehicles[0];
					HttpClient httpClient = new DefaultHttpClient();
					Boolean completed = false;
					
					Uri.Builder b = Uri.parse(getBaseUrl() + "/api/1.0/vehicles/show.json").buildUpon();
					b.appendQueryParameter("vin", vehicle.getVin());
					b.appendQueryParameter("apiKey", ServiceCalls.getApiKey());
					b.appendQueryParameter("install_id", Preferences.getInstance().getUniqueIdentifier());
					
					HttpResponse response = runGet(httpClient, b);
					
					JSONObject json = getJsonFromResponse(response);
					if(json != null) {
							vehicle.setSpecificationsJSON(json);
							completed = true;
					}
					return completed;
			}

			@Override
			protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					
					if(_handler != null) {
							Message msg = new Message();
							msg.obj = result;
							_handler.sendMessage(msg);
					}
			}
	}
	
	/**
	 * Logs in by Facebook id. The id, install id and API key are sent both in the query string and
	 * in the form body of the POST.
	 */
	public static class ConnectFacebookTask extends AsyncTask<String, Integer, LoginResponse> {
			private Handler _handler = null;
			private String _fbId = null;
			
			public ConnectFacebookTask(Handler handler, String fbId) {
					_handler = handler;
					_fbId = fbId;
			}
			
			@Override
			protected LoginResponse doInBackground(String... tokens) {
					String uid = Preferences.getInstance().getUniqueIdentifier();
					HttpClient httpClient = new DefaultHttpClient();
					JSONObject json = null;
					HttpResponse response = null;
					
					Uri.Builder b = Uri.parse(getBaseUrl() + "/api/1.0/account/login_with_facebook.json").buildUpon();
					b.appendQueryParameter("fb_id", _fbId);
					b.appendQueryParameter("install_id", uid);
					b.appendQueryParameter("apiKey", ServiceCalls.getApiKey());
					
					List<NameValuePair> postData = new ArrayList<NameValuePair>();
					postData.add(new BasicNameValuePair("fb_id", _fbId));
					postData.add(new BasicNameValuePair("install_id", uid));
					postData.add(new BasicNameValuePair("apiKey", ServiceCalls.getApiKey()));
					
					// A null response from runPost becomes a LoginResponse with no JSON and no
					// HTTP response, which onLoginPostExecute reports as "Login failed".
					response = runPost(httpClient, b, postData);
					
					LoginResponse loginResponse;
					if(response != null) {
							json = getJsonFromResponse(response);
							loginResponse = new LoginResponse(json, response, LoginResponse.TYPE_FACEBOOK);
					} else {
							loginResponse = new LoginResponse(null, null, LoginResponse.TYPE_FACEBOOK);
					}
					
					return loginResponse;
			}
			
			@Override
			protected void onPostExecute(LoginResponse result) {
					super.onPostExecute(result);
					
					onLoginPostExecute(_handler, result);
			}
	}
	
	/**
	 * Logs in or registers by e-mail, depending on isRegister. The password goes only into the
	 * form body, never into the URL query string.
	 */
	public static class ConnectEmailTask extends AsyncTask<String, Integer, LoginResponse> {
			private Handler _handler = null;
			private String _email = null;
			private String _password = null;
			private boolean _isRegister = false;
			
			public ConnectEmailTask(Handler handler, String email, String password, boolean isRegister) {
					_handler = handler;
					_email = email;
					_password = password;
					_isRegister = isRegister;
			}
			
			@Override
			protected LoginResponse doInBackground(String... strings) {
					String uid = Preferences.getInstance().getUniqueIdentifier();
					HttpClient httpClient = new DefaultHttpClient();
					JSONObject json  = null;
					HttpResponse response = null;
					
					String path = "/api/1.0/account/login_with_email.json";
					
					if(_isRegister)
							path = "/api/1.0/account/register_with_email.json";
					
					Uri.Builder b = Uri.parse(getBaseUrl() + path).buildUpon();
					b.appendQueryParameter("email", _email);
					b.appendQueryParameter("install_id", uid);
					b.appendQueryParameter("apiKey", ServiceCalls.getApiKey());
					
					List<NameValuePair> postData = new ArrayList<NameValuePair>();
					postData.add(new BasicNameValuePair("email", _email));
					postData.add(new BasicNameValuePair("pw", _password));
					postData.add(new BasicNameValuePair("install_id", uid));
					postData.add(new BasicNameValuePair("apiKey", ServiceCalls.getApiKey()));

					LoginResponse loginResponse;
					
					// This type must stay paired with the path chosen above. onLoginPostExecute
					// handles TYPE_EMAIL and TYPE_REGISTER alike, but they hit different endpoints.
					int type = LoginResponse.TYPE_EMAIL;
					
					if(_isRegister)
							type = LoginResponse.TYPE_REGISTER;
					
					response = runPost(httpClient, b, postData);
					
					if(response != null) {
							json = getJsonFromResponse(response);
							loginResponse = new LoginResponse(json, response, type);
					} else {
							loginResponse = new LoginResponse(null, null, type);
					}
					
					return loginResponse;
			}
			
			@Override
			protected void onPostExecute(LoginResponse result) {
					super.onPostExecute(result);
					
					onLoginPostExecute(_handler, result);
			}
	}
	
	/**
	 * Links a Twitter account. The token is sent in both query and body, while the token secret is
	 * only in the POST body.
	 */
	public static class ConnectTwitterTask extends AsyncTask<String, Integer, LoginResponse> {
			private Handler _handler = null;
			private String _token = null;
			private String _secret = null;
			
			public ConnectTwitterTask(Handler handler, String token, String secret) {
					_handler = handler;
					_token = token;
					_secret = secret;
			}
			
			@Override
			protected LoginResponse doInBackground(String... strings) {
					String uid = Preferences.getInstance().getUniqueIdentifier();
					HttpClient httpClient = new DefaultHttpClient();
					JSONObject json  = null;
					HttpResponse response = null;
					
					Uri.Builder b = Uri.parse(getBaseUrl() + "/api/1.0/account/login_with_twitter.json").buildUpon();
					b.appendQueryParameter("twtr_token", _token);
					b.appendQueryParameter("install_id", uid);
					b.appendQueryParameter("apiKey", ServiceCalls.getApiKey());

					List<NameValuePair> postData = new ArrayList<NameValuePair>();
					postData.add(new BasicNameValuePair("twtr_token", _token));
					postData.add(new BasicNameValuePair("twtr_token_secret", _secret));
					postData.add(new BasicNameValuePair("install_id", uid));
					postData.add(new BasicNameValuePair("apiKey", ServiceCalls.getApiKey()));

					LoginResponse loginResponse;
					response = runPost(httpClient, b, postData);
					
					if(response != null) {
							json = getJsonFromResponse(response);
							loginResponse = new LoginResponse(json, response, LoginResponse.TYPE_TWITTER);
					} else {
							loginResponse = new LoginResponse(null, null, LoginResponse.TYPE_TWITTER);
					}
					
					return loginResponse;
			}
			
			@Override
			protected void onPostExecute(LoginResponse result) {
					super.onPostExecute(result);
					
					onLoginPostExecute(_handler, result);
			}
	}
	
	/**
	 * Asks whether this install id already has an account. The handler gets Boolean true only for
	 * a user_id of zero or more.
	 */
	public static class HasAccountTask extends AsyncTask<String, Integer, JSONObject> {
			private Handler _handler = null;
			
			public HasAccountTask(Handler handler) {
					_handler = handler;
			}
			
			@Override
			protected JSONObject doInBackground(String... strings) {
					String uid = Preferences.getInstance().getUniqueIdentifier();
					HttpClient httpClient = new DefaultHttpClient();
					JSONObject json  = null;
					HttpResponse response = null;
					
					Uri.Builder b = Uri.parse(getBaseUrl() + "/api/1.0/device/has_account.json").buildUpon();
					b.appendQueryParameter("install_id", uid);
					b.appendQueryParameter("apiKey", ServiceCalls.getApiKey());
					
					response = runGet(httpClient, b);
					
					if(response != null) {
							json = getJsonFromResponse(response);
					}
					
					return json;
			}
			
			@Override
			protected void onPostExecute(JSONObject result) {
					super.onPostExecute(result);
					
					Message msg = new Message();
					// False is the default, so a network failure, a non-JSON body or a missing
					// user_id all report no account.
					msg.obj = false;
	
					if(result != null && result.has("user_id")) {
							try {
									// getInt also accepts a numeric string such as "7". A value it
									// cannot read as a number throws JSONException, which leaves
									// the reply false.
									int userId = result.getInt("user_id");
									
									if(userId >= 0) {
											// This runs before the handler check, so the
											// preference is set even when no handler was given.
											Preferences.getInstance().setHasCheckedAccount(true);
											msg.obj = true;
									}
							} catch(JSONException e) {
							} 
					}
					
					if(_handler != null) {
							_handler.sendMessage(msg);
					}
			}
	}
	
	/**
	 * Registers this install's client version, OS and device name with device/add.json. There is
	 * no onPostExecute, so the Boolean result only says whether a JSON object came back.
	 */
	public static class ReportDeviceDetailsTask extends AsyncTask<String, Integer, Boolean> {
			private String _clientVersion = null;
			private String _osName = null;
			private String _osVersion = null;
			private String _manufacturer = null;
			private String _model = null;
			
			public ReportDeviceDetailsTask(String clientVersion, String osName, String osVersion, String manufacturer, String model) {
					_clientVersion = clientVersion;
					_osName = osName;
					_osVersion = osVersion;
					_manufacturer = manufacturer;
					_model = model;
			}
			
			/**
			 * Avoids repeating the maker. Manufacturer "samsung" with model "SM-G900F" gives
			 * "Samsung SM-G900F", while model "motorola one" starts with manufacturer "motorola"
			 * and gives "Motorola one". The prefix test is case-sensitive, so "LGE" and model
			 * "lge-x" give "LGE lge-x".
			 */
			public String getDeviceName() {
				String model = _model;
				String manufacturer = _manufacturer;
				
			    if (model.startsWith(manufacturer)) {
			        return capitalize(model);
			    } else {
			        return capitalize(manufacturer) + " " + model;
			    }
			}
			
			/**
			 * Uppercases only the first character and leaves the rest as it is, so "galaxy tab"
			 * becomes "Galaxy tab". Null or empty input gives an empty string.
			 */
			private String capitalize(String s) {
			    if (s == null || s.length() == 0) {
			        return "";
			    }
			    char first = s.charAt(0);
			    if (Character.isUpperCase(first)) {
			        return s;
			    } else {
			        return Character.toUpperCase(first) + s.substring(1);
			    }
			}
			
			@Override
			protected Boolean doInBackground(String... params) {
					HttpClient httpClient = new DefaultHttpClient();
					
					Uri.Builder b = Uri.parse(getBaseUrl() + "/api/1.0/device/add.json").buildUpon();			 
					// getDeviceName calls methods on both model and manufacturer, so neither
					// constructor argument may be null.
					String client_model = getDeviceName();
					
					b.appendQueryParameter("apiKey", ServiceCalls.getApiKey());
					b.appendQueryParameter("install_id", Preferences.getInstance().getUniqueIdentifier());
					b.appendQueryParameter("client_version", _clientVersion);
					b.appendQueryParameter("client_type", "android");
					b.appendQueryParameter("os_name", _osName);
					b.appendQueryParameter("os_version", _osVersion);
					b.appendQueryParameter("client_model", client_model);
					
					HttpResponse response = runGet(httpClient, b);
					return getJsonFromResponse(response) != null;
			}
	}
	
	/**
	 * Sends one location for a vin to log_location.json and mirrors it to analytics. A null
	 * location sends nothing, and the task result is always null.
	 */
	public static class ReportLocationTask extends AsyncTask<Location, Integer, Boolean> {
			String _vin = null;
			
			public ReportLocationTask(String vin) {
					_vin = vin;
			}
			
			@Override
			protected Boolean doInBackground(Location... params) {
					Location location = params[0];
					
					if(location != null) {
							FlurryUtil.reportLocation(location);
							
							Map<String, String> args = new HashMap<String, String>(); 
							// Double.toString yields strings such as "37.4219". The same strings
							// go to analytics and to the query, so both record identical values.
							String lat = Double.toString(location.getLatitude());
							String lng = Double.toString(location.getLongitude());
							
							args.put("lat", lat);
							args.put("lng", lng);
							args.put("install_id", Preferences.getInstance().getUniqueIdentifier());
							
							FlurryUtil.onEventStart("Log Device Location Request", args);
							
							HttpClient httpClient = new DefaultHttpClient();
							
							Uri.Builder b = Uri.parse(getBaseUrl() + "/api/1.0/device/log_location.json").buildUpon();
							b.appendQueryParameter("vin", _vin);
							b.appendQueryParameter("apiKey", ServiceCalls.getApiKey());
							b.appendQueryParameter("install_id", Preferences.getInstance().getUniqueIdentifier());
							
							b.appendQueryParameter("lat", lat);
							b.appendQueryParameter("lng", lng);
							
							runGet(httpClient, b);
							FlurryUtil.onEventEnd("Log Device Location Request", args);
					}
					
					return null;
			}
	}
	
	/**
	 * Asks decode_vin.json about the vin but does not read the response. The call is wrapped in a
	 * timed analytics event, and the task returns null.
	 */
	public static class DecodeVinTask extends AsyncTask<Vehicle, Integer, Vehicle> {			
			@Override
			protected Vehicle doInBackground(Vehicle... vehicles) {
					Vehicle vehicle = vehicles[0];

					Map<String, String> args = new HashMap<String, String>();
					args.put("vin", vehicle.getVin());
					FlurryUtil.onEventStart("VIN Decoder Request", args);
					
					HttpClient httpClient = new DefaultHttpClient();
					
					Uri.Builder b = Uri.parse(getBaseUrl() + "/api/1.0/vehicles/decode_vin.json").buildUpon();
					b.appendQueryParameter("vin", vehicle.getVin());
					b.appendQueryParameter("apiKey", ServiceCalls.getApiKey());
					
					runGet(httpClient, b);
					
					FlurryUtil.onEventEnd("VIN Decoder Request", args);
					
					return null;
					
			}
	}
	
	/**
	 * Uploads a list of setting flags as JSON array text in the settings_list query parameter,
	 * then passes the parsed reply, or null, to the handler.
	 */
	public static class SetFlagForKeyTask extends AsyncTask<JSONArray, Integer, JSONObject> {
			private Handler _handler = null;
			Map<String, String> _args = null;
			
			public SetFlagForKeyTask(Handler responseHandler, Map<String, String> args) {
					_handler = responseHandler;
					_args = args;
			}
			
			@Override
			protected JSONObject doInBackground(JSONArray... params) {				
					JSONObject json = null;
					String settings = null;
								
					try {
							// join writes each element in JSON form, so for ["a","b"] it gives
							// "a","b" with the quotes kept, and the added brackets rebuild the
							// text ["a","b"]. An empty array gives [].
							settings = params[0].join(",");
							settings = "["  + settings + "]";
					} catch(JSONException e) {
							// If an element cannot be written, the task returns null before any
							// request is made, and onPostExecute then reports failure.
							return json;
					}
					
					Trace.i("Migration", "Flags: " + settings);
					
					HttpClient httpClient = new DefaultHttpClient();
					Uri.Builder b = Uri.parse(getBaseUrl() + "/api/1.0/device/settings/list/add.json").buildUpon();
					b.appendQueryParameter("install_id", Preferences.getInstance().getUniqueIdentifier());
					b.appendQueryParameter("apiKey", ServiceCalls.getApiKey());
					b.appendQueryParameter("settings_list", settings);
					
					HttpResponse response = runGet(httpClient, b);
					
					if(response != null) {
							json = getJsonFromResponse(response);
					}
					
					return json;
			}
			
			@Override
			protected void onPostExecute(JSONObject result) {
					super.onPostExecute(result);
					
					if(_handler != null) {
							Message msg = new Message();
							msg.obj = result;
							_handler.sendMessage(msg);
					}
					
					// A success or failure event is logged, then the timed setting request event
					// is ended; both use the args map given to the constructor.
					if(result != null) {
							FlurryUtil.onEvent("Send Device Setting Request Resolved with Success from Remote", _args);
					} else {
							FlurryUtil.onEvent("Send Device Setting Request Resolved with Failure from Remote", _args);
					}
					
					FlurryUtil.onEventEnd("Send Device Setting Request", _args);
			}
	}
	
	/**
	 * Fetches the stored flag list for this install. It passes the parsed JSON to the handler, or
	 * null on any failure.
	 */
	public static class SyncRequestFlagKeyTask extends AsyncTask<Void, Integer, JSONObject> {
			private Handler _handler = null;
			Map<String, String> _args = null;

			public SyncRequestFlagKeyTask(Handler responseHandler, Map<String, String> args) {
					_handler = responseHandler;
					_args = args;
			}
			
			@Override
			protected JSONObject doInBackground(Void... params) {
					HttpClient httpClient = new DefaultHttpClient();
					Uri.Builder b = Uri.parse(getBaseUrl() + "/api/1.0/device/settings/list.json").buildUpon();
					b.appendQueryParameter("install_id", Preferences.getInstance().getUniqueIdentifier());
					b.appendQueryParameter("apiKey", ServiceCalls.getApiKey());
					
					HttpResponse response = runGet(httpClient, b);
					
					return getJsonFromResponse(response);
			}
			
			@Override
			protected void onPostExecute(JSONObject result) {
					super.onPostExecute(result);
				
					if(_handler != null) {
							Message msg = new Message();
							msg.obj = result;
							_handler.sendMessage(msg);
					}
						
					if(result != null) {
							FlurryUtil.onEvent("Sync Device Settings Request Resolved with Success from Remote", _args);
					} else {
							FlurryUtil.onEvent("Sync Device Settings Request Resolved with Failure from Remote", _args);
					}
					
					FlurryUtil.onEventEnd("Sync Device Settings Request", _args);
			}
	}

	/**
	 * Uploads a key-to-value map of settings as JSON text in settings_map. It uses the same
	 * endpoint as SetFlagForKeyTask, which sends settings_list instead.
	 */
	public static class SetStringForKeyTask extends AsyncTask<JSONObject, Integer, JSONObject>{
			private Handler _handler = null;
			private Map<String, String> _args = null;
			
			public SetStringForKeyTask(Handler responseHandler, Map<String, String> args) {
					_handler = responseHandler;
					_args = args;
			}
		
			@Override
			protected JSONObject doInBackground(JSONObject... params) {
					// params[0] must be non-null. toString gives compact JSON such as {"k":"v"},
					// which Uri.Builder percent-encodes into the query.
					JSONObject json = params[0];
					String settings = json.toString();
					
					HttpClient httpClient = new DefaultHttpClient();
					
					Uri.Builder b = Uri.parse(getBaseUrl() + "/api/1.0/device/settings/list/add.json").buildUpon();
					b.appendQueryParameter("install_id", Preferences.getInstance().getUniqueIdentifier());
					b.appendQueryParameter("apiKey", ServiceCalls.getApiKey());
					b.appendQueryParameter("settings_map", settings);
					
					HttpResponse response = runGet(httpClient, b);
					
					JSONObject jsonResponse = null;
					
					if(response != null) {
							jsonResponse = getJsonFromResponse(response);
					}
					
					return jsonResponse;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
					super.onPostExecute(result);
				
					if(_handler != null) {
							Message msg = new Message();
							msg.obj = result;
							_handler.sendMessage(msg);
					}
						
					if(result != null) {
							FlurryUtil.onEvent("Send Device Setting Request Resolved with Success from Remote", _args);
					} else {
							FlurryUtil.onEvent("Send Device Setting Request Resolved with Failure from Remote", _args);
					}
					
					FlurryUtil.onEventEnd("Send Device Setting Request", _args);
			}
	}
	
	/**
	 * Follows the same flow as SyncRequestFlagKeyTask but reads map.json, the map form of the
	 * settings.
	 */
	public static class SyncRequestMapKeyTask extends AsyncTask<Void, Integer, JSONObject> {
			private Handler _handler = null;
			Map<String, String> _args;

			public SyncRequestMapKeyTask(Handler responseHandler, Map<String, String> args) {
					_handler = responseHandler;
					_args = args;
			}
			
			@Override
			protected JSONObject doInBackground(Void... params) {
					HttpClient httpClient = new DefaultHttpClient();
					Uri.Builder b = Uri.parse(getBaseUrl() + "/api/1.0/device/settings/map.json").buildUpon();
					b.appendQueryParameter("install_id", Preferences.getInstance().getUniqueIdentifier());
					b.appendQueryParameter("apiKey", ServiceCalls.getApiKey());
					
					HttpResponse response = runGet(httpClient, b);
					
					return getJsonFromResponse(response);
			}
			
			@Override
			protected void onPostExecute(JSONObject result) {
					super.onPostExecute(result);
				
					if(_handler != null) {
							Message msg = new Message();
							msg.obj = result;
							_handler.sendMessage(msg);
					}
						
					if(result != null) {
							FlurryUtil.onEvent("Sync Device Settings Request Resolved with Success from Remote", _args);
					} else {
							FlurryUtil.onEvent("Sync Device Settings Request Resolved with Failure from Remote", _args);
					}
					
					FlurryUtil.onEventEnd("Sync Device Settings Request", _args);
			}
	}																	

	
	/**
	 * Builds the URL from the builder and attaches the pairs as a URL-encoded form body. It
	 * returns the response, or null when execute throws for any reason. If the pairs cannot be
	 * encoded, the POST is still sent without a body.
	 */
	public static HttpResponse runPost(HttpClient httpClient, Uri.Builder b, List<NameValuePair> postData) {
		HttpPost httpPost = new HttpPost(b.build().toString());
		HttpResponse response;
		
		if(postData != null) {
				try {
						httpPost.setEntity(new UrlEncodedFormEntity(postData));
				} catch(UnsupportedEncodingException e) {
					e.printStackTrace();
				}
		}

		try {
				response = httpClient.execute(httpPost);
		} catch(Exception e) {
				e.printStackTrace();
				response = null;
		}
		
		return response;
	}
	
	/**
	 * Works like the runPost above, but also logs a failed execute through FlurryUtil.logError
	 * under the caller's tag and message.
	 */
	public static HttpResponse runPost(HttpClient httpClient, Uri.Builder b, String tag, String message, List<NameValuePair> postData) {
		HttpPost httpPost = new HttpPost(b.build().toString());
		HttpResponse response;
		
		if(postData != null) {
				try {
						httpPost.setEntity(new UrlEncodedFormEntity(postData));
				} catch(UnsupportedEncodingException e) {
						e.printStackTrace();
				}
		}

		try {
				response = httpClient.execute(httpPost);
		} catch(Exception e) {
				e.printStackTrace();
				FlurryUtil.logError(tag, message, e);
				response = null;
		}
		
		return response;
	}
	
	/**
	 * Runs a GET and returns null instead of throwing on any failure. A non-null response can
	 * still carry an error status, which callers only notice through the body parse.
	 */
	public static HttpResponse runGet(HttpClient httpClient, Uri.Builder b) {
			HttpGet httpGet = new HttpGet(b.build().toString());
			HttpResponse response;
			
			try {
					response = httpClient.execute(httpGet);
			} catch(Exception e) {
					e.printStackTrace();
					response = null;
			}
			
			return response;       
	}
	
	/**
	 * Works like the runGet above, plus error logging through FlurryUtil.logError with the
	 * caller's tag and message.
	 */
	public static HttpResponse runGet(HttpClient httpClient, Uri.Builder b, String tag, String message) {
 		HttpGet httpGet = new HttpGet(b.build().toString());
			HttpResponse response;
			
			try {
					response = httpClient.execute(httpGet);
			} catch(Exception e) {
					e.printStackTrace();
					FlurryUtil.logError(tag, message, e);
					response = null;
			}
			
			return response;
	}
	
	/**
	 * Reads the whole body and parses it as a JSON object. A null response, null entity, read
	 * error, or body that is not a JSON object (a JSON array included) all give null. Status codes
	 * are not checked, so an error reply whose body is a JSON object still parses.
	 */
	public static JSONObject getJsonFromResponse(HttpResponse response) {
			JSONObject json = null;
			
			if(response != null) {
					HttpEntity entity = response.getEntity();
			
					if(entity != null) {
					try {
									InputStream inputStream = entity.getContent();
									String jsonStr  = ServiceCalls.convertStreamToString(inputStream);
									
									json = new JSONObject(jsonStr);
									
									inputStream.close();
							} catch(Exception e) {
									json = null;
							}
					}
			}
			
			return json;
	}
	
	/**
	 * Builds a website page link, not an API call: it uses the fixed website base with the vin and
	 * install id, and sends no API key.
	 */
	public static Uri getHistoryUrl(String vin) {
			Uri.Builder b = Uri.parse(_websiteBaseURL + "/history.php").buildUpon();
			b.appendQueryParameter("vin", vin);
			b.appendQueryParameter("install_id", Preferences.getInstance().getUniqueIdentifier());
			
			return b.build();
	}
	   
	public static Uri getSpecificationsUrl(String vin) {
			Uri.Builder b = Uri.parse(_websiteBaseURL + "/specifications.php").buildUpon();
			b.appendQueryParameter("vin", vin);
			b.appendQueryParameter("install_id", Preferences.getInstance().getUniqueIdentifier());                                                     
			
			return b.build();
	}
	
	/**
	 * Reads the stream line by line, adds "\n" after each line, and closes the stream in finally.
	 * A read error returns whatever text was read so far. Bytes are decoded with the platform
	 * default charset.
	 */
	private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
                while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                }
        } catch (IOException e) {
                e.printStackTrace();
        } finally {
                try {
                        is.close();
                } catch (IOException e) {
                        e.printStackTrace();
                }
        }
        return sb.toString();
	}
	
}
