// Stand-in for the AWS SDK's S3 ProgressListener (com.amazonaws.services.s3.model; see
// services/s3/transfer/TransferManager).
package com.amazonaws.services.s3.model;

public interface ProgressListener {
	void progressChanged(ProgressEvent progressEvent);
}
