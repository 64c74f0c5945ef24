// Stand-in for the Facebook SDK 3.x Request (com.facebook), which no registry serves: a post through an
// open session is kept in posted, where tests read it; it fails when the session is not open or a test
// has set failPosts.
package com.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Request {
	// The parameters of every post made; failPosts is set only by tests
	public static final List<Bundle> posted = Collections.synchronizedList(new ArrayList<Bundle>());
	public static boolean failPosts = false;

	public interface Callback {
		void onCompleted(Response response);
	}

	final Session session;
	final Bundle parameters;
	final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.parameters = new Bundle(parameters);
		this.callback = callback;
	}

	Response execute() {
		if (session == null || !session.isOpened())
			return new Response(new FacebookRequestError("No open session"));
		if (failPosts)
			return new Response(new FacebookRequestError("The post failed"));
		posted.add(parameters);
		return new Response(null);
	}
}
