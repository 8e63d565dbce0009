/*
 * Covers start-up and the garage list. The application's onCreate and the splash screen sync this
 * install with the server maps, and a login link decides whether the list shows its link page. The
 * list's tap and swipe gestures are checked on both phone and tablet layouts. Lower-level tests
 * check that Garage keys vehicles by VIN and that DBHandler can reset image links. install() gives
 * the key for every server map the assertions read, and queuedVins reads the deletion queue that
 * removals write to.
 */
package com.zenrino.vinny;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrino.vinny.core.CoreApp;
import com.zenrino.vinny.model.DBHandler;
import com.zenrino.vinny.model.Garage;
import com.zenrino.vinny.model.Preferences;
import com.zenrino.vinny.model.Vehicle;
import com.zenrino.vinny.services.ServiceCalls;
import com.zenrino.vinny.views.CalculatorFragment;
import com.zenrino.vinny.views.PaymentCalendarFragment;
import com.zenrino.vinny.views.SplashActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class GarageTest extends AppTest {
	private static final String HONDA = "1HGCR2F30EA012345", MAZDA = "JM1BL1SFXA1234567";
	/**
	 * Name of the shared preferences file that holds queued deletions; its "VINS" entry stays null
	 * until a removal writes to it.
	 */
	private static final String DELETE_QUEUE = "PREF_DELETE_MANAGER";

	/**
	 * The install's unique identifier, the key under which the server maps hold this device's
	 * data.
	 */
	static String install() {
		return Preferences.getInstance().getUniqueIdentifier();
	}

	/**
	 * Simulates a horizontal gesture on a list row: down at x 10, then a move and an up at toX. A
	 * toX of 10 means no movement and acts as a tap; 400 is a long swipe that removes the row.
	 */
	private static void drag(View row, float toX) {
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, 12, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 12, 0));
		idle();
	}

	private static String queuedVins() {
		// Returns null when nothing was ever queued and "" when the queue was written and is now
		// empty, a difference the tests rely on.
		return RuntimeEnvironment.getApplication().getSharedPreferences(DELETE_QUEUE, 0).getString("VINS", null);
	}

	@Test // CoreApp reports the device and checks the account; Splash syncs, then opens the list with the link page
	public void startSyncsAndOpensGarageWithLinkPage() {
		// Seeds a link entry for this install, then runs onCreate again so the start-up device
		// report and account check happen in the test.
		server.links.put(install(), 7);
		RuntimeEnvironment.getApplication().onCreate();
		idle();
		assertTrue(Preferences.getInstance().getHasCheckedAccount());
		assertEquals("android", server.devices.get(install()).get("client_type"));

		// A vehicle looked up with a null second argument and added directly is saved locally but
		// not sent, so the server holds no cars for this install until the splash screen syncs.
		Vehicle unsent = ServiceCalls.lookupVehicleWithVin(HONDA, null);
		idle();
		Garage.getInstance().addVehicleToGarage(unsent);
		assertNull(server.cars.get(install()));

		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("vinny://login?login_type=email&email=ann@example.com"));
		// An e-mail login link: the splash screen syncs first (cars, the reset flag, image
		// migration) and does not start anything yet.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
		idle();
		assertTrue(server.cars.get(install()).containsKey(HONDA));
		assertTrue(server.flags.get(install()).contains(Preferences.KEYS.ALREADY_RESET_VEHICLES.getValue()));
		assertTrue(Preferences.getInstance().getTriggeredImageMigration());
		assertNull(shadowOf(splash).getNextStartedActivity());

		// The garage opens only after 500 ms of main-looper time, carrying the link's e-mail as
		// LINK_EMAIL, and the splash screen finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(VehicleListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("ann@example.com", next.getStringExtra(VehicleListActivity.LINK_EMAIL));
		assertTrue(splash.isFinishing());

		Robolectric.buildActivity(VehicleListActivity.class, next).setup();
		Dialog page = ShadowDialog.getLatestDialog();
		assertTrue(page.isShowing());
		assertEquals("ann@example.com", ((TextView) page.findViewById(R.id.link_email)).getText().toString());
	}

	@Test // A login link of another type carries no e-mail, so no link page
	public void nonEmailLoginLinkOpensGarageWithoutLinkPage() {
		// The same link with a different login_type: the e-mail parameter is ignored, so the next
		// intent has no LINK_EMAIL and the garage shows no dialog.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("vinny://login?login_type=facebook&email=ann@example.com"));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertFalse(next.hasExtra(VehicleListActivity.LINK_EMAIL));
		Robolectric.buildActivity(VehicleListActivity.class, next).setup();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test // Self-owned car first, tap opens details, swipe removes car, images and server copy
	public void garageListOpensDetailsAndSwipeRemoves() {
		lookup(HONDA, null);
		lookup(MAZDA, null);
		Iterator<Vehicle> cars = Garage.getInstance().getVehicles().values().iterator();
		// The vehicles are taken in the garage map's iteration order; the second is marked
		// self-owned and committed, so the list must put it first regardless of that order.
		Vehicle other = cars.next(), own = cars.next();
		own.setSelfOwned(true);
		own.commit();
		other.addImage("/photos/car.jpg");
		// The photo ids are kept so that removal of the images can be checked after the swipe.
		List<Long> photos = other.getPhotoIds();
		idle();

		VehicleListActivity act = Robolectric.buildActivity(VehicleListActivity.class).setup().get();
		ListView list = (ListView) act.findViewById(R.id.garage_list);
		assertEquals(2, list.getCount());
		assertSame(own, list.getItemAtPosition(0));
		assertEquals("VIN: " + own.getVin(), ((TextView) list.getChildAt(0).findViewById(R.id.garage_list_vin)).getText().toString());

		// A drag with no movement acts as a tap; on a phone it starts the detail activity for that
		// row's VIN.
		drag(list.getChildAt(0), 10);
		Intent details = shadowOf(act).getNextStartedActivity();
		assertEquals(VehicleDetailActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(own.getVin(), details.getStringExtra(VehicleDetailFragment.ARG_VIN));

		// A 400-pixel swipe removes the other car: the delete queue ends empty rather than null,
		// so a deletion was queued and then cleared. The garage and the list drop the car, its
		// images are gone, and only the self-owned car remains on the server.
		drag(list.getChildAt(1), 400);
		assertEquals("", queuedVins());
		assertNull(Garage.getInstance().readVehicle(other.getVin()));
		assertEquals(1, list.getCount());
		assertTrue(CoreApp.getDatabaseHandler().imageRead(photos).isEmpty());
		assertEquals(Collections.singleton(own.getVin()), server.cars.get(install()).keySet());
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	@Test // Tablet shows details beside the list, sub-screen beside them, schedule as dialog; removal clears the pane
	@Config(qualifiers = "large-land")
	public void tabletShowsDetailsSubScreenAndScheduleBesideList() {
		lookup(HONDA, null);
		VehicleListActivity act = Robolectric.buildActivity(VehicleListActivity.class).setup().get();
		ListView list = (ListView) act.findViewById(R.id.garage_list);
		View shadow = act.findViewById(R.id.vehicle_details_shadow);
		// The divider shadow beside the list stays invisible until a detail pane is shown.
		assertEquals(View.INVISIBLE, shadow.getVisibility());

		drag(list.getChildAt(0), 10);
		assertNull(shadowOf(act).getNextStartedActivity());
		Fragment details = act.getSupportFragmentManager().findFragmentById(R.id.vehicle_detail_container);
		assertTrue(details instanceof VehicleDetailFragment);
		assertEquals(HONDA, ((TextView) details.getView().findViewById(R.id.vehicle_detail_vin)).getText().toString());
		assertEquals(View.VISIBLE, shadow.getVisibility());

		// The loan calculator opens in the sub-container beside the details, and its payment
		// calendar opens as a dialog fragment tagged "payment_calendar", never as an activity.
		details.getView().findViewById(R.id.vehicle_detail_loan_calc).performClick();
		idle();
		Fragment sub = act.getSupportFragmentManager().findFragmentById(R.id.vehicle_detail_sub_container);
		assertTrue(sub instanceof CalculatorFragment);
		sub.getView().findViewById(R.id.payment_calendar).performClick();
		idle();
		PaymentCalendarFragment schedule = (PaymentCalendarFragment) act.getSupportFragmentManager().findFragmentByTag("payment_calendar");
		assertTrue(schedule.getDialog().isShowing());
		assertNull(shadowOf(act).getNextStartedActivity());
		schedule.dismiss();

		// Removing the car that is shown clears both panes and hides the shadow again.
		drag(list.getChildAt(0), 400);
		assertNull(act.getSupportFragmentManager().findFragmentById(R.id.vehicle_detail_container));
		assertNull(act.getSupportFragmentManager().findFragmentById(R.id.vehicle_detail_sub_container));
		assertEquals(View.INVISIBLE, shadow.getVisibility());
	}

	@Test // rule: Garage adds and replaces by VIN (stored too); removing a VIN it lacks queues no deletion
	public void garageReplacesByVin() {
		lookup(HONDA, null);
		Garage garage = Garage.getInstance();
		assertTrue(server.cars.get(install()).containsKey(HONDA));
		Vehicle again = new Vehicle(HONDA, true, null);
		again.setStyle("LX 4dr Sedan");
		// A second vehicle with the same VIN replaces the first both in memory and in storage, so
		// the count stays at 1.
		garage.addVehicleToGarage(again);
		assertEquals(1, garage.getVehicleCount());
		assertSame(again, garage.getVehicle(HONDA));
		assertEquals("LX 4dr Sedan", garage.readVehicle(HONDA).getStyle());

		// Removing a VIN that is not in the garage never writes the delete queue, so it stays
		// null.
		garage.removeVehicleFromGarage(MAZDA);
		assertNull(queuedVins());
	}

	@Test // rule: DBHandler's link reset clears the uploaded images' links, so they are sent again
	public void imageLinksReset() {
		DBHandler db = CoreApp.getDatabaseHandler();
		long b = db.imageCreate("/photos/b.jpg");
		// A link path marks the image as uploaded; resetting all links must return true and leave
		// the path null.
		db.imageUpdateLink(b, "iid/vin/1.jpg");
		assertTrue(db.imageUpdateResetAllLinks());
		assertNull(db.imageRead(Arrays.asList(b)).get(0).getLinkPath());
	}
}
