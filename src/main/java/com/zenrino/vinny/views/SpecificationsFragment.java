package com.zenrino.vinny.views;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenrino.vinny.R;
import com.zenrino.vinny.model.Garage;
import com.zenrino.vinny.model.Vehicle;
import com.zenrino.vinny.services.MigrationAssistant;
import com.zenrino.vinny.services.ServiceCalls;
import com.zenrino.vinny.util.FlurryUtil;
import com.zenrino.vinny.util.SpecificationFragmentAdapter;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * A fragment showing the mechanical, interior and exterior specifications of
 * a vehicle in a pager.
 */
public class SpecificationsFragment extends Fragment {
	/**
	 * The fragment argument representing the VIN of the vehicle that this
	 * fragment represents.
	 */
	public static final String ARG_VIN = "arg_vin";

	private String _vin = null;
	/**
	 * The vehicle this fragment is presenting.
	 */
	Vehicle _vehicle = null;
	private ViewPager _pager = null;
	ToggleButton _mech = null;
	ToggleButton _inter = null;
	ToggleButton _exter = null;
	private boolean _wasPaused = false;

	SpecificationFragmentAdapter _specAdapter = null;
	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public SpecificationsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads the VIN from the arguments. Without ARG_VIN, _vin stays null and the vehicle is
		// still looked up with it.
		super.onCreate(savedInstanceState);

		// Load the arguments
		if (getArguments().containsKey(ARG_VIN)) {
			_vin = getArguments().getString(ARG_VIN);
		}

		_vehicle = Garage.getInstance().getVehicle(_vin);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Null specs start a server fetch, and the handler rebuilds the pager when it returns.
		// Non-null specs with fewer than three keys are used as they are, without a fetch.
		JSONObject specs = _vehicle.getSpecificationsJSON();
		if (specs == null) {
			ServiceCalls.GetVehicleSpecificationsTask specsTask = new ServiceCalls.GetVehicleSpecificationsTask(new RefreshSpecsHandler(this));
			specsTask.execute(_vehicle);
		} else if (specs.length() >= 3) {
			// Count the cached entries; if there are none, load from server
			int i = 0;
			// Counts entries across the object-valued sections and skips other values. For
			// example, three empty sections count 0, which also triggers a fetch.
			Iterator<String> iter = specs.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				JSONObject subObj = specs.optJSONObject(key);
				if (subObj != null) {
					i += subObj.length();
				}
			}
			if (i <= 0) {
				ServiceCalls.GetVehicleSpecificationsTask specsTask = new ServiceCalls.GetVehicleSpecificationsTask(new RefreshSpecsHandler(this));
				specsTask.execute(_vehicle);
			}
		}

		// Inflate the layout for this fragment
		View rootView = inflater.inflate(
				R.layout.fragment_specifications_cache, container, false);

		_pager = (ViewPager) rootView.findViewById(R.id.specs_pager);
		

		// showError is false here, so null specs give an empty pager rather than the error message
		// while the fetch is pending.
		createAdapter(rootView, specs, false);
		_mech = (ToggleButton) rootView.findViewById(R.id.specs_btn_mechanical);
		_inter = (ToggleButton) rootView.findViewById(R.id.specs_btn_interior);
		_exter = (ToggleButton) rootView.findViewById(R.id.specs_btn_exterior);
			_mech.setOnClickListener(onMechanicalClick);
			_inter.setOnClickListener(onInteriorClick);
			_exter.setOnClickListener(onExteriorClick);
			
			// The pager starts on page 0 and onPageSelected fires only on changes, so the buttons
			// are set by hand to match.
			updateButtonsToPage(0);
			_pager.setCurrentItem(0);
			_specAdapter.notifyDataSetChanged();

			
			// load the miniheader
			if (rootView != null) {
				ImageView img = (ImageView) rootView.findViewById(R.id.miniheader_img);
				Bitmap bmp = _vehicle.getPhotoBitmap();
				if (bmp != null) {
					img.setImageBitmap(bmp);
				} else {
					img.setImageResource(R.drawable.mini_header_car);
				}

				
				TextView style = (TextView) rootView.findViewById(R.id.miniheader_style);
				style.setText(_vehicle.getStyle());

				TextView title = (TextView) rootView.findViewById(R.id.miniheader_title);
				title.setText(_vehicle.getTitle());
			}
		


		return rootView;
	}
	
	/**
	 * Builds a new adapter each time, replacing the pager's current one. The pager and tab bar are
	 * hidden only when specs are still null and an error was requested.
	 */
	private void createAdapter(View v, JSONObject specs, boolean showError) {
		_specAdapter = new SpecificationFragmentAdapter(getActivity().getSupportFragmentManager(), specs);
		_pager.setAdapter(_specAdapter);
		_pager.setOnPageChangeListener(onPagerPageChange);

		if ((specs == null) && showError) {
			// hide the pager
			_pager.setVisibility(View.GONE);
			//hide the tab bar
			View tabBar = v.findViewById(R.id.specs_tab_header);
			tabBar.setVisibility(View.GONE);
			//show the no specifications message
			v.findViewById(R.id.error_message).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Page 0 is mechanical, 1 interior and 2 exterior, so exactly one button is checked. Any other
	 * page leaves the buttons unchanged.
	 */
	private void updateButtonsToPage(int page) {
		switch (page) {
		case 0: 
			_mech.setChecked(true);
			_inter.setChecked(false);
			_exter.setChecked(false);
			break;
		case 1:
			_mech.setChecked(false);
			_inter.setChecked(true);
			_exter.setChecked(false);
			break;
		case 2:
			_mech.setChecked(false);
			_inter.setChecked(false);
			_exter.setChecked(true);
			break;
		}
	}
	
	@Override
	public void onDestroyView() {
		// Runs before super.onDestroyView while getView() still returns the layout. It drops the
		// image view's reference to the vehicle photo.
		ImageView img = (ImageView) getView().findViewById(R.id.miniheader_img);
		img.setImageBitmap(null);
		_pager.removeAllViews();
		_specAdapter.notifyDataSetChanged();
		
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		// _wasPaused is false on the first resume, so sync and migrations run only when returning
		// after a pause.
		if (_wasPaused) {
			//sync the local data. It was probably changed elsewhere.
			MigrationAssistant ma = MigrationAssistant.getInstance();
			ma.sync();
			ma.triggerVehicleMigrationIfAppropriate();
			ma.triggerImageMigrationIfAppropriate();
		}
		_wasPaused = false;

		// The event name must match the one ended in onPause.
		FlurryUtil.onEventStart("Loaded Vehicle Specifications View");
		FlurryUtil.logPageView();
		
		super.onResume();
	}

	@Override
	public void onPause() {
		_wasPaused = true;
		FlurryUtil.onEventEnd("Loaded Vehicle Specifications View");
		
		super.onPause();
	}
	


	// #################
	// Listeners
	// #################
	
	private ViewPager.OnPageChangeListener onPagerPageChange = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int page) {
			updateButtonsToPage(page);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	private View.OnClickListener onMechanicalClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Perform haptic feedback
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);	
			
			// Checks the button directly as well as through onPageSelected.
			_pager.setCurrentItem(0, true);
			updateButtonsToPage(0);
		}		
	};

	private View.OnClickListener onInteriorClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Perform haptic feedback
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);	
			
			_pager.setCurrentItem(1, true);
			updateButtonsToPage(1);
		}		
	};
	
	private View.OnClickListener onExteriorClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Perform haptic feedback
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);	
			
			_pager.setCurrentItem(2, true);
			updateButtonsToPage(2);
		}		
	};
	
	
	
	// ################
	// Handlers
	// ################
	private static class RefreshSpecsHandler extends Handler {

		/**
		 * A weak reference, so a pending specs task does not keep a closed fragment alive. If the
		 * fragment is gone or no longer has its view, the message is dropped.
		 */
		private final WeakReference<SpecificationsFragment> _frag;

		public RefreshSpecsHandler(SpecificationsFragment frag) {
			this._frag = new WeakReference<SpecificationsFragment>(frag);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			SpecificationsFragment frag = _frag.get();
			if (frag != null && frag.getView() != null) {
				// Fetches the vehicle from the Garage again instead of reusing _vehicle. The
				// rebuild passes showError true, so specs still missing after the fetch show the
				// error message.
				frag._vehicle = Garage.getInstance().getVehicle(frag._vin);
				frag.createAdapter(frag.getView(), frag._vehicle.getSpecificationsJSON(), true);
			}
		}
	}
}
