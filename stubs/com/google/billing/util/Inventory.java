// Stand-in for the Google Play In-app Billing helper's Inventory (see IabHelper): the owned SKUs and
// the store's details of the SKUs asked about.
package com.google.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	final List<String> owned = new ArrayList<String>();
	final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();

	Inventory() {
	}

	// Every item of this store is an in-app item
	public List<String> getAllOwnedSkus(String itemType) {
		return IabHelper.ITEM_TYPE_INAPP.equals(itemType) ? new ArrayList<String>(owned) : new ArrayList<String>();
	}

	// null when the store does not price the SKU
	public SkuDetails getSkuDetails(String sku) {
		return details.get(sku);
	}
}
