// Stand-in for Amazon In-App Purchasing (PurchasingManager of com.amazon.inapp.purchasing), which no
// registry serves. It answers unpaid: the user id and look-ups answer, only the SKUs in owned are
// entitled, and a purchase fails. Only tests in this package fill owned and prices or set paid.
// Responses reach the registered observer on the main looper.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchasingManager {
	static final String USER_ID = "stand-in-user";

	// The store account: entitled SKUs in the order bought (an Offset counts into it), the store's
	// prices by SKU, and whether a purchase is paid
	static final List<String> owned = new ArrayList<String>();
	static final Map<String, String> prices = new HashMap<String, String>();
	static boolean paid = false;

	static PurchasingObserver observer;

	public static void registerObserver(PurchasingObserver o) {
		observer = o;
	}

	interface Delivery {
		void to(PurchasingObserver o);
	}

	static void deliver(final Delivery d) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (observer != null)
					d.to(observer);
			}
		});
	}

	public static void initiateGetUserIdRequest() {
		final GetUserIdResponse r = new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID);
		deliver(new Delivery() {
			public void to(PurchasingObserver o) {
				o.onGetUserIdResponse(r);
			}
		});
	}

	// The receipts of the SKUs entitled since offset, and the offset after them
	public static void initiatePurchaseUpdatesRequest(Offset offset) {
		Set<Receipt> receipts = new LinkedHashSet<Receipt>();
		Offset end;
		synchronized (owned) {
			for (int i = offset.position; i < owned.size(); i++)
				receipts.add(new Receipt(owned.get(i), Item.ItemType.ENTITLED));
			end = new Offset(owned.size());
		}
		final PurchaseUpdatesResponse r = new PurchaseUpdatesResponse(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts, end);
		deliver(new Delivery() {
			public void to(PurchasingObserver o) {
				o.onPurchaseUpdatesResponse(r);
			}
		});
	}

	// The items of the SKUs that the store prices
	public static void initiateItemDataRequest(Set<String> skus) {
		Map<String, Item> items = new HashMap<String, Item>();
		synchronized (owned) {
			for (String sku : skus)
				if (prices.containsKey(sku))
					items.put(sku, new Item(sku, prices.get(sku)));
		}
		final ItemDataResponse r = new ItemDataResponse(ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL, items);
		deliver(new Delivery() {
			public void to(PurchasingObserver o) {
				o.onItemDataResponse(r);
			}
		});
	}

	public static void initiatePurchaseRequest(String sku) {
		final PurchaseResponse r;
		synchronized (owned) {
			if (owned.contains(sku))
				r = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED, null);
			else if (!paid)
				r = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null);
			else {
				owned.add(sku);
				r = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt(sku, Item.ItemType.ENTITLED));
			}
		}
		deliver(new Delivery() {
			public void to(PurchasingObserver o) {
				o.onPurchaseResponse(r);
			}
		});
	}
}
