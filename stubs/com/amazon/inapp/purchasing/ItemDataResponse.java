// Stand-in for Amazon In-App Purchasing's ItemDataResponse (see PurchasingManager): the store's items
// by SKU.
package com.amazon.inapp.purchasing;

import java.util.Map;

public class ItemDataResponse {
	public enum ItemDataRequestStatus { SUCCESSFUL, FAILED }

	final ItemDataRequestStatus status;
	final Map<String, Item> items;

	ItemDataResponse(ItemDataRequestStatus status, Map<String, Item> items) {
		this.status = status;
		this.items = items;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		return status;
	}

	public Map<String, Item> getItemData() {
		return items;
	}
}
