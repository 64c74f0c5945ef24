package com.lanmeria.bible;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bitly.android.BitlyAndroid;
import com.lanmeria.bible.model.AppSingleton;

import java.util.Locale;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Dialog that composes a tweet, runs the OAuth sign-in when no tokens are stored, and posts the
 * text plus an optional shortened location link.
 */
public class TwitterDialog extends LanmeriaDialog 
{
	/**
	 * Each dialog gets its own client, and the consumer and access token are set on it just before
	 * each post.
	 */
	Twitter twitter = new TwitterFactory(new ConfigurationBuilder().setRestBaseURL(AppSingleton.serviceUrl("https://api.twitter.com/1.1/")).build()).getInstance();
	
	String 		location;	 
	int 		maxTweetLen;
	boolean 	devo 		= false;
	EditText 	editText;
	TextView 	countText;
	Button 		button1;
	
	private static BitlyAndroid bitly;
	
	public TwitterDialog(Context context, String message, String location, boolean _devo)
	{
		super(context);		
		devo = _devo;
		
		this.setContentView(R.layout.twitter);
		editText = (EditText) this.findViewById(R.id.EditText1);		
		countText = (TextView) this.findViewById(R.id.status);
		
		initBitly();
		
		if (message == null)
			message = "What do you want to tweet?";		
		else
			message = message.trim();
		
		// If location exists then we need to append to the tweet and reduce the remaining characters to write.
		this.location = location;
		
		// With a location the limit drops from 140 to 106 so the link appended at post time still
		// fits. For example, a 150-character message becomes its first 103 characters plus "..." =
		// 106.
		if (this.location == null)
			maxTweetLen = 140;
		else
			maxTweetLen = 106;
				
		
		// Limit the number of characters to the available length and end the tweet in ...
		if (message.length() > maxTweetLen)
			message = message.substring(0, maxTweetLen - 3) + "...";
		
		/**
		 * If the user edits it then count the characters down
		 */
		editText.addTextChangedListener(new TextWatcher() {			
			// Change the countText TextView as the user types within the bounds of the counter
			public void afterTextChanged(android.text.Editable s) {
				// The count may pass the limit while typing. UpdateStatusTask trims the text again
				// before posting.
				countText.setText(s.length() + "/" + maxTweetLen);			
				// If the text is over the limit then make it red.
				if (s.length() > maxTweetLen)
					countText.setTextColor(Color.RED);					
				else 
					countText.setTextColor(Color.WHITE);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		// The watcher is attached first, so this call fills in the counter straight away.
		editText.setText(message);
		editText.setSelection(message.length());
		/**
		 * Either make the correct button enabled and save nulls, or sign the user in to Twitter, save the text and prompt the user to go to a Web browser to log into Twitter.
		 */
		final Button btnSubmit = (Button) this.findViewById(R.id.tweet);
		btnSubmit.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				// The text is read here on the UI thread, before the task starts.
				UpdateStatusTask updateStatusTask = new UpdateStatusTask( editText.getText().toString() );
				// executeOnExecutor only exists from API 11 on, so older devices fall back to
				// execute.
				if(AppSingleton.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
					updateStatusTask.executeOnExecutor(AppSingleton.getExecutor());
				else
					updateStatusTask.execute();
				
			}
		});
			
		Button btnCancel = (Button) this.findViewById(R.id.signout);
		btnCancel.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Cancel also signs out: clearing the tokens forces the OAuth flow on the next
				// tweet.
				clearTwitterTokens();
				done(false, false);
			}
		});
		
		//If the user has already granted Twitter access to post tweets then we just want to use those tokens
		//If not then grab them. 
		if (AppSingleton.prefsStringGet("TwitterToken") != null && AppSingleton.prefsStringGet("TwitterSecret") != null)
		{				
			//Enable the buttons and clear out the saved message and location.
			btnCancel.setEnabled(true);
			btnSubmit.setEnabled(true);
			// Tokens are present, so the text saved for a pending sign-in is no longer needed.
			AppSingleton.prefsStringSet("saved_message", null);
			AppSingleton.prefsStringSet("saved_location", null);
		}
		else 
		{
			// Save the message and location so that they can be retrieved later.
			AppSingleton.prefsStringSet("saved_message", message);
			// SaveTokenTask reads these back to rebuild the dialog with the same text after the
			// browser redirect.
			AppSingleton.prefsStringSet("saved_location", location);
			//Disable the buttons so that the user can't try to submit anything when we aren't ready
			btnCancel.setEnabled(false);
			// This dialog is dismissed once the browser opens, so the buttons stay disabled for
			// its whole life.
			btnSubmit.setEnabled(false);
			//Try to get the user authenticated to send info to Twitter
			AuthTask authTask = new AuthTask();
			if(AppSingleton.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
				authTask.executeOnExecutor(AppSingleton.getExecutor());
			else
				authTask.execute();
		}	
	}
	
	/**
	 * Replaces the shared static client every time a dialog is built.
	 */
	public void initBitly() {
		BitlyAndroid.service = BitlyAndroid.BitlyService.BITLY;
		bitly = new BitlyAndroid(AppSingleton.BITLY_LOGIN, AppSingleton.BITLY_APIKEY);
		Log.d("Twitter", "Bitly Service Initiated");
	}
	
	void clearTwitterTokens() {
		AppSingleton.prefsStringSet("TwitterToken", null);
		AppSingleton.prefsStringSet("TwitterSecret", null);
	}

	/**
	 * Returns to the devotional or main screen. On error the alert must be confirmed first. A
	 * successful tweet adds "clearselection".
	 */
	void done(boolean anError, boolean wasTweeted) 
	{
		Intent i = new Intent(getContext(), devo ? 
				DevoActivity.class : MainActivity.class);
		
		// wasTweeted determines whether to clearselection or not
		if (wasTweeted)
			i.putExtra("clearselection", true);
		
		if (anError) {
			AlertDialog.Builder bld = new AlertDialog.Builder(getContext());
			bld.setMessage("Sorry, something went wrong. Please try again.");
			bld.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int id) {
			    	  getContext().startActivity(i);
			    	  dismiss();
			      }
			});
			bld.show();
		} 
		else {
			getContext().startActivity(i);
			dismiss();
		}
	}
	
	/**
	 * Fetches a request token and the authorize URL off the main thread, then opens the browser.
	 */
	class AuthTask extends AsyncTask<Void, Void, Void> {
		String authUrl = null;		

		protected Void doInBackground(Void... unused) {
			try {
				//To make sure that the activity can be opened to resume this task, we need this activity filter
				String callbackURL = "";
				
				// The callback scheme is the package name without "com.lanmeria.", with "devo." in
				// front for the devotional screen. checkIntent matches the same two forms.
				if (devo)
					callbackURL = "devo." + getContext().getPackageName().substring("com.lanmeria.".length()) + "://TwitterActivity";				
				else
					callbackURL = getContext().getPackageName().substring("com.lanmeria.".length()) + "://TwitterActivity";

				// These are static so SaveTokenTask, started later from the redirect intent, can
				// finish the exchange with the same request token.
				httpOauthConsumer = new CommonsHttpOAuthConsumer(AppSingleton.TWITTER_CONSUMER_KEY, AppSingleton.TWITTER_CONSUMER_SECRET);				
				httpOauthprovider = new DefaultOAuthProvider(AppSingleton.serviceUrl("https://api.twitter.com/oauth/request_token"),  AppSingleton.serviceUrl("https://api.twitter.com/oauth/access_token"),  AppSingleton.serviceUrl("https://api.twitter.com/oauth/authorize"));			
				authUrl = httpOauthprovider.retrieveRequestToken(httpOauthConsumer, callbackURL);		
			} 
			catch (Exception e) {
				// Any failure, including a package name shorter than the prefix, ends in the error
				// alert.
				authUrl = null;				
			}
			
			return(null);
		}

		protected void onPostExecute(Void unused) {
			if (null != authUrl) {
				// The flow resumes in checkIntent when the browser redirects back to the app.
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri .parse(authUrl)));
				dismiss();				
			} 
			else 
				done(true, false);
		}
	}
	
	class UpdateStatusTask extends AsyncTask<Void, Void, Void> 
	{
		String message 		= null;
		boolean error 		= false;
		
		public UpdateStatusTask(String message) {
			this.message = message;
		}

		@Override
		protected Void doInBackground(Void... unused) 
		{				
			//Create a new access token to be used for authentication with Twitter
			AccessToken a = new AccessToken(	AppSingleton.prefsStringGet("TwitterToken"), AppSingleton.prefsStringGet("TwitterSecret"));	
			//Try to authenticate and send the Tweet.
			try 
			{				
				// An IllegalStateException from these setters is ignored, and the post is still
				// attempted.
				twitter.setOAuthConsumer(AppSingleton.TWITTER_CONSUMER_KEY, AppSingleton.TWITTER_CONSUMER_SECRET);
				twitter.setOAuthAccessToken(a);								
			} 
			catch (IllegalStateException iex) {}
			
			//Limit the message length, then append the shortened location
			try 
			{ 
				
				// The user may have typed past the limit. Trimming happens before the location is
				// appended, so the link is never cut.
				if (message.length() > maxTweetLen) {				
					message = message.substring(0, maxTweetLen - 3) + "...";   
				}
				
				if (location != null) {

					// getBitlyUrl falls back to the long URL when shortening fails.
					location = getBitlyUrl(location);
					
					Log.d("Twitter", "Shorten URL" + location);

					 // Spaces become '+' so the link is not split into separate words.
					 message += " " + location.replace(" ", "+");
				}
				
				twitter.updateStatus(message);
			} 
			catch (TwitterException e) 
			{				
				Log.e("MALFORMED URL", "" + e.getMessage());
				
				// Every failure reports an error. Only 401 also clears the stored tokens, sending
				// the next attempt through sign-in.
				if (401 == e.getStatusCode()) 
				{
					error 	= true;
					clearTwitterTokens();
				}					 
				else if (403 == e.getStatusCode())
					error 	= true;
				else 
					error 	= true; 	
			}
			return (null);
		}

		protected void onPostExecute(Void unused) 
		{
			// On success the selection is cleared. On failure the alert is shown.
			done(error, !error);
		}
	}	
	
	//Show the Dialog
	public static void show(Context context, String message, String location, boolean devo) 
	{
		TwitterDialog dialog = new TwitterDialog(context, message, location, devo);
		dialog.show();
	}
	
	/**
	 * Shared between AuthTask and SaveTokenTask. They stay null until an AuthTask has run in this
	 * process.
	 */
	static CommonsHttpOAuthConsumer httpOauthConsumer;
	static OAuthProvider httpOauthprovider;
	
	//Save the tokens, this happens when the user has been redirected to the app after completing the OAuth
	public static void checkIntent(Context context, Intent intent) 
	{
		Uri uri = intent.getData();
		
		//If there is no data URI then ignore it. 
		if (uri != null)
		{				
			String uriString = context.getPackageName().substring("com.lanmeria.".length());
			
			// Case-insensitive prefix match against the callback built in AuthTask. A "devo." URI
			// never matches this branch, so the order of the checks does not matter.
			if (uri.toString().toLowerCase(Locale.ENGLISH).startsWith(uriString.toLowerCase(Locale.ENGLISH) + "://twitteractivity")) {
				
				// Response from Twitter Message
				String verifier = uri.getQueryParameter("oauth_verifier");
				
				// A missing or empty verifier is ignored, and the dialog is not reopened.
				if (verifier != null && verifier.length() > 0) 
				{
					SaveTokenTask saveTokenTask = new SaveTokenTask(context, verifier, false);
					if(AppSingleton.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
						saveTokenTask.executeOnExecutor(AppSingleton.getExecutor());
					else
						saveTokenTask.execute();
				}
			}
			else if (uri.toString().toLowerCase(Locale.ENGLISH).startsWith("devo." + uriString.toLowerCase(Locale.ENGLISH) + "://twitteractivity")) { 
				String verifier = uri.getQueryParameter("oauth_verifier");
				
				if (verifier != null && verifier.length() > 0) 
				{
					SaveTokenTask saveTokenTask = new SaveTokenTask(context, verifier, true);
					if(AppSingleton.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
						saveTokenTask.executeOnExecutor(AppSingleton.getExecutor());
					else
						saveTokenTask.execute();
				}
			}
		}
	}
	
	//This class gets invoked from above in the checkIntent method. 
	static class SaveTokenTask extends AsyncTask<Void, Void, Void> 
	{
		String verifier = null;
		boolean devo = false;
		
		Context context;
		
		public SaveTokenTask(Context context, String verifier, boolean devo) {
			this.verifier = verifier;
			this.context = context;
			this.devo = devo; 
		}
		
		/**
		 * Any failure, including no earlier AuthTask in this process, leaves the tokens unset, so
		 * the reopened dialog starts sign-in again.
		 */
		protected Void doInBackground(Void... input) 
		{			
			// Now save the tokens to the app Preferences
			try 
			{ 
				httpOauthprovider.retrieveAccessToken(httpOauthConsumer, verifier);				
				AppSingleton.prefsStringSet("TwitterToken", httpOauthConsumer.getToken());
				AppSingleton.prefsStringSet("TwitterSecret", httpOauthConsumer.getTokenSecret());			
			}
			catch (Exception e) {}
			
			return(null);
		}

		protected void onPostExecute(Void unused) 
		{
			// Reopens the dialog with the text saved before sign-in. If tokens were saved, the new
			// dialog clears that saved text.
			show(context, AppSingleton.prefsStringGet("saved_message"), AppSingleton.prefsStringGet("saved_location"), devo);	
		}	
	}
	
	/**
	 * Returns the short link only when the reply status is OK and the link is non-empty.
	 * Otherwise, or on any exception, the original url is returned.
	 */
	private String getBitlyUrl(String url) {

		try 
		{		
			Log.d("Twitter", "Shortening URL...");
			
			String replyShortUrl = bitly.getShortUrl(url);

			BitlyAndroid.BitlyReply bitlyReply = bitly.getBitlyReply(url);

			Log.d("Bitly", bitlyReply.errorCode + " " + bitlyReply.errorMessage + " " + bitlyReply.statusCode);

			if (bitlyReply.statusCode.equalsIgnoreCase("OK") && replyShortUrl.length() != 0) 
				url = replyShortUrl;
		}
		catch (Exception e) { e.printStackTrace(); }
			
		
		return url;
	}
}
