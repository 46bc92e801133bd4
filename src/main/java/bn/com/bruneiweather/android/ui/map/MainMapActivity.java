/*
 * Hosts a left sliding menu and a content frame that starts on a map fragment, and keeps that map
 * in step with a server by polling. onCreate builds the menu and the map, then initTimer starts
 * three timers whose tasks post message codes to the handler, so all follow-up work runs on the
 * main thread: one reloads posts for the visible map bounds, one animates markers and one fetches
 * notices. Each HTTP request goes through an AsyncTaskHanlder paired with a TaskCallBack tagged by
 * a task code, and OnTaskComplete routes the JSON reply to the matching parse method. Results from
 * child activities move the map, add a post marker or log the user out.
 */
package bn.com.bruneiweather.android.ui.map;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.fragments.FollowingFragment;
import bn.com.bruneiweather.android.fragments.ListingFragment;
import bn.com.bruneiweather.android.fragments.MapFragment;
import bn.com.bruneiweather.android.fragments.MenuFragment;
import bn.com.bruneiweather.android.model.bo.BasicBo;
import bn.com.bruneiweather.android.model.bo.GeoBo;
import bn.com.bruneiweather.android.model.bo.LoginBo;
import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.model.bo.NotificationBo;
import bn.com.bruneiweather.android.model.bo.PostBo;
import bn.com.bruneiweather.android.model.bo.WarningBo;
import bn.com.bruneiweather.android.ui.notification.NotificationListActivity;
import bn.com.bruneiweather.android.ui.start.SigninActivity;
import bn.com.bruneiweather.android.util.AsyncImageLoader;
import bn.com.bruneiweather.android.util.CommonTools;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskCallback;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskHanlder;
import bn.com.bruneiweather.android.util.http.Configurations;
import bn.com.bruneiweather.android.util.http.HttpTaskHelperImpl;
import bn.com.bruneiweather.android.util.preferences.SettingPreferences;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainMapActivity extends SlidingFragmentActivity {
    /**
     * Built from the runtime class's simple name and used only for dev-mode logging in
     * onActivityResult.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Set to this activity on every onResume, so it points at the most recently resumed instance;
     * nothing in this class clears it.
     */
    public static MainMapActivity MainMapActivityInstance;

    private static SlidingFragmentActivity sfa = null;
    /**
     * Static so that the static getMenuFrag can return it. onCreate either creates it or looks it
     * up again after a restore, and parseNoticeResult uses it to update the notification badge.
     */
    private static MenuFragment menuFragment;
    private SettingPreferences settingPreferences = null;

    /**
     * The fragment currently shown in the content frame. onCreate sets it to the new map fragment
     * and switchContent replaces it, and logout removes it.
     */
    private Fragment mContent;
    private MapFragment mapFragment;
    private ListingFragment listingFragment;
    private FollowingFragment followingFragment;

    private int mTitleRes;

    private ProgressDialog progressDialog;

    private ImageView ivPic;

    /**
     * Created in initTimer and cancelled in onDestroy; each one only posts a message code to the
     * handler.
     */
    private Timer animateMakerTimer;
    private Timer refreshMakerTimer;
    private Timer getNoticeTimer;

    /**
     * Values for msg.what in the handler. A code with no case in the switch falls to default and
     * is ignored.
     */
    public final int RefreshMakerTimer = 0;
    public final int AnimateMakerTimer = 1;
    public final int StartPostViewTimer = 2;
    public final int GetNoticeTimer = 3;

    /**
     * The last place picked in the geo search activity, kept after onActivityResult has moved the
     * map to it.
     */
    private GeoBo.Data item = null;
    /**
     * The last post returned from the post activity, kept after it is added to the map's marker
     * cache.
     */
    private PostBo.Data.Item postItem = null;

    /**
     * Task codes passed to TaskCallBack; OnTaskComplete uses them to choose the parser for the
     * reply.
     */
    private final int GetPostTask = 0;
    private final int AddLikeTask = 1;
    private final int AddFlagTask = 2;
    private final int GetWarningTask = 3;
    private final int GetNoticeTask = 4;
    private final int DelPostTask = 5;

    /**
     * Request codes that onActivityResult matches against to decide how to use the returned
     * intent.
     */
    public static final int REQUEST_CODE_GEO = 0;
    public static final int REQUEST_CODE_POST = 1;
    public static final int REQUEST_CODE_LOGOUT = 2;

    /**
     * Read and reset to 0 by onResume. Only the values 2, 3 and 4 open the notification list; the
     * starting value -1 and the value 0 fail the > 0 check and are skipped.
     */
    public static int PushType = -1;

    public MainMapActivity() {
    }

    /**
     * Stores a title resource id.
     */
    public MainMapActivity(int titleRes) {
        mTitleRes = titleRes;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sfa = this;
        settingPreferences = new SettingPreferences(getApplicationContext());

        // The behind view must hold the menu frame before the menu fragment is placed into
        // R.id.menu_frame.
        setBehindContentView(R.layout.ctrl_menu_frame);
        // On a fresh start a new menu fragment is added. After a restore the fragment manager has
        // already put one back, so it is looked up instead of adding a duplicate.
        if (savedInstanceState == null) {
            FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
            menuFragment = new MenuFragment();
            t.replace(R.id.menu_frame, menuFragment, "MenuFragmentTag");
            t.commit();
        } else {
            menuFragment = (MenuFragment) this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        }

        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.35f);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

        getSlidingMenu().setMode(SlidingMenu.LEFT);
        // This overrides the margin touch mode set a few lines above, so the menu cannot be swiped
        // open over the map. switchContent turns swiping back on for other fragments.
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

        // set the Above View
        setContentView(R.layout.ctrl_content_frame);
        // A new activity instance starts with this field null, so a new map fragment is made the
        // current content. The replace below swaps out any fragment the system restored into the
        // frame.
        if (mapFragment == null) {
            mapFragment = new MapFragment();
            mContent = mapFragment;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mapFragment).commit();

        // Timers start only after mapFragment exists, because the RefreshMakerTimer case calls
        // mapFragment.needReload() without a null check.
        initTimer();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the timer threads, which would otherwise keep posting messages to the
        // handler after the activity is gone. This relies on initTimer having run in onCreate.
        animateMakerTimer.cancel();
        refreshMakerTimer.cancel();
        getNoticeTimer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();

        MainMapActivityInstance = this;

        // A pending start location held in the static MapFragment.LocationInit is applied only
        // when the map is visible. It is then cleared, so it is used once.
        if ((mapFragment != null && mapFragment.isVisible()) && MapFragment.LocationInit != null) {
            mapFragment.updateToNewLocation(MapFragment.LocationInit, null);
            MapFragment.LocationInit = null;
        }
        // Warnings are requested on every resume with no parameters. The reply goes to
        // parseWarningResult through the GetWarningTask branch, and failures there are silent.
        HashMap<String, String> params = new HashMap<String, String>();
        HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(getApplicationContext());
        httpTaskHelper.setApiType(Configurations.ApiType.GetWarningApi);
        httpTaskHelper.setRequestMap(params);
        new AsyncTaskHanlder(new TaskCallBack(GetWarningTask), httpTaskHelper).executeTask("");

        if (PushType > 0) {
            // Push types 2, 3 and 4 clear the menu's notification count and open the notification
            // list. Any positive type is reset to 0 afterwards, so it is handled only once.
            if (PushType == 2 || PushType == 3 || PushType == 4) {
                Intent it = new Intent(MainMapActivity.this, NotificationListActivity.class);
                if (menuFragment != null) {
                    menuFragment.updateNotificationNum("");
                }
                startActivity(it);
            }
            PushType = 0;
        }

    }

    /**
     * Called every 10 seconds by the notice timer. It sends nothing when the user is not logged in
     * or when the notice setting is empty, and otherwise sends the credentials with that setting
     * as "type". The reply is merged by parseNoticeResult.
     */
    private void getNotice() {
        LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
        MemberBo memberBo = BruneiWeatherApplication.getMemberBo();
        if (loginBo == null || memberBo == null) {
            return;
        }

        String config = settingPreferences.getNoticeSetting();
        if (config.length() == 0) {
            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("email", loginBo.email);
        params.put("pwd", loginBo.password);
        params.put("type", config);
        HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(getApplicationContext());
        httpTaskHelper.setApiType(Configurations.ApiType.GetNoticeApi);
        httpTaskHelper.setRequestMap(params);
        new AsyncTaskHanlder(new TaskCallBack(GetNoticeTask), httpTaskHelper).executeTask("");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled, and each branch reads its extra from data without a null
        // check.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_GEO) {
                item = (GeoBo.Data) data.getSerializableExtra("item");
                // The chosen place's lat and lng are copied into a Location with an empty provider
                // name, because updateToNewLocation takes a Location.
                Location location = new Location("");
                location.setLatitude(item.geometry.location.lat);
                location.setLongitude(item.geometry.location.lng);
                mapFragment.updateToNewLocation(location, null);

                if (Configurations.DevMode) {
                    Log.i(TAG, item.toString());
                }

            } else if (requestCode == REQUEST_CODE_POST) {
                postItem = (PostBo.Data.Item) data.getSerializableExtra("item");
                mapFragment.initPostMakerCache(postItem);
            } else if (requestCode == REQUEST_CODE_LOGOUT) {
                // Logout overwrites the stored LoginBo and MemberBo preferences with an empty
                // value before the screens are torn down.
                BasicBo.jsonToPreference(settingPreferences.getSharedPreferences(), LoginBo.class, "");
                BasicBo.jsonToPreference(settingPreferences.getSharedPreferences(), MemberBo.class, "");

                // Each known fragment is removed in its own transaction before finish, and then
                // the sign-in screen is started.
                if (getListingFragment() != null) {
                    getSupportFragmentManager().beginTransaction().remove(getListingFragment()).commit();
                }
                if (getmContent() != null) {
                    getSupportFragmentManager().beginTransaction().remove(getmContent()).commit();
                }
                if (getFollowingFragment() != null) {
                    getSupportFragmentManager().beginTransaction().remove(getFollowingFragment()).commit();
                }
                if (getMapFragment() != null) {
                    getSupportFragmentManager().beginTransaction().remove(getMapFragment()).commit();
                }
                if (getMenuFrag() != null) {
                    getSupportFragmentManager().beginTransaction().remove(getMenuFrag()).commit();
                }

                this.finish();

                Intent it = new Intent(MainMapActivity.this, SigninActivity.class);
                startActivity(it);
            }
        }

    }

    /**
     * Timer tasks run on a background thread, so they only send codes to the main-thread handler.
     * Schedules are as follows: animation starts after 1000 ms and repeats every 1500 ms, the
     * reload check starts after 1500 ms and repeats every 500 ms, and notices start after 500 ms
     * and repeat every 10000 ms.
     */
    public void initTimer() {
        animateMakerTimer = new Timer();
        animateMakerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(AnimateMakerTimer);
            }
        }, 1000, 1500);

        refreshMakerTimer = new Timer();
        refreshMakerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(RefreshMakerTimer);
            }
        }, 1500, 500);

        getNoticeTimer = new Timer();
        getNoticeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(GetNoticeTimer);
            }
        }, 500, 10000);
    }

    /**
     * Created while the activity is constructed on the main thread with the no-argument
     * constructor, so handleMessage runs on the main looper and can touch views and fragments.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            case RefreshMakerTimer:
                // Polled every 500 ms. Only when the map reports it needs a reload are posts
                // requested for the current bounds and the search layout shown. Exceptions from
                // building the request are swallowed so a bad bounds read does not stop the
                // handler.
                if (mapFragment.needReload()) {
                    try {
                        requestPostData();
                    } catch (Exception ex) {

                    }
                    if (mapFragment.getLayoutSearch() != null) {
                        mapFragment.getLayoutSearch().setVisibility(View.VISIBLE);
                    }
                }
                break;
            case AnimateMakerTimer:
                // The isAdded check skips marker animation while the map fragment is not attached.
                if (mapFragment != null && mapFragment.isAdded()) {
                    mapFragment.refreshMarkers();
                }
                break;
            case GetNoticeTimer:
                getNotice();
                break;
            default:
                break;
            }

        }
    };

    /**
     * Nothing is sent while the map fragment's mMap is still null. The corners are turned into
     * strings by concatenation, for example a latitude of 4.9 becomes "4.9", and the time interval
     * setting is sent as "hour".
     */
    private void requestPostData() {
        if (mapFragment.mMap != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            LatLng topleft = mapFragment.getTopLeftLatLng();
            LatLng buttomright = mapFragment.getButtomRightLatLng();

            params.put("toplat", topleft.latitude + "");
            params.put("toplon", topleft.longitude + "");
            params.put("bottomlat", buttomright.latitude + "");
            params.put("bottomlon", buttomright.longitude + "");
            params.put("hour", settingPreferences.getTimeInterval() + "");

            doGetPostHttp(params);
        }
    }

    /**
     * The reply is handled by a GetPostTask callback, which hands the parsed posts to
     * mapFragment.initMakerCache.
     */
    private void doGetPostHttp(HashMap<String, String> params) {
        HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(getApplicationContext());
        httpTaskHelper.setApiType(Configurations.ApiType.GetPostMapApi);
        httpTaskHelper.setRequestMap(params);
        AsyncTaskHanlder taskhandler = new AsyncTaskHanlder(new TaskCallBack(GetPostTask), httpTaskHelper);
        taskhandler.execute("");
    }

    /**
     * A user who is not logged in gets the not-logged-in alert and no request. Otherwise a loading
     * indicator is shown and the delete is sent. postId must be numeric, since Long.parseLong
     * throws NumberFormatException on anything else before the request is made.
     */
    public void doDelPostHttp(String postId) {
        LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
        if (loginBo == null) {
            CommonTools.showNotLoginAlert(this);
        } else {
            CommonTools.showLoading(this, getResources().getString(R.string.profile_loading));

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("email", loginBo.email);
            params.put("pwd", loginBo.password);
            params.put("postId", postId);
            HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(getApplicationContext());
            httpTaskHelper.setApiType(Configurations.ApiType.DelPostApi);
            httpTaskHelper.setRequestMap(params);
            new AsyncTaskHanlder(new TaskCallBack(DelPostTask, Long.parseLong(postId)), httpTaskHelper)
                    .executeTask("");
        }
    }

    /**
     * Does nothing when no user is logged in. The progress dialog is stored in the field so that
     * whichever callback finishes can dismiss it.
     */
    public void doAddFlagHttp(String postId) {
        LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
        if (loginBo != null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getText(R.string.profile_loading));
            progressDialog.show();

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("email", loginBo.email);
            params.put("pwd", loginBo.password);
            params.put("postId", postId);
            HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(getApplicationContext());
            httpTaskHelper.setApiType(Configurations.ApiType.AddFlagApi);
            httpTaskHelper.setRequestMap(params);
            new AsyncTaskHanlder(new TaskCallBack(AddFlagTask), httpTaskHelper).executeTask("");
        }
    }

    /**
     * One instance is made per request. taskType picks the parser, and errMsg starts as a generic
     * network message that the parse methods replace with the server's error text, which
     * OnTaskFailed then shows.
     */
    private class TaskCallBack implements AsyncTaskCallback {
        private int taskType;
        private Long postId;
        private String errMsg = "network error";

        public TaskCallBack(int type) {
            taskType = type;
        }

        public TaskCallBack(int type, Long postid) {
            taskType = type;
            postId = postid;
        }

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
        public void OnTaskComplete(Object result) {
            // The shared progress dialog is dismissed first, whatever the task type.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A null reply, or a parser returning false for posts, delete or flag, falls through
            // to OnTaskFailed and its toast. The warning and notice branches always return, so
            // their failures show nothing.
            String jsonStr = (String) result;
            if (jsonStr != null) {
                if (taskType == GetPostTask) {
                    if (parseResult(jsonStr, this)) {
                        return;
                    }
                } else if (taskType == DelPostTask) {
                    if (parseDelPostResult(jsonStr, this)) {
                        Toast.makeText(MainMapActivity.this,
                                MainMapActivity.this.getResources().getString(R.string.post_del_success), 50)
                                .show();
                        return;
                    }
                } else if (taskType == AddFlagTask) {
                    if (parseAddFlagResult(jsonStr, this)) {
                        Toast.makeText(MainMapActivity.this,
                                MainMapActivity.this.getResources().getString(R.string.post_add_flag_success), 50)
                                .show();
                        return;
                    }
                } else if (taskType == GetWarningTask) {
                    try {
                        parseWarningResult(jsonStr);
                    } catch (Exception ex) {
                    }
                    return;
                } else if (taskType == GetNoticeTask) {
                    parseNoticeResult(jsonStr);
                    return;
                }
            }
            OnTaskFailed();
        }

        @Override
        public void OnTaskCancel() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void OnTaskFailed() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(MainMapActivity.this, errMsg, 50).show();
        }

    }

    /**
     * Merges the newly fetched notices into the list stored under "noticeData" and updates the
     * unread badge. A stored value that fails to parse is treated as no stored list. The method
     * returns false only when the new reply lacks data or items.
     */
    public boolean parseNoticeResult(String result) {
        String jsonStr = settingPreferences.getKeyValue("noticeData");
        NotificationBo preBo = null;
        try {
            Gson gson = new Gson();
            preBo = gson.fromJson(jsonStr, NotificationBo.class);
        } catch (Exception ex) {
        }

        jsonStr = result;
        if (jsonStr == null) {
            return false;
        }
        NotificationBo newBo = null;
        try {
            Gson gson = new Gson();
            newBo = gson.fromJson(jsonStr, NotificationBo.class);
        } catch (Exception ex) {
        }
        if (newBo != null && newBo.data != null && newBo.data.items != null) {
            NotificationBo bo = preBo;
            if (preBo != null) {
                // Stored newest first (reversed below); back to oldest first to append the new.
                Collections.reverse(bo.data.items);
                // The new items go after the old ones, so the list is now oldest first, for
                // example 18 stored plus 5 new gives 23.
                for (int i = 0; i < newBo.data.items.size(); i++) {
                    bo.data.items.add(newBo.data.items.get(i));
                }
            } else {
                bo = newBo;
            }

            // Drops the oldest entries from the front until 20 remain, so 23 becomes 20 by
            // removing the first 3.
            while (bo.data.items.size() > 20) {
                bo.data.items.remove(0);
            }

            // Reversing again stores the list newest first, which is the order the reversal above
            // expects on the next call.
            Collections.reverse(bo.data.items);

            settingPreferences.setKeyValue("noticeData", new Gson().toJson(bo));

            // The count of new items is added to the stored "lastNoticeNum". For example, a stored
            // "3" and 2 new items give 5, which is saved and shown. A total of 0 leaves the badge
            // and the stored value unchanged.
            int totalNum = newBo.data.items.size();
            String num = settingPreferences.getKeyValue("lastNoticeNum");
            if (num != null && num.length() > 0) {
                totalNum += Integer.parseInt(num);
            }

            if (totalNum > 0) {
                menuFragment.updateNotificationNum(totalNum + "");
                settingPreferences.setKeyValue("lastNoticeNum", totalNum + "");
            }
            return true;
        } else {
            return false;
        }

    }

    /**
     * Only a reply with success set and non-null result and result.data is passed to the map
     * fragment's updateWarning, and only then does the method return true.
     */
    public boolean parseWarningResult(String jsonStr) {
        Gson gson = new Gson();
        WarningBo bo = CommonTools.fromJson(gson, jsonStr, WarningBo.class);

        if (bo != null) {
            if (bo.success && bo.result != null && bo.result.data != null) {
                if (mapFragment != null) {
                    mapFragment.updateWarning(bo.result);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when the server reports success. On a failure reply it copies the server's
     * error into the callback so OnTaskFailed shows it. A reply that does not parse returns false
     * and keeps the default message.
     */
    public boolean parseDelPostResult(String jsonStr, TaskCallBack callBack) {
        Gson gson = new Gson();
        BasicBo bo = CommonTools.fromJson(gson, jsonStr, BasicBo.class);

        if (bo != null) {
            if (bo.isSucceed()) {
                return true;
            } else {
                if (bo != null && callBack != null) {
                    callBack.setErrMsg(bo.getErr());

                }
            }
        }
        return false;
    }

    /**
     * Follows the same pattern as parseDelPostResult: true on success, and otherwise the server's
     * error text is copied into the callback for the failure toast.
     */
    public boolean parseAddFlagResult(String jsonStr, TaskCallBack callBack) {
        Gson gson = new Gson();
        BasicBo bo = CommonTools.fromJson(gson, jsonStr, BasicBo.class);

        if (bo != null) {
            if (bo.isSucceed()) {
                return true;
            } else {
                if (bo != null && callBack != null) {
                    callBack.setErrMsg(bo.getErr());

                }
            }
        }
        return false;
    }

    /**
     * A successful reply that has data and items is handed to mapFragment.initMakerCache.
     * Otherwise the server's error text, when the reply parsed, becomes the callback's message.
     */
    public boolean parseResult(String jsonStr, TaskCallBack callBack) {
        Gson gson = new Gson();
        PostBo bo = CommonTools.fromJson(gson, jsonStr, PostBo.class);

        if (bo != null) {
            if (bo.isSucceed() && bo.data != null && bo.data.items != null) {
                mapFragment.initMakerCache(bo);
                return true;
            } else {
                if (bo != null && callBack != null) {
                    callBack.setErrMsg(bo.getErr());

                }
            }
        }
        return false;
    }

    /**
     * Back is handled in steps. An open menu is closed first, then an open marker info window is
     * closed, and only after that is an exit confirmation shown. Confirming stops the image loader
     * before finishing. A back key-up event is also consumed without any action.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (getSlidingMenu().isMenuShowing()) {
                    getSlidingMenu().showContent(true);
                    return false;
                }

                if (mapFragment != null && mapFragment.lastOpened != null && mapFragment.lastOpened.isInfoWindowShown()) {
                    mapFragment.lastOpened.hideInfoWindow();
                    mapFragment.lastOpened = null;
                    return false;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_launcher);
                builder.setTitle(getText(R.string.app_name));
                builder.setMessage(getText(R.string.exit));
                builder.setPositiveButton("Ok", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AsyncImageLoader.getInstance(MainMapActivity.this).stop();
                        MainMapActivity.this.finish();
                    }
                });

                builder.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog ad = builder.create();
                ad.show();
            }
            return true;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Swiping the menu open is turned off on the map, so drags reach the map, and turned on
     * full-screen for other fragments. The chosen fragment becomes mContent, replaces the content
     * frame, and the menu is closed.
     */
    public void switchContent(Fragment fragment) {
        if (fragment instanceof MapFragment) {
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        } else {
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        }

        mContent = fragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        getSlidingMenu().showContent();
    }

    /**
     * Static because menuFragment is static, so it can be reached without an activity instance.
     */
    public static MenuFragment getMenuFrag() {
        return menuFragment;
    }

    public MapFragment getMapFragment() {
        return mapFragment;
    }

    public void setMapFragment(MapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    public ListingFragment getListingFragment() {
        return listingFragment;
    }

    /**
     * The listing and following fields are assigned only through these setters; logout removes
     * whichever of them is non-null.
     */
    public void setListingFragment(ListingFragment listingFragment) {
        this.listingFragment = listingFragment;
    }

    public FollowingFragment getFollowingFragment() {
        return followingFragment;
    }

    public void setFollowingFragment(FollowingFragment followingFragment) {
        this.followingFragment = followingFragment;
    }

    public Fragment getmContent() {
        return mContent;
    }

    public void setmContent(Fragment mContent) {
        this.mContent = mContent;
    }

}
