// Stand-in for Facebook SDK 3's FacebookRequestError: the Graph API error code.
package com.facebook;

public final class FacebookRequestError {
	private final int code;

	FacebookRequestError(int code) {
		this.code = code;
	}

	public int getErrorCode() {
		return code;
	}
}
