/*
 * Hosts an InsuranceFragment for the VIN carried in the starting Intent and sends the action-bar
 * Up button back to VehicleListActivity. The fragment is added only on a fresh start. After
 * recreation the fragment manager restores the existing one, and adding it again would stack a
 * second copy. onStart and onStop open and close the FlurryUtil analytics session.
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

public class InsuranceActivity extends FragmentActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_insurance);

		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			// Reads and writes under BooksFragment.ARG_VIN, which holds the same string as
			// InsuranceFragment.ARG_VIN, so the fragment finds its VIN.
			arguments.putString(BooksFragment.ARG_VIN, getIntent().getStringExtra(BooksFragment.ARG_VIN));
			InsuranceFragment fragment = new InsuranceFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.insurance_container, fragment)
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case android.R.id.home:
			// Returning true marks the Up press as handled, so the superclass does not see it;
			// other items fall through.
			NavUtils.navigateUpTo(this, new Intent(this, VehicleListActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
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
