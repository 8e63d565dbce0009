// Replacement for the AWS SDK's PutObjectRequest: which bucket and key get the stream's bytes.
package com.amazonaws.services.s3.model;

import java.io.InputStream;

public class PutObjectRequest {
	private final String bucket;
	private final String key;
	private final InputStream stream;

	/**
	 * The metadata is dropped, while the SDK's request keeps it for getMetadata.
	 */
	public PutObjectRequest(String bucket, String key, InputStream stream, ObjectMetadata metadata) {
		this.bucket = bucket;
		this.key = key;
		this.stream = stream;
	}

	public String getBucketName() {
		return bucket;
	}

	public String getKey() {
		return key;
	}

	public InputStream getInputStream() {
		return stream;
	}
}
