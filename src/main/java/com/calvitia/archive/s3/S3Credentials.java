package com.calvitia.archive.s3;

/**
 * The AWS DevPay credentials handed out on activation: the access key id,
 * the secret key that signs requests, and the user token.
 */
public class S3Credentials {
	private String accessKeyId;
	private String secretAccessKey;
	private String userToken;

	public String getAccessKeyId() {
		return accessKeyId;
	}

	public void setAccessKeyId(String accessKeyId) {
		this.accessKeyId = accessKeyId;
	}

	public String getSecretAccessKey() {
		return secretAccessKey;
	}

	public void setSecretAccessKey(String secretAccessKey) {
		this.secretAccessKey = secretAccessKey;
	}

	public String getUserToken() {
		return userToken;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}
}
