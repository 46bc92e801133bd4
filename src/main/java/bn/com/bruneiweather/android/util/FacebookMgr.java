/*
 * Wraps a single Facebook SDK object and runs its Graph requests on new background threads. The
 * constructor creates the object with APP_ID and restores a saved session through SessionStore;
 * isAuthorized reports whether that session is valid. getFacebookMe sends the user's id, email and
 * username to a Handler. getFacebookFriend fetches friend ids and joins them with commas; one
 * overload saves them in SettingPreferences and the Handler overload sends them instead. Each
 * request method does nothing, and sends no message, when the session is not valid.
 */
package bn.com.bruneiweather.android.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import bn.com.bruneiweather.android.util.preferences.SettingPreferences;

import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.facebook.android.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookMgr {
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Values of Message.what: success of "me" carries "email", "username" and "id" in the bundle,
	 * success of friends carries "fbId", and failures carry no data.
	 */
	public static final int MSG_ME_SUCCEED = 1;
	public static final int MSG_FRIEND_SUCCEED = 2;
	public static final int MSG_ME_Failed = 3;
	public static final int MSG_FRIEND_Failed = 4;
	public static final String[] permissions = new String[] { "publish_stream", "email", "user_photos", "photo_upload", "user_about_me" };
	
	private static FacebookMgr instance = null;	//单实例对象
	private Facebook facebook ;					//facebook对象
	private Context context;
	protected static final String facebook_friend_ids = "facebook_friend_ids"; // 好友ID
	
	/**
	 * settingPreferences is assigned here, after its field initializer has run, so
	 * saveFacebookFriendIds can use it.
	 */
	private FacebookMgr(Context context){
		settingPreferences = new SettingPreferences(context);
		this.context=context;
		if (facebook == null) {
			synchronized (Facebook.class) {
				if (facebook == null) {
					facebook = new Facebook(APP_ID);
					SessionStore.restore(facebook, context);
				}
			}
		}
	}
	/**
	 * 懒汉模式 返回Facebook服务单例
	 * 
	 * @param context
	 * @return
	 */
	public synchronized static FacebookMgr getInstance(Context context) {
		// The Context of the first call is kept; later calls get the same manager whatever Context
		// they pass.
		if (instance != null) {
			return instance;
		} else {
			instance = new FacebookMgr(context);
			return instance;
		}
	}
	
	/**
	 * 返回Facebook调用时需要的参数
	 * @return
	 */
	public Facebook getFacebook(){
		return facebook;
	}
	
	public boolean isAuthorized(){
		return facebook.isSessionValid();
	}
	
	/**
	 * 获取用户信息
	 */
	public void getFacebookMe(final Handler handler) {		
		if (isAuthorized()) {
			Thread thread = new Thread() {
				public void run() {
					try {
						// facebook.request blocks on the network, hence the thread; getString
						// throws if id, email or username is missing, and that case sends
						// MSG_ME_Failed.
						JSONObject json = Util.parseJson(facebook.request("me"));
						String facebookID = json.getString("id");
						String facebookEmail = json.getString("email");
						String username = json.getString("username");
						
						System.out.println("str------" + facebookID + facebookEmail
								+ username);
						Message message = new Message();
						message.what = MSG_ME_SUCCEED;
						Bundle bundle = new Bundle();
						bundle.putString("email", facebookEmail);
						bundle.putString("username", username);
						bundle.putString("id", facebookID);
						message.setData(bundle);
						handler.sendMessage(message);
					} catch (Exception e) {
						e.printStackTrace();
						Message message = new Message();
						message.what = MSG_ME_Failed;
						handler.sendMessage(message);
					}
				}
			};
			thread.start();
		}
	}
	// 设置首选项
	private SettingPreferences settingPreferences = null;
	
	/**
	 * A call made while this is true starts no new fetch.
	 */
	private volatile boolean getFriendRunning = false;
	
	/**
	 * 获取好友ID并保存
	 */
	public void getFacebookFriend() {
		// getFriendRunning is set before the worker starts and cleared on both success and failure.
		if (isAuthorized() && !getFriendRunning){
			Thread thread = new Thread() {
				public void run() {
				{
						try {
							String fbId = "";
							// Each element of the response's "data" array must have an "id"; one
							// without it sends the whole fetch to the catch, which saves nothing.
							JSONObject json = Util.parseJson(facebook.request("me/friends"));
							JSONArray jArray = json.getJSONArray("data");
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject friend = jArray.getJSONObject(i);
								String facebookID = friend.getString("id");
								fbId +=facebookID+",";
							}
							// Drops the trailing comma: ids 1 and 2 give "1,2". With no friends,
							// fbId stays "" and is saved so.
							if (fbId.length() > 0)
								fbId = fbId.substring(0, fbId.length()-1);
							Log.i("fbId----", fbId);
							saveFacebookFriendIds(fbId);
							getFriendRunning=false;
							return;
						} catch (Exception e) {
							e.printStackTrace();
							getFriendRunning=false;
						}
					}
				};
			};
			// Set before start, so a call made right after this one already sees it.
			getFriendRunning = true;
			thread.start();
		}
	}
	
	/**
	 * 获取好友ID
	 */
	public void getFacebookFriend(final Handler handler) {
		// Unlike the saving overload, this one has no running flag, so overlapping calls each
		// start a thread.
		if (isAuthorized() )
		{
			Thread thread = new Thread() {
				public void run() {
					{
						try {
							String fbId = "";
							JSONObject json = Util.parseJson(facebook.request("me/friends"));
							JSONArray jArray = json.getJSONArray("data");
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject friend = jArray.getJSONObject(i);
								String facebookID = friend.getString("id");
								fbId +=facebookID+",";
							}
							// Same trimming as above. An empty friend list gives "".
							if (fbId.length() > 0)
								fbId = fbId.substring(0, fbId.length()-1);
							Log.i("fbId----", fbId);
							Message message = new Message();
							message.what = MSG_FRIEND_SUCCEED;
							Bundle bundle = new Bundle();
							bundle.putString("fbId", fbId);
							message.setData(bundle);
							handler.sendMessage(message);
							return;
						} catch (Exception e) {
							e.printStackTrace();
							Message message = new Message();
							message.what = MSG_FRIEND_Failed;
							handler.sendMessage(message);
						}
					}
				};
			};
			thread.start();
		}
	}
	
	public void saveFacebookFriendIds(String fbId) {
		// Passes the string as given, including an empty one.
		settingPreferences.setFbFriendId(fbId);
	}
}
