// Stand-in for the Google Play In-app Billing helper's IabResult (see IabHelper): a response code and
// its message.
package com.google.billing.util;

public class IabResult {
	static final int OK = 0;
	static final int ITEM_ALREADY_OWNED = 7;
	static final int USER_CANCELLED = -1005;

	final int response;
	final String message;

	IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == OK;
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
