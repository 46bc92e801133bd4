/*
 * Stand-in for the Facebook Android SDK (com.facebook.android): not the real library. The
 * stand-in sign-in has no dialog, so nothing makes this error.
 */
package com.facebook.android;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;
}
