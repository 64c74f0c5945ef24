/*
 * Receives the in-app purchasing library's asynchronous callbacks and turns them into calls on the
 * owning BaseFragmentActivity. A successful user id response enables billing and starts a
 * purchase-updates request from a per-user offset kept in preferences. The updates response
 * reports each entitled SKU and saves the new offset under the same key. Item data responses push
 * prices, and purchase responses grant the bought SKU or, when it is already owned, replay all
 * updates.
 */
package com.amazon.billing;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.lanmeria.bible.BaseFragmentActivity;
import com.lanmeria.bible.model.AppSingleton;

import java.util.Map;

public class AmazonObserver extends BasePurchasingObserver {
	/**
	 * Set only by onGetUserIdResponse: true after a successful lookup, false after a failed one.
	 */
	boolean _billingEnabled = false;
	public boolean isBillingSupported() { return _billingEnabled; }
	BaseFragmentActivity bfa;
	public AmazonObserver(BaseFragmentActivity a) {
		super(a);
		bfa = a;
	}
	/**
	 * onPurchaseUpdatesResponse prefixes this to the saved offset, so the user id response must
	 * arrive first.
	 */
	String userID;
	@Override
    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
        if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
            userID = getUserIdResponse.getUserId();
           
           // stored value is the user id followed by the last purchase-updates offset
           String userIDOffset = AppSingleton.prefsStringGet("amazon_mkt");
           // Starts from the beginning when nothing is stored or the stored value belongs to
           // another user; e.g. userID "u1" with stored "u2X" restarts, while "u1X" resumes at
           // offset "X".
           if (userIDOffset == null || userIDOffset.length() == 0 || !userIDOffset.startsWith(userID))
              userIDOffset = userID+ Offset.BEGINNING.toString();
           PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(userIDOffset.substring(userID.length())));
           _billingEnabled = true;
        }
        else
           _billingEnabled = false;
    }

    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
        if(itemDataResponse != null && itemDataResponse.getItemDataRequestStatus() == ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL) {
           Map<String, Item> items = itemDataResponse.getItemData();
           for (String key : items.keySet()) {
              Item i = items.get(key);
              // The price key is the SKU's last dot-separated segment, e.g. a SKU ending ".12"
              // passes 12; a non-numeric tail makes parseInt throw and ends the loop.
              String[] parts = i.getSku().split("\\.");
              bfa.updatePrice(Integer.parseInt(parts[parts.length-1]), i.getPrice());
           }
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
            final Receipt receipt = purchaseResponse.getReceipt();
            // Only entitlement receipts grant a volume; other item types and other statuses are
            // ignored.
            switch (receipt.getItemType()) {
               case ENTITLED:
            	   bfa.addInAppVolume(receipt.getSku());
            	   AppSingleton.toastMessage(bfa, "Your purchase will download in the background :)");
            	   break;
               default:
            	   break;
            }
        } else if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED) {
           // All updates are requested again from the beginning, not the saved offset, and
           // addAllPurchases runs without waiting for that response.
           PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
           bfa.addAllPurchases();
    	   AppSingleton.toastMessage(bfa, "Your purchase will download in the background :)");
      }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        if (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
   			for (final Receipt r : purchaseUpdatesResponse.getReceipts()) {
   				switch(r.getItemType()) {
   					case ENTITLED:
   						bfa.updateMissing(r.getSku());
   						break;
   					default:
   						break;
   				}
   			}
           // Saving after the receipts are handled lets the next user id response resume from
           // here.
           AppSingleton.prefsStringSet("amazon_mkt",  userID+purchaseUpdatesResponse.getOffset().toString());
		}
    }
}
