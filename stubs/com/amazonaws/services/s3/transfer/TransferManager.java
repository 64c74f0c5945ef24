// Stand-in for the AWS SDK's S3 TransferManager (com.amazonaws.services.s3.transfer). The SDK cannot be
// pointed at this machine without changing its callers, so this one sends the file's bytes in an HTTP PUT
// to serviceUrl("https://<bucket>.s3.amazonaws.com/<key>") on a background thread. Progress events (codes
// 0, then 2 on completion or 4 on failure) reach the request's listener on that thread, as the SDK's do.
package com.amazonaws.services.s3.transfer;


import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.lanmeria.bible.model.AppSingleton;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TransferManager {
	// The server on this machine takes an upload from anyone, so the credentials go unused
	public TransferManager(AWSCredentials credentials) {
	}

	public Upload upload(final PutObjectRequest request) {
		final Upload upload = new Upload();
		upload.progress.totalBytesToTransfer = request.getFile().length();
		upload.thread = new Thread(new Runnable() {
			public void run() {
				try {
					put(request, upload);
					report(request, ProgressEvent.COMPLETED_EVENT_CODE);
				} catch (IOException e) {
					upload.exception = new AmazonClientException("Unable to upload " + request.getKey() + ": " + e.getMessage(), e);
					report(request, ProgressEvent.FAILED_EVENT_CODE);
				}
			}
		});
		upload.thread.start();
		return upload;
	}

	void put(PutObjectRequest request, Upload upload) throws IOException {
		URL url = new URL(AppSingleton.serviceUrl("https://" + request.getBucketName() + ".s3.amazonaws.com/" + request.getKey()));
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		try {
			conn.setRequestMethod("PUT");
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(upload.progress.totalBytesToTransfer);
			InputStream in = new FileInputStream(request.getFile());
			OutputStream out = conn.getOutputStream();
			try {
				byte[] buf = new byte[8192];
				int percent = 0;
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
					upload.progress.bytesTransferred += n;
					// One event for each whole percent sent
					if ((int)upload.progress.getPercentTransfered() > percent) {
						percent = (int)upload.progress.getPercentTransfered();
						report(request, ProgressEvent.BYTES_TRANSFERRED_EVENT_CODE);
					}
				}
			} finally {
				in.close();
				out.close();
			}
			int code = conn.getResponseCode();
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
		} finally {
			conn.disconnect();
		}
	}

	void report(final PutObjectRequest request, final int eventCode) {
		final ProgressListener listener = request.getProgressListener();
		if (listener != null)
			listener.progressChanged(new ProgressEvent(eventCode));
	}
}
