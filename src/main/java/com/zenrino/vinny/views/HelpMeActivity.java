/*
 * Shows a static help layout and reports it to FlurryUtil: an analytics session follows
 * onStart/onStop, and a timed event keyed by the how_to string follows onResume/onPause. When the
 * activity returns from a pause, onResume first resyncs through MigrationAssistant and triggers
 * the vehicle and image migrations.
 */
package com.zenrino.vinny.views;

import android.app.Activity;
import android.os.Bundle;

import com.zenrino.vinny.R;
import com.zenrino.vinny.services.MigrationAssistant;
import com.zenrino.vinny.util.FlurryUtil;

public class HelpMeActivity extends Activity
{

	private boolean _wasPaused = false;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpme);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryUtil.onStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryUtil.onStop(this);
	}

	@Override
	protected void onResume()
	{
		// Skipped on the first resume after onCreate, because only onPause sets the flag.
		if(_wasPaused) {
			// Resync and run pending migrations after a pause
			MigrationAssistant ma = MigrationAssistant.getInstance();
			ma.sync();
			ma.triggerVehicleMigrationIfAppropriate();
			ma.triggerImageMigrationIfAppropriate();

		}
		_wasPaused = false;

		FlurryUtil.onEventStart(this, R.string.how_to);
		FlurryUtil.logPageView();

		super.onResume();
	}

	@Override
	protected void onPause() {
		_wasPaused = true;

		FlurryUtil.onEventEnd(this, R.string.how_to);
		super.onPause();
	}
}
