/*
 * Holds the result of a login call: the parsed JSON body, the raw HTTP response and an integer
 * type code, all set once by the constructor and then only read through getters.
 */
package com.zenrino.vinny.services;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class LoginResponse {

	public static final int TYPE_EMAIL = 0;
	public static final int TYPE_TWITTER = 2;
	public static final int TYPE_FACEBOOK = 4;
	public static final int TYPE_REGISTER = 8;
	
	
	private JSONObject _json = null;
	private HttpResponse _http = null;
	/**
	 * The default is always replaced, because the only constructor assigns the passed type.
	 */
	private int _type = TYPE_EMAIL;
	
	public LoginResponse(JSONObject json, HttpResponse http, int type) {
		_json = json;
		_http = http;
		_type = type;
	}
	
	public int getType() {
		return _type;
	}
	
	public HttpResponse getResponse() {
		return _http;
	}
	
	public JSONObject getJson() {
		return _json;
	}
	
	
}
