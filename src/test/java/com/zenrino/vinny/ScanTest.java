/*
 * Feeds synthetic camera frames to the scanner to check how scans are handled. A Code 39 barcode
 * is drawn into a blank preview buffer and handed to the camera's preview callback; the outcome is
 * read from the activity's result, the alerts, the garage and the server maps. Tests cover a good
 * scan with a location, the style choice for an ambiguous VIN, rejected codes, the offline
 * overlay, the leading "I" rule, which location fix is saved, and losing the camera on resume.
 * scanner() first emits the preview surface change, and scan() then reaches the camera through the
 * private mCamera field.
 */
package com.zenrino.vinny;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code39Writer;
import com.zenrino.vinny.model.Garage;
import com.zenrino.vinny.model.Preferences;
import com.zenrino.vinny.model.Vehicle;
import com.zenrino.vinny.views.MultipleMatches;
import com.zenrino.vinny.views.ScannerActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanTest extends AppTest {
	private static final String ACCORD = "1HGCR2F30EA012345";

	// Garage scan button, an "I"+VIN Code 39 frame, lookup, car saved with the scan location, details open
	@Test
	public void scannedVinIsSavedWithLocationAndOpensDetails() throws Exception {
		// A GPS fix with 20 m accuracy is set before the garage starts, so the scan is saved at
		// 47.6, -122.3.
		fix("gps", 47.6, -122.3, 20);
		VehicleListActivity garage = Robolectric.buildActivity(VehicleListActivity.class).setup().get();
		garage.findViewById(R.id.garage_scan).performClick();
		IntentForResult open = shadowOf(garage).getNextStartedActivityForResult();
		ScannerActivity scanner = scanner(open.intent);
		// The code starts with "I" and has 18 characters, so the scanner drops the "I" and looks
		// up the 17-character VIN.
		scan(scanner, "I" + ACCORD);

		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		Intent result = shadowOf(scanner).getResultIntent();
		assertEquals(ACCORD, result.getStringExtra(ScannerActivity.INTENT_SCAN_RESULT));
		Vehicle car = Garage.getInstance().readVehicle(ACCORD);
		assertEquals("2014 Honda Accord", car.getTitle());
		assertEquals(47.6, car.getLocation().getLatitude(), 1e-9);
		String install = Preferences.getInstance().getUniqueIdentifier();
		// The server keeps the location as "lat,lng" text, and the stored car record carries the
		// longitude as well.
		assertEquals("47.6,-122.3", server.locations.get(install).get(ACCORD));
		assertEquals(-122.3, server.cars.get(install).get(ACCORD).getDouble("longitude"), 1e-9);

		// Passing the scanner's result back to the garage refreshes the list and starts details
		// for the scanned VIN.
		shadowOf(garage).receiveResult(open.intent, Activity.RESULT_OK, result);
		assertEquals(1, ((ListView) garage.findViewById(R.id.garage_list)).getCount());
		Intent details = shadowOf(garage).getNextStartedActivity();
		assertEquals(VehicleDetailActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(ACCORD, details.getStringExtra(VehicleDetailFragment.ARG_VIN));
	}

	// An ambiguous VIN opens the style choice; the picked style is saved
	@Test
	public void ambiguousVinIsSavedWithPickedStyle() {
		ScannerActivity scanner = scanner(null);
		// This VIN matches several styles, so instead of finishing, the scanner starts
		// MultipleMatches for a result.
		scan(scanner, "1FTFW1ET7DFA54321");
		IntentForResult pick = shadowOf(scanner).getNextStartedActivityForResult();
		assertEquals(MultipleMatches.class.getName(), pick.intent.getComponent().getClassName());

		MultipleMatches matches = Robolectric.buildActivity(MultipleMatches.class, pick.intent).setup().get();
		assertEquals("2013 Ford F-150", ((TextView) matches.findViewById(R.id.multiple_options_title)).getText().toString());
		ListView list = (ListView) matches.findViewById(R.id.multiple_options_list);
		// Three styles are listed under the model title, and clicking position 1 returns that
		// style.
		assertEquals(3, list.getCount());
		assertEquals("Lariat 4dr SuperCrew 4WD 5.5 ft. SB", list.getItemAtPosition(1));
		list.performItemClick(null, 1, 1);

		// The choice is passed back by hand; the scanner then finishes with the VIN, and the car
		// is saved as up to date with the picked style.
		shadowOf(scanner).receiveResult(pick.intent, shadowOf(matches).getResultCode(), shadowOf(matches).getResultIntent());
		assertEquals("1FTFW1ET7DFA54321", shadowOf(scanner).getResultIntent().getStringExtra(ScannerActivity.INTENT_SCAN_RESULT));
		Vehicle car = Garage.getInstance().readVehicle("1FTFW1ET7DFA54321");
		assertEquals("Lariat 4dr SuperCrew 4WD 5.5 ft. SB", car.getStyle());
		assertEquals(Vehicle.VEHICLE_LOOKUP.UP_TO_DATE, car.getStatus());
	}

	// Invalid and unknown VINs and a short code alert, nothing is saved, and scanning goes on
	@Test
	public void badScansAlertAndScanningGoesOn() {
		ScannerActivity scanner = scanner(null);
		// This VIN differs from the good one only in its ninth character, the VIN check digit, and
		// is reported as invalid.
		scan(scanner, "1HGCR2F31EA012345");
		assertEquals(scanner.getString(R.string.invalid_vin_msg, "1HGCR2F31EA012345"), alert());
		// A well-formed VIN the lookup has no information on gets the no-information message
		// instead.
		scan(scanner, "3VWDP7AJ8DM987654");
		assertEquals(scanner.getString(R.string.no_info_vin_msg, "3VWDP7AJ8DM987654"), alert());
		// A 4-character code also gets the no-information message, not the invalid one.
		scan(scanner, "AB12");
		assertEquals(scanner.getString(R.string.no_info_vin_msg, "AB12"), alert());
		// Each alert was closed with its neutral button and the scanner kept running; none of the
		// three codes saved a car.
		assertFalse(scanner.isFinishing());
		assertEquals(0, Garage.getInstance().getVehicleCount());

		// A good VIN after the failures still finishes the scanner, so the alerts did not stop
		// scanning.
		scan(scanner, ACCORD);
		assertTrue(scanner.isFinishing());
		assertEquals(ACCORD, shadowOf(scanner).getResultIntent().getStringExtra(ScannerActivity.INTENT_SCAN_RESULT));
	}

	// Offline the scanner shows its overlay, disables manual entry and ignores frames; a connecting network ends it
	@Test
	public void offlineOverlayUntilNetworkReturns() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means the scanner starts offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		ScannerActivity scanner = scanner(null);
		View overlay = scanner.findViewById(R.id.scanner_no_connection);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertFalse(scanner.findViewById(R.id.scanner_manual).isEnabled());
		// A frame that arrives while offline is ignored: the scanner does not finish and shows no
		// alert.
		scan(scanner, ACCORD);
		assertFalse(scanner.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A network that is still connecting already counts as connectivity returning; the
		// broadcast makes the scanner check again.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
		scanner.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		assertTrue(scanner.findViewById(R.id.scanner_manual).isEnabled());
		scan(scanner, ACCORD);
		assertTrue(scanner.isFinishing());
	}

	// Scanner rule (scrubVin): only an 18-character code starting with "I" loses its first character
	@Test
	public void onlyLeadingIOf18CharactersIsDropped() {
		ScannerActivity scanner = scanner(null);
		// Eighteen characters starting with "A": nothing is dropped, so the whole code is invalid.
		scan(scanner, "A" + ACCORD);
		assertEquals(scanner.getString(R.string.invalid_vin_msg, "A" + ACCORD), alert());
		// Starts with "I" but has only 17 characters, so it is kept whole and is invalid as a VIN.
		scan(scanner, "I" + ACCORD.substring(1));
		assertEquals(scanner.getString(R.string.invalid_vin_msg, "I" + ACCORD.substring(1)), alert());
		assertEquals(0, Garage.getInstance().getVehicleCount());
	}

	// Scanner rule (location): the most accurate last known fix is kept, and a later update replaces it
	@Test
	public void mostAccurateFixThenLatestUpdateIsSaved() {
		// Two last-known fixes, gps at 50 m and passive at 5 m; the smaller accuracy value wins,
		// so 20,20 is saved.
		fix("gps", 10, 10, 50);
		fix("passive", 20, 20, 5);
		String install = Preferences.getInstance().getUniqueIdentifier();
		scan(scanner(null), ACCORD);
		assertEquals("20.0,20.0", server.locations.get(install).get(ACCORD));

		ScannerActivity again = scanner(null);
		Location update = new Location("gps");
		update.setLatitude(30);
		update.setLongitude(30);
		update.setAccuracy(500);
		// A fresh update replaces the remembered fix even though its 500 m accuracy is worse than
		// both last-known fixes.
		shadowOf(locations()).simulateLocation(update);
		idle();
		scan(again, ACCORD);
		assertTrue(again.isFinishing());
		assertEquals("30.0,30.0", server.locations.get(install).get(ACCORD));
		assertEquals(30, Garage.getInstance().readVehicle(ACCORD).getLocation().getLatitude(), 1e-9);
	}

	/** A camera that another app holds while busy is set. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		static boolean busy;

		@Implementation
		protected static Camera open() {
			if (busy) throw new RuntimeException("Fail to connect to camera service");
			return ShadowCamera.open();
		}
	}

	// Scanner rule: back from a pause with the camera held elsewhere, the focus step still pending finds no camera to focus
	@Test
	@Config(shadows = BusyCamera.class)
	public void resumeWithoutCameraStopsFocusing() throws Exception {
		// A successful autofocus callback leaves the next focus step pending, and the pause and
		// resume happen before that step runs.
		ActivityController<ScannerActivity> c = Robolectric.buildActivity(ScannerActivity.class).setup();
		FrameLayout preview = (FrameLayout) c.get().findViewById(R.id.cameraPreview);
		shadowOf((SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
		Field f = ScannerActivity.class.getDeclaredField("mCamera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(c.get());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// While busy, reopening the camera on resume throws, and 5 s of looper time let the
		// pending focus step run with no camera.
		BusyCamera.busy = true;
		try {
			c.pause().resume();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		} finally {
			// Cleared in finally, so a failure here cannot leave later tests with a camera that
			// never opens.
			BusyCamera.busy = false;
		}
		// The scanner ends with mCamera null instead of crashing.
		assertNull(f.get(c.get()));
	}

	private static LocationManager locations() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Registers a last-known fix for one provider in the shadow location manager.
	 */
	private static void fix(String provider, double lat, double lng, float accuracy) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		shadowOf(locations()).setLastKnownLocation(provider, l);
	}

	/** The scanner started as Android would, with its preview surface created. */
	private static ScannerActivity scanner(Intent intent) {
		// setup() takes the activity to resumed, and the surface change at 640×480 then completes
		// the preview surface as Android would.
		ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();
		FrameLayout preview = (FrameLayout) scanner.findViewById(R.id.cameraPreview);
		shadowOf((SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
		return scanner;
	}

	/** Feeds one camera frame showing the Code 39 text in the scan band. */
	private static void scan(ScannerActivity scanner, String code) {
		// A YUV 4:2:0 frame of 640×480 takes 640 × 480 × 3 / 2 = 460 800 bytes: a full luminance
		// plane followed by half as much chroma.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// The frame is all white, so only the drawn bars are dark.
		Arrays.fill(frame, (byte) 255);
		// A one-row Code 39 pattern 600 modules wide, with one luminance byte per module.
		BitMatrix bars = new Code39Writer().encode(code, BarcodeFormat.CODE_39, 600, 1);
		// The bars are copied into rows 200 to 279, 20 pixels from the left edge, and clipped at
		// 620 columns so they stay inside a 640-wide row; only the luminance plane is touched.
		for (int y = 200; y < 280; y++)
			for (int x = 0; x < bars.getWidth() && x < 620; x++)
				if (bars.get(x, 0)) frame[y * 640 + 20 + x] = 0;
		try {
			Field f = ScannerActivity.class.getDeclaredField("mCamera");
			f.setAccessible(true);
			// mCamera is private, so it is read by reflection, and the frame goes in through the
			// shadow camera's preview callback.
			shadowOf((Camera) f.get(scanner)).invokePreviewCallback(frame);
		} catch (ReflectiveOperationException e) {
			// A reflection failure becomes a test failure instead of a checked exception.
			throw new AssertionError(e);
		}
		idle();
	}

	private static String alert() {
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fails if no alert is showing; the neutral button dismisses it before the next scan, and
		// its message is returned for comparison.
		assertTrue(dialog.isShowing());
		dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
		return shadowOf(dialog).getMessage().toString();
	}
}
