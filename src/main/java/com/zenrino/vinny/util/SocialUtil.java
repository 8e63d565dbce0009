/*
 * Builds and launches share intents for email, SMS, Twitter clients and Facebook, formatting link
 * and text arguments into string resources. Email narrows a chooser to apps that answer a mailto
 * intent, and Twitter looks for an installed composer activity from a fixed list, falling back to
 * a generic chooser. Facebook runs as a chain of asynchronous steps: sendFacebook reuses or
 * creates the tracked session, runFacebookLogin opens it from a saved token or an interactive
 * login, runFacebookRequest checks the token with a me request, and runFacebookRequestPost gains
 * publish permission before showing the feed dialog. The session is shared through CoreApp's
 * tracker and Session's active session, and the steps keep the two in sync.
 */
package com.zenrino.vinny.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.internal.SessionTracker;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.zenrino.vinny.R;
import com.zenrino.vinny.core.CoreApp;
import com.zenrino.vinny.model.Preferences;
import com.zenrino.vinny.services.ServiceCalls;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

public class SocialUtil {

	/**
	 * Each constant pairs a display name with a fully qualified activity class name, held in
	 * _package; detectTwitterClients matches resolved share activities against these.
	 */
	private enum KNOWN_TWITTER_CLIENTS {
		TWITTER("Twitter", "com.twitter.android.PostActivity"),
		UBER_SOCIAL("UberSocial", "com.twidroid.activity.SendTweet"),
		TWEET_DECK("TweetDeck", "com.tweetdeck.compose.ComposeActivity"),
		SEESMIC("Seesmic", "com.seesmic.ui.Composer"),
		TWEET_CASTER("TweetCaster", "com.handmark.tweetcaster.ShareSelectorActivity"),
		PLUME("Plume", "com.levelup.touiteur.appwidgets.TouiteurWidgetNewTweet"),
		TWICCA("Twicca", "jp.r246.twicca.statuses.Send");

		private String _name;
		private String _package;

		private KNOWN_TWITTER_CLIENTS(String name, String aPackage) {
			_name = name;
			_package = aPackage;
		}

		//true if _name or _package contains the arg (case-insensitive)
		public boolean contains(String name) {
			// Lower-casing both sides with Locale.US keeps the match independent of the device
			// locale; since the argument is a resolved activity name, a class such as
			// com.twidroid.activity.SendTweet matches UBER_SOCIAL because _package contains it.
			String tmp = name.toLowerCase(Locale.US);
			return _name.toLowerCase(Locale.US).contains(tmp) ||
					_package.toLowerCase(Locale.US).contains(tmp);
		}
	}


	//returns a chooser with initial activities set to all acceptable apps.
	public static Intent getEmailOnlyChooserIntent(Context cxt, Intent source, CharSequence chooserTitle) {

		// Holds one copy of source per email-capable package; the first becomes the chooser's main
		// target and the rest become its initial intents.
		Stack<Intent> intents = new Stack<>();
		// This mailto ACTION_SENDTO intent is only resolved to discover which apps handle email;
		// it is never launched.
		Intent i = new Intent(Intent.ACTION_SENDTO,
			Uri.fromParts("mailto", "info@domain.com", null));
		List<ResolveInfo> activities = cxt.getPackageManager().queryIntentActivities(i, 0);

		for (ResolveInfo ri : activities) {
			// Copying source keeps its action, type and extras, while setPackage pins each copy to
			// one app.
			Intent target = new Intent(source);
			target.setPackage(ri.activityInfo.packageName);
			intents.add(target);
		}

		// then show list
		Intent intent;
		if (!intents.isEmpty()) {
			// remove(0) makes the first app found the chooser's main intent and the rest go into
			// EXTRA_INITIAL_INTENTS, so with three email apps one is primary and two are extras.
			intent = Intent.createChooser(intents.remove(0), chooserTitle);
			intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
		} else {
			// no apps? go ahead and let normal android handle it
			intent = Intent.createChooser(source, chooserTitle);
		}

		return intent;

	}


	public static void sendEmail(Context cxt, String uri, String value) {

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("*/*");

		String partialMsg = cxt.getString(R.string.email_message);
		String msg = String.format(partialMsg, uri, value);

		i.putExtra(Intent.EXTRA_EMAIL  , "");
		i.putExtra(Intent.EXTRA_SUBJECT, cxt.getString(R.string.email_subject));
		i.putExtra(Intent.EXTRA_TEXT   , msg);

		cxt.startActivity(getEmailOnlyChooserIntent(cxt, i, "Send via email"));

	}


	/**
	 * Opens the messaging app through the mms-sms content type with a prefilled body and an empty
	 * recipient; startActivity throws ActivityNotFoundException if no app handles that type.
	 */
	public static void sendSMS(Context cxt, String link, String value) {
		
		String partialMsg = cxt.getString(R.string.sms_message);
		// The arguments go in as link then value, so the sms_message placeholders must follow that
		// order.
		String msg = String.format(partialMsg, link, value);

		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		smsIntent.setType("vnd.android-dir/mms-sms");

		smsIntent.putExtra("address", "");  
		smsIntent.putExtra("sms_body", msg); 

		cxt.startActivity(smsIntent);

	}
	
	
	//finds installed share targets that match a known twitter client, keyed by activity name
    private static HashMap<String, ActivityInfo>  detectTwitterClients(Context cxt) {
    	
        // Keys are activity names, so an activity that matches more than one constant is stored
        // once.
        HashMap<String, ActivityInfo> foundTwitterClients = new HashMap<>();
        Intent                        intent              = new Intent(android.content.Intent.ACTION_SEND);
        
        intent.setType("text/plain");
        
        PackageManager      pm           = cxt.getPackageManager();
        List<ResolveInfo>   activityList = pm.queryIntentActivities(intent, 0);
        int                 len          = activityList.size();
        
        for(int i = 0; i < len; i++) {
            ResolveInfo app = activityList.get(i);
            
            ActivityInfo activity = app.activityInfo;
 
            // Every constant is tested rather than stopping at the first hit; repeats collapse
            // because put overwrites the same key.
            for (KNOWN_TWITTER_CLIENTS client: KNOWN_TWITTER_CLIENTS.values()) {
                if (client.contains(activity.name)) {
                    
                	foundTwitterClients.put(activity.name, activity);
                
                }
            }
        }
        
        return foundTwitterClients;
        
    }
    

    /**
     * Returns null when no known client is installed, which sendTweet uses to fall back to a
     * chooser.
     */
    private static ComponentName getTwitterClientComponentName(Context cxt) {

        ComponentName result         = null;
        HashMap<String, ActivityInfo> clients = detectTwitterClients(cxt);

        if (clients.size() > 0) {
            
            ActivityInfo tweetActivity = null; 
         
            // take the first client found
            for (Map.Entry<String, ActivityInfo> entry : clients.entrySet()) { 
            	// HashMap iteration order is unspecified, so with two clients installed either may
            	// be picked; the pick does not follow enum order.
            	tweetActivity = entry.getValue();                          
            	break;                                                     
            } 

            // The owning app's package plus the activity class is the pair an explicit intent
            // needs.
            result = new ComponentName(tweetActivity.applicationInfo.packageName, tweetActivity.name);
        
        }

        return result;
    }
    
    
	public static void sendTweet(Context cxt, String link, String title, String value) {

        ComponentName targetComponent = SocialUtil.getTwitterClientComponentName(cxt);

		String partialMsg = cxt.getString(R.string.twitter_messgae);
		// twitter_messgae is formatted with title, value, then link, an order different from the
		// email and SMS messages.
		String msg = String.format(partialMsg, title, value, link);
        
        if(targetComponent != null) {
            
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            // setComponent makes the intent explicit, so the detected client opens directly with
            // no chooser.
            intent.setComponent(targetComponent);
            intent.setType(targetComponent.getClassName().contains("com.twidroid") ?
            		"application/twitter" : "text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);

            cxt.startActivity(intent);
        
        } else {
        	
            //ask user to choose what twitter client to use
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);

            // Without a detected client, any text/plain share target may receive the message.
            cxt.startActivity(Intent.createChooser(intent, "Share..."));
        }
	}


	//================================================================================================


	public static void sendFacebook(
			final Activity act, final String link, final String title, 
			final String value, boolean queueable, boolean read) {

		// check for an open session
		SessionTracker sessionTracker = CoreApp.getFacebookSessionTracker();
		// The tracker in CoreApp holds the session across calls, and it may hold null on first
		// use.
		Session currentSession = sessionTracker.getSession();

		// reuse an already open session
		if (currentSession != null && currentSession.isOpened()) {

			// An already open session skips login and goes straight to checking the token with a
			// me request.
			runFacebookRequest(currentSession, act, link, title, false);

		} else {

			String facebookAppId = ServiceCalls.getFacebookAppId();

			// open a new session
			if(currentSession == null || currentSession.getState().isClosed()) {
				// A new session is built only when there is none or the old one is closed; a
				// session that is not yet open but not closed is reused and passed to login.
				Session session = new Session.Builder(act).setApplicationId(facebookAppId).build();
				Session.setActiveSession(session);
				currentSession = session;
				// Both the SDK's active session and the tracker are updated, so the later
				// active-session check in runFacebookRequest sees this same object.
				sessionTracker.setSession(currentSession);
			}

			runFacebookLogin(currentSession, act, link, title);

		}

	}


	//opens the session with a saved token if there is one, otherwise asks the user to log in
	private static void runFacebookLogin(
			final Session session, final Activity act, final String link,
			final String title) {
		
		// Login asks only for basic_info; publish_actions is requested later, in
		// runFacebookRequestPost, when posting.
		List<String> permissions = Arrays.asList("basic_info");
		
		String token = Preferences.getInstance().getFacebookToken();
		long expir = Preferences.getInstance().getFacebookExpiration();
		
		// A saved token with a non-negative expiry, read as milliseconds by new Date, is reused
		// without showing a login screen.
		if(token != null && expir >= 0) {
			
			AccessToken accessToken = AccessToken.createFromExistingAccessToken(
				token,
				new Date(expir),
				null,
				AccessTokenSource.CLIENT_TOKEN,
				permissions);
				
			// The callback removes itself once the session opens or an error arrives; other states
			// leave it attached, so a later OPENED event is still seen.
			session.open(accessToken, new Session.StatusCallback() {
				
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					
					if(state == SessionState.OPENED) {
						session.removeCallback(this);
						if(session.getAccessToken() != null) {
							Trace.i("Facebook", "Token received");
							runFacebookRequest(session, act, link, title, false);
						} else {
							//reset the saved token and log in again
							Preferences.getInstance().saveFacebookSSO(null, 0);
							// After the saved token is cleared, this method runs again on the same
							// session so the stored values are read afresh.
							runFacebookLogin(session, act, link, title);
						}
					} else if(exception != null) {
						session.removeCallback(this);
					}
				}
				
			});
			
		} else {
			
			Session.OpenRequest openRequest = null;
	
			// Without an activity no open request is built, and this branch does nothing.
			if(act != null) {
				openRequest = new Session.OpenRequest(act);
			}
	
			if(openRequest != null) {
				
				openRequest.setPermissions(permissions);
				// SSO_WITH_FALLBACK tries single sign-on through the installed Facebook app first
				// and falls back to a web login dialog.
				openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
	
				// The callback is attached before openForRead so that the OPENED transition it
				// triggers is not missed.
				session.addCallback(new Session.StatusCallback() {
	
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						if(state == SessionState.OPENED) {
							session.removeCallback(this);
							runFacebookRequest(session, act, link, title, false);
						} else if(exception != null) {
							session.removeCallback(this);
						}
					}
	
				});
	
				session.openForRead(openRequest);
			} 

		}

	}




	private static void runFacebookRequest(final Session currentSession, 
			final Activity act, final String link, final String title, final boolean rerun) {


		// The me request confirms that the token still works before anything is posted;
		// executeBatchAsync runs it asynchronously and the callback handles the result.
		Request request = Request.newMeRequest(currentSession, new Request.GraphUserCallback() {


			@Override
			public void onCompleted(GraphUser user, Response response) {


				if (response.getError() != null) {

					// Codes 190, 102, 10 and anything from 200 to 299 clear the saved token; for
					// example 250 takes this path, while 100 falls through to the user check
					// below.
					int code = response.getError().getErrorCode();

					//error codes for a token that no longer works
					if( code == 190 || code == 102 ||
						code == 10 || (code <= 299 && code >= 200) ) {
						
						Preferences.getInstance().saveFacebookSSO(null, 0);
						
						SessionTracker sessionTracker = CoreApp.getFacebookSessionTracker();

						String facebookAppId = ServiceCalls.getFacebookAppId();

						// open a new session
						Session session = new Session.Builder(act).setApplicationId(facebookAppId).build();
						// A fresh, unopened session replaces the failed one in both places, and
						// the return skips posting, so the next sendFacebook call goes through
						// login.
						Session.setActiveSession(session);
						sessionTracker.setSession(session);
						
						return;
					}

				}

				// if user hasn't changed the session
				if (currentSession == Session.getActiveSession()) {
					if (user != null) {
						runFacebookRequestPost(currentSession, act, link, title, false);
					}
				}
			}


		});

		Request.executeBatchAsync(request);

	}




	private static void runFacebookRequestPost(
			final Session currentSession, final Activity act, 
			final String link, final String title, final boolean rerun) {

		SessionTracker sessionTracker = CoreApp.getFacebookSessionTracker();
		
		// Setting the session again makes it the active one before the permission request or the
		// dialog uses it.
		Session.setActiveSession(currentSession);
		sessionTracker.setSession(currentSession);

		Bundle postParams = new Bundle();

		// The post name comes from formatting facebook_message with title, and link is attached as
		// the shared URL.
		String name = String.format(act.getString(R.string.facebook_message), title);
		postParams.putString("name", name);
		postParams.putString("link", link);


		// if we lack the right permissions
		if( ! currentSession.getPermissions().contains("publish_actions") ) {

			// addCallback, then call back to this function anyway
			currentSession.addCallback(new Session.StatusCallback() {

				// callback after Facebook Publish permissions request
				@Override
				public void call(Session session, SessionState state, Exception exception) {

					// The callback removes itself on its first call whatever the state; if the
					// session is open with no error, the flow restarts from the me request, which
					// leads back here to check permissions again.
					session.removeCallback(this);

					if(session.isOpened() && exception == null) {
						runFacebookRequest(session, act, link, title, true);
					}

				}

			});

			// The callback above must be attached before this request so that the resulting
			// session change reaches it.
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(act, Arrays.asList("publish_actions"));
			currentSession.requestNewPublishPermissions(newPermissionsRequest);

		} else {

			WebDialog feedDialog = (
				new WebDialog.FeedDialogBuilder(act, currentSession, postParams))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values, FacebookException error) {

						// A null error with a post_id means the story was posted; a null error
						// without one is treated as the user cancelling.
						if (error == null) {

							// When the story is posted, echo the success
							// and the post Id.
							final String postId = values.getString("post_id");
							if (postId != null) {
								Toast.makeText(act,
										"Posted story, id: " + postId,
										Toast.LENGTH_SHORT).show();
							} else {
								// User clicked the Cancel button
								Toast.makeText(
										act.getApplicationContext(),
										"Publish cancelled", 
										Toast.LENGTH_SHORT).show();
							}

						} else if (error instanceof FacebookOperationCanceledException) {

							// User clicked the "x" button
							Toast.makeText(act.getApplicationContext(),
									"Publish cancelled",
									Toast.LENGTH_SHORT).show();

						} else {

							// Generic, ex: network error
							Toast.makeText(act.getApplicationContext(),
									"Error posting story",
									Toast.LENGTH_SHORT).show();

						}
					}

				})
				.build();

			// this shows facebook web dialog on the screen
			feedDialog.show();

		}

	}

	
	
}
