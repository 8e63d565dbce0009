// Replacement for the AWS SDK's ObjectMetadata: the app sets the object's length and content type; the local copy needs neither.
package com.amazonaws.services.s3.model;

public class ObjectMetadata {

	public void setContentLength(long length) {
	}

	public void setContentType(String type) {
	}
}
