/*
 * Stand-in for the Twitter sign-in (OAuth 1.0a, as signpost calls it) and status update (as
 * twitter4j calls it) at api.twitter.com. Tokens and posts live in memory, per server instance;
 * signatures are not checked. OAuth parameters come in the Authorization header.
 *   POST /oauth/request_token   oauth_consumer_key, oauth_callback -> form-encoded oauth_token,
 *                               oauth_token_secret, oauth_callback_confirmed=true
 *   GET  /oauth/authorize?oauth_token=T   signs in at once: 302 to the callback with oauth_token
 *                               and oauth_verifier
 *   POST /oauth/access_token    oauth_token=T, oauth_verifier=V -> form-encoded oauth_token,
 *                               oauth_token_secret, user_id, screen_name
 *   POST /1.1/statuses/update.json   form status=TEXT, with an access token -> Status JSON;
 *                               401 (code 89) for an unknown token, 403 (code 187) for a duplicate
 * A refused OAuth step answers 401.
 */
package localserver;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

/**
 * Holds every token and post in maps guarded by the synchronized handler; a request token is
 * dropped once exchanged, and each accepted update is appended to tweets.
 */
class TwitterService {

	static class Token {
		String secret, callback, verifier;
		long userId;
	}

	final List<String> tweets = Collections.synchronizedList(new ArrayList<String>());
	private final Set<String> posted = new HashSet<String>();	// "userId:text", for the duplicate check
	private final Map<String, Token> requestTokens = new HashMap<String, Token>();
	private final Map<String, Token> accessTokens = new HashMap<String, Token>();
	private final SecureRandom random = new SecureRandom();
	private long lastUser, lastStatus;

	synchronized void handle(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		Map<String, String> oauth = new HashMap<String, String>();
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
		while (m.find())
			oauth.put(m.group(1), LocalServer.decode(m.group(2)));

		if (path.equals("/oauth/request_token")) {
			// Only the presence of a consumer key is checked, so any key is accepted, unlike
			// Twitter, which refuses an unknown one.
			if (oauth.get("oauth_consumer_key") == null || oauth.get("oauth_callback") == null) {
				LocalServer.send(ex, 401, "text/plain", "Missing consumer key or callback");
				return;
			}
			Token t = new Token();
			t.secret = newKey();
			t.callback = oauth.get("oauth_callback");
			String token = newKey();
			requestTokens.put(token, t);
			form(ex, "oauth_token=" + token + "&oauth_token_secret=" + t.secret + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authorize")) {
			String token = q.get("oauth_token");
			Token t = requestTokens.get(token);
			if (t == null) {
				LocalServer.send(ex, 401, "text/plain", "Unknown request token");
				return;
			}
			t.verifier = newKey();
			ex.getResponseHeaders().set("Location", t.callback + (t.callback.contains("?") ? "&" : "?")
					+ "oauth_token=" + URLEncoder.encode(token, StandardCharsets.UTF_8) + "&oauth_verifier=" + t.verifier);
			LocalServer.send(ex, 302, "text/plain", "");
		} else if (path.equals("/oauth/access_token")) {
			Token t = requestTokens.get(oauth.get("oauth_token"));
			if (t == null || t.verifier == null || !t.verifier.equals(oauth.get("oauth_verifier"))) {
				LocalServer.send(ex, 401, "text/plain", "Unknown request token or wrong verifier");
				return;
			}
			requestTokens.remove(oauth.get("oauth_token"));
			Token a = new Token();
			a.secret = newKey();
			// Each completed sign-in makes a new user, so signing in twice gives two user ids,
			// unlike Twitter, which keeps one id per account.
			a.userId = ++lastUser;
			String token = a.userId + "-" + newKey();
			accessTokens.put(token, a);
			form(ex, "oauth_token=" + token + "&oauth_token_secret=" + a.secret + "&user_id=" + a.userId + "&screen_name=reader" + a.userId);
		} else if (path.equals("/1.1/statuses/update.json") && ex.getRequestMethod().equals("POST")) {
			Token a = accessTokens.get(oauth.get("oauth_token"));
			String status = LocalServer.query(LocalServer.readBody(ex)).get("status");
			if (a == null)
				error(ex, 401, 89, "Invalid or expired token.");
			else if (status == null || status.isEmpty())
				error(ex, 403, 170, "Missing required parameter: status.");
			else if (!posted.add(a.userId + ":" + status))
				error(ex, 403, 187, "Status is a duplicate.");
			else {
				tweets.add(status);
				SimpleDateFormat date = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
				date.setTimeZone(TimeZone.getTimeZone("GMT"));
				String now = date.format(new Date()), id = String.valueOf(++lastStatus);
				LocalServer.send(ex, 200, "application/json", "{\"created_at\":\"" + now + "\",\"id\":" + id + ",\"id_str\":\"" + id
						+ "\",\"text\":\"" + LocalServer.json(status) + "\",\"source\":\"web\",\"truncated\":false,\"favorited\":false,\"retweeted\":false,"
						+ "\"retweet_count\":0,\"favorite_count\":0,\"user\":{\"id\":" + a.userId + ",\"id_str\":\"" + a.userId + "\",\"name\":\"Reader "
						+ a.userId + "\",\"screen_name\":\"reader" + a.userId + "\",\"created_at\":\"" + now + "\"}}");
			}
		} else {
			LocalServer.send(ex, 404, "text/plain", "Not found");
		}
	}

	private String newKey() {
		return new java.math.BigInteger(80, random).toString(36);
	}

	private static void form(HttpExchange ex, String body) throws IOException {
		LocalServer.send(ex, 200, "application/x-www-form-urlencoded", body);
	}

	private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
		LocalServer.send(ex, status, "application/json", "{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}");
	}
}
