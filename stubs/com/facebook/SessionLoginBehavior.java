// Stand-in for Facebook SDK 3's SessionLoginBehavior (the local login ignores it).
package com.facebook;

public enum SessionLoginBehavior {
	/**
	 * There is only this value, while the SDK also has SSO_ONLY and SUPPRESS_SSO.
	 */
	SSO_WITH_FALLBACK
}
