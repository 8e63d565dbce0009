/*
 * Gives the vehicle detail fragment a screen of its own. onCreate copies the VIN extra into the
 * fragment's arguments and adds the fragment under VehicleListActivity.DETAILS_TAG.
 * onActivityResult uses that same tag to find the fragment again and pass results on to it.
 * onStart and onStop open and close the Flurry session while the screen is visible.
 */
package com.zenrino.vinny;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zenrino.vinny.util.FlurryUtil;

/**
 * Single-pane host of a VehicleDetailFragment for the VIN passed in the launching intent.
 */
public class VehicleDetailActivity extends FragmentActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_vehicle_detail);

		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			// If the intent has no VIN extra, getStringExtra gives null, and null is what the
			// fragment receives.
			arguments.putString(VehicleDetailFragment.ARG_VIN, getIntent().getStringExtra(VehicleDetailFragment.ARG_VIN));
			VehicleDetailFragment fragment = new VehicleDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.vehicle_detail_container, fragment, VehicleListActivity.DETAILS_TAG)
					.commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The fragment is found by the tag onCreate used, so both places must keep the same tag.
		super.onActivityResult(requestCode, resultCode, data);
		// The fragment's Facebook login reports back here.
		getSupportFragmentManager().findFragmentByTag(VehicleListActivity.DETAILS_TAG)
				.onActivityResult(requestCode, resultCode, data);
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
