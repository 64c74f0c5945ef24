// Stand-in for the AWS SDK's AmazonClientException (com.amazonaws; see
// services/s3/transfer/TransferManager): why an upload failed.
package com.amazonaws;

public class AmazonClientException extends RuntimeException {
	public AmazonClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
