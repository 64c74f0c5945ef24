package com.lanmeria.bible;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.bitly.android.BitlyAndroid;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.internal.Utility;
import com.lanmeria.bible.model.AppSingleton;

import java.net.URLEncoder;

/**
 * Posts the user's text to the Facebook feed, with a link to the verse when one is given.
 */
public class FBActivity extends Activity {
	Button postButton;
	EditText messageText;
	String verseRef;
	FBActivity fbActivity;

	public void initBitly() {

		// Set the service to use (BITLY or GOOGLE). Required if you want
		// to use the getBitlyReply() method or if you want to use the
		// BitlyAndroid.BitlyService.BITLY service (BITLY is the default).
		// If you'd rather use GOOGLE, be sure to set it here.
		BitlyAndroid.service = BitlyAndroid.BitlyService.BITLY;

		// Initialize Bitly
		bitly = new BitlyAndroid(AppSingleton.BITLY_LOGIN, AppSingleton.BITLY_APIKEY);
		Log.d("Facebook", "Bitly Initialized");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Saved state is discarded, so the message is always rebuilt from the intent.
		super.onCreate(null);
		
		fbActivity = this;
		AppSingleton.init(this);

		initBitly();
		
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.facebook);

		postButton = (Button) findViewById(R.id.Button1);
		messageText = (EditText) findViewById(R.id.EditText1);

		verseRef = null;

		String facebookMessage = getIntent().getStringExtra("facebookMessage");
		// A missing or empty message gets a prompt text.
		if(facebookMessage == null || facebookMessage.equals("")){
			facebookMessage = "What's on your mind?";
		}
		
		// Format "verseref|<reference>|<text>"; at least three fields are expected.
		if(facebookMessage.startsWith("verseref|")){
			// The pipe is escaped because split takes a regular expression.
			String[] items = facebookMessage.split("\\|");
			verseRef = items[1];
			facebookMessage = items[2];
		}
		
		messageText.setText(facebookMessage);
		messageText.setSelection(facebookMessage.length());
		
		postButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The link is shortened over the network, which the UI thread may not use.
				new Thread(new Runnable() {
					public void run() {
						onPost();
					}
				}).start();
			}
		});
		
		final Button signout = (Button)findViewById(R.id.signout);
		signout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Session.getActiveSession().closeAndClearTokenInformation();
				finish();
			}
		});
		
		setTitle("facebook");
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.popup_facebook);
		Utility.setApplicationId(AppSingleton.FACEBOOK_ID);
		// Opens or restores the session, with a login prompt if needed. Sign-out is enabled only
		// while it is open.
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			  @Override
			  public void call(Session session, SessionState state, Exception exception) {
				  if (session.isOpened()) {
					  // View.post runs the change on the UI thread.
					  signout.post(new Runnable(){
						  @Override
						  public void run() {
							  signout.setEnabled(true);
						  }
					  });
				  }else if(state == SessionState.CLOSED_LOGIN_FAILED){
					  // A failed login closes the activity and reports the failure to the caller.
					  setResult(MainActivity.ACTIVITY_FACEBOOK_FAILED);
					  finish();
				  }else{
					  signout.post(new Runnable(){
						  @Override
						  public void run() {
							  signout.setEnabled(false);
						  }
					  });
				  }
			  }
		});
	}
	
	@Override
	public void onDestroy() {
		AppSingleton.finis();
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Lets the Facebook session finish a login that returned through another activity.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	private void onPost() {	
		String message = messageText.getText().toString();
		Bundle parameters = new Bundle();
		
		if(AppSingleton.FACEBOOK_ACTIONS != null && AppSingleton.FACEBOOK_ACTIONS.length() > 0){
			parameters.putString("actions", AppSingleton.FACEBOOK_ACTIONS);
		}
		if(AppSingleton.FACEBOOK_CAPTION != null && AppSingleton.FACEBOOK_CAPTION.length() > 0){
			parameters.putString("caption", AppSingleton.FACEBOOK_CAPTION);
		}
		
		parameters.putString("picture",AppSingleton.FACEBOOK_PICTURE);
		parameters.putString("description",AppSingleton.FACEBOOK_DESC);

		if(verseRef != null){
			String link = getLinkFromLocation(verseRef);
			parameters.putString("link", link);
			parameters.putString("name", verseRef);
		}
		else parameters.putString("link",AppSingleton.FACEBOOK_LINK);

		// Caps the post at 750 characters.
		if(message.length() > 750) message = message.substring(0, 750); //limit to 750 chars
		parameters.putString("message", message);
		
		Request request = new Request(Session.getActiveSession(), "me/feed", parameters, HttpMethod.POST, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if(response.getError() != null) {
					Log.d("BibleApp", "Error from facebook - " + response.getError());
					setResult(MainActivity.ACTIVITY_FACEBOOK_FAILED);
				}
				finish();
			}
		});
		
		// The post runs in the background. The activity closes when it completes, reporting a
		// failure to the caller.
		RequestAsyncTask task = new RequestAsyncTask(request);
		task.execute();
	}
	
	/**
	 * A touch-down outside the window's bounds closes the activity, as with a dialog.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = false;
		Rect r = new Rect();
		getWindow().getDecorView().getHitRect(r);
		if ((!r.contains((int) ev.getX(), (int) ev.getY()))&& ev.getAction() == MotionEvent.ACTION_DOWN) {
			finish();
			handled = true;
		}

		return handled ? handled : super.dispatchTouchEvent(ev);
	}

	private BitlyAndroid bitly;
	
	/**
	 * Builds the web link for the current volume and reference. The bit.ly short form is used only
	 * when shortening reports OK and is non-empty.
	 */
	public String getLinkFromLocation(String location) {
		String link = "";
		try {
			String url = "http://www.bibleapp.example/Bible";
			String url2 = "?volume=" + AppSingleton.getReference().volume.identifier + "&reference="+ URLEncoder.encode(location) + "&product="+ getPackageName();
			link = url + url2;

			// shorten the link
			// Any exception while shortening leaves the long link in place.
			String shortUrl = bitly.getShortUrl(link);

			BitlyAndroid.BitlyReply reply = bitly.getBitlyReply(link);
			Log.d("Bitly", reply.errorCode + " " + reply.errorMessage + " "
					+ reply.statusCode);
			if (reply.statusCode.equalsIgnoreCase("OK") && shortUrl.length() != 0)
				// only use the short link when shortening succeeded
				link = shortUrl;

		} catch (Exception e) {
			e.printStackTrace();
			// there was a problem shortening... keep the long link
		}
		return link;
	}

}
