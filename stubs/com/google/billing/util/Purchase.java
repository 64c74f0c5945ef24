// Stand-in for the Google Play In-app Billing helper's Purchase (see IabHelper): the SKU bought.
package com.google.billing.util;

public class Purchase {
	final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
