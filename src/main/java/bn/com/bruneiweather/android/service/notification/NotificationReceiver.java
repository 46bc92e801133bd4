/*
 * Lets a screen hear NotificationService's update broadcasts. startRecv registers an inner
 * BroadcastReceiver for NOTICESERVEROUT on the given context. Each matching broadcast's
 * NotificationData goes to the listener, and release unregisters the receiver. Calls must be
 * paired: release without a prior startRecv, or a second release, makes unregisterReceiver throw
 * IllegalArgumentException.
 */
package bn.com.bruneiweather.android.service.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class NotificationReceiver {

	public interface OnNotificationListener {
		public void onReceive(NotificationData notificationData);
	}

	OnNotificationListener listener = null;

	private Context context = null;

	public NotificationReceiver(Context context) {
		this.context = context;
	}

	/**
	 * The listener may be set before or after startRecv. Broadcasts that arrive while it is null
	 * are dropped.
	 */
	public void setListener(OnNotificationListener listener) {
		this.listener = listener;
	}

	public void startRecv() {
		IntentFilter noticeFilter = new IntentFilter();
		noticeFilter.addAction(NotificationService.NOTICESERVEROUT);
		// Registered on the context given to the constructor, the same one release unregisters
		// from.
		context.registerReceiver(this.notificationDataReceiver, noticeFilter);
	}

	public void release() {
		context.unregisterReceiver(this.notificationDataReceiver);
	}

	private BroadcastReceiver notificationDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// The service puts its NotificationData under this key.
				NotificationData notificationData = (NotificationData) bundle
						.getSerializable(NotificationService.NotificationDataflag);
				if (notificationData != null && listener != null) {
					listener.onReceive(notificationData);
				}

			}
		}
	};

}
