// Stand-in for Amazon In-App Purchasing's PurchasingObserver (see PurchasingManager): the responses
// an observer receives.
package com.amazon.inapp.purchasing;

public interface PurchasingObserver {
	void onGetUserIdResponse(GetUserIdResponse response);
	void onItemDataResponse(ItemDataResponse response);
	void onPurchaseResponse(PurchaseResponse response);
	void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
