/*
 * Gives BooksFragment a screen of its own. The VIN extra is copied into the fragment's arguments
 * only on first creation; a recreated activity keeps its old fragment. onStart and onStop open and
 * close the Flurry session around the visible period.
 */
package com.zenrino.vinny.views;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zenrino.vinny.R;
import com.zenrino.vinny.util.FlurryUtil;

/**
 * Hosts a BooksFragment for the VIN passed in the launching intent.
 */
public class BooksActivity extends FragmentActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_books);

		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			// The same BooksFragment.ARG_VIN key is read from the intent and written to the
			// arguments, so callers must put the VIN under that key.
			arguments.putString(BooksFragment.ARG_VIN, getIntent().getStringExtra(BooksFragment.ARG_VIN));
			BooksFragment fragment = new BooksFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.books_container, fragment)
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
