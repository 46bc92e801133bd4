/*
 * Shows one user's profile, picked by the uid passed in the launching intent, and lets the viewer
 * follow or unfollow that user. Every server call goes through an HttpTaskHelperImpl run by
 * AsyncTaskHanlder. Each call has a TaskCallBack whose task type routes the JSON reply to the
 * matching parse method and then to the UI update. The profile reply fills queryItem, which
 * several parts share: setProfile renders from it, the follow button flips its isfollowing flag
 * before sending, and the list buttons read its id. Views and click handlers are bound in
 * initViews before any reply can reach setProfile, because the callbacks write to those views.
 */
package bn.com.bruneiweather.android.ui.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.model.bo.BasicBo;
import bn.com.bruneiweather.android.model.bo.ContactBo;
import bn.com.bruneiweather.android.model.bo.LoginBo;
import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.model.bo.SearchBo;
import bn.com.bruneiweather.android.util.AsyncImageLoader;
import bn.com.bruneiweather.android.util.CommonTools;
import bn.com.bruneiweather.android.util.ImageUtil;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskCallback;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskHanlder;
import bn.com.bruneiweather.android.util.http.Configurations;
import bn.com.bruneiweather.android.util.http.HttpTaskHelperImpl;
import bn.com.bruneiweather.android.util.preferences.SettingPreferences;

import com.google.gson.Gson;

import java.util.HashMap;

public class ProfileActivity extends Activity {
    private CommonHeaderView headerView = null;
    private TextView name;
    private TextView signature;
    private TextView postsTextView;
    private TextView followersTextView;
    private TextView followingTextView;
    private ImageView photo = null;
    private Button follow = null;

    private SettingPreferences settingPreferences;

    /**
     * Task type tags passed to TaskCallBack. OnTaskComplete and OnTaskFailed switch on them to
     * pick the parser, the UI update and the flag rollback.
     */
    private final int GetProfileTask = 1;
    private final int AddFollowingTask = 2;
    private final int DelFollowingTask = 3;

    private boolean isRequesting = false;

    /**
     * Id of the profile to show. onCreate replaces it with the intent's "uid" extra. It is sent as
     * the "uids" parameter and compared with the logged-in member id.
     */
    private String uid = "";
    /**
     * First entry of the last successful profile reply, and null until that reply arrives. The
     * follow handler changes its isfollowing flag locally before each follow request.
     */
    private SearchBo.Data queryItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent it = this.getIntent();
        uid = it.getStringExtra("uid");
        setContentView(R.layout.activity_profile_layout);
        settingPreferences = new SettingPreferences(getApplicationContext());
        // initViews ends with initData, so the first profile request is sent from here; onResume
        // then calls initData again.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the profile each time the screen comes to the foreground, such as after
        // returning from ProfileEditActivity or a list screen, so changes made there are shown.
        initData();
    }

    // 初始化数据
    private void initData() {
        // TaskCallBack closes the loading dialog opened here on complete, cancel or failure.
        CommonTools.showLoading(ProfileActivity.this, this.getResources().getString(R.string.profile_loading));
        HashMap<String, String> params = new HashMap<String, String>();
        LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
        // Credentials are sent only when logged in; otherwise the request carries just the uid.
        if (loginBo != null) {
            params.put("email", loginBo.getEmail());
            params.put("pwd", loginBo.getPassword());
        }
        params.put("uids", uid);

        getProfileHttp(params);
    }

    private void initViews() {
        // Order matters: the header, the profile views and the follow button must be assigned
        // before initData. The asynchronous reply calls setProfile, which writes to headerView,
        // follow and the text views.
        initHeaderView();
        initProfile();
        initClick();
        initData();
    }

    /**
     * Copies a search-result entry field by field into a MemberBo so setProfile can render it.
     * isfollowing becomes isFollowing, which drives the follow button style.
     */
    private MemberBo toMemberBo(SearchBo.Data item) {
        MemberBo bo = new MemberBo();
        bo.data = new MemberBo.Data();
        bo.data.createtime = item.createtime;
        bo.data.email = item.email;
        bo.data.facebook = item.facebook;
        bo.data.followed = item.followed;
        bo.data.following = item.following;
        bo.data.id = item.id;
        bo.data.image = item.image;
        bo.data.post = item.post;
        bo.data.signature = item.signature;
        bo.data.thumb = item.thumb;
        bo.data.twitter = item.twitter;
        bo.data.username = item.username;
        bo.data.isFollowing = item.isfollowing;
        return bo;
    }
    
    /**
     * Same copy for a contact entry, except that isFollowing is not copied and keeps MemberBo's
     * default value.
     */
    private MemberBo toMemberBo(ContactBo.Data.Item item) {
        MemberBo bo = new MemberBo();
        bo.data = new MemberBo.Data();
        bo.data.createtime = item.createtime;
        bo.data.email = item.email;
        bo.data.facebook = item.facebook;
        bo.data.followed = item.followed;
        bo.data.following = item.following;
        bo.data.id = item.id;
        bo.data.image = item.image;
        bo.data.post = item.post;
        bo.data.signature = item.signature;
        bo.data.thumb = item.thumb;
        bo.data.twitter = item.twitter;
        bo.data.username = item.username;
        return bo;
    }

    private void initProfile() {
        name = (TextView) findViewById(R.id.textview_profile_name);
        signature = (TextView) findViewById(R.id.textview_profile_info);
        postsTextView = (TextView) findViewById(R.id.textview_profile_posts);
        followersTextView = (TextView) findViewById(R.id.textview_profile_followers);
        followingTextView = (TextView) findViewById(R.id.textview_profile_following);
        photo = (ImageView) findViewById(R.id.imageView_profile_image);
    }

    /**
     * Renders a member. When its id equals the logged-in member's id, the edit link is shown and
     * the follow button hidden. Otherwise the follow button appears: green with "Following" when
     * isFollowing is 1, and plain "Follow" for any other value. Null input leaves the screen
     * unchanged.
     */
    private void setProfile(MemberBo mb) {
        if (mb != null) {
            MemberBo bo = BruneiWeatherApplication.getMemberBo();
            if (bo != null && mb.data.id == bo.data.id) {
                headerView.getSecondText().setVisibility(View.VISIBLE);
                follow.setVisibility(View.GONE);
            } else {
                headerView.getSecondText().setVisibility(View.GONE);
                follow.setVisibility(View.VISIBLE);
                if (mb.data.isFollowing == 1) {
                    follow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.button_radius_green));
                    follow.setText("Following");
                    follow.setTextColor(this.getResources().getColor(R.color.white));
                } else {
                    follow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.button_radius));
                    follow.setText("Follow");
                    follow.setTextColor(this.getResources().getColor(R.color.grey));
                }
            }
            name.setText("@" + mb.data.username);
            // An empty signature leaves whatever text the view already holds.
            if (!"".equals(mb.data.signature)) {
                signature.setText(mb.data.signature);
            }
            // Counts are turned into text with + "". The follow callbacks later parse the
            // followers text back into an integer.
            postsTextView.setText(mb.data.post + "");
            followersTextView.setText(mb.data.followed + "");
            followingTextView.setText(mb.data.following + "");
            // The image path is appended to the base image URL. If loadDrawable returns a drawable
            // at once, it is rounded and shown here; a drawable delivered later goes through
            // ProfileImageCallback, which does the same.
            String url = Configurations.UrlImage + mb.data.image;
            if (url != null) {
                Drawable drawable = AsyncImageLoader.getInstance(this).loadDrawable(1, url, "", new ProfileImageCallback());
                if (drawable != null) {
                    Bitmap bitmap = ImageUtil.getRoundedCornerBitmap(ImageUtil.drawableToBitmap(drawable), 20.0F);
                    photo.setImageBitmap(bitmap);
                }
            }
        }
    }

    private void initClick() {
        LinearLayout posts = (LinearLayout) findViewById(R.id.layout_profile_posts);
        LinearLayout followers = (LinearLayout) findViewById(R.id.layout_profile_followers);
        LinearLayout following = (LinearLayout) findViewById(R.id.layout_profile_following);
        
        MemberBo memberBo = BruneiWeatherApplication.getMemberBo();
        // Logout appears only on the viewer's own profile. uid is compared as a string with the
        // member id, so uid "42" matches id 42.
        if (memberBo != null && uid.equals(memberBo.data.id + "")) {
            Button logout = (Button) findViewById(R.id.button_profile_logout);
            logout.setVisibility(View.VISIBLE);
            logout.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                    builder.setIcon(R.drawable.ic_launcher);
                    builder.setTitle(ProfileActivity.this.getText(R.string.app_name));
                    builder.setMessage(ProfileActivity.this.getText(R.string.prfile_contact_logout));
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming only returns RESULT_OK with an empty intent and finishes;
                            // no login data is changed in this class.
                            dialog.dismiss();
                            Intent it = new Intent();
                            ProfileActivity.this.setResult(RESULT_OK, it);
                            finish();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
    
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
        follow = (Button) findViewById(R.id.button_profile_follow);
        
        follow.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
                
                // When not logged in, an alert is shown and no loading dialog or request is
                // started.
                if (loginBo == null) {
                    CommonTools.showNotLoginAlert(ProfileActivity.this);
                    return;
                }
                
                CommonTools.showLoading(ProfileActivity.this, ProfileActivity.this.getResources().getString(R.string.profile_loading));
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("email", loginBo.email);
                params.put("pwd", loginBo.password);
                // The follow target is the id from the profile reply, not the uid extra.
                params.put("uid", queryItem.id + "");
                
                // The flag is flipped before the request, so the old value picks the branch: 1
                // becomes 0 and an unfollow is sent, 0 becomes 1 and a follow is sent. The button
                // itself is restyled only when the reply succeeds.
                if (queryItem.isfollowing == 1) {
                    queryItem.isfollowing = 0;
                    doDelFollowingHttp(params);
                } else if (queryItem.isfollowing == 0) {
                    queryItem.isfollowing = 1;
                    addFollowingHttp(params);
                }
            }
        });

        posts.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent it = new Intent(ProfileActivity.this, PostsListActivity.class);
                // Before the profile has loaded, queryItem is null and the list screen starts
                // without a uid extra.
                if (queryItem != null) {
                    it.putExtra("uid", queryItem.id + "");
                }
                startActivity(it);
            }
        });

        followers.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent it = new Intent(ProfileActivity.this, FollowersListActivity.class);
                if (queryItem != null) {
                    it.putExtra("uid", queryItem.id + "");
                }
                startActivity(it);
            }
        });

        following.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent it = new Intent(ProfileActivity.this, FollowingListActivity.class);
                if (queryItem != null) {
                    it.putExtra("uid", queryItem.id + "");
                }
                startActivity(it);
            }
        });

    }

    private void initHeaderView() {
        headerView = (CommonHeaderView) findViewById(R.id.headerview_profile_title);
        headerView.getTitleText().setText(this.getResources().getString(R.string.profile_title));
        // The second header text is the edit link; setProfile sets its visibility for each
        // profile.
        headerView.getFirstText().setVisibility(View.GONE);
        headerView.getSecondText().setText(this.getResources().getString(R.string.profile_edit_edit));
        headerView.getFirstButtonImage().setVisibility(View.VISIBLE);
        headerView.getFirstButtonImage().setImageResource(R.drawable.ic_back);
        headerView.getFirstButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ProfileActivity.this.finish();
            }
        });
        headerView.getSecondText().setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent it = new Intent(ProfileActivity.this, ProfileEditActivity.class);
                startActivity(it);
            }
        });

    }

    /**
     * One instance per request. taskType selects how the reply is parsed and shown. errMsg holds
     * the failure toast text: it starts as "network error" and is replaced by the server's err
     * message when a reply parses but reports failure.
     */
    private class TaskCallBack implements AsyncTaskCallback {
        private String errMsg = "network error";
        private int taskType;

        public TaskCallBack(int type) {
            taskType = type;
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
            // Called first so that every path, success or failure, closes the loading dialog.
            CommonTools.dismissLoading();
            String jsonStr = (String) result;
            if (jsonStr != null) {
                if (taskType == GetProfileTask) {
                    boolean isSucced = parseGetProfileResult(jsonStr, this);
                    if (isSucced) {
                        // Success renders from queryItem, which parseGetProfileResult has just
                        // replaced.
                        setProfile(toMemberBo(queryItem));
                        return;
                    }
                } else if (taskType == AddFollowingTask) {
                    boolean isSucced = parseAddFollowingResult(jsonStr, this);
                    if (isSucced) {
                        follow.setBackgroundDrawable(ProfileActivity.this.getResources().getDrawable(R.drawable.button_radius_green));
                        follow.setText("Following");
                        follow.setTextColor(ProfileActivity.this.getResources().getColor(R.color.white));
                        try {
                            // The follower count is updated locally instead of reloading, so "12"
                            // becomes 13. If the text is not a plain integer, the exception is
                            // swallowed and the count stays as it is.
                            int num = Integer.parseInt(followersTextView.getText().toString()) + 1;
                            followersTextView.setText(num + "");
                        } catch (Exception e) {
                        }
                        return;
                    }
                } else if (taskType == DelFollowingTask) {
                    boolean isSucced = parseDelFollowingResult(jsonStr, this);
                    if (isSucced) {
                        follow.setBackgroundDrawable(ProfileActivity.this.getResources().getDrawable(R.drawable.button_radius));
                        follow.setText("Follow");
                        follow.setTextColor(ProfileActivity.this.getResources().getColor(R.color.grey));
                        try {
                            // Same local update downwards, so "13" becomes 12.
                            int num = Integer.parseInt(followersTextView.getText().toString()) - 1;
                            followersTextView.setText(num + "");
                        } catch (Exception e) {
                        }
                        return;
                    }
                }
            }
            // Reached for a null result and for any reply whose parser returned false, so the flag
            // rollback and toast in OnTaskFailed apply to both.
            OnTaskFailed();
        }

        @Override
        public void OnTaskCancel() {
            // Cancellation only closes the dialog, with no toast and no flag change.
            CommonTools.dismissLoading();
        }

        @Override
        public void OnTaskFailed() {
            CommonTools.dismissLoading();
            // The tap set the follow flag before sending; it goes back when the request fails.
            if (taskType == AddFollowingTask) {
                queryItem.isfollowing = 0;
            } else if (taskType == DelFollowingTask) {
                queryItem.isfollowing = 1;
            }

            // Shows errMsg: the server's message when the reply was parsed, otherwise the default
            // text.
            Toast.makeText(ProfileActivity.this, errMsg, 50).show();
        }
    }

    // 关注
    public void addFollowingHttp(HashMap<String, String> params) {

        // Each call builds a new helper and task; the params map carries email, pwd and the target
        // uid.
        HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(this.getApplicationContext());
        httpTaskHelper.setApiType(Configurations.ApiType.AddFollowingApi);
        httpTaskHelper.setRequestMap(params);

        new AsyncTaskHanlder(new TaskCallBack(AddFollowingTask), httpTaskHelper).executeTask("");
    }

    // 取消关注
    public void doDelFollowingHttp(HashMap<String, String> params) {
        HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(this.getApplicationContext());
        httpTaskHelper.setApiType(Configurations.ApiType.DelFollowingApi);
        httpTaskHelper.setRequestMap(params);

        new AsyncTaskHanlder(new TaskCallBack(DelFollowingTask), httpTaskHelper).executeTask("");

    }

    private void getProfileHttp(HashMap<String, String> params) {
        HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(this.getApplicationContext());
        httpTaskHelper.setApiType(Configurations.ApiType.ProfileQueryApi);
        httpTaskHelper.setRequestMap(params);

        // The reply goes to a TaskCallBack tagged GetProfileTask, which parses it and calls
        // setProfile.
        new AsyncTaskHanlder(new TaskCallBack(GetProfileTask), httpTaskHelper).executeTask("");
    }

    /**
     * Returns true only for a successful reply with a non-empty data list, and takes its first
     * entry as queryItem. A reply that parses but fails, or has no entries, copies its err text
     * into the callback. A reply that does not parse at all leaves the default message.
     */
    public boolean parseGetProfileResult(String jsonStr, TaskCallBack callBack) {
        boolean parsed = false;

        Gson gson = new Gson();
        SearchBo bo = CommonTools.fromJson(gson, jsonStr, SearchBo.class);
        if (bo != null) {
            if (bo.isSucceed() && bo.data != null && !bo.data.isEmpty()) {
                queryItem = bo.data.get(0);
                parsed = true;
            } else {
                if (bo != null) {
                    if (callBack != null) {
                        callBack.setErrMsg(bo.getErr());
                    }
                }
            }
        }
        return parsed;
    }

    /**
     * Success depends only on the reply's success flag, since there is no payload to keep. On
     * failure the server's err text goes to the callback.
     */
    public boolean parseAddFollowingResult(String jsonStr, TaskCallBack callBack) {
        boolean parsed = false;

        Gson gson = new Gson();
        BasicBo bo = CommonTools.fromJson(gson, jsonStr, BasicBo.class);
        if (bo != null) {
            if (bo.isSucceed()) {
                parsed = true;
            } else {
                if (bo != null) {
                    if (callBack != null) {
                        callBack.setErrMsg(bo.getErr());
                    }
                }
            }
        }
        return parsed;
    }

    /**
     * Same check as parseAddFollowingResult, applied to the unfollow reply.
     */
    public boolean parseDelFollowingResult(String jsonStr, TaskCallBack callBack) {
        boolean parsed = false;

        Gson gson = new Gson();
        BasicBo bo = CommonTools.fromJson(gson, jsonStr, BasicBo.class);
        if (bo != null) {
            if (bo.isSucceed()) {
                parsed = true;
            } else {
                if (bo != null) {
                    if (callBack != null) {
                        callBack.setErrMsg(bo.getErr());
                    }
                }
            }
        }
        return parsed;
    }

    /**
     * Receives drawables that AsyncImageLoader delivers for setProfile's request. The int argument
     * is ignored, and the image is rounded with the same 20.0 radius used in setProfile.
     */
    public class ProfileImageCallback implements AsyncImageLoader.ImageCallback {
        @Override
        public void imageLoaded(int t, Drawable imageDrawable, String imageUrl) {
            if (imageDrawable != null) {
                Bitmap bitmap = ImageUtil.getRoundedCornerBitmap(ImageUtil.drawableToBitmap(imageDrawable), 20.0F);
                photo.setImageBitmap(bitmap);
            }
        }
    }
}
