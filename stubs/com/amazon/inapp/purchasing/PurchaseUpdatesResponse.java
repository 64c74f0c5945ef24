// Stand-in for Amazon In-App Purchasing's PurchaseUpdatesResponse (see PurchasingManager): the
// receipts since the offset asked for, and the offset to ask from next time.
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {
	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

	final PurchaseUpdatesRequestStatus status;
	final Set<Receipt> receipts;
	final Offset offset;

	PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus status, Set<Receipt> receipts, Offset offset) {
		this.status = status;
		this.receipts = receipts;
		this.offset = offset;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return status;
	}

	public Set<Receipt> getReceipts() {
		return receipts;
	}

	public Offset getOffset() {
		return offset;
	}
}
