// Stand-in for the AWS SDK's PropertiesCredentials (com.amazonaws.auth; see
// services/s3/transfer/TransferManager): the accessKey and secretKey of a properties file.
package com.amazonaws.auth;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesCredentials implements AWSCredentials {
	final String accessKey;
	final String secretKey;

	public PropertiesCredentials(InputStream in) throws IOException {
		Properties p = new Properties();
		try {
			p.load(in);
		} finally {
			in.close();
		}
		accessKey = p.getProperty("accessKey");
		secretKey = p.getProperty("secretKey");
	}

	public String getAWSAccessKeyId() {
		return accessKey;
	}

	public String getAWSSecretKey() {
		return secretKey;
	}
}
