/*
 * Handles push messaging callbacks. It logs registration and unregistration, and shows a toast for
 * errors. It turns each incoming message into a status-bar notification that opens SigninActivity
 * with the message text as an extra.
 */
package bn.com.bruneiweather.android.service.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import bn.com.bruneiweather.android.ui.start.SigninActivity;

import java.io.IOException;

public class C2DMReceiver extends C2DMBaseReceiver 
{
	public static String GSM_SENDER = "YOUR_GCM_SENDER_ID";
	
	
    /**
     * The sender id is handed to the base receiver at construction. Changing GSM_SENDER afterwards
     * does not affect instances already built.
     */
    public C2DMReceiver()
    {
        super(GSM_SENDER);
    }
 
    static final String LOG_TAG = "C2DMRECEIVER";
 
    @Override
    public void onError(Context context, String errorId)
    {
        Log.e(LOG_TAG, "onError: " +errorId);   
 
        Toast.makeText(context, "Messaging registration error: " + errorId, Toast.LENGTH_LONG).show();
    }
 
    @Override
    protected void onMessage(Context context, Intent intent)
    {
        // A missing message extra yields the text "null\n", because string concatenation renders
        // null that way.
        String message = intent.getExtras().getString("message") + "\n";
 
        Log.d(LOG_TAG, "onMessage: " + message);
 
        // This is the tap target, and it carries the message text so SigninActivity can read it
        // from the "message" extra.
        Intent launchNotifiactionIntent = new Intent(this,SigninActivity.class);        
        launchNotifiactionIntent.putExtra("message", message);
        
        NotificationManager mManager;
        mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
        // The old constructor sets only the icon, ticker text and time. setLatestEventInfo below
        // supplies the title, body and tap intent.
        Notification mNotification = new Notification(android.R.drawable.ic_dialog_info, "Star Music", System.currentTimeMillis() );
        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        // With request code 0 and FLAG_CANCEL_CURRENT, any earlier pending intent is replaced, so
        // a tap delivers the newest message extra rather than a stale one.
        PendingIntent contentIntent = PendingIntent.getActivity( getBaseContext(), 
      			                                              0 
      			                                            , launchNotifiactionIntent
      			                                            , PendingIntent.FLAG_CANCEL_CURRENT);
        
        mNotification.setLatestEventInfo(context, "Notification", message, contentIntent);
 
        // Play the default notification sound
        mNotification.defaults |= Notification.DEFAULT_SOUND;
        // Every message reuses id 0, so a new message replaces the shown notification instead of
        // adding another.
        mManager.notify(0, mNotification);
    }
 
    @Override
    public void onRegistered(Context context, String registrationId) throws IOException
    {
        // The registration id is only logged. Nothing in this class sends or stores it.
        Log.d(LOG_TAG, "onRegistered() registrationId="+registrationId);

    }
 
    @Override
    public void onUnregistered(Context context)
    {
        Log.d(LOG_TAG, "onUnregistered");
    }
 
    
}
