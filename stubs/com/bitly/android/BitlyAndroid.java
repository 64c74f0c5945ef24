// Stand-in for the BitlyAndroid link shortener (com.bitly.android), which no registry serves: it asks
// the link service at serviceUrl("http://api.bitly.example/v3/shorten") for a short link
// and keeps the service's reply for each long link.
package com.bitly.android;

import com.lanmeria.bible.model.AppSingleton;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class BitlyAndroid {
	public enum BitlyService { BITLY, GOOGLE }

	// Either service shortens through the link service above
	public static BitlyService service = BitlyService.BITLY;

	public static class BitlyReply {
		public String errorCode;
		public String errorMessage;
		public String statusCode;
		String shortUrl = "";
	}

	final String login;
	final String apiKey;
	final Map<String, BitlyReply> replies = new HashMap<String, BitlyReply>();

	public BitlyAndroid(String login, String apiKey) {
		this.login = login;
		this.apiKey = apiKey;
	}

	// The short link, or "" when the service refused
	public String getShortUrl(String longUrl) throws IOException, JSONException {
		BitlyReply reply = shorten(longUrl);
		replies.put(longUrl, reply);
		return reply.shortUrl;
	}

	// The reply to the last shortening of longUrl, shortening it if it never was
	public BitlyReply getBitlyReply(String longUrl) throws IOException, JSONException {
		BitlyReply reply = replies.get(longUrl);
		return reply != null ? reply : shorten(longUrl);
	}

	BitlyReply shorten(String longUrl) throws IOException, JSONException {
		String url = AppSingleton.serviceUrl("http://api.bitly.example/v3/shorten") + "?login=" + URLEncoder.encode(login, "UTF-8")
				+ "&apiKey=" + URLEncoder.encode(apiKey, "UTF-8") + "&longUrl=" + URLEncoder.encode(longUrl, "UTF-8");
		HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; )
				body.write(buf, 0, n);
			in.close();
		} finally {
			conn.disconnect();
		}
		JSONObject json = new JSONObject(body.toString("UTF-8"));
		BitlyReply reply = new BitlyReply();
		reply.errorCode = json.optString("status_code");
		reply.statusCode = json.optString("status_txt");
		boolean ok = "OK".equalsIgnoreCase(reply.statusCode);
		reply.errorMessage = ok ? "" : reply.statusCode;
		JSONObject data = json.optJSONObject("data");
		if (ok && data != null)
			reply.shortUrl = data.optString("url");
		return reply;
	}
}
