/*
 * Stand-in for the Facebook Android SDK (com.facebook.android): not the real library. The app
 * only declares fields of this type, so it has no members.
 */
package com.facebook.android;

public class AsyncFacebookRunner {
}
