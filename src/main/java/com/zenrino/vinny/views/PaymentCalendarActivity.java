/*
 * Hosts the payment schedule screen for one vehicle. On first creation it copies the launching
 * intent's VIN extra into the arguments of a new PaymentCalendarFragment in
 * payment_calendar_container. The Up button returns to VehicleListActivity, and onStart/onStop
 * report the session to FlurryUtil.
 */
package com.zenrino.vinny.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.zenrino.vinny.R;
import com.zenrino.vinny.VehicleListActivity;
import com.zenrino.vinny.util.FlurryUtil;

public class PaymentCalendarActivity extends FragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_calendar);
		
		// The fragment is added only on a fresh start; after recreation the fragment manager
		// restores the one it already holds, so adding again would stack a second copy.
		if(savedInstanceState==null){
			Bundle arguments = new Bundle();
			String vin = getIntent().getStringExtra(PaymentCalendarFragment.ARG_VIN);
			arguments.putString(PaymentCalendarFragment.ARG_VIN, vin);
			PaymentCalendarFragment fragment = new PaymentCalendarFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
				.add(R.id.payment_calendar_container, fragment).commit();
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
