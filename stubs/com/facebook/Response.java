// Stand-in for the Facebook SDK 3.x Response (see Request): the error, or null when the request
// succeeded.
package com.facebook;

public class Response {
	final FacebookRequestError error;

	Response(FacebookRequestError error) {
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
