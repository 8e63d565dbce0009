/*
 * Shows the splash layout, sends unsent vehicle changes and runs the migration checks, then reads
 * an optional email from a login deep link. Half a second later a delayed message opens the
 * vehicle list with that email as an extra and finishes the splash; onDestroy removes the pending
 * message. The analytics session follows onStart and onStop, and the page event follows onResume
 * and onPause.
 */
package com.zenrino.vinny.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zenrino.vinny.R;
import com.zenrino.vinny.VehicleListActivity;
import com.zenrino.vinny.model.Garage;
import com.zenrino.vinny.services.MigrationAssistant;
import com.zenrino.vinny.util.FlurryUtil;

import java.util.List;

public class SplashActivity extends Activity {
	
	/**
	 * Set only for a VIEW intent whose path or host mentions login and whose login_type is email;
	 * otherwise it stays null and no extra is sent.
	 */
	private String _linkEmail = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// send any dirty cars on startup
		Garage.getInstance().sendDirtyCars();
		
		//check for needed migrations on startup
		MigrationAssistant ma = MigrationAssistant.getInstance();
		ma.sync();
		ma.triggerVehicleMigrationIfAppropriate();
		ma.triggerImageMigrationIfAppropriate();
		
		// grab the deep link
		Intent intent = getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			List<String> pathSegments = uri.getPathSegments();
			// The path test needs a segment exactly equal to "login", while the host test matches
			// "login" anywhere in the host name.
			if (pathSegments.contains("login") || uri.getHost().contains("login")) {
				String loginType = uri.getQueryParameter("login_type");
				if (loginType != null && loginType.equals("email")) {
					_linkEmail = uri.getQueryParameter("email");
				}
			}
		}
		
		// enqueue redirect to the main activity
		SplashHandler.sendEmptyMessageDelayed(0, 500);
	}

	/**
	 * Message 0 is the only one posted and the only one removed.
	 */
	private Handler SplashHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			moveToGarage();
		}
	};
	
	private void moveToGarage() {
		Intent newIntent = new Intent(this, VehicleListActivity.class);
		if (_linkEmail != null) {
			newIntent.putExtra("link_email", _linkEmail);
		}
		startActivity(newIntent);
		// Finishing takes the splash off the back stack, so Back from the list does not return
		// here.
		finish();
	}

	@Override
	protected void onDestroy() {
		// A message still pending (Back, or a rotation that makes a new instance) opens no list.
		SplashHandler.removeMessages(0);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Start Flurry session
		FlurryUtil.config();
		FlurryUtil.onStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// End Flurry session marker
		FlurryUtil.onStop(this);
	}
	
	@Override
	public void onResume() {
		FlurryUtil.onEventStart(this, R.string.splash);
		FlurryUtil.logPageView();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		FlurryUtil.onEventEnd(this, R.string.splash);
		super.onPause();
	}
}
