// The app's backend replacement (working replacement for the prd-api host, which can't be had).
// It answers the app's /api/1.0 calls on 127.0.0.1 in the JVM that starts it, from in-memory
// state only: VIN lookups, specifications and VIN checks from catalogue.json; per install the cars
// add.json stored, device details, car locations and settings flags, and the linked user;
// the accounts (e-mail with password, Facebook and Twitter identities).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
	private static final int[] WEIGHTS = {8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2};
	private static final String LETTERS = "ABCDEFGHJKLMNPRSTUVWXYZ";
	private static final String LETTER_VALUES = "12345678123457923456789";

	/** install id → VIN → the vehicle_data add.json stored */
	public final Map<String, Map<String, JSONObject>> cars = new ConcurrentHashMap<>();
	/** install id → the parameters device/add.json reported */
	public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
	/** install id → VIN → "lat,lng" of its last log_location.json */
	public final Map<String, Map<String, String>> locations = new ConcurrentHashMap<>();
	/** the VINs decode_vin.json was asked for */
	public final List<String> decoded = new CopyOnWriteArrayList<>();
	/** install id → its settings_list flags */
	public final Map<String, List<String>> flags = new ConcurrentHashMap<>();
	/** e-mail → password; identity ("email:", "facebook:" or "twitter:" + id) → user id; install id → user id */
	public final Map<String, String> passwords = new ConcurrentHashMap<>();
	public final Map<String, Integer> users = new ConcurrentHashMap<>();
	public final Map<String, Integer> links = new ConcurrentHashMap<>();

	private final JSONObject _catalogue;
	private final HttpServer _http;

	/**
	 * Binds 127.0.0.1 on a free port and starts answering.
	 */
	public static BackendServer start() {
		try {
			return new BackendServer();
		} catch(IOException | JSONException e) {
			throw new IllegalStateException("backend replacement failed to start", e);
		}
	}

	private BackendServer() throws IOException, JSONException {
		try(InputStream in = BackendServer.class.getResourceAsStream("catalogue.json")) {
			_catalogue = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		_http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		_http.createContext("/api/1.0/", this::handle);
		_http.start();
	}

	/** The base URL to set as Preferences' BACKEND_ENV, e.g. "http://127.0.0.1:PORT". */
	public String url() {
		return "http://127.0.0.1:" + _http.getAddress().getPort();
	}

	public void stop() {
		_http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			JSONObject reply = answer(exchange.getRequestURI().getPath().substring("/api/1.0/".length()), params(exchange));
			if(reply == null) {
				status = 404;
				reply = new JSONObject().put("error", "unknown call");
			}
			body = reply.toString();
		} catch(Exception e) {
			status = 500;
			body = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/**
	 * Query parameters and a form-encoded body together; the body wins on a repeated name.
	 */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for(String part : (Objects.toString(exchange.getRequestURI().getRawQuery(), "") + "&" + body).split("&")) {
			int eq = part.indexOf('=');
			if(eq > 0)
				params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private synchronized JSONObject answer(String path, Map<String, String> p) throws JSONException {
		String install = p.getOrDefault("install_id", "");
		String vin = p.getOrDefault("vin", "");
		JSONObject reply = new JSONObject();

		switch(path) {
		case "vehicles/price.json":
			return price(vin);
		case "vehicles/show.json":
			JSONObject found = entry(vin);
			if(found != null && found.has("specifications"))
				reply.put("specifications", found.getJSONObject("specifications"));
			return reply;
		case "vehicles/decode_vin.json":
			decoded.add(vin);
			if(!isValidVin(vin))
				return reply.put("status", "vehicle_vin_invalid");
			return reply.put("vin", vin);
		case "vehicles/add.json":
			JSONObject car = new JSONObject(p.get("vehicle_data"));
			vin = car.optString("vin", vin);
			forInstall(cars, install).put(vin, car);
			return reply.put("vin", vin);
		case "vehicles/delete.json":
			forInstall(cars, install).remove(vin);
			return reply.put("vin", vin);
		case "account/register_with_email.json":
		case "account/login_with_email.json":
			String email = p.getOrDefault("email", "").trim().toLowerCase(Locale.US);
			String pw = p.get("pw");
			int code;
			if(email.isEmpty() || pw == null)
				code = 101;
			else if(path.startsWith("account/register"))
				code = passwords.putIfAbsent(email, pw) == null ? 200 : 201;
			else
				code = pw.equals(passwords.get(email)) ? 100 : 101;
			int userId = (code == 100 || code == 200) ? link(install, "email:" + email) : -1;
			return reply.put("user_id", userId).put("api_status_code", code);
		case "account/login_with_facebook.json":
			String fbId = p.getOrDefault("fb_id", "");
			if(fbId.isEmpty())
				return reply.put("user_id", -1).put("message", "No Facebook id");
			return reply.put("user_id", link(install, "facebook:" + fbId));
		case "account/login_with_twitter.json":
			String token = p.getOrDefault("twtr_token", "");
			if(token.isEmpty() || p.getOrDefault("twtr_token_secret", "").isEmpty())
				return reply.put("user_id", -1).put("message", "No Twitter token");
			return reply.put("user_id", link(install, "twitter:" + token));
		case "device/has_account.json":
			return reply.put("user_id", links.getOrDefault(install, -1));
		case "device/add.json":
			devices.put(install, new ConcurrentHashMap<>(p));
			return reply.put("install_id", install);
		case "device/log_location.json":
			forInstall(locations, install).put(vin, p.get("lat") + "," + p.get("lng"));
			return reply.put("vin", vin);
		case "device/settings/list.json":
			return reply.put("settings_list", new JSONArray(flags.getOrDefault(install, List.of())));
		case "device/settings/list/add.json":
			JSONArray added = new JSONArray(p.getOrDefault("settings_list", "[]"));
			List<String> list = flags.computeIfAbsent(install, k -> new CopyOnWriteArrayList<>());
			for(int i = 0; i < added.length(); i++) {
				if(!list.contains(added.getString(i)))
					list.add(added.getString(i));
			}
			return reply.put("settings_list", new JSONArray(list));
		case "device/settings/map.json":
			return reply.put("settings_map", new JSONArray());
		default:
			return null;
		}
	}

	/**
	 * vehicle_vin_invalid, vehicle_and_price_unavailable, multiple_vehicles_prices_unavailable
	 * (title, styles), or the one style's fields with vehicle_priced when it has a vinny_price and
	 * vehicle_with_missing_price_found otherwise.
	 */
	private JSONObject price(String vin) throws JSONException {
		JSONObject reply = new JSONObject();
		if(!isValidVin(vin))
			return reply.put("status", "vehicle_vin_invalid");
		JSONObject entry = entry(vin);
		JSONArray styles = entry == null ? null : entry.optJSONArray("styles");
		if(styles == null || styles.length() == 0)
			return reply.put("status", "vehicle_and_price_unavailable");

		reply.put("title", entry.getString("title"));
		if(styles.length() > 1) {
			JSONArray names = new JSONArray();
			for(int i = 0; i < styles.length(); i++)
				names.put(styles.getJSONObject(i).getString("style"));
			return reply.put("status", "multiple_vehicles_prices_unavailable").put("styles", names);
		}
		JSONObject style = styles.getJSONObject(0);
		for(Iterator<String> keys = style.keys(); keys.hasNext();) {
			String key = keys.next();
			reply.put(key, style.get(key));
		}
		return reply.put("status", style.has("vinny_price") ? "vehicle_priced" : "vehicle_with_missing_price_found");
	}

	/** The catalogue entry of a valid VIN, keyed by its positions 1-8 and 10; null when none. */
	private JSONObject entry(String vin) {
		return isValidVin(vin) ? _catalogue.optJSONObject(vin.substring(0, 8) + vin.charAt(9)) : null;
	}

	/** 17 characters without I, O or Q, with the check digit at position 9. */
	public static boolean isValidVin(String vin) {
		return vin != null && vin.matches("[0-9A-HJ-NPR-Z]{17}") && vin.charAt(8) == checkDigit(vin);
	}

	/** Weighted sum of the transliterated characters modulo 11, 10 being 'X'. */
	public static char checkDigit(String vin) {
		int sum = 0;
		for(int i = 0; i < 17; i++) {
			char c = vin.charAt(i);
			int value = (c >= '0' && c <= '9') ? c - '0' : LETTER_VALUES.charAt(LETTERS.indexOf(c)) - '0';
			sum += value * WEIGHTS[i];
		}
		int rest = sum % 11;
		return rest == 10 ? 'X' : (char) ('0' + rest);
	}

	/** The user id of an identity, made on first use, now linked to the install. */
	private int link(String install, String identity) {
		Integer userId = users.get(identity);
		if(userId == null) {
			userId = users.size() + 1;
			users.put(identity, userId);
		}
		if(!install.isEmpty())
			links.put(install, userId);
		return userId;
	}

	private static <V> Map<String, V> forInstall(Map<String, Map<String, V>> map, String install) {
		return map.computeIfAbsent(install, k -> new ConcurrentHashMap<>());
	}
}
