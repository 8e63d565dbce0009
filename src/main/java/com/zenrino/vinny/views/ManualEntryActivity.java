/*
 * Lets the user type a VIN on an in-app keyboard and returns it to the caller as an activity
 * result under VIN_RESULT. The system soft keyboard is suppressed on a DisabledEditText, and
 * presses on the KeyboardView arrive in onText for characters and onKey for backspace. Both edit
 * the text around the current selection, and onText rejects any result longer than 17 characters.
 * A long press offers Paste, which obeys the same limit, and a TextWatcher enables the submit
 * button only when the text is longer than 16 characters. Cancel acts as Back; submit returns
 * RESULT_OK and finishes.
 */
package com.zenrino.vinny.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;

import com.zenrino.vinny.R;
import com.zenrino.vinny.services.MigrationAssistant;
import com.zenrino.vinny.util.DisabledEditText;
import com.zenrino.vinny.util.FlurryUtil;
import com.zenrino.vinny.util.Trace;

public class ManualEntryActivity extends Activity 
implements View.OnKeyListener, KeyboardView.OnKeyboardActionListener
{
	private static final String TAG = "CUSTOM KEYBOARD";

	/**
	 * Extra key under which onSubmitVin returns the typed VIN to the caller.
	 */
	public static final String VIN_RESULT = "vin";

	DisabledEditText _input = null;
	ImageButton      _submitButton = null;

	/**
	 * Set by onPause and cleared by onResume, so only a resume after a pause runs the migration
	 * resync.
	 */
	private boolean _wasPaused = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manual_entry);

		_input = (DisabledEditText) findViewById(R.id.manual_entry_input);

		// Make sure our own keyboard is used
		_input.requestFocus();
		// TYPE_NULL stops the system soft keyboard from opening for this field, and
		// setCursorVisible(true) keeps the caret showing where custom keys will insert.
		_input.setInputType(InputType.TYPE_NULL);
		_input.setCursorVisible(true);
		_input.setOnLongClickListener(onEditorLongClick);
		_input.addTextChangedListener(onEditorTextChange);

		// Add cancel button
	    ImageButton btnCancel = (ImageButton) findViewById(R.id.manual_cancel);
	    btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// Goes back like the Back key without setting a result.
				onBackPressed();
			}					
		});
	    btnCancel.setOnTouchListener(onTouchDarken);

	    // Add submit button
		_submitButton = (ImageButton) findViewById(R.id.manual_submit);
		_submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				onSubmitVin();
			}					
		});
	    _submitButton.setOnTouchListener(onTouchDarken);
	    // Starts disabled; the TextWatcher turns it on once the text passes 16 characters.
	    _submitButton.setEnabled(false);


		// Set up the custom VIN keyboard
		KeyboardView keyboardView = (KeyboardView) findViewById(R.id.keyboardView);
		Keyboard keyboard = new Keyboard(this, R.layout.vin_keyboard);
		keyboardView.setKeyboard(keyboard);
		keyboardView.setEnabled(true);
		// With previews off, no popup appears above a pressed key. Character keys reach onText and
		// key codes reach onKey(int, int[]), both through the listener set below.
		keyboardView.setPreviewEnabled(false);
		keyboardView.setOnKeyListener(this);
		keyboardView.setOnKeyboardActionListener(this);
	}

	private void onSubmitVin()
	{
		// Collect the VIN value
		String  vin = _input.getText().toString();

		// Return the value
		Intent resultIntent = new Intent();
		resultIntent.putExtra(VIN_RESULT, vin);
		setResult(RESULT_OK, resultIntent);
		finish();		
	}


	/**
	 * Watches for text editor pastes
	 */
	@SuppressLint("NewApi")
	private OnLongClickListener onEditorLongClick = new OnLongClickListener() 
	{
		public boolean onLongClick(final View v) 
		{
			// The dialog has a single item, so index 0 in the click handler is always Paste.
			CharSequence items[] = new CharSequence[] {"Paste"};

			AlertDialog.Builder builder = new AlertDialog.Builder(ManualEntryActivity.this);
			builder.setTitle("Edit text");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Vibrate for all selections
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

					String pasteData = null;

					switch (item) {
					case 0: { // Paste
						// Before Honeycomb only android.text.ClipboardManager exists; later
						// releases use the android.content class. Either getText may return null
						// when the clipboard is empty, which leaves pasteData null.
						int sdk = android.os.Build.VERSION.SDK_INT;
						CharSequence clip;
						if(sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
							android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							clip = clipboard.getText();
						} else {
							android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							clip = clipboard.getText();
						}
						pasteData = (null != clip) ? clip.toString() : null;
					} break;

					default: 
						break;
					}

					if (null != pasteData) {
						pasteData = pasteData.trim();

						// Try to replace on cursor location. Like a key, a paste that would make
						// more than 17 characters is dropped whole.
						Editable txt = _input.getText();
						// Worked example: 15 characters with 2 selected and a 4-character paste
						// gives 15 - 2 + 4 = 17, so the paste replaces the selection. A
						// 5-character paste would give 18 and changes nothing. The check uses the
						// trimmed length.
						if (txt.length() - (_input.getSelectionEnd() - _input.getSelectionStart()) + pasteData.length() <= 17)
							txt.replace(_input.getSelectionStart(), _input.getSelectionEnd(), pasteData);
					}

					dialog.dismiss();
				}
			}).show();
			return true;
		}				  	
	};

	/** 
	 * Simple darken-on-touch for buttons
	 */
	private OnTouchListener onTouchDarken = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.getBackground().setColorFilter(0x40000000, PorterDuff.Mode.SRC_ATOP); // darken
				v.getBackground().invalidateSelf();
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.getBackground().setColorFilter(null); // restore
				v.getBackground().invalidateSelf();
			}
			// Returning false leaves the event unconsumed, so the button's click listener still
			// fires after the darkening.
			return false;
		}						
	};


	/**
	 * Watch for changes in the text field
	 */
	private TextWatcher onEditorTextChange = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Nothing
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Nothing
		}

		@Override
		public void afterTextChanged(Editable s) 
		{
			// Enable our submit button once the input is over 16 characters
			_submitButton.setEnabled(s.length() > 16);
		}
	};


	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) 
	{
		// Returning false leaves key events on the keyboard view to default handling.
		return false;
	}


	@Override
	public void swipeUp() {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeDown() {
	}



	@Override
	public void onText(CharSequence text) {
		// Vibrate
		View view = getWindow().getDecorView().findViewById(android.R.id.content);
		// Vibrates on every character key, even when the insert below is then rejected.
		view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

		// Fill in characters
		if (null != _input) {
			CharSequence chars = _input.getText();

			// The new text is built on a copy, so an over-long result never reaches the field.
			StringBuilder builder = new StringBuilder(chars);

			int start = _input.getSelectionStart();
			int end   = _input.getSelectionEnd();
			if (start != end) {
				builder.delete(start, end);
			}

			// Example: "ABCD" with 1..3 selected and key "X" gives "AD", then "AXD". With no
			// selection and the caret at 1 in "ABC", the result is "AXBC".
			builder.insert(start, text);
			// Results over 17 characters are dropped whole and leave both text and caret
			// unchanged.
			if (builder.length() <= 17) {
				_input.setText(builder.toString());
				// Moves the caret one place past start, just after a one-character key insert.
				_input.setSelection(start+1);
			}
		}
	}


	@Override
	public void onRelease(int primaryCode) {
	}


	@Override
	public void onPress(int primaryCode) {
	}


	@Override
	public void onKey(int primaryCode, int[] keyCodes) 
	{
		// With a selection, backspace deletes it and puts the caret at its start. Otherwise it
		// deletes the character before the caret: "ABC" with the caret at 2 becomes "AC" with the
		// caret at 1. At position 0 it does nothing.
		if (primaryCode == KeyEvent.KEYCODE_DEL) { // backspace
			if (null != _input) { 
				CharSequence chars = _input.getText();
				StringBuilder builder = new StringBuilder(chars);
				int start = _input.getSelectionStart();
				int end   = _input.getSelectionEnd();
				if (start != end) {
					builder.delete(start, end);
					_input.setText(builder.toString());
					_input.setSelection(start);
				} else if (start > 0) {
					builder.delete(start-1, start);
					_input.setText(builder.toString());
					_input.setSelection(start-1);
				}
			}
		} else {
			// Other key codes are only logged and do not change the text.
			Trace.d(TAG, "onKey? primaryCode=" + primaryCode);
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


	@Override
	public void onResume() 
	{
		// Resyncs and runs the vehicle and image migrations only after a pause, not on the first
		// resume.
		if(_wasPaused) {
			// Resync and run pending migrations after a pause
			MigrationAssistant ma = MigrationAssistant.getInstance();
			ma.sync();
			ma.triggerVehicleMigrationIfAppropriate();
			ma.triggerImageMigrationIfAppropriate();
		}
		_wasPaused = false;
		FlurryUtil.onEventStart(this, R.string.manual_entry);
		FlurryUtil.logPageView();

		super.onResume();
	}

	@Override
	public void onPause() {
		_wasPaused = true;

		FlurryUtil.onEventEnd(this, R.string.manual_entry);
		super.onPause();
	}

}
