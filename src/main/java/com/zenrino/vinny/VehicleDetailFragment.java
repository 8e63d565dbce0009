/*
 * Shows one stored vehicle, picked by its VIN argument, and lets the user edit its asking price,
 * condition, mileage, notes, self-owned flag and show-location flag. Each edit goes to the shared
 * Vehicle object, is written with commit(), and refreshes the labels that depend on it, such as
 * the value header. Buttons open sub-screens for the same VIN, either as a fragment in a side
 * container in multi-pane mode or as a separate activity. Checks that call getView() wait for
 * onViewCreated, and onResume re-reads the photo and price and adds or removes the embedded map.
 */
package com.zenrino.vinny;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zenrino.vinny.consts.REQUEST_CODES;
import com.zenrino.vinny.model.Garage;
import com.zenrino.vinny.model.Vehicle;
import com.zenrino.vinny.services.MigrationAssistant;
import com.zenrino.vinny.util.Conversions;
import com.zenrino.vinny.util.ExtendedMap;
import com.zenrino.vinny.util.FlurryUtil;
import com.zenrino.vinny.util.SliderUtil;
import com.zenrino.vinny.util.SocialUtil;
import com.zenrino.vinny.util.Trace;
import com.zenrino.vinny.views.BooksActivity;
import com.zenrino.vinny.views.BooksFragment;
import com.zenrino.vinny.views.CalculatorActivity;
import com.zenrino.vinny.views.CalculatorFragment;
import com.zenrino.vinny.views.HistoryActivity;
import com.zenrino.vinny.views.HistoryFragment;
import com.zenrino.vinny.views.InsuranceActivity;
import com.zenrino.vinny.views.InsuranceFragment;
import com.zenrino.vinny.views.PhotosActivity;
import com.zenrino.vinny.views.PhotosFragment;
import com.zenrino.vinny.views.SpecificationsActivity;
import com.zenrino.vinny.views.SpecificationsFragment;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Fragment for one vehicle. It needs an arguments bundle holding ARG_VIN, and its host sets
 * multi-pane mode through setIsMultipane before the view is built.
 */
public class VehicleDetailFragment extends Fragment 
{
	/**
	 * Argument key under which the host passes the VIN. onCreate reads it and finishes the
	 * activity when it is absent.
	 */
	public static final String ARG_VIN = "item_id";	
	/**
	 * Boolean extra, set true in the result intent, when the scanner button finishes this screen
	 * with RESULT_OK.
	 */
	public static final String INTENT_DETAIL_RESULT = "open_scanner";
	
	/**
	 * Chooses how sub-screens open. When true they replace the fragment in
	 * vehicle_detail_sub_container; when false an activity is started. Click handlers read it at
	 * click time, but onCreateView also uses it to hide the garage and scanner buttons, so it must
	 * be set before the view is built.
	 */
	private boolean _isMultiPane = false;


	/**
	 * Vehicle looked up in onCreate; every listener reads and edits this one object. It stays null
	 * only while the activity is being finished, and onCreateView and onResume return early in
	 * that case.
	 */
	private Vehicle _vehicle = null;

	/**
	 * Toggle that mirrors the self-owned flag; updateMyVehicleButton sets its checked state and
	 * padding from the model.
	 */
	ToggleButton _togglePrivateBtnToggle;
	/**
	 * Mileage field: shows the grouped value from updateMileageLabel while unfocused and plain
	 * digits while focused.
	 */
	EditText _mileageLabel = null;
	TextView _valueHeader = null;
	TextView _basedOn = null;
	/**
	 * Asking price field: shows a dollar string while unfocused and raw digits while being edited.
	 */
	EditText _askingPrice = null;
	/**
	 * Read-only notes view. The notes edit field below takes its place while the user types, and
	 * only one of the two is visible at a time.
	 */
	TextView _notesText = null;
	EditText _notesEdit = null;
	/**
	 * Container for the map fragment. Its visibility doubles as the record of whether the map is
	 * attached; see checkMapVisibility.
	 */
	FrameLayout _mapFrame = null;

	/**
	 * Slider whose progress is the mileage in thousands, e.g. progress 45 for 45,000 miles.
	 */
	SeekBar _mileageBar = null;
	
	public VehicleDetailFragment()
	{
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The arguments bundle must be set before the fragment is created. The VIN is looked up in
		// the Garage singleton.
		if(getArguments().containsKey(ARG_VIN)) 
		{
			String vin = getArguments().getString(ARG_VIN);
			_vehicle = Garage.getInstance().getVehicle(vin);
			// With no VIN argument, or no stored vehicle for it, the screen is left (finish, as
			// onBackPressed can't run while the fragment manager is still adding this fragment).
			if(_vehicle == null) getActivity().finish();
		}
		else getActivity().finish();
	}
	

	
	/**
	 * Flips the self-owned flag and commits it. The plain button and the toggle share this
	 * listener. When the toggle is clicked it has already flipped its own checked state, and
	 * updateMyVehicleButton then resets that state from the model so the two stay in step. The
	 * vehicle list is refreshed only when the host is a VehicleListActivity.
	 * checkAskingPriceVisibility hides the asking price for a self-owned vehicle.
	 */
	private View.OnClickListener onSelfOwnedClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			boolean newState = true;
			if(_vehicle.isSelfOwned()) newState = false;
			_vehicle.setSelfOwned(newState);
			_vehicle.commit();
			updateMyVehicleButton();
			
			FlurryUtil.onSelfOwnedChanged(newState, _vehicle.getVin());
			
			final Activity act = getActivity();
			if(act instanceof VehicleListActivity) ((VehicleListActivity) act).refreshVehicles();
			checkAskingPriceVisibility();
		}
	};
	
	/**
	 * Flips the show-location flag only when Google Play services report SUCCESS. Otherwise it
	 * shows the services error dialog under REQUEST_CODES.GOOGLE_SERVICES and leaves the stored
	 * flag unchanged. After a flip, checkMapVisibility adds or removes the map to match.
	 */
	private View.OnClickListener onShowLocationClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

			int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
			if( result != ConnectionResult.SUCCESS )
			{
				GooglePlayServicesUtil.getErrorDialog(result, getActivity(), REQUEST_CODES.GOOGLE_SERVICES).show();
			}
			else
			{
				boolean newState = true;
				if(_vehicle.getShowLocation()) newState = false;
				_vehicle.setShowLocation(newState);
				_vehicle.commit();
				
				checkMapVisibility();
			}
			
		}
	};
	
	/**
	 * Writes the stored mileage with the default locale's grouping separators, e.g. 45678 as
	 * "45,678" in a US locale. The focus handler swaps in plain digits while editing, because
	 * Integer.parseInt would fail on the separators.
	 */
	private void updateMileageLabel()
	{
		int mileage = _vehicle.getMileage();
		String str = String.format("%,d", mileage);
		_mileageLabel.setText(str);
	}
	
	/**
	 * Shows the calculated price and its basis text when the price is positive, and the two
	 * no-price strings otherwise. It is called after each condition or mileage change so the
	 * header matches the edited vehicle.
	 */
	private void updateValueHeader()
	{
		if (_vehicle.getCalculatedPrice() > 0)
		{
			_valueHeader.setText(_vehicle.getCalculatedPriceString());
			_basedOn.setText(_vehicle.getBasedOn());
		}
		else
		{
			_valueHeader.setText(R.string.no_price_top);
			_basedOn.setText(R.string.no_price_bottom);
		}
	}
	
	/**
	 * Overload for editor text; forwards it as a String.
	 */
	private void updateAskingPrice(CharSequence str )
	{
		updateAskingPrice(str.toString());
	}
	
	/**
	 * Parses the typed text. Any text that is not a plain int, an empty field included, counts as
	 * 0 and so clears the asking price. It goes through getView(), so it only works once the view
	 * exists; onCreateView calls the rootView overload instead.
	 */
	private void updateAskingPrice( String str )
	{
		int i = 0;
		try
		{
			i = Integer.parseInt(str);
		}
		catch(Exception ex) {  }
		updateAskingPrice(getView(), i);
	}
	
	/**
	 * Stores the price and formats the field and the button label. A value of 0 or less clears the
	 * field and shows the enter-price label. A positive value shows a US-grouped dollar amount,
	 * e.g. 12500 as "$12,500", with the asking-price label. The vehicle is committed only when the
	 * value differs from the stored one, so re-showing the same price writes nothing.
	 */
	private void updateAskingPrice( View rootView, int i )
	{
		Button askingPriceBtn = (Button) rootView.findViewById(R.id.vehicle_detail_asking_price_btn);
		int old = _vehicle.getAskingPrice();
		String askignStr = "";
		if( i <= 0 )
		{
			_askingPrice.setText(askignStr);
			_vehicle.setAskingPrice(i);
			askingPriceBtn.setText(R.string.enter_asking_price);
		}
		else
		{
			askignStr = "$" + NumberFormat.getNumberInstance(Locale.US).format(i);				
			_askingPrice.setText(askignStr);
			_vehicle.setAskingPrice(i);
			askingPriceBtn.setText(R.string.asking_price);
		}
		
		if( old != i ) 
		{ 
			_vehicle.commit(); 
		}
	}
	
	/**
	 * Swaps between the editable and display forms of the stored price. On focus it shows raw
	 * digits, e.g. "12500"; on focus loss it re-formats the stored value, not the typed text.
	 * Typed text is stored only by onAskingPriceAction. With no positive price the field is
	 * emptied either way.
	 */
	private View.OnFocusChangeListener onAskingPriceFocus = new View.OnFocusChangeListener() 
	{
		public void onFocusChange(View v, boolean hasFocus) 
		{
			int i = _vehicle.getAskingPrice();
			if( i > 0 )
			{
				if(hasFocus)
				{
					EditText et = (EditText) v;
					et.setText(Integer.toString(i));
				}
				else
				{
					updateAskingPrice(getView(), i);
				}
			}
			else
			{
				((EditText)v).setText("");
			}
		}
	};
	
	/**
	 * A tap on a field that already has focus raises no focus change, so the click also puts the
	 * raw digits, or an empty field, in place.
	 */
	private View.OnClickListener onAskingPriceClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			int i = _vehicle.getAskingPrice();
			if( i > 0 )
			{
				((EditText)v).setText(Integer.toString(i));;
			}
			else
			{
				((EditText)v).setText("");

			}			
		}
	};
	
	private TextView.OnEditorActionListener onAskingPriceAction = new TextView.OnEditorActionListener() 
	{		   
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			// && binds tighter than ||, so this accepts the search or done action, a null event,
			// or an Enter key-down. Shift+Enter is excluded below, so only a plain Enter or an IME
			// action stores the price, hides the keyboard and clears focus. Clearing focus then
			// lets onAskingPriceFocus show the formatted value.
			if ((actionId == EditorInfo.IME_ACTION_SEARCH 
				|| actionId == EditorInfo.IME_ACTION_DONE  ) 
				|| event == null || event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) 
		    {
				if(event == null || !event.isShiftPressed() )
				{   // the user is done typing.		            
					updateAskingPrice(v.getText());
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			        v.clearFocus();
			        return true;
				}
		    } 
			return false; 
		}
	};
	
	/**
	 * Shows the price help dialog unless the activity is finishing or this fragment is being
	 * removed, so no dialog opens for a screen that is going away. The neutral button cancels the
	 * dialog, and the positive one opens the help article in a browser.
	 */
	private View.OnClickListener onPriceHelpClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			
			Activity act = getActivity();
			if(!act.isFinishing() && !isRemoving())
			{				
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setMessage(R.string.price_help);
				builder.setCancelable(true);
				builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						getView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						dialog.cancel();
						
					}
				});
				builder.setPositiveButton(R.string.more_info_label, new DialogInterface.OnClickListener()
				{			
					public void onClick(DialogInterface dialog, int which) 
					{
						getView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						dialog.dismiss();
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.carvalues.example/knowledgebase/articles/111567-what-is-the-price-"));
						startActivity(browserIntent);						
					}
				});
				
				final AlertDialog alert = builder.create();
				alert.show();
				// The message view only exists once the dialog has been shown, so centering it
				// must come after show().
				TextView msgText = (TextView) alert.findViewById(android.R.id.message);
				msgText.setGravity(Gravity.CENTER);
			}
		}
	};
			
	private View.OnClickListener onVehicleImageClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			openPhotos();
		}				
	};
	
	/**
	 * The four share buttons pass the vehicle's link and calculated price string to SocialUtil;
	 * the Facebook and Twitter ones also pass the title.
	 */
	private View.OnClickListener onShareFacebookClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			SocialUtil.sendFacebook(getActivity(), _vehicle.getLink(), _vehicle.getTitle(), _vehicle.getCalculatedPriceString(), true, true);
		}
	};
	
	private View.OnClickListener onShareTwitterClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			SocialUtil.sendTweet(getActivity(), _vehicle.getLink(), _vehicle.getTitle(), _vehicle.getCalculatedPriceString());
		}
	};
	
	private View.OnClickListener onShareSmsClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			SocialUtil.sendSMS(getActivity(), _vehicle.getLink(), _vehicle.getCalculatedPriceString());
		}
	};
	
	private View.OnClickListener onShareEmailClick = new View.OnClickListener()
	{		
		public void onClick(View v)
		{
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			SocialUtil.sendEmail(getActivity(), _vehicle.getLink(), _vehicle.getCalculatedPriceString());
		}
	};
	
	/**
	 * Darkens the touched view's background with a translucent black SRC_ATOP filter on press and
	 * removes it on release or cancel. It returns false so the click listener still runs. Any view
	 * given this listener must have a background drawable.
	 */
	private View.OnTouchListener onTouchDarken = new View.OnTouchListener() 
	{
		public boolean onTouch(View v, MotionEvent event) 	
		{
			final int color = 0x40000000;
			if(event.getAction() == MotionEvent.ACTION_DOWN) 
			{
				v.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
				v.getBackground().invalidateSelf();
			}
			else if( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ) 
			{
				v.getBackground().setColorFilter(null);
				v.getBackground().invalidateSelf();
			}
			return false;
		}
	};
	
	/**
	 * Button variant that also turns the text white while pressed. Every action other than
	 * ACTION_DOWN, moves included, clears the filter and sets dark gray text. Views that are not
	 * Buttons are ignored.
	 */
	private View.OnTouchListener onTouchDarkenAdv = new View.OnTouchListener() 
	{
		public boolean onTouch(View v, MotionEvent event) 	
		{
			if(v instanceof Button)
			{
				Button btn = (Button) v;
				final int color = 0x40000000;
				Drawable dr = v.getBackground();
				if(event.getAction() == MotionEvent.ACTION_DOWN) 
				{
					dr.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
					dr.invalidateSelf();
					btn.setTextColor(Color.WHITE);
				}
				else
				{
					dr.setColorFilter(null);
					dr.invalidateSelf();
					btn.setTextColor(Color.DKGRAY);
				}
			}
			return false;
		}
	};
	
	
	
	/**
	 * The five sub-screen buttons and openPhotos follow one pattern. In multi-pane mode a new
	 * fragment, with the VIN under "arg_vin", replaces whatever sits in
	 * vehicle_detail_sub_container under the tag "sub_details_tag", so only one sub-screen shows
	 * at a time. Otherwise the matching activity is started with the same extra.
	 */
	private View.OnClickListener onCalculatorClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			
			if(_isMultiPane)
			{
				Bundle arguments = new Bundle();
				arguments.putString("arg_vin", _vehicle.getVin());
				CalculatorFragment fragment = new CalculatorFragment();
				fragment.setArguments(arguments);
				getFragmentManager().beginTransaction().replace(R.id.vehicle_detail_sub_container, fragment, "sub_details_tag").commit();
			}
			else
			{
				Intent intent = new Intent(getActivity(), CalculatorActivity.class);
				intent.putExtra("arg_vin", _vehicle.getVin());
				startActivity(intent);
			}
		}
	};
	
	/**
	 * History sub-screen, opened under the same multi-pane rule.
	 */
	private View.OnClickListener onHisotryClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);			

			if(_isMultiPane)
			{
				Bundle arguments = new Bundle();
				arguments.putString("arg_vin", _vehicle.getVin());
				HistoryFragment fragment = new HistoryFragment();
				fragment.setArguments(arguments);
				getFragmentManager().beginTransaction().replace(R.id.vehicle_detail_sub_container, fragment, "sub_details_tag").commit();
			}
			else
			{
				Intent intent = new Intent(getActivity(), HistoryActivity.class);
				intent.putExtra("arg_vin", _vehicle.getVin());
				startActivity(intent);
			}
		}
	};
	
	/**
	 * Specifications sub-screen, opened under the same rule.
	 */
	private View.OnClickListener onSpecificationsClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);			

			if(_isMultiPane)
			{
				Bundle arguments = new Bundle();
				arguments.putString("arg_vin", _vehicle.getVin());
				SpecificationsFragment fragment = new SpecificationsFragment();
				fragment.setArguments(arguments);
				getFragmentManager().beginTransaction().replace(R.id.vehicle_detail_sub_container, fragment, "sub_details_tag").commit();
			}
			else
			{
				Intent intent = new Intent(getActivity(), SpecificationsActivity.class);
				intent.putExtra("arg_vin", _vehicle.getVin());
				startActivity(intent);
			}
		}
	};

	/**
	 * Book-value sub-screen; its button is removed in onCreateView when there is no calculated
	 * price.
	 */
	private View.OnClickListener onBookClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);			

			if(_isMultiPane)
			{
				Bundle arguments = new Bundle();
				arguments.putString("arg_vin", _vehicle.getVin());
				BooksFragment fragment = new BooksFragment();
				fragment.setArguments(arguments);
				getFragmentManager().beginTransaction().replace(R.id.vehicle_detail_sub_container, fragment, "sub_details_tag").commit();
			}
			else
			{
				Intent intent = new Intent(getActivity(), BooksActivity.class);
				intent.putExtra("arg_vin", _vehicle.getVin());
				startActivity(intent);
			}
		}
	};
	
	/**
	 * Insurance sub-screen, opened under the same rule.
	 */
	private View.OnClickListener onInsuranceClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);			

			if(_isMultiPane)
			{
				Bundle arguments = new Bundle();
				arguments.putString("arg_vin", _vehicle.getVin());
				InsuranceFragment fragment = new InsuranceFragment();
				fragment.setArguments(arguments);
				getFragmentManager().beginTransaction().replace(R.id.vehicle_detail_sub_container, fragment, "sub_details_tag").commit();
			}
			else
			{
				Intent intent = new Intent(getActivity(), InsuranceActivity.class);
				intent.putExtra("arg_vin", _vehicle.getVin());
				startActivity(intent);
			}
		}
	};
	
	/**
	 * Leaves through the activity's back handling. The button is hidden in multi-pane mode.
	 */
	private View.OnClickListener onGarageClick = new View.OnClickListener()
	{		
		public void onClick(View v)
		{
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);			
			getActivity().onBackPressed();
		}
	};
	
	/**
	 * Ends this screen with RESULT_OK and INTENT_DETAIL_RESULT set true. Like the garage button,
	 * it is hidden in multi-pane mode.
	 */
	private View.OnClickListener onScannerClick = new View.OnClickListener()
	{		
		public void onClick(View v)
		{
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			Intent resultIntent = new Intent();
			resultIntent.putExtra(INTENT_DETAIL_RESULT, true);
			
			getActivity().setResult(Activity.RESULT_OK, resultIntent);
			getActivity().finish();
		}
	};
	
	/**
	 * Builds the view from the stored vehicle: fills the labels, wires every listener and sets
	 * each control's starting state. Most fields the helpers use are assigned here, so those
	 * helpers only work once this has run.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// A null vehicle means onCreate has begun finishing the activity. Returning no view also
		// means onViewCreated is not called.
		if(_vehicle == null) return null;
		View rootView = inflater.inflate(R.layout.fragment_vehicle_detail, container, false);

		((TextView) rootView.findViewById(R.id.vehicle_detail_vin)).setText(_vehicle.getVin());
		((TextView) rootView.findViewById(R.id.cehivle_detail_title)).setText(_vehicle.getTitle());
		((TextView) rootView.findViewById(R.id.vehicle_detail_style)).setText(_vehicle.getStyle());
		
		_valueHeader = ((TextView) rootView.findViewById(R.id.vehicle_detail_base_price));
		_basedOn = ((TextView) rootView.findViewById(R.id.vehicle_detail_based_on));
		// _valueHeader and _basedOn must be assigned before this call, which writes to both.
		updateValueHeader();
		
		ImageButton garageBtn = ((ImageButton) rootView.findViewById(R.id.vehicle_detail_garage));
		garageBtn.setOnClickListener(onGarageClick);
		garageBtn.setOnTouchListener(onTouchDarken);
		ImageButton scannerBtn = ((ImageButton) rootView.findViewById(R.id.vehicle_detail_scanner));
		scannerBtn.setOnClickListener(onScannerClick);
		scannerBtn.setOnTouchListener(onTouchDarken);
		
		// INVISIBLE rather than GONE keeps the space of the two hidden buttons in the layout.
		if(_isMultiPane)
		{
			garageBtn.setVisibility(View.INVISIBLE);
			scannerBtn.setVisibility(View.INVISIBLE);
		}

		ImageView vehicleImageBtn = (ImageView) rootView.findViewById(R.id.vehicle_details_vehicle_image);
		Bitmap bmp = _vehicle.getPhotoBitmap();
		// With no stored photo, the layout's default image stays.
		if(bmp != null) vehicleImageBtn.setImageBitmap(bmp);
		vehicleImageBtn.setOnClickListener(onVehicleImageClick);
		vehicleImageBtn.setOnTouchListener(onTouchDarken);
		
		Button valueHelpBtn = (Button) rootView.findViewById(R.id.vehicle_details_value_help);
		valueHelpBtn.setOnClickListener(onPriceHelpClick);
		valueHelpBtn.setOnTouchListener(onTouchDarken);
		
		_askingPrice = (EditText) rootView.findViewById(R.id.vehicle_detail_asking_price);
		_askingPrice.setOnFocusChangeListener(onAskingPriceFocus);
		_askingPrice.setOnClickListener(onAskingPriceClick);
		_askingPrice.setOnEditorActionListener(onAskingPriceAction);
		
		int price = _vehicle.getAskingPrice();
		// getView() is still null at this point, so the rootView overload is used. The stored
		// price equals itself here, so this only formats the field and writes nothing.
		updateAskingPrice(rootView, price);
	    
		Button calcBtn = (Button) rootView.findViewById(R.id.vehicle_detail_loan_calc);
		calcBtn.setOnClickListener(onCalculatorClick);
		calcBtn.setOnTouchListener(onTouchDarkenAdv);
		
		Button historyBtn = (Button) rootView.findViewById(R.id.vehicle_detail_request_hisotry);
		historyBtn.setOnClickListener(onHisotryClick);
		historyBtn.setOnTouchListener(onTouchDarkenAdv);
		
		Button specsBtn = (Button) rootView.findViewById(R.id.vehicle_detail_specifications);
		specsBtn.setOnClickListener(onSpecificationsClick);
		specsBtn.setOnTouchListener(onTouchDarkenAdv);
		
		Button bookBtn = (Button) rootView.findViewById(R.id.vehicle_detail_book_value);
		bookBtn.setOnClickListener(onBookClick);
		bookBtn.setOnTouchListener(onTouchDarkenAdv);
		
		Button insuranceBtn = (Button) rootView.findViewById(R.id.vehicle_detail_insurance);
		insuranceBtn.setOnClickListener(onInsuranceClick);
		insuranceBtn.setOnTouchListener(onTouchDarkenAdv);
		
		
		
		// The label button and the toggle carry the same click listener.
		Button togglePrivateBtn = (Button) rootView.findViewById(R.id.vehicle_detail_self_owned);
		togglePrivateBtn.setOnClickListener(onSelfOwnedClick);
		
		_togglePrivateBtnToggle = (ToggleButton) rootView.findViewById(R.id.vehicle_detail_self_owned_toggle);
		_togglePrivateBtnToggle.setOnClickListener(onSelfOwnedClick);

		updateMyVehicleButton();
		
		ToggleButton toggleShowLocation = (ToggleButton) rootView.findViewById(R.id.vehicle_detail_location_toggle);
		toggleShowLocation.setOnClickListener(onShowLocationClick);
		// Set before the null-location check below, which may then force the stored flag off.
		toggleShowLocation.setChecked(_vehicle.getShowLocation());
		
		// Without a scan location, the show-location option is turned off. The flag is forced off
		// and committed, the toggle is hidden, and the label shows the no-location text in the
		// disabled color with half its top padding. onResume's checkMapVisibility then leaves the
		// map hidden.
		if( _vehicle.getLocation() == null )
		{
			_vehicle.setShowLocation(false);
			_vehicle.commit();
			
			toggleShowLocation.setVisibility(View.INVISIBLE);
			TextView locationLabel = (TextView) rootView.findViewById(R.id.details_location_label);
			locationLabel.setText(R.string.no_scan_location);
			locationLabel.setPadding(locationLabel.getPaddingLeft(), locationLabel.getPaddingTop()/2, locationLabel.getPaddingRight(), locationLabel.getPaddingBottom());
			int disColor = this.getResources().getColor(R.color.location_disabled);
			locationLabel.setTextColor(disColor);
		}
		
		_mapFrame = (FrameLayout) rootView.findViewById(R.id.deatils_map_container);
		
		ImageButton shareEmailBtn = (ImageButton) rootView.findViewById(R.id.vehicle_detail_share_email);
		shareEmailBtn.setOnClickListener(onShareEmailClick);
		shareEmailBtn.setOnTouchListener(onTouchDarken);
		ImageButton messageBtn = (ImageButton) rootView.findViewById(R.id.vehicle_detail_share_sms);
		messageBtn.setOnClickListener(onShareSmsClick);
		messageBtn.setOnTouchListener(onTouchDarken);
		ImageButton shareTwitterBtn = (ImageButton) rootView.findViewById(R.id.vehicle_detail_share_twitter);
		shareTwitterBtn.setOnClickListener(onShareTwitterClick);
		shareTwitterBtn.setOnTouchListener(onTouchDarken);
		ImageButton shareFacebookBtn = (ImageButton) rootView.findViewById(R.id.vehicle_detail_share_facebook);
		shareFacebookBtn.setOnClickListener(onShareFacebookClick);
		shareFacebookBtn.setOnTouchListener(onTouchDarken);
		
		
		RadioGroup conditionGroup = (RadioGroup) rootView.findViewById(R.id.condition_group);
		// The listener is attached before check(), so setting the stored condition runs it once on
		// every view build. Its commit is skipped for an unchanged value, but
		// FlurryUtil.adjustmentsDone and updateValueHeader still run. Conditions 0 to 3 map to
		// poor through excellent; any other value leaves no radio checked.
		conditionGroup.setOnCheckedChangeListener(onConditionChangedListener);
		int condition = _vehicle.getCondition();
		switch (condition)
		{
		case 0: 	conditionGroup.check(R.id.condition_radio_poor); break;
		case 1: 	conditionGroup.check(R.id.condition_radio_fair);  break;
		case 2: 	conditionGroup.check(R.id.condition_radio_good); break;
		case 3: 	conditionGroup.check(R.id.condition_radio_excellent); break;
		}
		
		_mileageLabel = (EditText) rootView.findViewById(R.id.condition_distance);
		_mileageLabel.setOnEditorActionListener(onMileageEditorListener);
		_mileageLabel.setOnFocusChangeListener(onMileageFocusChanged);
		// The text watcher is added before updateMileageLabel, so it also sees the initial text.
		_mileageLabel.addTextChangedListener(onMileageTextChange);
		updateMileageLabel();
		
		_mileageBar = (SeekBar) rootView.findViewById(R.id.milage_seekbar);
		int safeMileage = _vehicle.getMileage();
		// Progress counts thousands and truncates, e.g. 45678 miles gives 45. The listener is
		// attached after setProgress, so this starting position does not rewrite the stored
		// mileage to 45,000.
		if(safeMileage != 0) safeMileage = safeMileage / 1000;
		_mileageBar.setProgress(safeMileage);
		_mileageBar.setOnSeekBarChangeListener(onMileageChangeListener);
		
		
		_notesEdit = (EditText) rootView.findViewById(R.id.vehicle_detail_notes_edit);
		_notesEdit.setText(_vehicle.getNotes());
		_notesEdit.setOnEditorActionListener(onNotesEditorListener);
		_notesEdit.setOnFocusChangeListener(onNotesFocusChanged);
		
		// final because the notes click listener below captures it.
		final ScrollView scroller = ((ScrollView) rootView.findViewById(R.id.vehicle_details_scroller)); 
		
		// The scroll view takes focus ahead of its children, so clearFocus() on an edit field
		// moves focus to the scroller. The field's focus-lost handler then runs, which saves the
		// notes or mileage; the asking price is stored by its editor action.
		scroller.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		scroller.setFocusable(true);
		scroller.setFocusableInTouchMode(true);
		
		
		_notesText = (TextView) rootView.findViewById(R.id.vehicle_detail_notes_txt);
		_notesText.setText(_vehicle.getNotes());
		_notesText.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Only a tap with no text selection (both ends -1) switches to editing. The edit
				// field replaces the text view, takes focus and gets the soft keyboard, and the
				// scroller moves to the field's bottom edge.
				if(_notesText.getSelectionStart() == -1 && _notesText.getSelectionEnd() == -1)
				{
					_notesEdit.setVisibility(View.VISIBLE);
					_notesText.setVisibility(View.GONE);
					_notesEdit.requestFocus();
					
					scroller.scrollTo(0, _notesEdit.getBottom()); 
					
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			        imm.showSoftInput(_notesEdit, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
		
		// With no calculated price, the book-value button is removed, the specifications button
		// takes the top-segment background in its place, and the price panel uses its disabled
		// background.
		if(_vehicle.getCalculatedPrice() <= 0)
		{
			bookBtn.setVisibility(View.GONE);
			specsBtn.setBackgroundResource(R.drawable.button_background_details_top);
			RelativeLayout pricePanel = (RelativeLayout) rootView.findViewById(R.id.details_price_panel);
			pricePanel.setBackgroundResource(R.drawable.layered_price_panel_green_disabled);
		}
		
		
		return rootView;
	}	
	
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Runs here rather than in onCreateView because it looks views up through getView(), which
		// is only set once onCreateView has returned.
		checkAskingPriceVisibility();
	}
	
	/**
	 * Done on the mileage keyboard clears focus, which moves focus to the scroller and runs
	 * onMileageFocusChanged to store the value; the keyboard is then hidden.
	 */
	private TextView.OnEditorActionListener onMileageEditorListener = new TextView.OnEditorActionListener() 
	{		   
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			if (actionId == EditorInfo.IME_ACTION_DONE )
		    {   // the user is done typing.		            
				v.clearFocus();
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		        return true;
		    } 
			return false; 
		}
	};
	
	/**
	 * On focus gain, shows plain digits with the cursor at the end. On focus loss, parses the
	 * text, clamps it to 1,000..150,000, moves the slider, stores and commits the exact value, and
	 * re-shows it grouped. E.g. 250000 becomes 150,000 with progress 150, and 500 becomes 1,000
	 * with progress 1. Text that does not parse, such as an empty field, throws; the catch
	 * restores the label from the stored mileage, which stays unchanged.
	 */
	private View.OnFocusChangeListener onMileageFocusChanged = new View.OnFocusChangeListener() 
	{
		public void onFocusChange(View v, boolean hasFocus) 
		{
			try
			{
				// Clears any error shown on the field, on both focus gain and focus loss.
				_mileageLabel.setError(null);
				if(hasFocus)
				{			
					String str = String.format("%d", _vehicle.getMileage());
					_mileageLabel.setText(str);
					_mileageLabel.setSelection(str.length());
				}
				else
				{
					
					int minMileage = 1000;
					int maxMileage = 150000;
					String enteredString = _mileageLabel.getText().toString();
					int value = Integer.parseInt(enteredString);
					if( value < minMileage ) value = minMileage;
					else if ( value > maxMileage ) value = maxMileage;
					
					// setProgress fires onMileageChangeListener when the progress changes, and
					// that sets the mileage to progress * 1000. setMileage must come after it so
					// the exact typed value wins, e.g. 45678 rather than 45000.
					_mileageBar.setProgress(value / 1000);
					_vehicle.setMileage(value);
					_vehicle.commit();
					updateValueHeader();
					updateMileageLabel();
				}
			}
			catch(Exception ex)
			{			
				updateMileageLabel();
			}
			
		}
	};
	
	/**
	 * Keeps the text and the change start from just before each edit. These are passed, with the
	 * 1,000..150,000 range and the miles label, to SliderUtil.testEnteredString after the edit.
	 */
	private TextWatcher onMileageTextChange = new TextWatcher()
	{
		private String _preChangeString = null;
		private int _preChangeIndex = -1;
		
		public void onTextChanged(CharSequence s, int start, int before, int count) {}		
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			_preChangeString = s.toString(); 
			_preChangeIndex = start;
		}
		
		public void afterTextChanged(Editable s)
		{
			float maxMileage = 150000.0f;
			float minMileage = 1000.0f;
			SliderUtil.testEnteredString(getActivity(), s, _preChangeString, _preChangeIndex, _mileageLabel, maxMileage, minMileage, R.string.miles);
		}
	};
	
	/**
	 * Maps the checked radio to condition 0..3; any other id, such as -1 when the group is
	 * cleared, gives 0. It commits only on a real change, then always logs the adjustment and
	 * refreshes the header.
	 */
	private RadioGroup.OnCheckedChangeListener onConditionChangedListener = new RadioGroup.OnCheckedChangeListener() 
	{
		public void onCheckedChanged(RadioGroup group, int checkedId) 
		{
			int value = 0;
			switch (checkedId)
			{
			case R.id.condition_radio_poor: 		value = 0; break;
			case R.id.condition_radio_fair: 		value = 1; break;
			case R.id.condition_radio_good: 		value = 2; break;
			case R.id.condition_radio_excellent: 	value = 3; break;
			}
			
			int cond = _vehicle.getCondition();
			_vehicle.setCondition(value);
			if(cond != value) _vehicle.commit();
			
			FlurryUtil.adjustmentsDone(_vehicle.getVin());
			updateValueHeader();
		}
	};
	
	/**
	 * Dragging changes the mileage live without saving it. The commit and the adjustment log
	 * happen once, when the touch ends.
	 */
	private SeekBar.OnSeekBarChangeListener onMileageChangeListener = new SeekBar.OnSeekBarChangeListener()
	{
		public void onStopTrackingTouch (SeekBar seekBar)
		{
			if(_vehicle != null) 
			{
				_vehicle.commit();
				FlurryUtil.adjustmentsDone(_vehicle.getVin());
			}
		}
		public void onStartTrackingTouch (SeekBar seekBar){}
		public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
		{
			// Each step is 1,000 miles, e.g. progress 72 sets 72,000.
			int mileage = progress * 1000;
			_vehicle.setMileage(mileage);
			updateMileageLabel();
			updateValueHeader();
		}
	};
	
	/**
	 * Done clears focus so onNotesFocusChanged saves the notes, then hides the keyboard.
	 */
	private TextView.OnEditorActionListener onNotesEditorListener = new TextView.OnEditorActionListener() 
	{		   
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			if (actionId == EditorInfo.IME_ACTION_DONE )
		    {   // the user is done typing.		            
				v.clearFocus();
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		        return true;
		    } 
			return false; 
		}
	};
	
	/**
	 * On focus loss, the edited notes are stored, committed and copied to the text view, which is
	 * shown again in place of the edit field. Gaining focus does nothing.
	 */
	private View.OnFocusChangeListener onNotesFocusChanged = new View.OnFocusChangeListener() 	
	{
		public void onFocusChange(View v, boolean hasFocus) 
		{
			EditText et = (EditText) v;
			if(!hasFocus)
			{
				final String str = et.getText().toString();
				_vehicle.setNotes(str);
        		_vehicle.commit();
        		
        		_notesText.setText(str);
        		_notesEdit.setVisibility(View.INVISIBLE);
        		_notesText.setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**
	 * Set in onPause so that onResume can tell a return to this screen from the first resume.
	 */
	private boolean _wasPaused = false;
	
	@Override
	public void onResume()
	{
		super.onResume();
		if(_vehicle == null) return;
		
		// The photo is reloaded on each resume, and the image is cleared when there is no photo.
		ImageView vehicleImageBtn = (ImageView) getView().findViewById(R.id.vehicle_details_vehicle_image);
		Bitmap bmp = _vehicle.getPhotoBitmap();
		if(bmp != null)
		{
			vehicleImageBtn.setImageBitmap(bmp);
		}
		else
		{
			vehicleImageBtn.setImageBitmap(null);
		}
		
		// Same rule as updateValueHeader, applied through fresh view lookups.
		if(_vehicle.getCalculatedPrice() > 0)
		{
			((TextView) getView().findViewById(R.id.vehicle_detail_base_price)).setText(_vehicle.getCalculatedPriceString());
			((TextView) getView().findViewById(R.id.vehicle_detail_based_on)).setText(_vehicle.getBasedOn());
		}
		else
		{
			((TextView) getView().findViewById(R.id.vehicle_detail_base_price)).setText(R.string.no_price_top);
			((TextView) getView().findViewById(R.id.vehicle_detail_based_on)).setText(R.string.no_price_bottom);
		}
		
		// The MigrationAssistant sync and migration triggers run only on a resume that follows a
		// pause, not on the first resume after creation.
		if(_wasPaused)
		{
			MigrationAssistant ma = MigrationAssistant.getInstance();
			ma.sync();
			ma.triggerVehicleMigrationIfAppropriate(); 
			ma.triggerImageMigrationIfAppropriate();
		}
		_wasPaused = false;
		
		// Starts the timed view event that onPause ends.
		FlurryUtil.onEventStart("Loaded Vehicle Details View");
		FlurryUtil.logPageView();
		
		// Adds or removes the map to match the stored flag.
		checkMapVisibility();

	}
	
	@Override 
	public void onPause()
	{
		// Marks the pause so the next onResume runs the migration steps.
		_wasPaused = true;
		FlurryUtil.onEventEnd("Loaded Vehicle Details View");
		super.onPause();
	}
	
	/**
	 * Photo sub-screen, opened by a tap on the vehicle image under the same multi-pane rule as the
	 * other sub-screens.
	 */
	private void openPhotos()
	{
		if(_isMultiPane)
		{
			Bundle arguments = new Bundle();
			arguments.putString("arg_vin", _vehicle.getVin());
			PhotosFragment fragment = new PhotosFragment();
			fragment.setArguments(arguments);
			getFragmentManager().beginTransaction().replace(R.id.vehicle_detail_sub_container, fragment, "sub_details_tag").commit();
		}
		else
		{
			Intent intent = new Intent(getActivity(), PhotosActivity.class);
			intent.putExtra("arg_vin", _vehicle.getVin());
			startActivity(intent);
		}
	}
	
	/**
	 * Attaches the map only when the flag is on and the frame is not yet visible, and detaches it
	 * only when the flag is off and the frame is visible. Repeated calls from onResume therefore
	 * leave a matching state alone. If Play services are unavailable, the flag is turned off and
	 * committed and the error dialog is shown. Both transactions use the activity's fragment
	 * manager with the tag "map" and commitAllowingStateLoss. That call goes through even after
	 * the activity state has been saved, but the change is then not kept in that saved state.
	 */
	private void checkMapVisibility()
	{
		if( _vehicle.getShowLocation() && _mapFrame.getVisibility() != View.VISIBLE )
		{
			int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
			if( result != ConnectionResult.SUCCESS )
			{
				_vehicle.setShowLocation(false);
				_vehicle.commit();
				GooglePlayServicesUtil.getErrorDialog(result, getActivity(), REQUEST_CODES.GOOGLE_SERVICES).show();
			}
			else
			{			
				_mapFrame.setVisibility(View.VISIBLE);
				ExtendedMap fragment = new ExtendedMap();
				fragment.setInitialLocation(_vehicle.getLocation(), _vehicle.getTitle(), _vehicle.getStyle());
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.deatils_map_container, fragment, "map").commitAllowingStateLoss();
			}
		}
		else if ( !_vehicle.getShowLocation() && _mapFrame.getVisibility() == View.VISIBLE )
		{	
			_mapFrame.setVisibility(View.GONE);
			Fragment frag = getActivity().getSupportFragmentManager().findFragmentByTag("map");
			if( frag != null) getActivity().getSupportFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
		}
		updateMyVehicleButton();
	}
	
	/**
	 * Sets the toggle's checked state from the model and shifts its centered text with a padding
	 * of Conversions.dpToPx(36), cut to an int. The padding goes on the left when the vehicle is
	 * self-owned and on the right otherwise.
	 */
	private void updateMyVehicleButton()
	{
		boolean flag = _vehicle.isSelfOwned();
		_togglePrivateBtnToggle.setChecked(flag);
		float px = Conversions.dpToPx(getActivity(), 36);
		
		if(flag)
		{
			_togglePrivateBtnToggle.setGravity(Gravity.CENTER);
			_togglePrivateBtnToggle.setPadding((int)px,0,0,0);
		}
		else
		{
			_togglePrivateBtnToggle.setGravity(Gravity.CENTER);
			_togglePrivateBtnToggle.setPadding(0, 0, (int)px, 0);
		}
	}
	
	/**
	 * A self-owned vehicle gets no asking price. The container is hidden, the field loses focus,
	 * the keyboard is hidden and the self-owned button takes the solo background. Otherwise the
	 * container shows and the button takes the top-segment background. This needs the view, so it
	 * is first called from onViewCreated.
	 */
	private void checkAskingPriceVisibility()
	{
		final View askingContainer = getView().findViewById(R.id.vehicle_details_asking_price_container);
		final View selfOwnedButton = getView().findViewById(R.id.vehicle_detail_self_owned);
		if(_vehicle.isSelfOwned())
		{	
			selfOwnedButton.setBackgroundResource(R.drawable.button_background_details_solo);
			askingContainer.setVisibility(View.GONE);
			_askingPrice.clearFocus();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(_askingPrice.getWindowToken(), 0);
			
		}
		else
		{
			selfOwnedButton.setBackgroundResource(R.drawable.button_background_details_top);
			askingContainer.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Forwards every activity result to the active Facebook Session, when there is one, so the
	 * session can handle results of its own login or permission requests.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) 
	{	
		Trace.i("FACEBOOK", "OnActivityResult VDA Activity");
		super.onActivityResult(requestCode, resultCode, data);
		if(Session.getActiveSession() != null) Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
	}

	
	
	/**
	 * Must be called before onCreateView to affect the garage and scanner buttons. Click handlers
	 * read the flag when they run.
	 */
	public void setIsMultipane(boolean flag)
	{
		_isMultiPane = flag;
	}

	/**
	 * Drops the image view's drawable, releasing its hold on the vehicle bitmap, before the view
	 * is torn down.
	 */
	@Override
	public void onDestroyView() 
	{
		((ImageView) getView().findViewById(R.id.vehicle_details_vehicle_image)).setImageDrawable(null);
		super.onDestroyView();
	}
	
	
}
