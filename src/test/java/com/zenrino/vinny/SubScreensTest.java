/*
 * Exercises the screens reached from a car's details: photos, specifications, history, book values
 * and insurance, plus the help screen reached from the scanner. Each test first stores a car with
 * lookup, then opens a screen either through open with the details button id or by building the
 * activity directly with an arg_vin extra. It checks both the views and what was stored on the
 * car. Background work is driven by idle, or held by overriding the AsyncTask executor so it can
 * run after the screen was recreated or destroyed.
 */
package com.zenrino.vinny;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.zenrino.vinny.consts.REQUEST_CODES;
import com.zenrino.vinny.core.CoreApp;
import com.zenrino.vinny.model.Garage;
import com.zenrino.vinny.model.Vehicle;
import com.zenrino.vinny.views.BooksActivity;
import com.zenrino.vinny.views.HelpMeActivity;
import com.zenrino.vinny.views.HistoryActivity;
import com.zenrino.vinny.views.InsuranceActivity;
import com.zenrino.vinny.views.PhotosActivity;
import com.zenrino.vinny.views.PhotosFragment;
import com.zenrino.vinny.views.ScannerActivity;
import com.zenrino.vinny.views.SpecificationsActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static com.zenrino.vinny.DetailsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * lookup, open, idle, picture, stored, text, withText and VIN come from AppTest or the static
 * import of DetailsTest.
 */
public class SubScreensTest extends AppTest {

	/**
	 * Shared path for adding one gallery photo. It accepts the dialog shown on opening, checks
	 * that the started intent wraps ACTION_GET_CONTENT, writes an image into the cache directory
	 * and returns its file URI as the picker's result. It returns the open activity so callers can
	 * inspect or finish it.
	 */
	private static PhotosActivity addPhoto() throws Exception {
		PhotosActivity p = open(PhotosActivity.class, VIN, R.id.vehicle_details_vehicle_image);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent pick = shadowOf(p).getNextStartedActivity();
		// The chooser carries the real pick request in EXTRA_INTENT, so the action is read from
		// there rather than from pick.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		File image = new File(p.getCacheDir(), "car.png");
		picture(image);
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		// Lets the image copy finish before callers read stored().
		idle();
		return p;
	}

	// An existing image shows in the pager and as thumbnail on details and the garage row; delete removes it.
	@Test
	public void photoAddedShownAndDeleted() throws Exception {
		lookup(VIN, null);
		PhotosActivity p = addPhoto();
		ViewPager pager = (ViewPager) p.findViewById(R.id.photo_pager);
		assertEquals(1, pager.getAdapter().getCount());
		// Keeps the file path behind the stored photo id so the test can later check that delete
		// removes the file.
		String file = CoreApp.getDatabaseHandler().imageReadPath(stored().getPhotoIds().get(0));
		assertTrue(new File(file).exists());

		ImageView thumb = (ImageView) details(VIN).get().findViewById(R.id.vehicle_details_vehicle_image);
		assertNotNull(((BitmapDrawable) thumb.getDrawable()).getBitmap());
		// Row 0 is the only car in this garage, so its icon visibility reflects the added photo.
		VehicleListActivity garage = Robolectric.buildActivity(VehicleListActivity.class).setup().get();
		ListView list = (ListView) garage.findViewById(R.id.garage_list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.garage_list_icon).getVisibility());

		// Delete takes effect at once: the pager, the stored ids and the file are checked without
		// an idle.
		p.findViewById(R.id.photo_delete_btn).performClick();
		assertEquals(0, pager.getAdapter().getCount());
		assertTrue(stored().getPhotoIds().isEmpty());
		assertFalse(new File(file).exists());
	}

	// A picked image that the media store has no row for gives the save error
	@Test
	public void pickedImageWithoutMediaRowGivesSaveError() {
		lookup(VIN, null);
		PhotosActivity p = open(PhotosActivity.class, VIN, R.id.vehicle_details_vehicle_image);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent pick = shadowOf(p).getNextStartedActivity();
		// An id under the external images URI that nothing was inserted for, so resolving it finds
		// no row.
		Uri gone = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "999");
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(gone));
		idle();
		assertEquals("Unable to save image", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(stored().getPhotoIds().isEmpty());
	}

	/**
	 * Builds the photos screen straight from an arg_vin intent, skipping details, and returns the
	 * controller so tests can drive its lifecycle.
	 */
	private static ActivityController<PhotosActivity> photos() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PhotosActivity.class).putExtra("arg_vin", VIN);
		return Robolectric.buildActivity(PhotosActivity.class, i).setup();
	}

	// A photo taken while the app's process was ended is still added when the camera returns
	@Test
	public void cameraPhotoKeptWhenProcessRestarts() throws Exception {
		lookup(VIN, null);
		ActivityController<PhotosActivity> c = photos();
		File shot = new File(c.get().getCacheDir(), "active_capture.jpg");
		picture(shot);
		// _imgFile is static, since it is set on a null target, so reflection can plant the path a
		// started camera capture would write to.
		Field capture = PhotosFragment.class.getDeclaredField("_imgFile");
		capture.setAccessible(true);
		capture.set(null, shot); // the camera was started with this output file
		Bundle state = new Bundle();
		// Saving state before destroy puts the capture path in the bundle. reset then clears the
		// static, as a new process would, so only the bundle can restore it.
		c.pause().saveInstanceState(state).stop().destroy();
		reset(PhotosFragment.class, "_imgFile");
		PhotosActivity again = Robolectric.buildActivity(PhotosActivity.class, c.get().getIntent()).setup(state).get();
		// The result carries only the request code and no data intent, so the fragment must rely
		// on the restored path to find the shot.
		again.getSupportFragmentManager().findFragmentById(R.id.photos_container).onActivityResult(REQUEST_CODES.PHOTO_REQUEST, Activity.RESULT_OK, null);
		idle();
		assertEquals(1, stored().getPhotoIds().size());
	}

	// An image copy that ends after the screen was recreated keeps the image, without a dialog on the old screen
	@Test
	public void photoCopyEndingAfterRecreateIsKept() throws Exception {
		lookup(VIN, null);
		ActivityController<PhotosActivity> c = photos();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent pick = shadowOf(c.get()).getNextStartedActivity();
		File image = new File(c.get().getCacheDir(), "car.png");
		picture(image);
		List<Runnable> copies = new ArrayList<>();
		// Copy tasks are collected instead of run, so a copy can finish only after recreate has
		// replaced the activity.
		ShadowPausedAsyncTask.overrideExecutor(copies::add);
		shadowOf(c.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		c.recreate();
		// The held copies now deliver to a screen that no longer exists, and the stored count
		// shows the image was still saved.
		copies.forEach(Runnable::run);
		idle();
		assertEquals(1, stored().getPhotoIds().size());
	}

	// A photo whose file is gone is left out of the pager.
	@Test
	public void photoFileGoneIsSkipped() throws Exception {
		lookup(VIN, null);
		addPhoto().finish();
		// The only stored photo now has an id but no file, and the reopened pager must drop it.
		assertTrue(new File(CoreApp.getDatabaseHandler().imageReadPath(stored().getPhotoIds().get(0))).delete());
		PhotosActivity p = open(PhotosActivity.class, VIN, R.id.vehicle_details_vehicle_image);
		assertEquals(0, ((ViewPager) p.findViewById(R.id.photo_pager)).getAdapter().getCount());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	// Missing specifications are fetched; mechanical, interior and exterior pages show them.
	@Test
	public void specificationsFetchedAndPaged() {
		Vehicle v = lookup(VIN, null);
		// Clearing the stored JSON and committing forces the screen to fetch specifications
		// instead of using cached ones.
		v.setSpecificationsJSON(null);
		v.commit();
		SpecificationsActivity s = open(SpecificationsActivity.class, VIN, R.id.vehicle_detail_specifications);
		ViewPager pager = (ViewPager) s.findViewById(R.id.specs_pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertNotNull(withText(pager, "Engine: "));
		s.findViewById(R.id.specs_btn_exterior).performClick();
		// Changing pages involves delayed work on the main looper, so the clock is advanced before
		// the page index and toggle are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Exterior is the third page, at index 2.
		assertEquals(2, pager.getCurrentItem());
		assertTrue(((ToggleButton) s.findViewById(R.id.specs_btn_exterior)).isChecked());
		assertNotNull(withText(pager, "Curb weight: "));
	}

	// Specifications that arrive after the screen has closed are kept for the next visit.
	@Test
	public void specificationsArrivingAfterCloseAreKept() {
		Vehicle v = lookup(VIN, null);
		v.setSpecificationsJSON(null);
		v.commit();
		List<Runnable> fetches = new ArrayList<>();
		// Fetch tasks are held so the activity is fully destroyed before any of them runs.
		ShadowPausedAsyncTask.overrideExecutor(fetches::add);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SpecificationsActivity.class).putExtra("arg_vin", VIN);
		Robolectric.buildActivity(SpecificationsActivity.class, i).setup().pause().stop().destroy();
		fetches.forEach(Runnable::run);
		idle();
		// Read from the Garage singleton, because no SpecificationsActivity is alive when the
		// result lands.
		assertNotNull(Garage.getInstance().getVehicle(VIN).getSpecificationsJSON());
	}

	// A car the backend has no specifications for gets the message instead of pages.
	@Test
	public void noSpecificationsMessage() {
		lookup("JM1BL1SFXA1234567", null);
		SpecificationsActivity s = open(SpecificationsActivity.class, "JM1BL1SFXA1234567", R.id.vehicle_detail_specifications);
		assertEquals(View.VISIBLE, s.findViewById(R.id.error_message).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.specs_pager).getVisibility());
	}

	// The history page is the web page for the car's VIN.
	@Test
	public void historyLoadsVinPage() {
		lookup(VIN, null);
		HistoryActivity h = open(HistoryActivity.class, VIN, R.id.vehicle_detail_request_hisotry);
		// The shadow records the last URL loaded into the web view. The assertion message prints
		// it if the check fails.
		String url = shadowOf((WebView) h.findViewById(R.id.history_webview)).getLastLoadedUrl();
		assertTrue(url, url.contains("/history.php?vin=" + VIN));
	}

	// Book values show each source's price adjusted by condition and mileage.
	@Test
	public void bookValuesAdjusted() {
		lookup(VIN, null);
		BooksActivity b = open(BooksActivity.class, VIN, R.id.vehicle_detail_book_value);
		assertEquals("$14,354", text(b, R.id.books_cars_com));
		assertEquals("$13,554", text(b, R.id.books_ebay_motors));
		assertEquals("$13,854", text(b, R.id.books_nada_guides));
		assertEquals("$14,154", text(b, R.id.books_header));
	}

	// A source the backend has no price for shows N/A, whatever the condition.
	@Test
	public void bookValueMissingShowsNA() {
		Vehicle v = lookup("JM1BL1SFXA1234567", null);
		// A changed condition still yields N/A, so a missing price is never adjusted into a
		// number.
		v.setCondition(5);
		v.commit();
		BooksActivity b = open(BooksActivity.class, "JM1BL1SFXA1234567", R.id.vehicle_detail_book_value);
		assertEquals("N/A", text(b, R.id.books_nada_guides));
	}

	// The details' insurance button opens the backend's quotes, kept with the car.
	@Test
	public void insuranceQuotesFromDetails() {
		lookup(VIN, null);
		InsuranceActivity i = open(InsuranceActivity.class, VIN, R.id.vehicle_detail_insurance);
		assertEquals("$112", text(i, R.id.insurance_allstate));
		assertEquals("$118", text(i, R.id.insurance_farmers));
		assertEquals("$86", text(i, R.id.insurance_geico));
		assertEquals("$94", text(i, R.id.insurance_progressive));
		assertEquals("$101", text(i, R.id.insurance_state_farm));
		// One quote is also stored on the car as the same display string the screen shows.
		assertEquals("$101", stored().getStateFarmString());
	}

	// The scanner's how-to button opens the help screen with its text.
	@Test
	public void helpScreenFromScanner() {
		ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
		scanner.findViewById(R.id.scanner_howto).performClick();
		Intent next = shadowOf(scanner).getNextStartedActivity();
		assertEquals(HelpMeActivity.class.getName(), next.getComponent().getClassName());
		HelpMeActivity help = Robolectric.buildActivity(HelpMeActivity.class, next).setup().get();
		// The help text is searched for anywhere under the window's decor view, not under a fixed
		// id.
		assertNotNull(withText(help.getWindow().getDecorView(), help.getString(R.string.help_text)));
	}
}
