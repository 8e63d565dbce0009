// Stand-in for Facebook SDK 3's Session: a local sign-in whose login succeeds at once with the asked permissions.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class Builder {
		private String applicationId;

		public Builder(Context context) {
		}

		public Builder setApplicationId(String id) {
			applicationId = id;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}

	public static class OpenRequest {
		List<String> permissions = new ArrayList<>();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		// there is no login UI here: every behaviour logs in at once
		public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	private static Session active;

	private final String applicationId;
	private final List<StatusCallback> callbacks = new ArrayList<>();
	private SessionState state = SessionState.CREATED;
	private String token;
	private Date expires;
	private final List<String> permissions = new ArrayList<>();

	Session(String applicationId) {
		this.applicationId = applicationId;
	}

	public static Session getActiveSession() {
		return active;
	}

	public static void setActiveSession(Session session) {
		active = session;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return token;
	}

	public Date getExpirationDate() {
		return expires;
	}

	public List<String> getPermissions() {
		return new ArrayList<>(permissions);
	}

	public void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback))
			callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public void open(AccessToken accessToken, StatusCallback callback) {
		if (callback != null)
			addCallback(callback);
		open(accessToken.token, accessToken.expires, accessToken.permissions);
	}

	// the user logs in at once: a token made up here, valid for 60 days
	public void openForRead(OpenRequest request) {
		open(applicationId + "-" + UUID.randomUUID(), new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000), request.permissions);
	}

	/**
	 * Every permission is granted at once and OPENED_TOKEN_UPDATED is reported, where the SDK
	 * first asks the user, who may refuse.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		for (String p : request.permissions)
			if (!permissions.contains(p))
				permissions.add(p);
		setState(SessionState.OPENED_TOKEN_UPDATED);
	}

	// login never leaves the app here, so no result is pending
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Opening again is allowed and simply replaces the token and permissions, where the SDK throws
	 * on an attempt to open an already opened session.
	 */
	private void open(String token, Date expires, List<String> permissions) {
		this.token = token;
		this.expires = expires;
		this.permissions.clear();
		if (permissions != null)
			this.permissions.addAll(permissions);
		setState(SessionState.OPENED);
	}

	private void setState(SessionState state) {
		this.state = state;
		// Callbacks run right away on the calling thread, inside the open or permission call,
		// where the SDK posts them to a handler.
		for (StatusCallback c : new ArrayList<>(callbacks))
			c.call(this, state, null);
	}
}
