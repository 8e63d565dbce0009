/*
 * Runs the app's launch end to end against the local backend replacement and prints what it sees
 * rather than asserting anything. The environment URL is set before the application's onCreate
 * runs again. The splash screen is then built and its timer run out, and the activity it starts is
 * built from the captured intent. Finally the garage rows and the server's record of this device
 * are printed, with settle between steps so background results have reached the main thread.
 */
package com.zenrino.vinny;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrino.vinny.model.Preferences;
import com.zenrino.vinny.views.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README: mvn -q test -Dtest=StartApp): the backend replacement on 127.0.0.1, the app
 * pointed at it, then SplashActivity as Android launches it, its timer, the VehicleListActivity it
 * opens, and what the garage shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		BackendServer server = BackendServer.start();
		System.out.println("Backend replacement at " + server.url());
		Preferences.getInstance().setEnvironment(server.url());
		// the next launch: CoreApp starts before any setting can be made
		RuntimeEnvironment.getApplication().onCreate();

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		settle();
		// Advances the main looper clock by half a second so the splash's delayed start fires. If
		// nothing was started by then, getNextStartedActivity returns null and the next line
		// throws.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("SplashActivity opened " + next.getComponent().getShortClassName());

		VehicleListActivity garage = Robolectric.buildActivity(VehicleListActivity.class, next).setup().get();
		settle();
		ListView list = (ListView) garage.findViewById(R.id.garage_list);
		System.out.println("Garage: " + (list.getCount() == 0 ? "empty" : list.getCount() + " cars"));
		for (int i = 0; i < list.getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			System.out.println("  " + ((TextView) row.findViewById(R.id.garage_list_title)).getText()
					+ "  " + ((TextView) row.findViewById(R.id.garage_list_vin)).getText());
		}
		// devices is keyed by the app's unique identifier, so true means this install was reported
		// during the launch.
		System.out.println("Backend: device reported " + server.devices.containsKey(Preferences.getInstance().getUniqueIdentifier())
				+ ", account linked " + Preferences.getInstance().getHasCheckedAccount());
		server.stop();
	}

	/** Lets the background tasks finish and their results reach the main thread. */
	private static void settle() throws InterruptedException {
		// Twenty rounds of 50 ms give background threads about a second of real time, and idling
		// after each sleep delivers what they posted. Slower work is not waited for.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
