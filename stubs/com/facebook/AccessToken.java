// Stand-in for Facebook SDK 3's AccessToken: a saved token, its expiry and permissions, to open a Session with.
package com.facebook;

import java.util.Date;
import java.util.List;

public final class AccessToken {
	final String token;
	final Date expires;
	final List<String> permissions;

	private AccessToken(String token, Date expires, List<String> permissions) {
		this.token = token;
		this.expires = expires;
		this.permissions = permissions;
	}

	public static AccessToken createFromExistingAccessToken(String token, Date expires, Date lastRefresh,
			AccessTokenSource source, List<String> permissions) {
		// The lastRefresh and source arguments are dropped, while the SDK's token keeps both.
		return new AccessToken(token, expires, permissions);
	}
}
