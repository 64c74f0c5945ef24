// Stand-in for the AWS SDK's AWSCredentials (com.amazonaws.auth; see
// services/s3/transfer/TransferManager): an access key and its secret.
package com.amazonaws.auth;

public interface AWSCredentials {
	String getAWSAccessKeyId();
	String getAWSSecretKey();
}
