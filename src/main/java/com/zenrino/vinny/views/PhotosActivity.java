/*
 * Hosts the photo screen for one vehicle in a portrait-locked layout. On first creation it
 * forwards the launching intent's VIN extra as the argument of a new PhotosFragment in
 * photos_container. Up navigation returns to VehicleListActivity, and onStart/onStop report the
 * session to FlurryUtil.
 */
package com.zenrino.vinny.views;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.zenrino.vinny.R;
import com.zenrino.vinny.VehicleListActivity;
import com.zenrino.vinny.util.FlurryUtil;

public class PhotosActivity extends FragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photos);
		// Portrait is requested before the fragment is added, so this screen is not laid out in
		// landscape.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Skipped on recreation because the fragment manager restores the fragment it already
		// holds; adding another would duplicate it.
		if(savedInstanceState==null){
			Bundle arguments = new Bundle();
			// This is the same key string as PhotosFragment.ARG_VIN, passed through unchanged.
			String vin = getIntent().getStringExtra("arg_vin");
			arguments.putString("arg_vin", vin);
			PhotosFragment fragment = new PhotosFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
				.add(R.id.photos_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			NavUtils.navigateUpTo(this, new Intent(this, VehicleListActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart(){
		super.onStart();
		FlurryUtil.onStart(this);
	}

	@Override
	protected void onStop(){
		super.onStop();
		FlurryUtil.onStop(this);
	}

}
