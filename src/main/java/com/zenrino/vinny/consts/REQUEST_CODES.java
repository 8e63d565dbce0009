/*
 * Integer request codes that let activity-result handlers tell which started activity or auth flow
 * a returned result belongs to; each value is distinct.
 */
package com.zenrino.vinny.consts;

public class REQUEST_CODES {
	public static final int SCANNER_REQUEST = 10;
	public static final int PHOTO_REQUEST = 11;
	public static final int MANUAL_REQUEST = 12;
	public static final int MULTIPLE_MATCHES_REQUEST = 13;
	public static final int DETAILS_SCAN_REQUEST = 14;
	public static final int GOOGLE_SERVICES = 15;
	public static final int PHOTO_REQUEST_EXISTING = 16;
	public static final int TWITTER_AUTH = 17;
}
