/*
 * Gives HistoryFragment a screen of its own. The VIN extra is copied into the fragment's arguments
 * only when there is no saved state, so recreation doesn't add a second fragment. onStart and
 * onStop open and close the Flurry session while the screen is visible.
 */
package com.zenrino.vinny.views;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zenrino.vinny.R;
import com.zenrino.vinny.util.FlurryUtil;

/**
 * Hosts a HistoryFragment for the VIN passed in the launching intent.
 */
public class HistoryActivity extends FragmentActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_history);

		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			// The intent and the arguments share the HistoryFragment.ARG_VIN key, so the launcher
			// must use that key for the VIN.
			arguments.putString(HistoryFragment.ARG_VIN, getIntent().getStringExtra(HistoryFragment.ARG_VIN));
			HistoryFragment fragment = new HistoryFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.history_container, fragment)
					.commit();
		}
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
}
