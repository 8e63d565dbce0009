/*
 * Checks the app's exchanges with the backend: photo upload and car sync, account linking by
 * e-mail, Facebook and Twitter, queued deletions, and migration flags. Service tasks answer
 * through a main-looper handler that copies each message into replies. Each call is followed by
 * idle so the answer has been posted before reply() reads it. Failures come from pointing the
 * environment at a path the test server does not serve, at a closed port, or at a one-off HTTP
 * server with a fixed reply.
 */
package com.zenrino.vinny;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.zenrino.vinny.core.CoreApp;
import com.zenrino.vinny.model.Garage;
import com.zenrino.vinny.model.ImageRef;
import com.zenrino.vinny.model.Preferences;
import com.zenrino.vinny.model.Vehicle;
import com.zenrino.vinny.services.MigrationAssistant;
import com.zenrino.vinny.services.ServerDeletionManager;
import com.zenrino.vinny.services.ServiceCalls;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.StatusLine;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.zenrino.vinny.GarageTest.install;
import static org.junit.Assert.*;

public class SyncTest extends AppTest {
	private static final String HONDA = "1HGCR2F30EA012345", MAZDA = "JM1BL1SFXA1234567";
	/**
	 * Port 1 on loopback, where nothing listens, so calls fail to connect.
	 */
	private static final String OFFLINE = "http://127.0.0.1:1";
	private final List<Message> replies = new ArrayList<>();
	/**
	 * Tied to the main looper, so replies arrive only when that looper is idled.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The looper recycles a message after handleMessage returns, so a copy is kept instead
			// of msg.
			replies.add(Message.obtain(msg));
		}
	};

	/**
	 * Requires exactly one pending reply and formats it as what and obj. For example, what 1 with
	 * obj "Linked successfully" gives "1 Linked successfully".
	 */
	private String reply() {
		assertEquals(1, replies.size());
		Message msg = replies.remove(0);
		return msg.what + " " + msg.obj;
	}

	private String queuedVins() {
		// The deletion queue as persisted: a comma-joined VIN string, or null if never written.
		return RuntimeEnvironment.getApplication().getSharedPreferences("PREF_DELETE_MANAGER", 0).getString("VINS", null);
	}

	@Test // A dirty car's photo goes to S3 first, then add.json carries its link; location report; VIN decode call
	public void dirtyCarSendsPhotoToS3ThenDetailsWithLink() throws Exception {
		Vehicle car = ServiceCalls.lookupVehicleWithVin(HONDA, null);
		idle();
		// The lookup itself makes the decode call, before the car is in the garage.
		assertTrue(server.decoded.contains(HONDA));
		Garage.getInstance().addVehicleToGarage(car);
		File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "car.jpg");
		picture(photo);
		long id = car.addImage(photo.getPath());
		Location here = new Location("gps");
		here.setLatitude(37.5);
		here.setLongitude(-122.25);
		car.setLocation(here, true);
		// A location set with true is sent at once and filed on the server by install, then VIN,
		// as latitude,longitude.
		assertEquals("37.5,-122.25", server.locations.get(install()).get(HONDA));

		car.commit();
		// commit uploads the photo before returning, into a folder per install and VIN, while the
		// car details are still unsent. idle then lets add.json go out.
		File[] uploaded = new File(s3.getRoot(), "prd-example-photos/" + install() + "/" + HONDA).listFiles();
		assertEquals(1, uploaded.length);
		assertNull(server.cars.get(install()));
		idle();
		// The link is the upload path below the top folder. It must be written back to the image
		// row and also sent in image_uri_list.
		String link = install() + "/" + HONDA + "/" + uploaded[0].getName();
		assertEquals(link, CoreApp.getDatabaseHandler().imageRead(Arrays.asList(id)).get(0).getLinkPath());
		JSONObject sent = server.cars.get(install()).get(HONDA);
		assertEquals(link, sent.getJSONArray("image_uri_list").getString(0));
		assertEquals(37.5, sent.getDouble("latitude"), 0);
	}

	@Test // Photos sent in one loop, within one second, each keep their own S3 key and link
	public void photosSentTogetherKeepTheirOwnKeys() throws Exception {
		Vehicle car = lookup(HONDA, null);
		File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "car.jpg");
		picture(photo);
		// The same file is added twice and both copies upload in one commit; two files and two
		// link paths show the keys differ.
		List<Long> ids = Arrays.asList(car.addImage(photo.getPath()), car.addImage(photo.getPath()));
		car.commit();
		idle();
		assertEquals(2, new File(s3.getRoot(), "prd-example-photos/" + install() + "/" + HONDA).listFiles().length);
		List<ImageRef> refs = CoreApp.getDatabaseHandler().imageRead(ids);
		assertNotEquals(refs.get(0).getLinkPath(), refs.get(1).getLinkPath());
	}

	@Test // Link page: a new e-mail registers, a wrong password is refused
	public void linkPageRegistersAndRefusesWrongPassword() {
		String email = "bob@example.com";
		Intent open = new Intent(RuntimeEnvironment.getApplication(), VehicleListActivity.class).putExtra(VehicleListActivity.LINK_EMAIL, email);
		VehicleListActivity act = Robolectric.buildActivity(VehicleListActivity.class, open).setup().get();
		// The LINK_EMAIL extra makes setup open the link dialog.
		Dialog page = ShadowDialog.getLatestDialog();
		((EditText) page.findViewById(R.id.link_password)).setText("s3cret");
		page.findViewById(R.id.link_register).performClick();
		idle();
		assertEquals("Linked successfully", ShadowToast.getTextOfLatestToast());
		assertEquals("s3cret", server.passwords.get(email));
		// The stored user id is the server's link id for this install, as text.
		assertEquals(server.links.get(install()).toString(), Preferences.getInstance().getUserId());
		assertFalse(page.isShowing());

		((VehicleListFragment) act.getSupportFragmentManager().findFragmentById(R.id.vehicle_list)).onLinkClick(email);
		page = ShadowDialog.getLatestDialog();
		((EditText) page.findViewById(R.id.link_password)).setText("wrong");
		page.findViewById(R.id.link_login).performClick();
		idle();
		assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
		// A failed login leaves the dialog open for another try.
		assertTrue(page.isShowing());
	}

	@Test // Facebook and Twitter link calls store the user id and tell the handler; the account check then finds the account
	public void facebookAndTwitterLinkTheInstall() {
		new ServiceCalls.HasAccountTask(handler).execute();
		idle();
		// The account check always answers with what 0; the result is in obj, false before any
		// link.
		assertEquals("0 false", reply());

		new ServiceCalls.ConnectFacebookTask(handler, "fb-42").execute();
		idle();
		assertEquals("1 Linked successfully", reply());
		assertEquals(server.users.get("facebook:fb-42").toString(), Preferences.getInstance().getUserId());

		new ServiceCalls.ConnectTwitterTask(handler, "tw-token", "").execute();
		idle();
		// An empty secret gives what 0 and a message instead of a link.
		assertEquals("0 No Twitter token", reply());
		new ServiceCalls.ConnectTwitterTask(handler, "tw-token", "tw-secret").execute();
		idle();
		assertEquals("1 Linked successfully", reply());
		assertEquals(server.users.get("twitter:tw-token").toString(), Preferences.getInstance().getUserId());

		new ServiceCalls.HasAccountTask(handler).execute();
		idle();
		assertEquals("0 true", reply());
		assertTrue(Preferences.getInstance().getHasCheckedAccount());
	}

	@Test // A Facebook or Twitter reply whose user_id is no number fails, storing nothing
	public void socialReplyWithoutNumericUserIdFails() throws Exception {
		// Port 0 binds any free port. The single context answers every path with 200 and a user_id
		// that is not a number.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			byte[] body = "{\"user_id\":\"\",\"message\":\"No user\"}".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		http.start();
		Preferences.getInstance().setEnvironment("http://127.0.0.1:" + http.getAddress().getPort());
		new ServiceCalls.ConnectFacebookTask(handler, "fb-42").execute();
		idle();
		assertEquals("0 No user", reply());
		new ServiceCalls.ConnectTwitterTask(handler, "tw-token", "tw-secret").execute();
		idle();
		// Stopped only after idle, when the Twitter reply has already been posted.
		http.stop(0);
		assertEquals("0 No user", reply());
		assertNull(Preferences.getInstance().getUserId());
	}

	@Test // rule: e-mail replies 201, 101, no user_id and no reply fail with their messages, storing nothing; 100 and 200 store the user id
	public void emailLoginRepliesGiveTheAppsMessages() {
		Preferences prefs = Preferences.getInstance();
		server.passwords.put("cy@example.com", "pw");
		new ServiceCalls.ConnectEmailTask(handler, "cy@example.com", "other", true).execute();
		idle();
		assertEquals("0 E-mail address is already used.", reply());
		new ServiceCalls.ConnectEmailTask(handler, "cy@example.com", "bad", false).execute();
		idle();
		assertEquals("0 Login failed", reply());

		// The added path prefix makes the server answer 404, and obj is then the StatusLine
		// itself, whose text becomes the reply.
		prefs.setEnvironment(server.url() + "/api/1.0");
		new ServiceCalls.ConnectEmailTask(handler, "cy@example.com", "pw", false).execute();
		idle();
		// Checked before reply() removes the message.
		assertTrue(replies.get(0).obj instanceof StatusLine);
		assertEquals("0 HTTP/1.1 404 Not Found", reply());
		// No connection at all gives the same message as a wrong password.
		prefs.setEnvironment(OFFLINE);
		new ServiceCalls.ConnectEmailTask(handler, "cy@example.com", "pw", false).execute();
		idle();
		assertEquals("0 Login failed", reply());
		assertNull(prefs.getUserId());

		prefs.setEnvironment(server.url());
		new ServiceCalls.ConnectEmailTask(handler, "cy@example.com", "pw", false).execute();
		idle();
		assertEquals("1 Linked successfully", reply());
		assertEquals(server.users.get("email:cy@example.com").toString(), prefs.getUserId());
		// Registering a new address links it too and replaces the stored user id.
		new ServiceCalls.ConnectEmailTask(handler, "dee@example.com", "pw2", true).execute();
		idle();
		assertEquals("1 Linked successfully", reply());
		assertEquals(server.users.get("email:dee@example.com").toString(), prefs.getUserId());
	}

	@Test // rule: a deletion stays queued (persisted, seen by a new instance) until the server echoes the VIN; a new lookup cancels it
	public void deletionStaysQueuedUntilServerEchoesVin() {
		lookup(HONDA, null);
		lookup(MAZDA, null);
		// The prefixed path makes delete requests fail, so both VINs stay queued in removal order
		// and the server keeps both cars.
		Preferences.getInstance().setEnvironment(server.url() + "/api/1.0");
		Garage.getInstance().removeVehicleFromGarage(HONDA);
		Garage.getInstance().removeVehicleFromGarage(MAZDA);
		idle();
		assertEquals(HONDA + "," + MAZDA, queuedVins());
		assertEquals(2, server.cars.get(install()).size());

		Preferences.getInstance().setEnvironment(server.url());
		// Looking that VIN up again removes it from the queue.
		ServiceCalls.lookupVehicleWithVin(MAZDA, null);
		idle();
		assertEquals(HONDA, queuedVins());
		// A new manager instance reads the persisted queue, which is cleared to an empty string
		// once the server echoes the VIN.
		new ServerDeletionManager(RuntimeEnvironment.getApplication()).sendQueuedDeleteRequests();
		idle();
		assertEquals("", queuedVins());
		assertEquals(Collections.singleton(MAZDA), server.cars.get(install()).keySet());
	}

	@Test // rule: flag sync clears local flags the server lacks (kept when unreachable); the vehicle migration runs once, flagged on the server's echo
	public void migrationFlagsFollowTheServer() {
		Preferences prefs = Preferences.getInstance();
		String images = Preferences.KEYS.ALREADY_RESET_IMAGES.getValue(), vehicles = Preferences.KEYS.ALREADY_RESET_VEHICLES.getValue();
		prefs.setTriggeredImageMigration(true);
		prefs.setTriggeredVehicleMigration(true);
		server.flags.put(install(), new CopyOnWriteArrayList<>(Arrays.asList(images)));
		MigrationAssistant ma = MigrationAssistant.getInstance();
		prefs.setEnvironment(OFFLINE);
		ma.sync();
		idle();
		assertTrue(prefs.getTriggeredVehicleMigration());
		prefs.setEnvironment(server.url());
		// The server holds only the image flag, so the local vehicle flag is cleared while the
		// image flag stays.
		ma.sync();
		idle();
		assertFalse(prefs.getTriggeredVehicleMigration());
		assertTrue(prefs.getTriggeredImageMigration());

		lookup(HONDA, null);
		server.cars.clear();
		// The migration uploads the garage before returning but sets its flag only after idle
		// delivers the server's echo.
		ma.triggerVehicleMigrationIfAppropriate();
		assertTrue(server.cars.get(install()).containsKey(HONDA));
		assertFalse(prefs.getTriggeredVehicleMigration());
		idle();
		assertTrue(prefs.getTriggeredVehicleMigration());
		// The vehicle flag is appended after the image flag on the server.
		assertEquals(Arrays.asList(images, vehicles), server.flags.get(install()));
		server.cars.clear();
		// With the flag now set, a second trigger uploads nothing.
		ma.triggerVehicleMigrationIfAppropriate();
		idle();
		assertTrue(server.cars.isEmpty());
	}
}
