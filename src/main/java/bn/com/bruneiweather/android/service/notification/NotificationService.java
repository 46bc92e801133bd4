/*
 * Polls the server for notifications in the background. A worker thread counts up in 10 ms steps
 * and, every 180000 ms, posts a message to a Handler, which sends the user's email, password and
 * notice type through HttpTaskHelperImpl. The callback merges the reply into JSON stored under
 * noticeData, trims it to 20 items and broadcasts NOTICESERVEROUT for NotificationReceiver. The
 * thread and onStart share sleepCount under sleepCountLock.
 */
package bn.com.bruneiweather.android.service.notification;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.model.bo.LoginBo;
import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.model.bo.NotificationBo;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskCallback;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskHanlder;
import bn.com.bruneiweather.android.util.http.Configurations;
import bn.com.bruneiweather.android.util.http.HttpTaskHelperImpl;
import bn.com.bruneiweather.android.util.preferences.SettingPreferences;

import com.google.gson.Gson;

import java.util.HashMap;

public class NotificationService extends Service {
	public static final String NotificationTurnOn = "NotificationTurnOn";
	public static final String NotificationTurnOff = "NotificationTurnOff";

	public static final String NotificationSwitchflag = "NotificationSwitchflag";
	public static final String NOTICESERVERIN = "com.brunei.util.service.noticeIn";
	public static final String NOTICESERVEROUT = "com.brunei.util.service.noticeOut";
	public static final String NotificationDataflag = "NotificationDataflag";
	private HttpTaskHelperImpl httpTaskHelper;
	private SettingPreferences settingPreferences;
	private AsyncTaskHanlder taskhandler;
	/**
	 * The polling period in milliseconds: 180000 ms is three minutes, counted in 10 ms sleeps.
	 */
	private final int GetNoticeInterval = 180000;
	/**
	 * Milliseconds slept since the last fetch. Both NoticeThread and onStart write it, each time
	 * under sleepCountLock.
	 */
	private int sleepCount = 0;

	/**
	 * String literals are interned, so any other code that synchronizes on this same literal
	 * shares the lock.
	 */
	private String sleepCountLock = "sleepCountLock";
	/**
	 * The loop condition for NoticeThread. onDestroy clears it to stop polling.
	 */
	private boolean isServiceRuning;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		taskhandler = null;
		// The helper is set to the notice API once here, and each fetch only swaps its request
		// map.
		httpTaskHelper = new HttpTaskHelperImpl(this);
		httpTaskHelper.setApiType(Configurations.ApiType.GetNoticeApi);
		settingPreferences = new SettingPreferences(this);
		isServiceRuning = true;
		// A Thread can be started only once, so this relies on onCreate running once per service
		// instance.
		NoticeThread.start();
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Trigger a fetch on the next tick of the polling thread
		synchronized (sleepCountLock) {
			sleepCount = GetNoticeInterval;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The default implementation calls onStart, which is where a fetch gets scheduled.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		isServiceRuning = false;
		try {
			// Waits up to 3 seconds for the loop to see the cleared flag, and interrupts the
			// thread if it is still running after that.
			NoticeThread.join(3000);
			if (NoticeThread.isAlive()) {
				NoticeThread.interrupt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private Thread NoticeThread = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				while (isServiceRuning) {
					// The short steps mean a reset from onStart, or the cleared flag, is seen
					// within about 10 ms.
					Thread.sleep(10);
					synchronized (sleepCountLock) {
						sleepCount = sleepCount + 10;
						// For example, after 18000 steps sleepCount reaches 180000, is reset to 0
						// and a fetch is posted. Every other step continues without posting.
						if (sleepCount >= GetNoticeInterval) {
							sleepCount = 0;
						} else {
							continue;
						}
					}
					// Posting to the Handler moves the fetch onto the thread that built the
					// service.
					handler.sendEmptyMessage(Msg_GetNotification);
					Log.i("NoticeThread", "1");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	});

	private void getNotificationByHttp() {
		final LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
		final MemberBo memberBo = BruneiWeatherApplication.getMemberBo();
		// No request is sent without a logged-in user and a member profile. The timer has already
		// been reset, so the next attempt waits a full interval.
		if (loginBo == null || memberBo == null) {
			return;
		}
		final String config = settingPreferences.getNoticeSetting();
		// An empty notice setting skips the request. Otherwise its text is sent as the type
		// parameter.
		if (config.length() == 0) {
			return;
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("email", loginBo.email);
		params.put("pwd", loginBo.password);
		params.put("type", config);

		httpTaskHelper.setRequestMap(params);

		taskhandler = new AsyncTaskHanlder(taskCallBack, httpTaskHelper);
		// The parameters travel in the helper's request map, not in the empty string passed here.
		taskhandler.executeTask("");
	}

	private AsyncTaskCallback taskCallBack = new AsyncTaskCallback() {

		@Override
		public void OnTaskComplete(final Object result) {
			// Loads the stored list. If parsing fails or yields null, preBo stays null and the new
			// page is stored on its own.
			String jsonStr = settingPreferences.getKeyValue("noticeData");
			NotificationBo preBo = null;
			try {
				Gson gson = new Gson();
				preBo = gson.fromJson(jsonStr, NotificationBo.class);
			} catch (Exception e) {

			}

			final String json = (String) result;
			NotificationBo bo = null;
			// A null result ends the callback with nothing saved and no broadcast sent.
			if (json == null) {
				return;
			}
			try {
				Gson gson = new Gson();
				bo = gson.fromJson(json, NotificationBo.class);
			} catch (Exception e) {

			}

			// An unparsable reply, or one without items, changes nothing and sends no broadcast.
			if (bo == null || bo.data == null || bo.data.items == null) {
				return;
			}

			// Append the new items to the stored ones
			if (preBo != null) {
				// For example, 15 stored items plus 10 new ones give 25, and the trim below then
				// drops the 5 oldest, leaving 20.
				for (int i = 0; i < bo.data.items.size(); i++) {
					preBo.data.items.add(bo.data.items.get(i));
				}
				bo = preBo;
			}

			// Keep only the 20 most recent items
			while (bo.data.items.size() > 20) {
				// New items are appended at the end, so removing index 0 drops the earliest-added
				// ones.
				bo.data.items.remove(0);
			}

			// The merged list is written back so the next fetch appends to it.
			settingPreferences.setKeyValue("noticeData",
					new Gson().toJson(bo));

			Intent resultIntent = new Intent();
			Bundle bundle = new Bundle();
			// No fields are set on this NotificationData. The items themselves are saved under
			// noticeData.
			NotificationData notData = new NotificationData();
			bundle.putSerializable(NotificationDataflag, notData);
			resultIntent.putExtras(bundle);
			// This is the action NotificationReceiver registers for in startRecv.
			resultIntent.setAction(NOTICESERVEROUT);
			sendBroadcast(resultIntent);

		}

		@Override
		public void OnTaskBegin() {

		}

		@Override
		public void OnTaskCancel() {
		}

		// A failed fetch is ignored, and the next attempt comes after the next full interval.
		@Override
		public void OnTaskFailed() {
		}
	};

	/**
	 * The message code the polling thread sends and the Handler matches.
	 */
	private final int Msg_GetNotification = 1;

	/**
	 * Created while the service object is built, so it is bound to that thread's Looper, which is
	 * the main thread for services.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg_GetNotification:
				getNotificationByHttp();
				break;
			}
		}

	};
}
