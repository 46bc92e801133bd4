/*
 * Stand-in for the Facebook Android SDK sample's SessionEvents: not the real library. Passes
 * login and logout events to the registered listeners.
 */
package com.facebook.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Static listener lists persist process-wide; each event calls every listener in adding order over
 * a copy, so callbacks may add listeners.
 */
public final class SessionEvents {
	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}

	private static final List<AuthListener> authListeners = new ArrayList<AuthListener>();
	private static final List<LogoutListener> logoutListeners = new ArrayList<LogoutListener>();

	private SessionEvents() {
	}

	public static void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		logoutListeners.add(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : new ArrayList<AuthListener>(authListeners))
			listener.onAuthSucceed();
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : new ArrayList<AuthListener>(authListeners))
			listener.onAuthFail(error);
	}

	static void onLogoutBegin() {
		for (LogoutListener listener : new ArrayList<LogoutListener>(logoutListeners))
			listener.onLogoutBegin();
	}

	static void onLogoutFinish() {
		for (LogoutListener listener : new ArrayList<LogoutListener>(logoutListeners))
			listener.onLogoutFinish();
	}
}
