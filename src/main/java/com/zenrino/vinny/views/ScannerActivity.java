/*
 * Camera screen that decodes Code 39 barcodes from the live preview with ZBar, looks each decoded
 * string up as a VIN, and returns the VIN of a resolved vehicle to the caller in the
 * INTENT_SCAN_RESULT extra. The camera is opened in onCreate or onResume and released in onPause.
 * previewCb scans frames only while online and while the progress overlay is hidden, and it stops
 * the preview on a hit. lookupVin shows the overlay and hands off to ServiceCalls, whose reply
 * reaches LookupHandler, which stores the vehicle, shows an alert or opens MultipleMatches, and
 * then restarts the preview for camera scans.
 */
package com.zenrino.vinny.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zenrino.vinny.R;
import com.zenrino.vinny.consts.REQUEST_CODES;
import com.zenrino.vinny.model.Garage;
import com.zenrino.vinny.model.Vehicle;
import com.zenrino.vinny.services.MigrationAssistant;
import com.zenrino.vinny.services.ServiceCalls;
import com.zenrino.vinny.util.ConnectivityUtil;
import com.zenrino.vinny.util.FlurryUtil;
import com.zenrino.vinny.util.Reviewer;
import com.zenrino.vinny.util.Trace;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class ScannerActivity extends Activity implements LocationListener {
	static {
		// Runs once when the class is first loaded, before onCreate builds the ImageScanner.
		System.loadLibrary("iconv");
	}

	/**
	 * Extra key under which the resolved VIN is returned to the calling activity, in both the
	 * lookup-success path and the style-choice path.
	 */
	public static final String INTENT_SCAN_RESULT = "vin_result";

	private Camera mCamera;
	private CameraPreview mPreview;
	private Handler autoFocusHandler;

	/**
	 * Set when a camera frame started a lookup, so LookupHandler knows to restart the preview
	 * afterward; manual entry leaves it false.
	 */
	private boolean _barcodeScanned = false;
	/**
	 * Gates the autofocus loop in doAutoFocus; cleared when the preview stops or the camera is
	 * released.
	 */
	private boolean _previewing = true;
	/**
	 * Desired torch state, toggled by the light button and reapplied after every autofocus pass.
	 */
	private boolean _shouldFlashBeOn = false;
	/**
	 * Last connectivity result; previewCb ignores frames while it is false.
	 */
	private boolean _online = false;
	private boolean _hasCamera = true;

	private LocationManager _locationManager = null;
	private List<String> _locationProviders = null;
	/**
	 * Best location known so far, attached to vehicles on successful or ambiguous lookups.
	 */
	private Location _currentLocation = null;

	/**
	 * Distinguishes a return from the background from the first resume after onCreate, so
	 * migration runs only on the former.
	 */
	private boolean _wasPaused = false;

	private LinearLayout _offlineOverlay;
	private FrameLayout _progressFrame = null;
	private ImageButton _lightBtn = null;
	private ImageButton _manualEntryButton;
	private Reviewer _reviewer = null;

	/**
	 * Static, so getCameraInstance writes it and every instance reads it; it keeps its last value
	 * if the flash-mode query throws.
	 */
	private static boolean _hasTorchMode = true;

	ImageScanner scanner;

	/**
	 * Applies a color filter to the button background on press and clears it on release or cancel,
	 * redrawing each time.
	 */
	private View.OnTouchListener onTouchDarken = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.getBackground().setColorFilter(0x40000000, PorterDuff.Mode.SRC_ATOP);
				v.getBackground().invalidateSelf();

			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.getBackground().setColorFilter(null);
				v.getBackground().invalidateSelf();
			}

			// Returning false leaves the event unconsumed, so the button's click listener still
			// runs.
			return false;
		}
	};

	/**
	 * Re-evaluates connectivity on each network change while registered (onResume to onPause),
	 * skipping it when finishing.
	 */
	BroadcastReceiver networkStateReciever = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isFinishing()) {
				checkAvailiability();
			}
		}
	};

	/**
	 * One step of a focus loop: autoFocusCB posts this every 4000 ms, and it focuses only while
	 * _previewing, so stopping the preview ends the chain.
	 */
	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (_previewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};

	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {

			// Frames are ignored while the lookup overlay is visible or while offline.
			if (_progressFrame.getVisibility() != View.VISIBLE && _online) {

				Camera.Parameters parameters = camera.getParameters();
				Camera.Size size = parameters.getPreviewSize();

				// Only scan a horizontal band across the middle of the frame
				int top = (int) (size.height * 0.4f);
				
				// The band starts at 40% of the height and spans 20%: for a 1280x720 preview, top
				// is 288 and rows 288 to 431 are scanned. Y800 reads the bytes as grayscale, which
				// matches the leading luminance plane of the default NV21 preview format.
				Image barcode = new Image(size.width, size.height, "Y800");
				barcode.setData(data);
				barcode.setCrop(0, top, size.width, (int) (size.height * 0.2f));

				int result = scanner.scanImage(barcode);

				// A nonzero result means at least one symbol was decoded; the preview and its
				// callback are stopped so no frames arrive until LookupHandler restarts them.
				if (result != 0) {
					_previewing = false;
					mCamera.setPreviewCallback(null);
					mCamera.stopPreview();

					SymbolSet syms = scanner.getResults();
					for (Symbol sym : syms) {
						String vin = sym.getData();
						vin = scrubVin(vin);

						_barcodeScanned = true;
						getWindow().getDecorView().findViewById(android.R.id.content).performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

						lookupVin(vin);
					}
				}
			}
		}
	};

	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// The torch is reapplied after each focus pass when supported, then the next pass is
			// scheduled 4000 ms later.
			if (_hasTorchMode) {
				setFlash(_shouldFlashBeOn);
			}
			autoFocusHandler.postDelayed(doAutoFocus, 4000);
		}
	};

	private View.OnClickListener onHowToClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ScannerActivity.this, HelpMeActivity.class);
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			ScannerActivity.this.startActivity(intent);
		}
	};

	private View.OnClickListener onGarageClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {			
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			onBackPressed();
		}
	};
	
	

	private View.OnClickListener onLightClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			toggleFlash();
		}
	};

	private View.OnClickListener onManualEntryClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			openManualEntry();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanner);

		autoFocusHandler = new Handler();

		mCamera = getCameraInstance();

		// Falls back to "unknown" when the package lookup fails; the version is only passed to
		// Reviewer.
		String version = "unknown";
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// won't happen
		}
		_reviewer = new Reviewer(this, version);

		// Disable all symbologies, then enable only Code 39
		scanner = new ImageScanner();
		scanner.setConfig(0, Config.ENABLE, 0);
		scanner.setConfig(Symbol.CODE39, Config.ENABLE, 1);
		// X_DENSITY 0 turns off vertical scan lines and Y_DENSITY 2 scans every second row, which
		// suits horizontal Code 39 labels in the cropped band.
		scanner.setConfig(0, Config.X_DENSITY, 0);
		scanner.setConfig(0, Config.Y_DENSITY, 2);

		// Without a camera the screen still offers manual entry and the other buttons.
		if (mCamera != null) {
			
			mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
			FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
			preview.addView(mPreview);
		} else {
			_hasCamera = false;
			Trace.e("Camera", "No camera detected");
		}

		ImageButton howtoBtn = (ImageButton) findViewById(R.id.scanner_howto);
		howtoBtn.setOnClickListener(onHowToClick);
		howtoBtn.setOnTouchListener(onTouchDarken);

		_lightBtn = (ImageButton) findViewById(R.id.scanner_light);
		_lightBtn.setOnClickListener(onLightClick);

		// _hasTorchMode was just refreshed by getCameraInstance; the button is made invisible
		// rather than gone, so it keeps its place in the layout.
		if (!_hasTorchMode) {
			_lightBtn.setVisibility(View.INVISIBLE);
		}
		_lightBtn.setOnTouchListener(onTouchDarken);

		ImageButton garageBtn = (ImageButton) findViewById(R.id.scanner_garage);
		garageBtn.setOnClickListener(onGarageClick);
		garageBtn.setOnTouchListener(onTouchDarken);

		_manualEntryButton = (ImageButton) findViewById(R.id.scanner_manual);
		_manualEntryButton.setOnClickListener(onManualEntryClick);
		_manualEntryButton.setOnTouchListener(onTouchDarken);

		_offlineOverlay = (LinearLayout) findViewById(R.id.scanner_no_connection);
		_offlineOverlay.setVisibility(View.INVISIBLE);

		// Providers are captured once here and reused by checkLocation and by the update requests
		// in onResume.
		_locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		_locationProviders = _locationManager.getProviders(true);
		checkLocation();

		_progressFrame = (FrameLayout) findViewById(R.id.progress_overlay);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The camera is exclusive, so it is released on every pause; grabCamera reopens it in
		// onResume.
		releaseCamera();

		// Must pair with the registration in onResume, since unregistering a receiver that is not
		// registered throws.
		unregisterReceiver(networkStateReciever);
		_locationManager.removeUpdates(this);
		_wasPaused = true;
		FlurryUtil.onEventEnd(this, R.string.scanner);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Trace.i("Camera", "onResume");
		grabCamera();
		checkAvailiability();

		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkStateReciever, filter);

		for (String provider : _locationProviders) {
			// Per provider, updates come at most every 1000 ms and only after moving at least 200
			// m.
			_locationManager.requestLocationUpdates(provider, 1000, 200, this);
		}

		// Sync and migration run only when returning from a pause, not on the first resume after
		// onCreate.
		if (_wasPaused) {
			MigrationAssistant ma = MigrationAssistant.getInstance();

			ma.sync();
			ma.triggerVehicleMigrationIfAppropriate();
			ma.triggerImageMigrationIfAppropriate();
		}
		_wasPaused = false;
		FlurryUtil.onEventStart(this, R.string.scanner);
		FlurryUtil.logPageView();
	}

	private void checkAvailiability() {
		// The overlay and the manual entry button both follow connectivity; _online also gates
		// scanning in previewCb.
		_online = ConnectivityUtil.isOnline(ScannerActivity.this);
		if (_online && !isFinishing()) {
			_offlineOverlay.setVisibility(View.INVISIBLE);
			_manualEntryButton.setEnabled(true);
		} else if (!isFinishing()) {
			_offlineOverlay.setVisibility(View.VISIBLE);
			_manualEntryButton.setEnabled(false);
		}
	}

	/**
	 * Opens the default camera, records torch support in the static _hasTorchMode and selects the
	 * largest preview size; returns null when no camera can be opened.
	 */
	public static Camera getCameraInstance() {

		Camera camera = null;

		try {
			camera = Camera.open();
			if (camera != null) {
				Camera.Parameters param = camera.getParameters();
				List<Camera.Size> sizes = param.getSupportedPreviewSizes();

				try {
					List<String> flashModes = param.getSupportedFlashModes();
					if (flashModes != null) {
						_hasTorchMode = flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
					}
					else {
						_hasTorchMode = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Use the largest supported preview size
				Camera.Size largest = null;
				// Picks by pixel count and keeps the first on ties: between 640x480 (307200) and
				// 1280x720 (921600), 1280x720 wins.
				for (Camera.Size size : sizes) {
					if (largest != null) {
						int currentPixels = size.height * size.width;
						int largePixels = largest.height * largest.width;
						if (currentPixels > largePixels) {
							largest = size;
						}
					} else {
						largest = size;
					}
				}

				param.setPreviewSize(largest.width, largest.height);
				camera.setParameters(param);
			}
		} catch (Exception e) {
		}
		return camera;
	}

	/**
	 * Clearing the callback before release stops frames reaching previewCb; the preview view is
	 * removed so grabCamera can attach a fresh one to the new camera.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			_previewing = false;
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;

			if (mPreview != null) {
				FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
				preview.removeView(mPreview);
				mPreview = null;
			}
		}
	}

	private void grabCamera() {
		// No-op when the camera is already held, as on the first resume right after onCreate
		// opened it.
		if (mCamera == null) {
			mCamera = getCameraInstance();
			_previewing = mCamera != null;

			if (mCamera != null) {
				mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
				FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
				preview.addView(mPreview);
			}
		}
	}

	private void openManualEntry() {
		Intent intent = new Intent(this, ManualEntryActivity.class);
		startActivityForResult(intent, REQUEST_CODES.MANUAL_REQUEST);
	}

	private void toggleFlash() {
		// Flips the desired state, which autoFocusCB keeps reapplying afterward.
		_shouldFlashBeOn = !_shouldFlashBeOn;
		setFlash(_shouldFlashBeOn);
	}

	/**
	 * Does nothing without a camera; each branch updates the button's look, applies the flash mode
	 * and restarts the preview.
	 */
	private void setFlash(boolean flash) {
		if (mCamera != null) {
			Camera.Parameters params = mCamera.getParameters();
			if (flash) {
				Trace.i("TORCH", "turn on");
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

				_lightBtn.setBackgroundResource(R.drawable.button_background_green_enabled);
				_lightBtn.setImageResource(R.drawable.button_icon_torch_on);

				mCamera.setParameters(params);
				mCamera.startPreview();
			} else {
				Trace.i("TORCH", "turn off");
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

				_lightBtn.setBackgroundResource(R.drawable.button_background_grey);
				_lightBtn.setImageResource(R.drawable.button_icon_torch_off);

				mCamera.setParameters(params);
				mCamera.startPreview();
			}
		}
	}

	private void lookupVin(String vin) {
		if (_reviewer != null) {
			_reviewer.incrementCounter();
		}

		// Showing the overlay pauses frame scanning and blocks back navigation until LookupHandler
		// hides it.
		showLoadingDialog();

		Map<String, String> args = new HashMap<String, String>();
		args.put("vin", vin);
		FlurryUtil.onEventStart("VIN Scanned", args);

		// The reply arrives asynchronously on LookupHandler, which ends the analytics event
		// started above only when a Vehicle comes back.
		ServiceCalls.lookupVehicleWithVin(vin, new LookupHandler(this));
	}

	protected void showInvalidVINAlert(String vin) {
		String msgBody = getString(R.string.invalid_vin_msg);

		// The string resource is expected to hold one placeholder for the VIN; Locale.US keeps the
		// formatting independent of the device locale.
		msgBody = String.format(Locale.US, msgBody, vin);
		showAlert("", msgBody);
	}

	private void showVINNoInfoAlert(String vin) {
		String msgBody = getString(R.string.no_info_vin_msg);

		msgBody = String.format(Locale.US, msgBody, vin);
		showAlert("", msgBody);
	}

	private void showAlert(String title, String msg) {
		// Skips the dialog when finishing, since a lookup reply can arrive after finish.
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(title)
					.setMessage(msg);
			builder.setCancelable(true);
			builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					getWindow().getDecorView().findViewById(android.R.id.content).performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					dialog.cancel();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private void showLoadingDialog() {
		hideLoadingDialog();
		_progressFrame.setVisibility(View.VISIBLE);
	}
	
	private void hideLoadingDialog() {
		_progressFrame.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Manual entry returns the typed VIN under ManualEntryActivity.VIN_RESULT, which is
		// scrubbed and looked up the same way as a scan.
		if (requestCode == REQUEST_CODES.MANUAL_REQUEST && resultCode == RESULT_OK) {
			if (data != null && data.getExtras() != null) {

				String vinResult = data.getExtras().getString(ManualEntryActivity.VIN_RESULT);
				String scrubbedVin = scrubVin(vinResult);

				if (scrubbedVin == null) {
					scrubbedVin = "";
				}
				lookupVin(scrubbedVin);
			}
		} else if (requestCode == REQUEST_CODES.MULTIPLE_MATCHES_REQUEST && resultCode == RESULT_OK) {

			// The chosen style is applied to the vehicle that MultipleMatches holds; the vehicle
			// is then stored and marked dirty, and its VIN is returned, ending this screen.
			if (data != null && data.getExtras() != null) {
				String styleResult = data.getExtras().getString(MultipleMatches.RESULT_KEY);
				Trace.i("RESULT", styleResult);

				Vehicle vehicle = MultipleMatches.getVehicle();
				vehicle.setStyle(styleResult);
				Garage.getInstance().addVehicleToGarage(vehicle);
				vehicle.setDirty(true);

				Intent resultIntent = new Intent();
				resultIntent.putExtra(INTENT_SCAN_RESULT, vehicle.getVin());

				setResult(Activity.RESULT_OK, resultIntent);
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	// Strips a leading 'I' from an 18-character scan
	private String scrubVin(String vin) {
		// Example: IABCDEFGH123456789 (18 characters) becomes ABCDEFGH123456789; a 17-character
		// string, or one not starting with I, is returned unchanged.
		if (vin.length() == 18 && vin.charAt(0) == 'I') {
			vin = vin.substring(1);
		}
		return vin;
	}

	private void checkLocation() {

		// Keeps the first available fix and replaces it only when both fixes report accuracy and
		// the new radius is smaller; for example, a 50 m fix followed by a 20 m fix keeps the 20 m
		// one.
		for (String provider : _locationProviders) {
			Location loc = _locationManager.getLastKnownLocation(provider);

			if (loc != null) {
				if (_currentLocation == null) {
					_currentLocation = loc;
				} else if (_currentLocation != null && _currentLocation.hasAccuracy() && loc.hasAccuracy() && loc.getAccuracy() < _currentLocation.getAccuracy()) {
					_currentLocation = loc;
				}
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each update replaces the stored fix, whatever its accuracy.
		if (location != null) {
			_currentLocation = location;
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryUtil.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryUtil.onStop(this);
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored while a lookup is in progress; the garage button also goes through here.
		if (_progressFrame.getVisibility() != View.VISIBLE) {
			super.onBackPressed();
		}
	}

	/**
	 * Holds the activity weakly so that a pending lookup does not keep a finished activity alive;
	 * replies that arrive after it is collected are dropped.
	 */
	private static class LookupHandler extends Handler {

		private final WeakReference<ScannerActivity> _act;

		public LookupHandler(ScannerActivity activity) {
			_act = new WeakReference<ScannerActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (_act != null) {
				ScannerActivity act = _act.get();
				if (act != null) {

					// The overlay is hidden for every reply, even when msg.obj is not a Vehicle.
					act.hideLoadingDialog();

					if (msg != null && msg.obj instanceof Vehicle) {
						boolean wasLocal = false;

						// what == 1 marks a reply served locally; it only changes which analytics
						// event is logged.
						if (msg.what == 1) {
							wasLocal = true;
						}

						Vehicle vehicle = (Vehicle) msg.obj;

						FlurryUtil.onEventEnd("VIN Scanned");
						Map<String, String> args = new HashMap<String, String>();
						args.put("vin", vehicle.getVin());
						Vehicle.VEHICLE_LOOKUP status = vehicle.getStatus();

						switch (status) {
							// Resolved vehicles are stored with the current location and
							// committed, and their VIN is returned to the caller, finishing the
							// scanner.
							case UP_TO_DATE:
							case OUT_OF_DATE:
								if (wasLocal) {
									FlurryUtil.onEvent("VIN Scan Resolved with Success Locally", args);
								} else {
									FlurryUtil.onEvent("VIN Scan Resolved with Success from Remote", args);
								}

								Garage.getInstance().addVehicleToGarage(vehicle);
								vehicle.setLocation(act._currentLocation, true);
								vehicle.commit();

								Intent resultIntent = new Intent();
								resultIntent.putExtra(INTENT_SCAN_RESULT, vehicle.getVin());
								act.setResult(Activity.RESULT_OK, resultIntent);
								act.finish();
								break;
							case INVALID_VIN:
								if (wasLocal) {
									FlurryUtil.onEvent("VIN Scan Resolved with Invalid Vin Failure Locally", args);
								} else {
									FlurryUtil.onEvent("VIN Scan Resolved with Invalid Vin Failure from Remote", args);
								}
								act.showInvalidVINAlert(vehicle.getVin());
								break;
							// Ambiguous VINs open MultipleMatches; its style choice comes back
							// through onActivityResult, which reads the vehicle set here.
							case AMBIGUOUS_VIN:
								FlurryUtil.onEvent("VIN Scan Resolved with Ambiguous Vin from Remote", args);
								vehicle.setLocation(act._currentLocation, true);

								Intent intent = new Intent(act, MultipleMatches.class);
								act.startActivityForResult(intent, REQUEST_CODES.MULTIPLE_MATCHES_REQUEST);
								MultipleMatches.setVehicle(vehicle);
								break;
							default:
								if (wasLocal) {
									FlurryUtil.onEvent("VIN Scan Resolved with Failure Locally", args);
								} else {
									FlurryUtil.onEvent("VIN Scan Resolved with Failure from Remote", args);
								}
								act.showVINNoInfoAlert(vehicle.getVin());
						}
					}

					// The restart happens only after camera scans, since manual entry never
					// stopped the preview; autofocus is restarted as well because doAutoFocus
					// stopped rescheduling once _previewing went false.
					if (act._barcodeScanned) {
						act._barcodeScanned = false;
						// The camera is released while the activity is paused
						if (act.mCamera != null) {
							act.mCamera.setPreviewCallback(act.previewCb);
							act.mCamera.startPreview();
							act._previewing = true;
							act.mCamera.autoFocus(act.autoFocusCB);
						}
					}
				}
			}
		}
	}
}
