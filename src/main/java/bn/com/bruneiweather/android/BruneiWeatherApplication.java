/*
 * Application subclass that keeps static handles to itself and to two preference wrappers, caches
 * the push registration id, and rebuilds the stored login and member records from JSON. onCreate
 * must run before the static getters, because it creates the SettingPreferences that getRegId,
 * setRegId, getLoginBo and getMemberBo all dereference. It then starts GCM registration. The
 * registration id is held both in the regId field and under the "gcmregid" preference key, and the
 * field is filled lazily from preferences while it is empty.
 */
package bn.com.bruneiweather.android;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import bn.com.bruneiweather.android.model.BasicPojo;
import bn.com.bruneiweather.android.model.bo.LoginBo;
import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.util.preferences.AppSettings;
import bn.com.bruneiweather.android.util.preferences.SettingPreferences;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;

public class BruneiWeatherApplication extends Application {
    private SharedPreferences mSettings;
    private final String Tag = "BruneiWeatherApplication";
    /**
     * Set in onCreate, so it is null until the application object has been created.
     */
    private static BruneiWeatherApplication instance;
    public static AppSettings mAppSettings;
    /**
     * Created only while still null, so a second onCreate in the same process keeps the first
     * wrapper.
     */
    private static SettingPreferences settingPreferences = null;
    public static BruneiWeatherApplication getInstance() {
        return instance;
    }

    public String noticeConfig = "";
    private String regId="";

    public void reset() {

    }
    public void updateSetting(String key){
    	
    }
 
	public String getRegId() {
		// An empty field triggers a preference read, and a null result is turned back into "" so
		// callers such as onRegistered can call equals without a null check.
		if (regId.length()==0){
			regId=settingPreferences.getKeyValue("gcmregid");
			if (regId==null) regId="";
		}
		return regId;
	}

	public void setRegId(String regId) {
		this.regId = regId;
		settingPreferences.setKeyValue("gcmregid",regId);
	}
    
	@Override
	public void onCreate() {
		super.onCreate();
		// This runs before anything else here because the static getters below use
		// settingPreferences.
		if (settingPreferences==null)settingPreferences=new SettingPreferences(getApplicationContext());
		instance = this;
		mSettings=PreferenceManager.getDefaultSharedPreferences(this);
		mAppSettings = new AppSettings(mSettings);
		startGcmService();
	}
	/**
	 * Overwrites the cached regId with the library's stored id and asks for registration only when
	 * that id is empty. The new id arrives later through GCMIntentService.onRegistered.
	 */
	public void startGcmService(){
			// Make sure the device has the proper dependencies.
			GCMRegistrar.checkDevice(this);
			// Make sure the manifest was properly set.
			GCMRegistrar.checkManifest(this);
			// Get GCM registration id
			regId = GCMRegistrar.getRegistrationId(this);
			// Check if regid already presents
			if (regId.equals("")) {
				// Registration is not present, register now with GCM
				GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
			}
	}
	
	public void stopGcmService(){
		GCMRegistrar.onDestroy(this);
	}
	/**
	 * Returns null when the user is not logged in, or when reading or parsing the stored JSON
	 * throws; the exception is printed and then swallowed.
	 */
	public static LoginBo getLoginBo(){
		LoginBo loginBo=null;
		if (settingPreferences.getIsLogin()){
	 		  	String loginVal = null;
				try {
					loginVal = BasicPojo.getJsonFromPreference(settingPreferences.getSharedPreferences(),LoginBo.class);
					Gson gson = new Gson();
					loginBo=gson.fromJson(loginVal, LoginBo.class);
				} catch (Exception e){
					e.printStackTrace();
				}
				
			}
		return loginBo;
	}
	/**
	 * Follows the same flow as getLoginBo, but for the MemberBo record keyed by its class.
	 */
	public static MemberBo getMemberBo(){
		MemberBo memberBo=null;
		if (settingPreferences.getIsLogin()){
	 		  	String memeberVal = null;
				try {
					memeberVal = BasicPojo.getJsonFromPreference(settingPreferences.getSharedPreferences(),MemberBo.class);
					Gson gson = new Gson();
					memberBo=gson.fromJson(memeberVal, MemberBo.class);
				} catch (Exception e){
					e.printStackTrace();
				}
				
			}
		return memberBo;
	}
}
