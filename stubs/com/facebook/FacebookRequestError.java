// Stand-in for the Facebook SDK 3.x FacebookRequestError (see Request): why a request failed.
package com.facebook;

public class FacebookRequestError {
	final String message;

	FacebookRequestError(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "FacebookRequestError: " + message;
	}
}
