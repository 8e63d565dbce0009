/*
 * A keyboard view whose keys can be resized to fit the view's own height.
 */
package com.zenrino.vinny.util;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

public class ManualKeyboardView extends KeyboardView{

	public ManualKeyboardView(Context cxt, AttributeSet attrs) {
		super(cxt, attrs);
	}
	
	public void updateKeyHeight(){
		for (Keyboard.Key subKey : this.getKeyboard().getKeys()){
			// Each key gets a quarter of the view's height, and before layout getHeight returns 0.
			subKey.height = this.getHeight()/4;
		}
	}
}
