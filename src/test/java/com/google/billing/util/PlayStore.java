package com.google.billing.util;

/** The test's hand on the Play billing stand-in: whether a purchase is paid, the store's prices; a new account owns nothing. */
public class PlayStore {

	public static void reset(boolean paidPurchases) {
		synchronized (IabHelper.owned) {
			IabHelper.owned.clear();
			IabHelper.prices.clear();
			IabHelper.paid = paidPurchases;
		}
	}

	public static void price(String sku, String price) {
		IabHelper.prices.put(sku, price);
	}

	public static void paid(boolean paid) {
		IabHelper.paid = paid;
	}
}
