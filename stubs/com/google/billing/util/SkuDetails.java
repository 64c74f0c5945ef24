// Stand-in for the Google Play In-app Billing helper's SkuDetails (see IabHelper): a SKU's price.
package com.google.billing.util;

public class SkuDetails {
	final String price;

	SkuDetails(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
