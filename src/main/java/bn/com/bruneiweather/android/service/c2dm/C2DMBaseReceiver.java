package bn.com.bruneiweather.android.service.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

/**
 * Base service for C2DM push: turns the REGISTRATION and RECEIVE intents into calls of the
 * methods below, on the service's worker thread.
 */
public abstract class C2DMBaseReceiver extends IntentService {

	private static final String TAG = "C2DMBaseReceiver";
	private static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

	/**
	 * senderId only names the worker thread here; the subclass registers with it.
	 */
	public C2DMBaseReceiver(String senderId) {
		super("C2DMBaseReceiver-" + senderId);
	}

	public abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onRegistered(Context context, String registrationId)
			throws IOException;

	public abstract void onUnregistered(Context context);

	/**
	 * A REGISTRATION intent carries exactly one of registration_id, unregistered or error.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Context context = this;
		if (REGISTRATION_ACTION.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			if (error != null) {
				onError(context, error);
			} else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(context);
			} else if (registrationId != null) {
				try {
					onRegistered(context, registrationId);
				} catch (IOException e) {
					Log.e(TAG, "onRegistered failed", e);
				}
			}
		} else if (RECEIVE_ACTION.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}
}
