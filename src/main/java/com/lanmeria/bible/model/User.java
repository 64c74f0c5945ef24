package com.lanmeria.bible.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import android.util.Log;
import android.util.Patterns;

/**
 * The sync account: sign in, sign up and password recovery against the account endpoints of the
 * sync service. The methods return the HTTP status (Sync.SUCCESS, Sync.INCORRECT_LOGIN, ...) or
 * one of Sync's local codes; resultToString gives the text shown for a code.
 */
public class User {
	public static boolean validEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	
	public static int login(String email, String password) {
		return post("login", email, password);
	}
	
	public static int register(String email, String password) {
		return post("register", email, password);
	}
	
	/**
	 * 200 when the reset mail was sent, 401 when no account has that e-mail.
	 */
	public static int recover(String email) {
		return post("recover", email, null);
	}
	
	/**
	 * Only the stored credentials go; local notes, highlights, etc. stay. The next sign-in starts
	 * with a full sync.
	 */
	public static void logout() {
		AppSingleton.prefsStringSet("email", null);
		AppSingleton.prefsStringSet("password", null);
		AppSingleton.prefsLongSet("time_last_sync", 0L);
	}
	
	public static String resultToString(int result) {
		return Sync.resultToString(result);
	}
	
	/**
	 * Form-encoded POST to https://sync.bibleapp.example/api/<action> with the fields Sync sends.
	 * A request that throws returns 400, as in Sync.
	 */
	private static int post(String action, String email, String password) {
		if (!validEmail(email)) return Sync.INVALID_EMAIL_FORMAT;
		if (password != null && password.length() < 4) return Sync.PASSWORD_TOO_SHORT;
		int result = Sync.BAD_REQUEST;
		try {
			HttpPost request = new HttpPost(AppSingleton.serviceUrl("https://sync.bibleapp.example/api/" + action));
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
			postParameters.add(new BasicNameValuePair("version", "5"));
			postParameters.add(new BasicNameValuePair("email", email));
			if (password != null) postParameters.add(new BasicNameValuePair("password", password));
			postParameters.add(new BasicNameValuePair("deviceid", "" + AppSingleton.prefsStringGet("device_guid")));
			postParameters.add(new BasicNameValuePair("platform", "2"));
			request.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
			HttpConnectionParams.setSoTimeout(httpParameters, 60000);
			result = new DefaultHttpClient(httpParameters).execute(request).getStatusLine().getStatusCode();
		} catch (Exception e) {
			Log.d("BibleApp", "Exception in User." + action + ": " + e);
		}
		return result;
	}
}
