// Stand-in for Amazon In-App Purchasing's Receipt (see PurchasingManager): an entitled SKU.
package com.amazon.inapp.purchasing;

public class Receipt {
	final String sku;
	final Item.ItemType itemType;

	Receipt(String sku, Item.ItemType itemType) {
		this.sku = sku;
		this.itemType = itemType;
	}

	public String getSku() {
		return sku;
	}

	public Item.ItemType getItemType() {
		return itemType;
	}
}
