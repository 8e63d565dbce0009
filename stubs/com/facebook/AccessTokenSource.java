// Stand-in for Facebook SDK 3's AccessTokenSource.
package com.facebook;

public enum AccessTokenSource {
	/**
	 * There is only one value here, while the SDK's AccessTokenSource has several more.
	 */
	CLIENT_TOKEN
}
