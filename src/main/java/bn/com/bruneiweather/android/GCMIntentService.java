/*
 * Receives GCM callbacks and turns them into app actions. When a registration id arrives, it is
 * stored through the application object and then sent with the saved login to the login API. When
 * a message arrives, it becomes a status-bar notification that opens the map screen. The
 * application's static state must already exist, since onRegistered reads and writes the id
 * through getInstance and doSigninHttp reads the stored login record.
 */
package bn.com.bruneiweather.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import bn.com.bruneiweather.android.model.bo.LoginBo;
import bn.com.bruneiweather.android.ui.map.MainMapActivity;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskHanlder;
import bn.com.bruneiweather.android.util.http.Configurations;
import bn.com.bruneiweather.android.util.http.HttpTaskHelperImpl;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {


	private static final String TAG = "GCMIntentService";

	public final static int SystemAnnounce = 1;
	public final static int UserLike = 2;
	public final static int UserComment = 3;
	public final static int UserFollowed = 4;
	public final static int FavouritePost = 5;
	


	/**
	 * Passes the sender id to the base class, which uses it when registering with GCM.
	 */
	public GCMIntentService() {
		super(CommonUtilities.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		String oldRegId=BruneiWeatherApplication.getInstance().getRegId();
		
		if (Configurations.DevMode)
			Log.e("oldregid", "oldid is: "+ oldRegId);
		// Only a changed id is written back to preferences, but the sign-in request below is sent
		// either way.
		if (!oldRegId.equals(registrationId)){
			BruneiWeatherApplication.getInstance().setRegId(registrationId);
			
		}
		doSigninHttp(registrationId,getApplicationContext());
		

		
	}
	
	/**
	 * Signs in again with the stored email and password so the server gets the current device id.
	 * It returns without any request when no login record exists. The device id sent is the one
	 * cached on the application, which onRegistered has already updated.
	 */
	public static void doSigninHttp(String newDeviceid,Context context){
		LoginBo loginBo=BruneiWeatherApplication.getLoginBo();
		if (loginBo==null)return;
		HashMap<String,String> params=new HashMap<String,String>();
		params.put("email", loginBo.email);
		params.put("pwd", loginBo.password);
		params.put("deviceid", BruneiWeatherApplication.getInstance().getRegId());
	
		HttpTaskHelperImpl helper = new HttpTaskHelperImpl(context);
		helper.setApiType(Configurations.ApiType.LoginApi);
		helper.setRequestMap(params);
		// The request runs asynchronously, so this method returns before the server answers.
		AsyncTaskHanlder task = new AsyncTaskHanlder(null,helper);
		task.execute("");		
	}
	
	
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		GCMRegistrar.isRegisteredOnServer(context);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Reads the "message" extra as the notification text. Any failure, such as missing extras,
		// is caught, and no notification is shown.
		try{
			String pushjson=intent.getExtras().getString("message");
			
			generateNotification(context, pushjson);
		 }catch (Exception ex){}
		

	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		String message = getString(R.string.gcm_deleted, total);
	}

	@Override
	public void onError(Context context, String errorId) {
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}
	  /**
     * Create a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(Context context, String message) {
    	int icon = R.drawable.ic_notification;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, message, when);
        
        String title = context.getString(R.string.app_name);
        
        // CLEAR_TOP together with SINGLE_TOP brings an existing map screen to the front instead of
        // stacking a new copy.
        Intent notificationIntent = new Intent(context, MainMapActivity.class);
        // set intent so it does not start a new activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and no flags, an existing matching PendingIntent is reused.
        PendingIntent intent =PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, title, message, intent);
        // The notification is removed once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Play default notification sound
        notification.defaults =Notification.DEFAULT_SOUND;
        
        // Every call uses notification id 0, so a newer message replaces the previous notification
        // instead of adding another.
        notificationManager.notify(0, notification);        
    }

}
