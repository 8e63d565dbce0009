/*
 * Holds an id and a name, which stay -1 and null until assigned.
 */
package com.zenrino.vinny.util;

public class UploadResult {
	
	public long id = -1;
	public String name = null;

}
