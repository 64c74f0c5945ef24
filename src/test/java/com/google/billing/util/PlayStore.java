package com.google.billing.util;

/**
 * Test-only control of the Play billing stand-in: the store's price of a SKU, and whether a
 * purchase gets paid.
 */
public class PlayStore {
	public static void price(String sku, String price) {
		IabHelper.prices.put(sku, price);
	}

	public static void paid(boolean paid) {
		IabHelper.paid = paid;
	}
}
