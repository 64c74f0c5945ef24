// Stand-in for the Google Play In-app Billing helper (IabHelper of com.google.billing.util), which no
// registry serves. It answers unpaid: setup succeeds, the inventory holds only the SKUs in owned, and a
// purchase is cancelled. Only tests in this package fill owned and prices or set paid.
package com.google.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper {
	public static final String ITEM_TYPE_INAPP = "inapp";

	// The store account: SKUs it owns, the store's prices by SKU, and whether a purchase is paid
	static final Set<String> owned = new LinkedHashSet<String>();
	static final Map<String, String> prices = new LinkedHashMap<String, String>();
	static boolean paid = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	final Handler handler = new Handler(Looper.getMainLooper());
	final String publicKey;
	boolean disposed = false;

	public IabHelper(Context context, String base64PublicKey) {
		publicKey = base64PublicKey;
	}

	// Results come on the main looper, as the store's do; none after dispose()
	void post(final Runnable r) {
		handler.post(new Runnable() {
			public void run() {
				if (!disposed)
					r.run();
			}
		});
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	// With querySkuDetails, the inventory also holds the details of moreSkus that the store prices
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		final Inventory inv = new Inventory();
		synchronized (owned) {
			inv.owned.addAll(owned);
			if (querySkuDetails && moreSkus != null)
				for (String sku : moreSkus)
					if (prices.containsKey(sku))
						inv.details.put(sku, new SkuDetails(prices.get(sku)));
		}
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
		final IabResult result;
		Purchase purchase = null;
		synchronized (owned) {
			if (owned.contains(sku))
				result = new IabResult(IabResult.ITEM_ALREADY_OWNED, "Item already owned.");
			else if (!paid)
				result = new IabResult(IabResult.USER_CANCELLED, "User canceled.");
			else {
				owned.add(sku);
				purchase = new Purchase(sku);
				result = new IabResult(IabResult.OK, "Success");
			}
		}
		final Purchase p = purchase;
		post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(result, p);
			}
		});
	}

	// No store activity is ever started, so no activity result is the helper's
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		disposed = true;
	}
}
