// Stand-in for Facebook SDK 3's SessionTracker: keeps its callback registered on the session it tracks.
package com.facebook.internal;

import android.content.Context;

import com.facebook.Session;

public class SessionTracker {
	private final Session.StatusCallback callback;
	private Session session;

	public SessionTracker(Context context, Session.StatusCallback callback) {
		this.callback = callback;
		// The active session is taken once, while the SDK's tracker also follows later changes of
		// it.
		setSession(Session.getActiveSession());
	}

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		if (this.session != null)
			this.session.removeCallback(callback);
		this.session = session;
		if (session != null)
			session.addCallback(callback);
	}
}
