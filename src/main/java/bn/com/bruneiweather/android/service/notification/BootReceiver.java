/*
 * Starts NotificationService for every broadcast it receives, without checking the action. When
 * the service is already running, the start call runs onStart again, which schedules an immediate
 * fetch.
 */
package bn.com.bruneiweather.android.service.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		Intent serviceIntent = new Intent(ctx, NotificationService.class);
		ctx.startService(serviceIntent);
	}
}
