// Stand-in for the AWS SDK's S3 Upload (com.amazonaws.services.s3.transfer; see TransferManager): an
// upload under way on its own thread.
package com.amazonaws.services.s3.transfer;

import com.amazonaws.AmazonClientException;

public class Upload {
	final TransferProgress progress = new TransferProgress();
	Thread thread;
	volatile AmazonClientException exception;

	public TransferProgress getProgress() {
		return progress;
	}

	// Waits for the upload to end; null when it completed
	public AmazonClientException waitForException() {
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return exception;
	}
}
