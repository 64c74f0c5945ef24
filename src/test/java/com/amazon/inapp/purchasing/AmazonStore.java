package com.amazon.inapp.purchasing;

/** The test's hand on the Amazon purchasing stand-in: whether a purchase is paid; a new account owns nothing. */
public class AmazonStore {

	public static void reset(boolean paidPurchases) {
		synchronized (PurchasingManager.owned) {
			PurchasingManager.owned.clear();
			PurchasingManager.prices.clear();
			PurchasingManager.paid = paidPurchases;
		}
	}
}
