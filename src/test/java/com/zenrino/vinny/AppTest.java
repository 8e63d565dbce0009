/*
 * The setup runs in a fixed order. It first waits for the launch tasks, then starts the backend
 * and points preferences at it, and only then makes AsyncTasks run on the calling thread. The
 * teardown stops the backend and nulls the static singletons through reflection, so the next
 * test's getInstance calls build fresh objects. The helpers look up cars, write picture files and
 * drain the main looper.
 */
package com.zenrino.vinny;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Looper;

import com.facebook.Session;
import com.zenrino.vinny.core.CoreApp;
import com.zenrino.vinny.model.Garage;
import com.zenrino.vinny.model.Preferences;
import com.zenrino.vinny.model.Vehicle;
import com.zenrino.vinny.services.MigrationAssistant;
import com.zenrino.vinny.services.ServiceCalls;
import com.zenrino.vinny.services.ServerDeletionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the backend replacement on 127.0.0.1 with BACKEND_ENV pointing at it, an S3 root
 * of the test's own, AsyncTasks run where they are started (their onPostExecute waits for idle()),
 * and the app's singletons reset after each test (they outlive a Robolectric test).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * The rule gives each test a fresh folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder s3 = new TemporaryFolder();
	protected BackendServer server;

	@Before
	public void startBackend() throws InterruptedException {
		// CoreApp's launch tasks (on the real executor, before this) finish first: they share the app's state
		CountDownLatch launchTasks = new CountDownLatch(1);
		// The serial executor runs tasks one at a time, so this countdown runs only after every
		// task queued before it has finished. The assertion fails the test if that takes more than
		// 20 seconds.
		AsyncTask.SERIAL_EXECUTOR.execute(launchTasks::countDown);
		assertTrue(launchTasks.await(20, TimeUnit.SECONDS));
		server = BackendServer.start();
		Preferences.getInstance().setEnvironment(server.url());
		System.setProperty("s3.root", s3.getRoot().getPath());
		// Set last, once the launch tasks have drained on the real executor. From here on,
		// background work runs inside execute() itself.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void resetApp() throws Exception {
		// The backend stops first, then the Facebook session and each singleton field is cleared.
		server.stop();
		Session.setActiveSession(null);
		reset(Garage.class, "_instance");
		reset(Garage.class, "_vehicles");
		reset(Preferences.class, "_instance");
		reset(ServerDeletionManager.class, "_instance");
		reset(MigrationAssistant.class, "_instance");
		reset(CoreApp.class, "_databaseHandler");
	}

	/**
	 * Works only on static fields: setting with a null target throws for an instance field.
	 * setAccessible lets it reach private fields.
	 */
	protected static void reset(Class<?> type, String field) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Looks the car up on the backend replacement and keeps it in the garage, with its scan location if any. */
	protected static Vehicle lookup(String vin, Location at) {
		Vehicle v = ServiceCalls.lookupVehicleWithVin(vin, null);
		// The lookup's results are delivered through the main looper, so the car is taken only
		// after idle().
		idle();
		Garage.getInstance().addVehicleToGarage(v);
		v.setLocation(at, true);
		// commit and then idle() let the save's posted work run before the test reads the car.
		v.commit();
		idle();
		return v;
	}

	/** Writes a plain picture, as a camera or the gallery would leave it. */
	protected static void picture(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// An 800x600 ARGB bitmap written as PNG; PNG is lossless, so the quality value of 100
			// has no effect.
			Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Runs what the main looper holds: the finished tasks' onPostExecute and the handlers' messages. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
