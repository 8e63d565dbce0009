/*
 * Shows book values for one vehicle, chosen by a VIN passed in the fragment arguments. onCreate
 * reads the VIN and looks the vehicle up once in the Garage singleton. onCreateView then fills the
 * price rows and the mini header (photo, style, title) from that cached Vehicle, so the arguments
 * must be set before the fragment is created. onPause sets a flag that makes the next onResume
 * resync through MigrationAssistant, and the two callbacks open and close one analytics event of
 * the same name.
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

public class BooksFragment extends Fragment
{
	/**
	 * InsuranceActivity passes this constant when it fills InsuranceFragment's arguments, which
	 * works because both classes use the same key string.
	 */
	public static final String ARG_VIN = "arg_vin";

	private String  _vin              = null;
	private Vehicle _vehicle          = null;
	/**
	 * True only between onPause and the next onResume, so the first resume after creation skips
	 * the migration resync.
	 */
	private boolean _wasPaused        = false;


	public BooksFragment()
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
		View rootView = inflater.inflate(R.layout.fragment_books, container, false);

		TextView tv;
		tv = (TextView) rootView.findViewById(R.id.books_cars_com);    tv.setText(_vehicle.getCarsDotComString());
        tv = (TextView) rootView.findViewById(R.id.books_ebay_motors); tv.setText(_vehicle.getEbayString());
		tv = (TextView) rootView.findViewById(R.id.books_nada_guides); tv.setText(_vehicle.getNADAString());
		tv = (TextView) rootView.findViewById(R.id.books_header);      tv.setText(_vehicle.getCalculatedPriceString());

		// Add image
    ImageView img = (ImageView) rootView.findViewById(R.id.miniheader_img);
    // A vehicle without a photo yields null here, and the header then shows the bundled
    // placeholder car image.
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
		// Drops the ImageView's reference to the vehicle photo before the view hierarchy is torn
		// down.
		imgView.setImageBitmap(null);

		super.onDestroyView();
	}

	@Override
	public void onResume()
	{
		if(_wasPaused) {
			// Resync and run pending migrations after a pause
			MigrationAssistant ma = MigrationAssistant.getInstance();
			ma.sync();
			ma.triggerVehicleMigrationIfAppropriate();
			ma.triggerImageMigrationIfAppropriate();

		}
		_wasPaused = false;

		// The name must match the one in onPause exactly, since onEventEnd closes the event by
		// that name.
		FlurryUtil.onEventStart("Loaded Retail Book Values View");
		FlurryUtil.logPageView();

		super.onResume();
	}

	@Override
	public void onPause() {
		_wasPaused = true;

		FlurryUtil.onEventEnd("Loaded Retail Book Values View");
		super.onPause();
	}
}
