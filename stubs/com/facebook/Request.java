// Stand-in for Facebook SDK 3's Request: the "me" request, answered locally on the main thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.Date;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/**
	 * This returns nothing, where the SDK returns the RequestAsyncTask it started.
	 */
	public static void executeBatchAsync(Request... requests) {
		Handler main = new Handler(Looper.getMainLooper());
		for (final Request r : requests)
			main.post(() -> r.answer());
	}

	// a missing or expired token gets Graph API error 190 (invalid OAuth token)
	private void answer() {
		Date expires = session.getExpirationDate();
		if (session.getAccessToken() == null || expires == null || expires.before(new Date()))
			callback.onCompleted(null, new Response(new FacebookRequestError(190)));
		else
			callback.onCompleted(new GraphUser() {}, new Response(null));
	}
}
