/*
 * Keeps one provider whose state lives in static fields: the Context and SettingPreferences from
 * the first getInstance call, plus a shared location listener. The LocationManager is kept in an
 * instance field. getLocation registers the listener with the best enabled provider and returns a
 * string saved earlier in preferences; the listener's callbacks are empty, so updates change
 * nothing here. stopGPSListener removes that listener and needs getLocation to have run first. For
 * reverse geocoding, doHttp sends a request through AsyncTaskHanlder, and TaskCallBack hands the
 * JSON to parseResult, which saves the first result's formatted_address as the place name.
 */
package bn.com.bruneiweather.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import bn.com.bruneiweather.android.model.bo.GeoBo;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskCallback;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskHanlder;
import bn.com.bruneiweather.android.util.http.Configurations;
import bn.com.bruneiweather.android.util.http.HttpTaskHelperImpl;
import bn.com.bruneiweather.android.util.preferences.SettingPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * coping with identifying your location and retrieving the current information
 * 
 * 
 */
public class GpsInfoProvider {
	private static GpsInfoProvider mGpsInfoProvider = null;
	private static MyLoactionListener listener;
	private static Context context;
	private static SettingPreferences settingPreferences = null;
	private static final String location_name = "location_name";

	private GpsInfoProvider() {


	}

	/**
	 * The Context from the first call is kept for the life of the process; later calls ignore
	 * theirs.
	 */
	public static synchronized GpsInfoProvider getInstance(Context con) {
		if (mGpsInfoProvider == null) {
			synchronized (GpsInfoProvider.class) {
				if (mGpsInfoProvider == null) {
					settingPreferences = new SettingPreferences(con);
					mGpsInfoProvider = new GpsInfoProvider();
					context = con;
				}

			}
		}
		return mGpsInfoProvider;

	}

	/**
	 * Null until getLocation runs; calling stopGPSListener before that throws
	 * NullPointerException.
	 */
	LocationManager manager;

	/**
	 * Asks for updates every 120 s or 100 m from the best enabled provider, if any. The return
	 * value is the "location" entry in the "config" preferences, "" if never saved, not a fresh fix.
	 */
	public String getLocation() {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String locationProvider = getProvider(manager);
		// getBestProvider with enabledOnly true returns null when no enabled provider fits the
		// criteria, and then nothing is registered.
		if (locationProvider != null)
			manager.requestLocationUpdates(locationProvider, 1000 * 120, 100, getListener());
		SharedPreferences preferences =  context.getSharedPreferences("config", Context.MODE_PRIVATE);
		String location = preferences.getString("location", "");
		return location;
	}
	
	public String getLocationName() {
		return null;
	}
	public void stopGPSListener() {
		manager.removeUpdates(getListener());
	}

	/**
	 * One listener serves all calls, since removeUpdates removes only the object that was
	 * registered.
	 */
	private synchronized MyLoactionListener getListener() {
		if (listener == null) {
			synchronized (GpsInfoProvider.class) {
				if (listener == null) {
					listener = new MyLoactionListener();
				}
			}
		}
		return listener;
	}

	private String getProvider(LocationManager manager) {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE); // 高精度
		criteria.setAltitudeRequired(false); // 是否包含海拔
		// Requiring speed and no cost narrows which providers qualify.
		criteria.setSpeedRequired(true); // 包含速度
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_MEDIUM); // 中等电量消耗
		// Provider location
		String bestProvider = manager.getBestProvider(criteria, true);
		return bestProvider;
	}

	private class MyLoactionListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			// 当坐标改变时触发此函数，如果Provider传进相同的坐标，它就不会被触发
		}

		@Override
		public void onProviderDisabled(String provider) {
			// 当Provider被disable时触发此函数，比如GPS被关闭
		}

		@Override
		public void onProviderEnabled(String provider) {
			// 当Provider被enable时触发此函数，比如GPS被打开
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// 当Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
		}
	}

	private class TaskCallBack implements AsyncTaskCallback {
		/**
		 * Stays "network error" unless parseResult copies the error from a response that reports
		 * failure.
		 */
		private String errMsg = "network error";

		public String getErrMsg() {
			return errMsg;
		}

		public void setErrMsg(String errMsg) {
			this.errMsg = errMsg;
		}

		@Override
		public void OnTaskBegin() {
		}

		@Override
		public void OnTaskComplete(Object obj) {
			String jsonStr = (String) obj;
			// A null result and a false from parseResult both lead to OnTaskFailed, which does
			// nothing.
			if (jsonStr != null) {
				boolean b = parseResult(jsonStr, this);
				if (!b) {
					OnTaskFailed();
				}
			}else{
				OnTaskFailed();
			}
		}

		@Override
		public void OnTaskCancel() {
		}

		@Override
		public void OnTaskFailed() {
		}

	}

	/**
	 * Runs the Geocode API request with params as the request map; the result reaches
	 * TaskCallBack.OnTaskComplete.
	 */
	private void doHttp(HashMap<String, String> params) {

		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(context);
		httpTaskHelper.setApiType(Configurations.ApiType.GeocodeApi);
		httpTaskHelper.setRequestMap(params);
		AsyncTaskHanlder taskhandler = new AsyncTaskHanlder(new TaskCallBack(), httpTaskHelper);
		taskhandler.execute("");
	}

	@SuppressLint("NewApi")
	public boolean parseResult(final String jsonStr, TaskCallBack call) {
		boolean ret = false;
		final Gson gson = new Gson();
		GeoBo geo = CommonTools.fromJson(gson, jsonStr, GeoBo.class);
		ArrayList<String> types = new ArrayList<String>();
		if (geo != null) {
			if (geo.isSucceed()) {
				  if(geo.results!=null && geo.results.size()>0){
					  GeoBo.Data data=geo.results.get(0);
					  System.out.println("formatted_address"+data.formatted_address);
					  settingPreferences.setPlaceName(data.formatted_address);
				  }
				  ret = true;
			} else {
				if (geo != null) {
					if (call != null) {
						String err = geo.getErr();
						call.setErrMsg(err);
					}
				}
			}
		}
		return ret;
	}
}
