/*
 * Stand-in for the Facebook Android SDK (com.facebook.android): not the real library.
 */
package com.facebook.android;

/** An error answer from the Graph API. */
public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	FacebookError(String message) {
		super(message);
	}
}
