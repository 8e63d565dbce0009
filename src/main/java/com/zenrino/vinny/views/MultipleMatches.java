/*
 * Lets the user choose one style when a VIN matched several vehicles. The candidate Vehicle is
 * handed over through a static field set with setVehicle before the activity starts, not through
 * the Intent. If that field is null, onCreate finishes at once. The list shows the style of each
 * ambiguous vehicle, and a tap returns the chosen style string with RESULT_OK under RESULT_KEY. A
 * return from a pause triggers a MigrationAssistant resync, and FlurryUtil tracks the session and
 * a timed event.
 */
package com.zenrino.vinny.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrino.vinny.R;
import com.zenrino.vinny.model.Vehicle;
import com.zenrino.vinny.services.MigrationAssistant;
import com.zenrino.vinny.util.FlurryUtil;

import java.util.ArrayList;
import java.util.List;

public class MultipleMatches extends Activity
{
	public static final String RESULT_KEY = "style_result";

	// Vehicle currently being considered
	private static Vehicle _v = null;

	TextView      _title = null;
	TextView      _vin   = null;
	ListView      _list  = null;
  private boolean _wasPaused = false;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.multiple_matches);
		_title = (TextView) findViewById(R.id.multiple_options_title);
		_vin = (TextView) findViewById(R.id.multiple_options_vin);
		_list = (ListView) findViewById(R.id.multiple_options_list);

		// Finishing here without setResult leaves the caller with the default RESULT_CANCELED.
		if(_v == null) {
			// Shouldn't be here!
			finish();
			return;
		}

		// Update fields
		_title.setText(_v.getTitle());
		_vin.setText(_v.getVin());

		// Format adapter
		List<String> styles = new ArrayList<String>();
		// Styles keep the order of getAmbiguousVechiles, so list positions line up with it. Only
		// the style string is returned, not the Vehicle.
		for (Vehicle v : _v.getAmbiguousVechiles()) {
			styles.add(v.getStyle());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.multiple_matches_list_item, styles);
		_list.setAdapter(adapter);

		// Call back on touch
		_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				String style = (String) parent.getItemAtPosition(position);
				closeWithStyle(style);
			}
		});
	}

	protected void closeWithStyle(String style)
	{
		// Return the value
		Bundle bundle = new Bundle();
		// The caller reads the chosen style string back from the result extras under RESULT_KEY.
		bundle.putSerializable(RESULT_KEY, style);
		Intent resultIntent = new Intent();
		resultIntent.putExtras(bundle);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Must be called before this activity is started; onCreate reads the field and finishes if it
	 * is null.
	 */
	public static void setVehicle(Vehicle v) {
		MultipleMatches._v = v;
	}

	public static Vehicle getVehicle() {
		return MultipleMatches._v;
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
	public void onResume() {
		// Resync and run pending migrations after a pause
		if(_wasPaused) {
			MigrationAssistant ma = MigrationAssistant.getInstance();
			ma.sync();
			ma.triggerVehicleMigrationIfAppropriate();
			ma.triggerImageMigrationIfAppropriate();
		}
		_wasPaused = false;

		FlurryUtil.onEventStart(this, R.string.multiple_options_title);
		FlurryUtil.logPageView();

		super.onResume();
	}

	@Override
	public void onPause() {
		_wasPaused = true;
		FlurryUtil.onEventEnd(this, R.string.multiple_options_title);
		super.onPause();
	}

}
