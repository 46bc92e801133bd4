/*
 * Stand-in for the Facebook Android SDK sample's LoginButton: not the real library. A button that
 * signs the given Facebook session in or out and announces it through SessionEvents.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class LoginButton extends Button {
	private Activity activity;
	private Facebook facebook;
	private String[] permissions;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(Activity activity, Facebook facebook, String[] permissions) {
		this.activity = activity;
		this.facebook = facebook;
		this.permissions = permissions;
		updateText();
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logout here is synchronous, so onLogoutFinish fires before the click returns;
				// the SDK sample's button logs out through AsyncFacebookRunner and reports the
				// finish from its request listener.
				if (facebook.isSessionValid()) {
					SessionEvents.onLogoutBegin();
					facebook.logout();
					SessionEvents.onLogoutFinish();
					updateText();
				} else {
					facebook.authorize(activity, permissions, Facebook.FORCE_DIALOG_AUTH, new LoginListener());
				}
			}
		});
	}

	private void updateText() {
		setText(facebook.isSessionValid() ? "Log out" : "Log in");
	}

	private class LoginListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
			updateText();
			SessionEvents.onLoginSuccess();
		}

		@Override
		public void onFacebookError(FacebookError e) {
			SessionEvents.onLoginError(e.getMessage());
		}

		@Override
		public void onError(DialogError e) {
			SessionEvents.onLoginError(e.getMessage());
		}

		@Override
		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");
		}
	}
}
