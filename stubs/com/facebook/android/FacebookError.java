package com.facebook.android;

/**
 * Stand-in for Facebook's SDK error of a request or sign-in.
 */
public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
