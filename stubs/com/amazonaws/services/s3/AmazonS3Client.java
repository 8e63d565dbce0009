// Replacement for the AWS SDK's AmazonS3Client (no S3 server here): putObject stores the bytes in <root>/<bucket>/<key>,
// the root being the system property "s3.root", else java.io.tmpdir/s3.
package com.amazonaws.services.s3;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class AmazonS3Client {

	public AmazonS3Client(BasicAWSCredentials credentials) {
	}

	public void putObject(PutObjectRequest request) {
		String root = System.getProperty("s3.root", new File(System.getProperty("java.io.tmpdir"), "s3").getPath());
		File file = new File(new File(root, request.getBucketName()), request.getKey());
		try {
			file.getParentFile().mkdirs();
			Files.copy(request.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			// A failed write throws UncheckedIOException here, where the SDK's putObject throws
			// AmazonClientException instead.
			throw new UncheckedIOException(e);
		}
	}
}
