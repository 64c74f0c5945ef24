// Stand-in for Amazon In-App Purchasing's Item (see PurchasingManager): a SKU and its price.
package com.amazon.inapp.purchasing;

public class Item {
	public enum ItemType { ENTITLED }

	final String sku;
	final String price;

	Item(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}
}
