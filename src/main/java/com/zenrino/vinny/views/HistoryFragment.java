/*
 * Shows a vehicle's history web page for one VIN, under a mini header with the vehicle's photo,
 * style and title. onCreate reads the VIN from the arguments and looks up the Vehicle in Garage.
 * onCreateView loads the page from ServiceCalls.getHistoryUrl(_vin) and draws the header from the
 * cached Vehicle. A return from a pause triggers a MigrationAssistant resync in onResume, and the
 * request_history analytics event is opened on resume and closed on pause.
 */
package com.zenrino.vinny.views;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrino.vinny.R;
import com.zenrino.vinny.model.Garage;
import com.zenrino.vinny.model.Vehicle;
import com.zenrino.vinny.services.MigrationAssistant;
import com.zenrino.vinny.services.ServiceCalls;
import com.zenrino.vinny.util.FlurryUtil;

public class HistoryFragment extends Fragment 
{
	public static final String ARG_VIN = "arg_vin";

	private String  _vin = null;
	/**
	 * Set once in onCreate; onCreateView dereferences it to build the header.
	 */
	Vehicle         _vehicle = null;
  private boolean _wasPaused = false;


  public HistoryFragment()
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
		View rootView = inflater.inflate(R.layout.fragment_history, container, false);
		WebView web = (WebView) rootView.findViewById(R.id.history_webview);

		// A plain WebViewClient keeps link navigation inside this WebView rather than handing URLs
		// to an external browser.
		web.setWebViewClient(new WebViewClient());
		// JavaScript is switched on before loadUrl, so scripts run from the first page load.
		web.getSettings().setJavaScriptEnabled(true);
		// The URL is built from the raw argument _vin, not from the Vehicle object.
		web.loadUrl(ServiceCalls.getHistoryUrl(_vin).toString());

		// Add image
    ImageView img = (ImageView) rootView.findViewById(R.id.miniheader_img);
    Bitmap bmp = _vehicle.getPhotoBitmap();
    if (null != bmp) {
      img.setImageBitmap(bmp);
    } else {
      img.setImageResource(R.drawable.mini_header_car);
    }

    TextView tv;
    tv = (TextView) rootView.findViewById(R.id.miniheader_style); tv.setText(_vehicle.getStyle());
    tv = (TextView) rootView.findViewById(R.id.miniheader_title); tv.setText(_vehicle.getTitle());

		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		// Helps release resources
		ImageView imgView = (ImageView) getView().findViewById(R.id.miniheader_img);
		imgView.setImageBitmap(null);

		super.onDestroyView();
	}

  @Override
  public void onResume() {
    if(_wasPaused) {
      // Resync and run pending migrations after a pause
      MigrationAssistant ma = MigrationAssistant.getInstance();
      ma.sync();
      ma.triggerVehicleMigrationIfAppropriate();
      ma.triggerImageMigrationIfAppropriate();
    }
    _wasPaused = false;

    // getActivity() supplies the Context that resolves the string resource; onPause passes the
    // same id so the same event is ended.
    FlurryUtil.onEventStart(getActivity(), R.string.request_history);
    FlurryUtil.logPageView();

    super.onResume();
  }

  @Override
  public void onPause() {
    _wasPaused = true;

    FlurryUtil.onEventEnd(getActivity(), R.string.request_history);
    super.onPause();
  }
}
