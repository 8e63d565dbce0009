package com.zenrino.vinny.util;

import android.content.Context;
import android.text.Editable;
import android.widget.EditText;

import com.zenrino.vinny.R;

import java.util.Locale;

public class SliderUtil {
	/**
	 * Only the upper bound is enforced; min appears only in the error text. Above max, the old
	 * text and cursor are restored and an error is shown.
	 */
	public static void testEnteredString(Context cxt, Editable s, String oldString, int oldIndex, EditText editor, float max, float min, int errorLabel){
		String str = s.toString();
		
		// Empty input and text that is not a number are ignored, leaving any existing error.
		if (str != null && str.length() > 0){
			try{
				//test number
				float value = Float.parseFloat(str);
				if (value > max){
					//new value is higher than max
					//reset old string
					editor.setText(oldString);
					editor.setSelection(oldIndex);
					//fire error!!
					String err = cxt.getString(R.string.calc_input_error_int);
					String errLbl = cxt.getString(errorLabel);
					// Locale.US keeps a decimal point in min and max whatever the device locale.
					String txtError = String.format(Locale.US, err, errLbl, min, max);
					editor.setError(txtError);
				}
				else{
					try{
						float old = Float.parseFloat(oldString);
						
						// The error clears only when the old text parses and is below max.
						if (old < max)
							//old value was within range, clear the error
							editor.setError(null);
					}catch(Exception e){
						
					}
				}
			}
			catch(NumberFormatException e){
				//not valid number
			}
		}
	}
}
