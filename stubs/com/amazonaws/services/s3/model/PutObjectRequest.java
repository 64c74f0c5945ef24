// Stand-in for the AWS SDK's S3 PutObjectRequest (com.amazonaws.services.s3.model; see
// services/s3/transfer/TransferManager): a file to store under a bucket and key.
package com.amazonaws.services.s3.model;

import java.io.File;

public class PutObjectRequest {
	final String bucketName;
	final String key;
	final File file;
	ProgressListener progressListener;

	public PutObjectRequest(String bucketName, String key, File file) {
		this.bucketName = bucketName;
		this.key = key;
		this.file = file;
	}

	public PutObjectRequest withProgressListener(ProgressListener listener) {
		progressListener = listener;
		return this;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getKey() {
		return key;
	}

	public File getFile() {
		return file;
	}

	public ProgressListener getProgressListener() {
		return progressListener;
	}
}
