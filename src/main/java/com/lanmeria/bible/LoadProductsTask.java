/*
 * Downloads the product list on a background thread and hands the XML to
 * AppSingleton.loadXMLFromString. It then caches the XML as products.xml in the app's files
 * directory. On the UI thread, parseProducts runs afterwards. A static flag keeps a second
 * download from starting while one runs, and onPostExecute clears it even when the download
 * failed.
 */
package com.lanmeria.bible;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.lanmeria.bible.model.AppSingleton;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LoadProductsTask extends AsyncTask<Void, Void, Void> {

	FragmentActivity _context;
	/**
	 * Shared by all instances; set in loadProducts and cleared in onPostExecute, so calls made
	 * meanwhile only log.
	 */
	static boolean loading=false;
	
	@SuppressLint("NewApi")
	public static void loadProducts(FragmentActivity activity) {
		Log.d("BibleReader","loading products...");
		if (!loading){
			loading = true;
			LoadProductsTask task = new LoadProductsTask();
			task._context = activity;
			// executeOnExecutor exists from Honeycomb on; older systems fall back to execute().
			if (AppSingleton.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
				task.executeOnExecutor(AppSingleton.getExecutor());
			else
				task.execute();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			String app_prefix;
			switch (AppSingleton.getDeviceType()) {
				case 1: // Kindle
					app_prefix = "KINDLE_"+AppSingleton.APP_PREFIX;
					break;
				case 2: // Nook
					app_prefix = "NOOK_"+AppSingleton.APP_PREFIX;
					break;
				default:
					app_prefix = "PLAY_"+AppSingleton.APP_PREFIX;
					break;
			}
			// The device prefix is appended as the app_prefix query value, and the whole address
			// passes through AppSingleton.serviceUrl.
			HttpGet request = new HttpGet(AppSingleton.serviceUrl("https://store.example/api/products?key=YOUR_API_KEY&version=5&app_prefix="+app_prefix));
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 8000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 8000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			// Both the connect and the read wait are capped at 8 s; a slower server ends in the
			// catch below.
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpResponse response = client.execute(request);

			final BufferedReader in = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent()));
			StringBuilder results = new StringBuilder();
			String NL = System.getProperty("line.separator");
			// readLine drops line ends, so the platform separator is appended again to keep the
			// text intact.
			for (;;) {
				String line = in.readLine();
				if (line == null)
					break;
				results.append(line + NL);
			}
			in.close();

			String xml = results.toString();

			// strip everything up to the end of the XML declaration
			int location = xml.indexOf("?>");
			// For input such as a declaration followed by "\n<products>", only "\n<products>" is
			// kept; a "?>" at index 0 is left alone.
			if (location > 0) {
				xml = xml.substring(location + 2);
			}
			// Loaded before writing, so if loading throws, the cached file is not replaced.
			AppSingleton.loadXMLFromString(xml);
			FileWriter filewriter = new FileWriter(new File(_context.getFilesDir(), "products.xml"));
			BufferedWriter out = new BufferedWriter(filewriter);
			out.write(xml);
			out.flush();
			out.close();
			filewriter.close();
		} catch (Exception error) {
			// Failures are only logged; onPostExecute still runs afterwards.
			Log.e("BibleReader", "Error downloading products.xml - " + error.getMessage());
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void notUsed) {
		AppSingleton.parseProducts(_context, true);
		// Cleared on the UI thread after parsing, which allows the next loadProducts call to start
		// a download.
		loading=false;
	}
}
