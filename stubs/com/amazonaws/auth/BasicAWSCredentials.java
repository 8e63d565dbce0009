// Replacement for the AWS SDK's BasicAWSCredentials: the local S3 store has no access control, so the keys are not kept.
package com.amazonaws.auth;

public class BasicAWSCredentials {

	public BasicAWSCredentials(String accessKey, String secretKey) {
	}
}
