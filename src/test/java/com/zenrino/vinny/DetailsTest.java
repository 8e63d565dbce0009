/*
 * Tests the vehicle detail screen through Robolectric. Most tests look a car up on the local
 * backend, open VehicleDetailActivity for its VIN, and check the views and what Garage has stored.
 * The helpers open sub-screens from the intents the buttons start, search view trees by text, and
 * register fake apps with the package manager so sharing finds real targets. A shadow class
 * replaces Geocoder's address lookup in one test.
 */
package com.zenrino.vinny;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenrino.vinny.model.Garage;
import com.zenrino.vinny.model.Preferences;
import com.zenrino.vinny.model.Vehicle;
import com.zenrino.vinny.views.InsuranceActivity;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DetailsTest extends AppTest {
	static final String VIN = "1HGCR2F30EA012345";

	static ActivityController<VehicleDetailActivity> details(String vin) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), VehicleDetailActivity.class).putExtra(VehicleDetailFragment.ARG_VIN, vin);
		// setup() runs the activity up to resumed, which adds the detail fragment; idle() then
		// runs the work it posted.
		ActivityController<VehicleDetailActivity> c = Robolectric.buildActivity(VehicleDetailActivity.class, i).setup();
		idle();
		return c;
	}

	static <T extends Activity> T open(Class<T> type, String vin, int button) {
		VehicleDetailActivity d = details(vin).get();
		// Each call builds a fresh detail screen, then clicks the button and builds the activity
		// that button tried to start.
		d.findViewById(button).performClick();
		Intent next = shadowOf(d).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		T screen = Robolectric.buildActivity(type, next).setup().get();
		// idleFor moves the looper clock forward 100 ms, so delayed posts also run, not only the
		// ones already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return screen;
	}

	static Vehicle stored() {
		return Garage.getInstance().readVehicle(VIN);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(EditText field, String s) {
		// Focus first and then clear it: the mileage field acts when it loses focus, whereas other
		// fields use the Done key.
		field.requestFocus();
		field.setText(s);
		field.clearFocus();
	}

	// The value header follows condition, mileage field and mileage bar; each change is stored.
	@Test
	public void valueHeaderFollowsConditionAndMileage() {
		lookup(VIN, null);
		VehicleDetailActivity a = details(VIN).get();
		// The starting header for this car, at the default 60,000 miles.
		assertEquals("$14,154", text(a, R.id.vehicle_detail_base_price));
		assertEquals("60,000", text(a, R.id.condition_distance));

		a.findViewById(R.id.condition_radio_excellent).performClick();
		// Excellent raises the value to $15,400 and is stored as condition 3.
		assertEquals("$15,400", text(a, R.id.vehicle_detail_base_price));
		assertEquals(3, stored().getCondition());

		type((EditText) a.findViewById(R.id.condition_distance), "42500");
		// A lower mileage of 42,500 raises the value further.
		assertEquals("$15,829", text(a, R.id.vehicle_detail_base_price));
		assertEquals(42500, stored().getMileage());

		SeekBar bar = (SeekBar) a.findViewById(R.id.milage_seekbar);
		bar.setProgress(100);
		// No real touch ever ends, so the test calls onStopTrackingTouch itself; progress 100 then
		// reads as 100,000 miles.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals("$15,001", text(a, R.id.vehicle_detail_base_price));
		assertEquals("100,000", text(a, R.id.condition_distance));
		assertEquals(100000, stored().getMileage());
	}

	// Asking price, notes and "my vehicle" are each stored when changed, and reach the backend.
	@Test
	public void askingPriceNotesAndMyVehicleAreStored() {
		lookup(VIN, null);
		VehicleDetailActivity a = details(VIN).get();
		EditText asking = (EditText) a.findViewById(R.id.vehicle_detail_asking_price);
		asking.setText("12500");
		// Done formats the field as money while the plain number is stored.
		asking.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("$12,500", asking.getText().toString());
		assertEquals(12500, stored().getAskingPrice());

		// The notes text is tapped first, and then the edit field gets the new text and Done.
		a.findViewById(R.id.vehicle_detail_notes_txt).performClick();
		EditText notes = (EditText) a.findViewById(R.id.vehicle_detail_notes_edit);
		notes.setText("New tyres");
		notes.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("New tyres", text(a, R.id.vehicle_detail_notes_txt));
		assertEquals("New tyres", stored().getNotes());

		a.findViewById(R.id.vehicle_detail_self_owned_toggle).performClick();
		// Marking the car as the user's own hides the asking price.
		assertEquals(View.GONE, a.findViewById(R.id.vehicle_details_asking_price_container).getVisibility());
		assertTrue(stored().isSelfOwned());
		// idle() lets the upload finish. The backend keeps cars by device identifier and then by
		// VIN.
		idle();
		assertEquals("New tyres", server.cars.get(Preferences.getInstance().getUniqueIdentifier()).get(VIN).optString("notes"));
	}

	// Rule: details opened for a VIN with no stored car leave the screen instead of drawing it.
	@Test
	public void unknownVinLeavesDetails() {
		// This VIN was never looked up, so no car is stored for it.
		assertTrue(details("1HGCR2F30EA099999").get().isFinishing());
	}

	// Rule: mileage above 150,000 is refused while typing (old text back, error shown); below 1,000 is raised to 1,000.
	@Test
	public void mileageOutOfRange() {
		lookup(VIN, null);
		VehicleDetailActivity a = details(VIN).get();
		EditText field = (EditText) a.findViewById(R.id.condition_distance);
		field.requestFocus();
		field.setText("200000");
		// The refused value restores the old text, unformatted while the field has focus, and
		// shows the error icon on the right.
		assertEquals("60000", field.getText().toString());
		assertNotNull(field.getCompoundDrawables()[2]);
		field.setText("500");
		// 500 is accepted while typing and clears the error; the 1,000 floor is applied only when
		// focus leaves.
		assertNull(field.getCompoundDrawables()[2]);
		field.clearFocus();
		assertEquals("1,000", field.getText().toString());
		assertEquals(1000, stored().getMileage());
	}

	private static Location place() {
		// A fixed GPS location; its coordinates come back in the maps URI.
		Location l = new Location("gps");
		l.setLatitude(40.7484);
		l.setLongitude(-73.9857);
		return l;
	}

	private static Intent tapMap(VehicleDetailActivity a) {
		a.findViewById(R.id.vehicle_detail_location_toggle).performClick();
		// Advancing the clock 200 ms lets delayed work, such as showing the map, run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(View.VISIBLE, a.findViewById(R.id.deatils_map_container).getVisibility());
		ViewGroup map = (ViewGroup) a.getSupportFragmentManager().findFragmentByTag("map").getView();
		// Taps the map fragment's last child, the one drawn on top, then confirms the dialog.
		map.getChildAt(map.getChildCount() - 1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return shadowOf(a).getNextStartedActivity();
	}

	// The scan location shows on a map when switched on; a tap opens it in the maps app. Without a location there is no switch.
	@Test
	public void scanLocationOpensInMaps() {
		lookup("JM1BL1SFXA1234567", null);
		// The second VIN is looked up with no location, so its switch stays hidden.
		assertEquals(View.INVISIBLE, details("JM1BL1SFXA1234567").get().findViewById(R.id.vehicle_detail_location_toggle).getVisibility());
		lookup(VIN, place());
		Intent maps = tapMap(details(VIN).get());
		assertTrue(stored().getShowLocation());
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		// With no geocoded address, the query uses the coordinates themselves.
		assertEquals("geo:40.7484,-73.9857?f=l&mrt=loc&q=40.7484,-73.9857", maps.getDataString());
	}

	@Implements(Geocoder.class)
	public static class OneLineGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(Locale.ENGLISH);
			a.setAddressLine(0, "350 5th Ave, New York");
			return List.of(a);
		}
	}

	// A geocoded one-line address goes into the maps query.
	@Test
	@Config(shadows = OneLineGeocoder.class)
	public void oneLineAddressInMapsQuery() {
		lookup(VIN, place());
		// The address line goes into the query wrapped in newlines.
		assertTrue(tapMap(details(VIN).get()).getDataString().contains("q=\n350 5th Ave, New York\n"));
	}

	// E-mail, SMS and tweet carry the car's link and value.
	@Test
	public void shareByEmailSmsAndTwitter() {
		Vehicle v = lookup(VIN, null);
		VehicleDetailActivity a = details(VIN).get();
		a.findViewById(R.id.vehicle_detail_share_email).performClick();
		// The e-mail intent is wrapped in a chooser, and the message carries the car's link and
		// the $14,154 value.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("I looked up this vehicle with Vinny: " + v.getLink() + "\nEstimated value: $14,154", mail.getStringExtra(Intent.EXTRA_TEXT));
		a.findViewById(R.id.vehicle_detail_share_sms).performClick();
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("Vehicle on Vinny: " + v.getLink() + " Value: $14,154", sms.getStringExtra("sms_body"));
		a.findViewById(R.id.vehicle_detail_share_twitter).performClick();
		// With no Twitter client installed, the tweet is also wrapped in a chooser.
		Intent tweet = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("2014 Honda Accord is worth $14,154 on Vinny " + v.getLink(), tweet.getStringExtra(Intent.EXTRA_TEXT));
	}

	static View withText(View v, String text) {
		// A depth-first search that returns the first TextView, buttons included, whose text
		// matches exactly, or null if none does.
		if(v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		for(int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if(found != null)
				return found;
		}
		return null;
	}

	// Facebook logs in, asks to publish, shows the feed dialog; Share posts and says so.
	@Test
	public void shareOnFacebook() {
		lookup(VIN, null);
		VehicleDetailActivity a = details(VIN).get();
		a.findViewById(R.id.vehicle_detail_share_facebook).performClick();
		// idle() lets the login and publish steps finish so the feed dialog appears.
		idle();
		View feed = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertNotNull(withText(feed, "Check out this 2014 Honda Accord on Vinny"));
		// Share is found by its label in the latest dialog's view tree.
		withText(feed, "Share").performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Posted story, id: "));
		// A successful share leaves a Facebook token in Preferences.
		assertNotNull(Preferences.getInstance().getFacebookToken());
	}

	private static void install(String pkg, String cls, IntentFilter filter) throws Exception {
		// Registers a fake activity and the intent filter it answers with the shadow package
		// manager, so intent resolution finds it.
		ComponentName c = new ComponentName(pkg, cls);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, filter);
	}

	// Rule: a tweet goes straight to an installed Twitter client; other share apps only get the chooser.
	@Test
	public void twitterClientChoice() throws Exception {
		lookup(VIN, null);
		VehicleDetailActivity a = details(VIN).get();
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("text/plain");
		// Only a general share app is installed at first, so the tweet goes through the chooser.
		install("com.example.notes", "com.example.notes.ShareActivity", send);
		a.findViewById(R.id.vehicle_detail_share_twitter).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
		// Once the Twitter package is installed, the intent names its component directly.
		install("com.twitter.android", "com.twitter.android.PostActivity", send);
		a.findViewById(R.id.vehicle_detail_share_twitter).performClick();
		Intent tweet = shadowOf(a).getNextStartedActivity();
		assertEquals(new ComponentName("com.twitter.android", "com.twitter.android.PostActivity"), tweet.getComponent());
		assertEquals("text/plain", tweet.getType());
	}

	// Rule: the e-mail chooser targets each installed mail app with the message.
	@Test
	public void emailChooserOffersMailApps() throws Exception {
		lookup(VIN, null);
		VehicleDetailActivity a = details(VIN).get();
		IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
		mailto.addDataScheme("mailto");
		install("com.example.mail", "com.example.mail.Compose", mailto);
		install("com.example.post", "com.example.post.Write", mailto);
		a.findViewById(R.id.vehicle_detail_share_email).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser puts one app's intent in EXTRA_INTENT and the rest in EXTRA_INITIAL_INTENTS,
		// so two apps give one initial intent. Which app comes first is not fixed, hence the set
		// comparison.
		Intent second = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
		assertEquals(Set.of("com.example.mail", "com.example.post"), Set.of(first.getPackage(), second.getPackage()));
		assertTrue(second.getStringExtra(Intent.EXTRA_TEXT).contains("Estimated value: $14,154"));
	}

	// Rule: a car without a price shows the no-price header and no book values; missing quotes show N/A.
	@Test
	public void carWithoutPrice() {
		// This VIN's car on the backend has no price.
		lookup("2T1BURHE9FC123456", null);
		VehicleDetailActivity a = details("2T1BURHE9FC123456").get();
		assertEquals(a.getString(R.string.no_price_top), text(a, R.id.vehicle_detail_base_price));
		assertEquals(View.GONE, a.findViewById(R.id.vehicle_detail_book_value).getVisibility());
		// The insurance screen opens from a new detail screen for the same car.
		InsuranceActivity i = open(InsuranceActivity.class, "2T1BURHE9FC123456", R.id.vehicle_detail_insurance);
		assertEquals("N/A", ((TextView) i.findViewById(R.id.insurance_geico)).getText().toString());
	}
}
