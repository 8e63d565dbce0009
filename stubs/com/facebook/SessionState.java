// Stand-in for Facebook SDK 3's SessionState: the states the local Session passes through.
package com.facebook;

public enum SessionState {
	/**
	 * The SDK also has OPENING, CREATED_TOKEN_LOADED and CLOSED_LOGIN_FAILED, which are not here.
	 */
	CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
