// Stand-in for the AWS SDK's S3 ProgressEvent (com.amazonaws.services.s3.model; see
// services/s3/transfer/TransferManager): 0 when bytes went, 2 when the upload completed, 4 when it failed.
package com.amazonaws.services.s3.model;

public class ProgressEvent {
	public static final int BYTES_TRANSFERRED_EVENT_CODE = 0;
	public static final int COMPLETED_EVENT_CODE = 2;
	public static final int FAILED_EVENT_CODE = 4;

	final int eventCode;

	public ProgressEvent(int eventCode) {
		this.eventCode = eventCode;
	}

	public int getEventCode() {
		return eventCode;
	}
}
