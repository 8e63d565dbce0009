/*
 * Reads a whole raw resource as UTF-8 text through CoreApp's context.
 */
package com.zenrino.vinny.util;

import com.zenrino.vinny.core.CoreApp;

import java.util.Scanner;

public class KeyManagement {

	/**
	 * The raw resource's text as stored; an empty file gives "".
	 */
	public static String keyFromFile(int rawId) {
		// The \A delimiter matches only at the start of the input, so next() returns the whole
		// stream as one token.
		Scanner s = new Scanner(CoreApp.getContext().getResources().openRawResource(rawId), "UTF-8").useDelimiter("\\A");
		String key = s.hasNext() ? s.next() : "";
		s.close();
		return key;
	}
}
