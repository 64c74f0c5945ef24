package com.google.billing.util;

/** The test's hand on the Play billing stand-in: whether a purchase is paid; a new account owns nothing. */
public class PlayStore {

	public static void reset(boolean paidPurchases) {
		synchronized (IabHelper.owned) {
			IabHelper.owned.clear();
			IabHelper.prices.clear();
			IabHelper.paid = paidPurchases;
		}
	}
}
