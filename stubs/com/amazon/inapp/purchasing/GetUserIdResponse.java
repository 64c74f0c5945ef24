// Stand-in for Amazon In-App Purchasing's GetUserIdResponse (see PurchasingManager).
package com.amazon.inapp.purchasing;

/**
 * Pairs a user-ID request's status with the returned user ID.
 */
public class GetUserIdResponse {
	public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

	final GetUserIdRequestStatus status;
	final String userId;

	GetUserIdResponse(GetUserIdRequestStatus status, String userId) {
		this.status = status;
		this.userId = userId;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus() {
		return status;
	}

	public String getUserId() {
		return userId;
	}
}
