/*
 * Gives CalculatorFragment a screen of its own. The VIN extra is copied into the fragment's
 * arguments only on first creation; after recreation the fragment manager restores the old
 * fragment. onStart and onStop open and close the Flurry session around the visible period.
 */
package com.zenrino.vinny.views;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zenrino.vinny.R;
import com.zenrino.vinny.util.FlurryUtil;

/**
 * Hosts a CalculatorFragment for the VIN passed in the launching intent.
 */
public class CalculatorActivity extends FragmentActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_calculator);

		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			// The intent and the arguments use the same CalculatorFragment.ARG_VIN key, so the
			// launcher must put the VIN under it.
			arguments.putString(CalculatorFragment.ARG_VIN, getIntent().getStringExtra(CalculatorFragment.ARG_VIN));
			CalculatorFragment fragment = new CalculatorFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.calculator_container, fragment)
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
