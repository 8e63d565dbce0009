/*
 * Lists the garage's vehicles, sorted by VehicleComparator, and turns the row messages from
 * GarageListAdapater into a selection or a removal. Every selection goes through select, which
 * casts the host activity to Callbacks, so the host must implement it. The scanner and details
 * screens are started on the host activity with request codes, and the host passes their results
 * back to onActivityResult. That method reloads the list from Garage and may reopen the scanner.
 * onLinkClick builds a separate dialog that sends the e-mail and the typed password to
 * ServiceCalls.ConnectEmailTask and shows the reply as a toast.
 */
package com.zenrino.vinny;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrino.vinny.consts.REQUEST_CODES;
import com.zenrino.vinny.model.Garage;
import com.zenrino.vinny.model.Vehicle;
import com.zenrino.vinny.services.ServiceCalls;
import com.zenrino.vinny.util.GarageListAdapater;
import com.zenrino.vinny.util.VehicleComparator;
import com.zenrino.vinny.views.ScannerActivity;

import java.util.ArrayList;

/**
 * The garage: the saved vehicles, self-owned first, and the scan button. Taps and swipes come from
 * GarageListAdapater's messages.
 */
public class VehicleListFragment extends Fragment {

	/**
	 * Implemented by the host activity.
	 */
	public interface Callbacks {
		/**
		 * Gets the chosen VIN, or null when the car being shown was swiped away and the details
		 * pane should clear.
		 */
		void onItemSelected(String id);
	}

	private ListView _list = null;
	private GarageListAdapater _adapter = null;
	/**
	 * Set by the host. Only when it is true does removing the shown car also clear the selection.
	 */
	private boolean _isMultipane = false;
	/**
	 * The VIN last handed to onItemSelected, so removing it can clear the details pane.
	 */
	private String _shownVin = null;

	/**
	 * Handler() with no looper binds to the thread that builds the fragment. what 1 is a tap that
	 * selects the row and what 2 is a swipe that removes it; both carry the row's Vehicle in obj.
	 */
	private Handler _garageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Vehicle vehicle = (Vehicle) msg.obj;
			if (msg.what == 1) {
				select(vehicle.getVin());
			} else if (msg.what == 2) {
				// swipe: remove
				Garage.getInstance().removeVehicleFromGarage(vehicle);
				// The list is rebuilt from Garage rather than by dropping one row, so it stays
				// sorted and matches what is stored.
				refreshVehicles();
				// The check runs before select(null) overwrites _shownVin, so removing some other
				// car leaves the current selection alone.
				if (_isMultipane && vehicle.getVin().equals(_shownVin)) select(null);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_vehicle_list, container, false);

		_list = (ListView) rootView.findViewById(R.id.garage_list);
		// The adapter starts empty and gets its rows from refreshVehicles; the handler passed here
		// receives the adapter's row messages.
		_adapter = new GarageListAdapater(getActivity(), R.layout.garage_row, new ArrayList<Vehicle>(), _garageHandler);
		_list.setAdapter(_adapter);
		refreshVehicles();

		rootView.findViewById(R.id.garage_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openScanner();
			}
		});

		return rootView;
	}

	/**
	 * Replaces every row with the garage's current vehicles and sorts them. Because the adapter is
	 * cleared first, calling this again never doubles the rows.
	 */
	public void refreshVehicles() {
		_adapter.clear();
		_adapter.addAll(Garage.getInstance().getVehicles().values());
		_adapter.sort(new VehicleComparator());
	}

	/**
	 * In two-pane mode tapped rows keep the 'activated' state.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// With single choice the tapped row stays checked; with none the activated state goes
		// away.
		_list.setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	public void setIsMultipane(boolean flag) {
		_isMultipane = flag;
	}

	/**
	 * The VIN is recorded before the host is told, so the swipe handler can compare against it
	 * later. The cast throws if the host doesn't implement Callbacks.
	 */
	private void select(String vin) {
		_shownVin = vin;
		((Callbacks) getActivity()).onItemSelected(vin);
	}

	// Activities start through the host, which hands each result to onActivityResult.
	private void openScanner() {
		getActivity().startActivityForResult(new Intent(getActivity(), ScannerActivity.class), REQUEST_CODES.SCANNER_REQUEST);
	}

	public void openDetails(String vin) {
		Intent intent = new Intent(getActivity(), VehicleDetailActivity.class);
		intent.putExtra(VehicleDetailFragment.ARG_VIN, vin);
		// Returning with DETAILS_SCAN_REQUEST makes onActivityResult reload the list whatever the
		// result code, and lets the details screen ask for the scanner.
		getActivity().startActivityForResult(intent, REQUEST_CODES.DETAILS_SCAN_REQUEST);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a successful scan the list is reloaded before the VIN from INTENT_SCAN_RESULT is
		// selected, so the list already holds any car the scan added.
		if (requestCode == REQUEST_CODES.SCANNER_REQUEST && resultCode == Activity.RESULT_OK) {
			refreshVehicles();
			select(data.getStringExtra(ScannerActivity.INTENT_SCAN_RESULT));
		} else if (requestCode == REQUEST_CODES.DETAILS_SCAN_REQUEST) {
			// This branch also runs on cancel, when data can be null; that is why the scanner
			// check tests data for null.
			refreshVehicles();
			// The details' scanner button asks for the scanner in its result.
			if (data != null && data.getBooleanExtra(VehicleDetailFragment.INTENT_DETAIL_RESULT, false)) openScanner();
		}
	}

	/**
	 * The e-mail link page: logs in or registers the e-mail with the typed password.
	 */
	public void onLinkClick(final String email) {
		// The dialog's themed context inflates the layout, so the link view takes on the
		// LinkDialog style.
		final Dialog dialog = new Dialog(getActivity(), R.style.LinkDialog);
		View linkView = LayoutInflater.from(dialog.getContext()).inflate(R.layout.dialog_link, null);
		dialog.setContentView(linkView);

		((TextView) linkView.findViewById(R.id.link_email)).setText(email);
		final EditText password = (EditText) linkView.findViewById(R.id.link_password);

		// Shows the reply; what 1 means linked.
		final Handler linkHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// String.valueOf shows "null" instead of throwing when obj is null. Any what other
				// than 1 keeps the dialog open so the user can try again.
				Toast.makeText(dialog.getContext(), String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
				if (msg.what == 1) dialog.dismiss();
			}
		};

		View.OnClickListener onLinkButton = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One listener serves both buttons: the clicked view's id picks register (true) or
				// login (false). The password is read when the button is clicked, not when the
				// dialog is built.
				new ServiceCalls.ConnectEmailTask(linkHandler, email, password.getText().toString(), v.getId() == R.id.link_register).execute();
			}
		};
		linkView.findViewById(R.id.link_login).setOnClickListener(onLinkButton);
		linkView.findViewById(R.id.link_register).setOnClickListener(onLinkButton);

		dialog.show();
	}
}
