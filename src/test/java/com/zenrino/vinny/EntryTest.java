/*
 * Drives VIN entry end to end under Robolectric. The scanner's manual button starts manual entry
 * for a result, the VIN is typed on the in-app keyboard view, the result is handed back to the
 * scanner, and the saved vehicle is read from the garage. Further tests pin when the review prompt
 * appears, how a lookup reply becomes a status, and how a stored vehicle's status depends on its
 * last lookup time. The helpers tap keys by label, run a whole manual lookup, toggle Play Store
 * presence and move the reviewer's saved date back a day; each calls idle() so queued main-looper
 * work runs before anything is asserted.
 */
package com.zenrino.vinny;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.zenrino.vinny.model.Garage;
import com.zenrino.vinny.model.Vehicle;
import com.zenrino.vinny.services.ServiceCalls.VIN_RESPONSE_STATUS;
import com.zenrino.vinny.views.ManualEntryActivity;
import com.zenrino.vinny.views.ScannerActivity;

import java.time.Duration;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static com.zenrino.vinny.model.Vehicle.VEHICLE_LOOKUP.AMBIGUOUS_VIN;
import static com.zenrino.vinny.model.Vehicle.VEHICLE_LOOKUP.INVALID_VEHICLE;
import static com.zenrino.vinny.model.Vehicle.VEHICLE_LOOKUP.INVALID_VIN;
import static com.zenrino.vinny.model.Vehicle.VEHICLE_LOOKUP.NOT_LOOKED_UP;
import static com.zenrino.vinny.model.Vehicle.VEHICLE_LOOKUP.OUT_OF_DATE;
import static com.zenrino.vinny.model.Vehicle.VEHICLE_LOOKUP.UP_TO_DATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EntryTest extends AppTest {
	/**
	 * Both test VINs are 17 characters long; the first one's last character is typed on its own to
	 * complete the VIN.
	 */
	private static final String MAZDA = "JM1BL1SFXA1234567";
	private static final String ACCORD = "1HGCR2F30EA012345";
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), the window used for review spacing and lookup
	 * freshness below.
	 */
	private static final long DAY = 86_400_000L;

	// The scanner's manual button, the VIN typed on the app's keyboard, submit from 17 characters, lookup, result
	@Test
	public void typedVinIsLookedUpAndSaved() {
		ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
		scanner.findViewById(R.id.scanner_manual).performClick();
		// The scanner starts manual entry for a result, so the started intent is kept and later
		// used to route the reply back through receiveResult.
		IntentForResult open = shadowOf(scanner).getNextStartedActivityForResult();
		ManualEntryActivity entry = Robolectric.buildActivity(ManualEntryActivity.class, open.intent).setup().get();
		View submit = entry.findViewById(R.id.manual_submit);
		// Sixteen characters leave submit disabled and the seventeenth enables it, so the button
		// tracks an exact length of 17.
		type(entry, MAZDA.substring(0, 16));
		assertFalse(submit.isEnabled());
		type(entry, MAZDA.substring(16));
		assertTrue(submit.isEnabled());
		submit.performClick();

		// Robolectric does not pass results between activities by itself, so manual entry's result
		// code and intent are handed to the scanner here; idling afterwards lets the lookup
		// finish.
		shadowOf(scanner).receiveResult(open.intent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		assertEquals(MAZDA, shadowOf(scanner).getResultIntent().getStringExtra(ScannerActivity.INTENT_SCAN_RESULT));
		assertEquals("2010 Mazda Mazda3", Garage.getInstance().readVehicle(MAZDA).getTitle());
	}

	// Manual entry rules: 17 characters at most, delete (keycode 67) before the cursor or a selection, paste trimmed
	@Test
	public void keyboardLimitDeleteAndPaste() {
		ManualEntryActivity entry = Robolectric.buildActivity(ManualEntryActivity.class).setup().get();
		EditText input = (EditText) entry.findViewById(R.id.manual_entry_input);
		View submit = entry.findViewById(R.id.manual_submit);
		// Eighteen characters are typed, but the field keeps only the first 17 and the trailing 9
		// is dropped.
		type(entry, MAZDA + "9");
		assertEquals(MAZDA, input.getText().toString());
		type(entry, "DEL");
		assertEquals(MAZDA.substring(0, 16), input.getText().toString());
		assertFalse(submit.isEnabled());
		// With characters 2 to 4 selected, delete removes the whole selection rather than one
		// character, leaving "JM" followed by characters 5 to 15.
		input.setSelection(2, 5);
		type(entry, "DEL");
		assertEquals("JM" + MAZDA.substring(5, 16), input.getText().toString());
		// With the cursor at position 0 there is nothing before it, so delete leaves the text
		// unchanged.
		input.setSelection(0);
		type(entry, "DEL");
		assertEquals("JM" + MAZDA.substring(5, 16), input.getText().toString());

		input.setText("");
		ClipboardManager clipboard = (ClipboardManager) entry.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip has two leading spaces and a trailing newline; pasting through the first item
		// of the long-press menu must trim them to the bare 17-character VIN, which also enables
		// submit.
		clipboard.setPrimaryClip(ClipData.newPlainText("vin", "  " + ACCORD + "\n"));
		input.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(ACCORD, input.getText().toString());
		assertTrue(submit.isEnabled());
	}

	// After 4 lookups, with the Play Store installed, the garage asks for a review; "Rate now" opens the store
	@Test
	public void reviewIsAskedAfterFourLookups() {
		playStore(true);
		ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
		// Four different VINs, "AB0" to "AB3", go through the scanner, so the garage opened
		// afterwards should ask for a review.
		for (int i = 0; i < 4; i++) lookup(scanner, "AB" + i);
		VehicleListActivity garage = Robolectric.buildActivity(VehicleListActivity.class).setup().get();
		review().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button should start a view intent for the store page of the app's own
		// package.
		assertEquals("market://details?id=com.zenrino.vinny", shadowOf(garage).getNextStartedActivity().getDataString());
	}

	// Reviewer rules: no prompt under 4 lookups, without the Play Store, twice within a day, or after "No"; "Later" asks again
	@Test
	public void reviewWaitsForCountStoreDayAndAnswer() {
		playStore(true);
		ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
		// Only three lookups at first, so the garage opened here must not prompt.
		for (int i = 0; i < 3; i++) lookup(scanner, "AB" + i);
		ActivityController<VehicleListActivity> garage = Robolectric.buildActivity(VehicleListActivity.class).setup();
		assertNull(review());
		lookup(scanner, "AB3");
		// The fourth lookup reaches the count, but with the store package removed the resume still
		// shows nothing.
		playStore(false);
		garage.pause().resume();
		assertNull(review());
		playStore(true);
		garage.pause().resume();
		// The neutral answer records the time, so an immediate resume stays silent until dayPassed
		// moves that record back.
		review().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		garage.pause().resume();
		assertNull(review());
		dayPassed();
		garage.pause().resume();
		// The negative answer stops prompting for good: even after another day the resume shows no
		// dialog.
		review().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		dayPassed();
		garage.pause().resume();
		assertNull(review());
	}

	// Lookup rules: VIN_RESPONSE_STATUS.parse; a priced reply without title, or one without price, is an invalid vehicle
	@Test
	public void replyDecidesLookupOutcome() throws Exception {
		// parse maps a reply's status text to a constant and accepts mixed case, as in
		// "Vehicle_Priced". The text need not match the constant's name, and text it does not
		// know, such as "priced", gives null.
		assertEquals(VIN_RESPONSE_STATUS.VEHICLE_PRICED, VIN_RESPONSE_STATUS.parse("Vehicle_Priced"));
		assertEquals(VIN_RESPONSE_STATUS.PRICE_AMBIGUOOUS, VIN_RESPONSE_STATUS.parse("multiple_vehicles_prices_unavailable"));
		assertNull(VIN_RESPONSE_STATUS.parse("priced"));

		// The executor is replaced with one that discards tasks, so no async task started during
		// parseJSON runs and only the parsed status is checked.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		Vehicle shortReply = new Vehicle(ACCORD, false, null);
		// A priced status with a price but no title still yields an invalid vehicle.
		shortReply.parseJSON(new JSONObject().put("status", "vehicle_priced").put("vinny_price", 15400));
		assertEquals(INVALID_VEHICLE, shortReply.getStatus());
		Vehicle unpriced = new Vehicle(ACCORD, false, null);
		// A title and style with no price is invalid too.
		unpriced.parseJSON(new JSONObject().put("status", "vehicle_and_price_unavailable").put("title", "t").put("style", "s"));
		assertEquals(INVALID_VEHICLE, unpriced.getStatus());
	}

	// Lookup rules: a priced reply's insurance quotes and fractional parameters survive storage
	@Test
	public void pricedReplyKeepsQuotesAndFractions() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		Vehicle car = new Vehicle(ACCORD, false, null);
		// The fractional parameters 4000.75 and 600.5 must come back from storage unrounded, which
		// is checked to 1e-9.
		car.parseJSON(new JSONObject().put("status", "vehicle_priced").put("title", "2014 Honda Accord").put("vinny_price", 15400)
				.put("miles_parameter", 4000.75).put("condition_parameter", 600.5).put("geico_price", 86));
		Garage.getInstance().addVehicleToGarage(car);
		Vehicle stored = Garage.getInstance().readVehicle(ACCORD);
		assertEquals(UP_TO_DATE, stored.getStatus());
		assertEquals(4000.75, stored.getJSON(false).getDouble("miles_parameter"), 1e-9);
		assertEquals(600.5, stored.getJSON(false).getDouble("condition_parameter"), 1e-9);
		assertEquals(86, stored.getGeico());
		// A quote that is missing from the reply reads back as "N/A" rather than a number.
		assertEquals("N/A", stored.getAllStateString());
	}

	// Vehicle.getStatus: by the last lookup's age (none, within a day either way, older); error states are kept
	@Test
	public void statusFollowsLookupAge() throws Exception {
		long now = System.currentTimeMillis();
		// A last_lookup of 0 means the vehicle was never looked up, whatever status was stored.
		assertEquals(NOT_LOOKED_UP, stored("UP_TO_DATE", 0).getStatus());
		// A lookup 59 minutes short of a day old (now − DAY + 60 000) counts as up to date even
		// though OUT_OF_DATE was stored. A lookup one hour in the future (now + 3 600 000) also
		// counts, because it is within a day either way.
		assertEquals(UP_TO_DATE, stored("OUT_OF_DATE", now - DAY + 60_000).getStatus());
		assertEquals(UP_TO_DATE, stored("UP_TO_DATE", now + 3_600_000).getStatus());
		// One minute past a day old turns a stored UP_TO_DATE into OUT_OF_DATE.
		assertEquals(OUT_OF_DATE, stored("UP_TO_DATE", now - DAY - 60_000).getStatus());
		// Error states come back as stored, whatever the lookup time, even 0.
		assertEquals(INVALID_VIN, stored("INVALID_VIN", now).getStatus());
		assertEquals(AMBIGUOUS_VIN, stored("AMBIGUOUS_VIN", 0).getStatus());
	}

	/**
	 * Fixture for the status test: a vehicle for the fixed VIN parsed from a record with the given
	 * lookup_status and last_lookup, plus a placeholder title and empty specifications.
	 */
	private static Vehicle stored(String status, long lastLookup) throws JSONException {
		Vehicle v = new Vehicle(ACCORD, true, null);
		v.parseJSON(new JSONObject().put("lookup_status", status).put("last_lookup", lastLookup).put("title", "t")
				.put("specifications", new JSONObject()));
		return v;
	}

	/** One lookup through the scanner's manual entry. */
	private static void lookup(ScannerActivity scanner, String vin) {
		// Clicks the manual button, takes the started intent and answers it directly with
		// RESULT_OK and the VIN, skipping the keyboard; idling lets the lookup finish before the
		// next call.
		scanner.findViewById(R.id.scanner_manual).performClick();
		Intent open = shadowOf(scanner).getNextStartedActivityForResult().intent;
		shadowOf(scanner).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra(ManualEntryActivity.VIN_RESULT, vin));
		idle();
	}

	private static void playStore(boolean installed) {
		// Play Store presence is toggled by adding or removing its package in Robolectric's shadow
		// package manager.
		if (installed) shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage("com.android.vending");
		else shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.android.vending");
	}

	/** The review dialog shown after its 3 s delay, or null. */
	private static AlertDialog review() {
		// The prompt appears after a 3-second delay on the main looper, so the clock is moved
		// forward that far before looking.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only a showing dialog titled "Rate Vinny" counts, because getLatestAlertDialog may
		// return an older or already dismissed dialog.
		boolean shown = dialog != null && dialog.isShowing() && "Rate Vinny".equals(String.valueOf(shadowOf(dialog).getTitle()));
		return shown ? dialog : null;
	}

	private static void dayPassed() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("vinny_reviewer", 0);
		// Moves the saved review date back by one day and one millisecond, so the next check sees
		// more than a day gone without waiting; commit writes synchronously, so the next resume
		// reads the new value.
		prefs.edit().putLong("LastReviewDate", prefs.getLong("LastReviewDate", 0) - DAY - 1).commit();
	}

	/** Taps the keyboard's keys by label, each character of chars, or the one key "DEL". */
	private static void type(ManualEntryActivity entry, String chars) {
		KeyboardView board = (KeyboardView) entry.findViewById(R.id.keyboardView);
		// "DEL" is a single key label; any other string is split into single characters, and each
		// is matched against the key labels.
		for (String label : chars.equals("DEL") ? new String[] {chars} : chars.split("")) {
			for (Keyboard.Key key : board.getKeyboard().getKeys()) {
				// Keys are found by label, not by code, and a character that matches no key is
				// skipped without failing.
				if (label.equals(String.valueOf(key.label))) {
					long t = SystemClock.uptimeMillis();
					// The touch lands at the centre of the key so the keyboard view resolves the
					// right key; down and up 10 ms apart make a tap, and idle delivers it before
					// the next key.
					float x = key.x + key.width / 2f, y = key.y + key.height / 2f;
					board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
					board.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
					idle();
				}
			}
		}
	}
}
