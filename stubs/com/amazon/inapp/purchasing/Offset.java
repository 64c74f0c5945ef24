// Stand-in for Amazon In-App Purchasing's Offset (see PurchasingManager): how many of the account's
// entitlements have been reported, kept as text by the caller.
package com.amazon.inapp.purchasing;

public class Offset {
	public static final Offset BEGINNING = new Offset(0);

	final int position;

	Offset(int position) {
		this.position = position;
	}

	public static Offset fromString(String s) {
		return new Offset(Integer.parseInt(s));
	}

	@Override
	public String toString() {
		return Integer.toString(position);
	}
}
