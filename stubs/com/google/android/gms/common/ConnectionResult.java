/*
 * Stand-in for Google Play services (gms common): a plain replacement, not the real library.
 * The stand-in clients never fail, so no result is ever made.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
	private ConnectionResult() {
	}
}
