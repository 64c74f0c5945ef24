// Stand-in for the AWS SDK's S3 TransferProgress (com.amazonaws.services.s3.transfer; see
// TransferManager): the bytes of an upload sent so far.
package com.amazonaws.services.s3.transfer;

public class TransferProgress {
	volatile long bytesTransferred;
	volatile long totalBytesToTransfer;

	public double getPercentTransfered() {
		return totalBytesToTransfer == 0 ? 0 : bytesTransferred * 100.0 / totalBytesToTransfer;
	}
}
