/*
 * Shows insurance quotes for one vehicle, chosen by a VIN in the fragment arguments. onCreate
 * reads the VIN and looks up the Vehicle once in Garage. onCreateView fills one row per insurer, a
 * calculated-price header and the mini header with photo, style and title. A return from a pause
 * triggers a MigrationAssistant resync in onResume. The analytics event opened on resume carries
 * the vehicle's VIN as a parameter and is closed by name on pause.
 */
package com.zenrino.vinny.views;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrino.vinny.R;
import com.zenrino.vinny.model.Garage;
import com.zenrino.vinny.model.Vehicle;
import com.zenrino.vinny.services.MigrationAssistant;
import com.zenrino.vinny.util.FlurryUtil;

import java.util.HashMap;
import java.util.Map;

public class InsuranceFragment  extends Fragment
{
	/**
	 * Holds the same string as BooksFragment.ARG_VIN, which InsuranceActivity uses to build this
	 * fragment's arguments.
	 */
	public static final String ARG_VIN = "arg_vin";

	private String  _vin              = null;
	private Vehicle _vehicle          = null;
	private boolean _wasPaused        = false;


	public InsuranceFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Scan fragment parameters for the VIN
		if (getArguments().containsKey(ARG_VIN)) {
			_vin = getArguments().getString(ARG_VIN);
		}

		// Select the corresponding vehicle
		_vehicle = Garage.getInstance().getVehicle(_vin);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_insurance, container, false);

		TextView tv;
		// Each insurer row takes its own preformatted quote string from the Vehicle, and the
		// header shows the calculated price string.
		tv = (TextView) rootView.findViewById(R.id.insurance_allstate);   tv.setText(_vehicle.getAllStateString());
		tv = (TextView) rootView.findViewById(R.id.insurance_farmers);    tv.setText(_vehicle.getFarmersString());
		tv = (TextView) rootView.findViewById(R.id.insurance_geico);      tv.setText(_vehicle.getGeicoString());
		tv = (TextView) rootView.findViewById(R.id.insurance_progressive); tv.setText(_vehicle.getProgressiveString());
		tv = (TextView) rootView.findViewById(R.id.insurance_state_farm);  tv.setText(_vehicle.getStateFarmString());
		tv = (TextView) rootView.findViewById(R.id.insurance_header);      tv.setText(_vehicle.getCalculatedPriceString());

		// Add image
    ImageView img = (ImageView) rootView.findViewById(R.id.miniheader_img);
    // Without a photo, the header falls back to the bundled placeholder image.
    Bitmap bmp = _vehicle.getPhotoBitmap();
    if (null != bmp) {
      img.setImageBitmap(bmp);
    } else {
      img.setImageResource(R.drawable.mini_header_car);
    }
    tv = (TextView) rootView.findViewById(R.id.miniheader_style); tv.setText(_vehicle.getStyle());
    tv = (TextView) rootView.findViewById(R.id.miniheader_title); tv.setText(_vehicle.getTitle());

		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		// Helps release resources
		ImageView imgView = (ImageView) getView().findViewById(R.id.miniheader_img);
		// Clears the photo from the ImageView before the view hierarchy is released.
		imgView.setImageBitmap(null);

		super.onDestroyView();
	}

	@Override
	public void onResume()
	{
		Map<String, String> args = new HashMap<String, String>();
		// The VIN comes from the Vehicle here, not from _vin, and is sent as the "vin" parameter
		// of the start event.
		args.put("vin", _vehicle.getVin());

		// Resync and run pending migrations after a pause
		if(_wasPaused) {
			MigrationAssistant ma = MigrationAssistant.getInstance();
			ma.sync();
			ma.triggerVehicleMigrationIfAppropriate();
			ma.triggerImageMigrationIfAppropriate();
		}
		_wasPaused = false;

		FlurryUtil.onEventStart("Loaded Insurance Quotes View", args);
		FlurryUtil.logPageView();

		super.onResume();
	}

	@Override
	public void onPause() {
		_wasPaused = true;

		// The event is ended by name only; the name must match the start call exactly.
		FlurryUtil.onEventEnd("Loaded Insurance Quotes View");
		super.onPause();
	}
}
