/*
 * Shows a paged list of the users that a given user follows, fetched over HTTP, and lets the
 * viewer unfollow a row (context menu or a row button) or follow one. onCreate reads the target
 * uid, builds the header and list, then initData fires the first fetch. Each request builds a
 * parameter map, carrying login credentials when a login exists, and hands it to an
 * HttpTaskHelperImpl run by an AsyncTaskHanlder. A TaskCallBack tagged with the task type sends
 * the JSON reply to the matching parse method, then updates the adapter's holder list. curPage and
 * deletingHolder carry state from a request to its reply.
 */
package bn.com.bruneiweather.android.ui.profile;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.common.ContactAdapter;
import bn.com.bruneiweather.android.common.ContactHolder;
import bn.com.bruneiweather.android.common.ImageTextListView;
import bn.com.bruneiweather.android.common.PullToRefreshListView;
import bn.com.bruneiweather.android.model.bo.BasicBo;
import bn.com.bruneiweather.android.model.bo.ContactBo;
import bn.com.bruneiweather.android.model.bo.LoginBo;
import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.util.CommonTools;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskCallback;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskHanlder;
import bn.com.bruneiweather.android.util.http.Configurations;
import bn.com.bruneiweather.android.util.http.HttpTaskHelperImpl;
import bn.com.bruneiweather.android.util.preferences.SettingPreferences;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;

public class FollowingListActivity extends Activity {

    private ImageTextListView listView = null;
    private ContactAdapter listAdapter = null;
    private CommonHeaderView headerView = null;

    private SettingPreferences settingPreferences;

    /**
     * Sent as perPage on refreshes and compared with the returned item count: a page shorter than
     * this is taken as the last one and the list switches to PullOnlyModel.
     */
    private static final int PAGE_SIZE = 20;

    private boolean isFirstLoad;
    private boolean isOpt = true;
    /**
     * Task type tags given to TaskCallBack; OnTaskComplete uses them to pick which parse method
     * and list update handle the reply.
     */
    private final int GetFollowingTask = 1;
    private final int DelFollowingTask = 2;
    private final int AddFollowingTask = 3;

    private String uid;

    /**
     * Set only from the page number the server reports in parseGetFollowingResult (or via
     * setCurPage). It starts at 0, so a push before any reply asks for page 1.
     */
    private int curPage;

    private String category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // uid of the user whose following list is shown
        uid = this.getIntent().getStringExtra("uid");
        settingPreferences = new SettingPreferences(getApplicationContext());
        setContentView(R.layout.activity_following_list_layout);
        // Views must exist before initData, because the reply callback writes to listView and
        // listAdapter.
        initViews();
        initData();
    }

    private void initViews() {
        initHeaderView();
        initListView();
    }

    private void initListView() {
        listView = (ImageTextListView) findViewById(R.id.listView_profile_following);
        // Long-pressing a row then opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        // The adapter's holder list is the data that every callback below clears, appends to or
        // edits, followed by notifyDataSetChanged.
        listAdapter = new ContactAdapter(listView, this, "2131034194", isOpt);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            }
        });

        /** 设置滑动到listView最后一行的加载事件 */
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onPushToRefresh() {
                // Asks for the page after the last one the server reported. For example, once page
                // 2 has arrived it asks for page 3, and because that page is not 1 the parser
                // appends its items rather than replacing them.
                HashMap<String, String> params = new HashMap<String, String>();
                LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
                // Credentials are added only when a login exists; the request is still sent
                // without them.
                if (loginBo != null) {
                    params.put("email", loginBo.email);
                    params.put("pwd", loginBo.password);
                }
                params.put("uid", uid);
                int nextPage = curPage + 1;
                params.put("page", nextPage + "");
                params.put("perPage", PAGE_SIZE + "");
                doGetFollowingHttp(params);
            }

            @Override
            public void onPullToRefresh() {
                // Always asks for page 1, so the parser clears the holder list before adding the
                // fresh rows.
                HashMap<String, String> params = new HashMap<String, String>();
                LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
                if (loginBo != null) {
                    params.put("email", loginBo.email);
                    params.put("pwd", loginBo.password);
                }
                params.put("uid", uid);
                params.put("page", "1");
                params.put("perPage", PAGE_SIZE + "");
                doGetFollowingHttp(params);
            }

        });

    }

    private void initHeaderView() {
        headerView = (CommonHeaderView) findViewById(R.id.headerview_profile_following);
        headerView.getTitleText().setText(getResources().getString(R.string.profile_following_title));
        headerView.getFirstText().setVisibility(View.GONE);

        headerView.getFirstButtonImage().setImageResource(R.drawable.ic_back);
        headerView.getFirstButtonImage().setVisibility(View.VISIBLE);
        headerView.getSecondButton().setVisibility(View.GONE);
        headerView.getFirstButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /** 填加上下文菜单监听 */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Operation"); // 设置菜单标题
        // Item id 1 is the only id that onContextItemSelected acts on; any other id goes to the
        // superclass.
        menu.add(0, 1, 0, "delete it"); // 设置菜单data
    }

    /* 上下文菜单选项回调 */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
        case 1:

            LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
            // With no login the request is not made, and false tells the framework the item was
            // not handled here.
            if (loginBo == null)
                return false;// 异常处理
            CommonTools.showLoading(this, getResources().getString(R.string.post_del_comment_ing));
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("email", loginBo.email);
            params.put("pwd", loginBo.password);
            // Kept in a field so the DelFollowingTask reply can remove this holder, since that
            // callback carries no row id. The holder index is the menu row position minus one, and
            // the local uid below is the followed user's id, not the activity's uid field.
            deletingHolder = listAdapter.getHolderList().get(info.position - 1);
            long uid = deletingHolder.getData().id;
            params.put("uid", "" + uid); // 删除follower对象的uid
            doDelFollowingHttp(params);

            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    private ContactHolder deletingHolder = null;

    private void initData() {
        // Unlike the refresh listeners, this first fetch sends no page or perPage, so curPage is
        // whatever page the server reports back.
        CommonTools.showLoading(this, getResources().getString(R.string.profile_loading));
        HashMap<String, String> params = new HashMap<String, String>();
        LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
        if (loginBo != null) {
            params.put("email", loginBo.email);
            params.put("pwd", loginBo.password);
        }
        params.put("uid", uid);
        doGetFollowingHttp(params);
    }

    /**
     * Needs both a login and member data, and does nothing without them. The holderId travels in
     * the callback so a success can mark that row as followed.
     */
    public void addFollowingHttp(String followingUid, int holderId) {
        LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
        MemberBo memberBo = BruneiWeatherApplication.getMemberBo();
        if (loginBo != null && memberBo != null) {
            try {
                // Example: if the member's own id is 42 and followingUid is "42", a warning toast
                // shows and no request is sent. If followingUid does not parse as a number, the
                // exception is printed and the request still goes out.
                if (memberBo.data.id == Long.parseLong(followingUid)) {
                    Toast.makeText(this, getResources().getString(R.string.profile_add_following_warn), 50)
                            .show();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            CommonTools.showLoading(this, getResources().getString(R.string.profile_loading));
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("email", loginBo.email);
            params.put("pwd", loginBo.password);
            params.put("uid", followingUid);
            HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(getApplicationContext());
            httpTaskHelper.setApiType(Configurations.ApiType.AddFollowingApi);
            httpTaskHelper.setRequestMap(params);
            AsyncTaskHanlder asyncTask = new AsyncTaskHanlder(new TaskCallBack(AddFollowingTask, holderId), httpTaskHelper);
            asyncTask.executeTask("");
        }
    }

    /** The row's "Following" button: unfollows the user, and the row goes as with "delete it". */
    public void doDelFollowingHttp(String uid, int holderId) {
        LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
        if (loginBo == null)
            return;
        // Finds the row by holderId; if more than one holder matched, the last match would be
        // kept.
        for (ContactHolder holder : listAdapter.getHolderList())
            if (holder.getHolderId() == holderId)
                deletingHolder = holder;
        CommonTools.showLoading(this, getResources().getString(R.string.profile_loading));
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("email", loginBo.email);
        params.put("pwd", loginBo.password);
        params.put("uid", uid);
        doDelFollowingHttp(params);
    }

    /**
     * Shared by both unfollow paths. Its callback has no holderId, so the caller must set
     * deletingHolder before calling.
     */
    public void doDelFollowingHttp(HashMap<String, String> params) {
        HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(getApplicationContext());
        httpTaskHelper.setApiType(Configurations.ApiType.DelFollowingApi);
        httpTaskHelper.setRequestMap(params);
        AsyncTaskHanlder asyncTask = new AsyncTaskHanlder(new TaskCallBack(DelFollowingTask), httpTaskHelper);
        asyncTask.executeTask("");
    }

    private void doGetFollowingHttp(HashMap<String, String> params) {
        HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(getApplicationContext());
        httpTaskHelper.setApiType(Configurations.ApiType.GetFollowingApi);
        httpTaskHelper.setRequestMap(params);
        AsyncTaskHanlder asyncTask = new AsyncTaskHanlder(new TaskCallBack(GetFollowingTask), httpTaskHelper);
        asyncTask.executeTask("");
    }

    /**
     * True only when the reply parses and reports success. On a reported failure, the server's
     * message replaces the callback's errMsg for OnTaskFailed to show; an unparsable reply leaves
     * the default "network error".
     */
    public boolean parseAddFollowingResult(String retVal, TaskCallBack taskBack) {
        boolean isOk = false;
        Gson gson = new Gson();
        BasicBo basic = CommonTools.fromJson(gson, retVal, BasicBo.class);
        if (basic != null) {
            if (basic.isSucceed()) {
                isOk = true;
            } else if (basic != null && taskBack != null) {
                taskBack.setErrMsg(basic.getErr());
            }
        }
        return isOk;
    }

    /**
     * Same rule as the follow parser: true on reported success, otherwise the server's error text
     * (when the reply parsed) becomes the toast message.
     */
    public boolean parseDelFollowingResult(String retVal, TaskCallBack taskBack) {
        boolean isOk = false;
        Gson gson = new Gson();
        BasicBo basic = CommonTools.fromJson(gson, retVal, BasicBo.class);
        if (basic != null) {
            if (basic.isSucceed()) {
                isOk = true;
            } else if (basic != null && taskBack != null) {
                taskBack.setErrMsg(basic.getErr());
            }
        }
        return isOk;
    }

    /**
     * True only when the reply reports success and carries an item list. curPage is updated even
     * when items are missing, and page 1 replaces the list while any other page appends.
     */
    public boolean parseGetFollowingResult(String retVal, TaskCallBack taskBack) {
        boolean isOk = true;
        // 使用gson解析json
        Gson gson = new Gson();
        ContactBo following = CommonTools.fromJson(gson, retVal, ContactBo.class);
        if (following != null) {
            if (following.isSucceed()) {
                if (following.data != null) {
                    curPage = following.data.page;
                }
                if (following.data != null && following.data.items != null) {
                    List<ContactHolder> holderList = listAdapter.getHolderList();
                    if (curPage == 1) {
                        // retran or first load
                        holderList.clear();
                    }
                    ContactHolder holderm = null;
                    for (ContactBo.Data.Item item : following.data.items) {
                        // Null items are skipped, so the list can grow by fewer rows than the
                        // server sent.
                        if (item != null) {
                            holderm = new ContactHolder();
                            holderm.setData(item);
                            holderList.add(holderm);
                        }
                    }
                    // Example: a full page of 20 items keeps AnimationModel, so more can be pushed
                    // for; 7 items means no further page and PullOnlyModel.
                    if (following.data.items.size() < PAGE_SIZE) {
                        listView.setModel(PullToRefreshListView.Model.PullOnlyModel);
                    } else {
                        listView.setModel(PullToRefreshListView.Model.AnimationModel);
                    }
                    return isOk;
                }
            }
            // Reached on a reported failure, or on success with no items, and then returns false.
            if (following != null && taskBack != null) {
                taskBack.setErrMsg(following.getErr());
            }
            isOk = false;
        } else {
            isOk = false;
        }
        return isOk;
    }

    /**
     * One instance per request; taskType picks the branch in OnTaskComplete. holderId is set only
     * by the two-argument constructor, used for follow requests, and stays 0 otherwise.
     */
    private class TaskCallBack implements AsyncTaskCallback {
        /**
         * Shown by OnTaskFailed; parse methods overwrite it with the server's error text when one
         * is available.
         */
        private String errMsg = "network error";
        private int taskType;
        private int holderId;

        public TaskCallBack(int taskType) {
            this.taskType = taskType;
        }

        public TaskCallBack(int taskType, int holderId) {
            this.taskType = taskType;
            this.holderId = holderId;
        }

        public String getErrMsg() {
            return errMsg;
        }

        public void setErrMsg(String errMsg) {
            this.errMsg = errMsg;
        }

        @Override
        public void OnTaskComplete(Object result) {
            // The loading dialog is dismissed first, whatever the outcome.
            CommonTools.dismissLoading();
            String retVal = (String) result;
            if (retVal != null) {
                if (taskType == GetFollowingTask) {
                    boolean isOk = parseGetFollowingResult(retVal, this);
                    if (isOk) {
                        listView.onRefreshComplete();
                        // Saves the refresh time under the list view's id; OnTaskBegin reads it
                        // back to show on the list header.
                        settingPreferences.setRefreshValueById(listView.getId());
                        listAdapter.notifyDataSetChanged();
                        return;
                    }
                } else if (taskType == DelFollowingTask) {
                    boolean isOk = parseDelFollowingResult(retVal, this);
                    if (isOk) {
                        // Removes the holder chosen before the request; the list only changes
                        // after the server confirms.
                        listAdapter.getHolderList().remove(deletingHolder);
                        listAdapter.notifyDataSetChanged();
                        Toast.makeText(FollowingListActivity.this,
                                getResources().getString(R.string.profile_del_follower_success), 50).show();
                        return;
                    }
                } else if (taskType == AddFollowingTask) {
                    boolean isOk = parseAddFollowingResult(retVal, this);
                    if (isOk) {
                        List<ContactHolder> list = listAdapter.getHolderList();
                        for (ContactHolder holder : list) {
                            if (holder.getHolderId() == holderId) {
                                // Flags the matching row as followed so the adapter redraws it;
                                // only the first match is changed.
                                holder.getData().isfollowing = 1;
                                break;
                            }
                        }
                        listAdapter.notifyDataSetChanged();
                        Toast.makeText(FollowingListActivity.this,
                                getResources().getString(R.string.profile_add_following_success), 50).show();
                        return;
                    }

                }
            }
            // Reached for a null result, a false parse, or an unknown task type; it shows errMsg.
            OnTaskFailed();
        }

        @Override
        public void OnTaskBegin() {
            // Runs for every task type, not only list fetches, before the request runs.
            listView.setHeaderRefreshTime(settingPreferences.getRefreshValueById(listView.getId()));
        }

        @Override
        public void OnTaskCancel() {
            CommonTools.dismissLoading();
        }

        @Override
        public void OnTaskFailed() {
            CommonTools.dismissLoading();
            // Ends the list's refresh state on failure too, so a failed pull or push does not
            // leave it waiting.
            listView.onRefreshComplete();
            Toast.makeText(FollowingListActivity.this, errMsg, 50).show();
        }
    }

    public ImageTextListView getListView() {
        return listView;
    }

    public void setListView(ImageTextListView listView) {
        this.listView = listView;
    }

    /**
     * The last page number reported by the server, which the next push-to-refresh adds one to.
     */
    public int getCurPage() {
        return curPage;
    }

    public void setCurPage(int curPage) {
        this.curPage = curPage;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Exposes the adapter whose holder list backs the rows; changes to that list show after
     * notifyDataSetChanged.
     */
    public ContactAdapter getListAdapter() {
        return listAdapter;
    }

    public void setListAdapter(ContactAdapter listAdapter) {
        this.listAdapter = listAdapter;
    }

}
