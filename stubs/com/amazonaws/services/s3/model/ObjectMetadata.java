// Replacement for the AWS SDK's ObjectMetadata: the object's length and content type.
package com.amazonaws.services.s3.model;

public class ObjectMetadata {
	private long contentLength = -1;
	private String contentType;

	public void setContentLength(long length) {
		contentLength = length;
	}

	public long getContentLength() {
		return contentLength;
	}

	public void setContentType(String type) {
		contentType = type;
	}
}
