/*
 * EditText that reports it is not a text editor, so the input method framework attaches no soft
 * keyboard to it.
 */
package com.zenrino.vinny.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class DisabledEditText extends EditText {

    public DisabledEditText(Context cxt,AttributeSet attrs) {
        super(cxt,attrs);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return  false;
    }
}
