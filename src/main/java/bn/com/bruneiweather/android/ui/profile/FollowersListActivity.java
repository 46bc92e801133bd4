/*
 * Shows a paged list of followers for the user whose id arrives in the launching intent, and lets
 * the signed-in user remove a follower or follow or unfollow one. Each request builds a parameter
 * map, adding login credentials when a login exists plus the target uid and paging. That map goes
 * into an HttpTaskHelperImpl with an API type and runs through an AsyncTaskHanlder whose
 * TaskCallBack carries a task-type code. On completion the callback picks the matching parse
 * method by that code, then edits the adapter's holder list and redraws. The request side and the
 * callback side share curPage and deletingHolder as activity state.
 */
package bn.com.bruneiweather.android.ui.profile;

import android.app.Activity;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FollowersListActivity extends Activity {

	/**
	 * Page number the server reported in the last successful followers response. Push-to-refresh
	 * asks for curPage+1, and a response for page 1 clears the list.
	 */
	private int curPage;
	private String category;

	/**
	 * Id of the profile whose followers are listed, read from the "uid" extra and sent as "uid"
	 * with every followers page request.
	 */
	private String uid;

	private ImageTextListView listView = null;
	private ContactAdapter listAdapter = null;
	private CommonHeaderView headerView = null;

	private SettingPreferences settingPreferences;

	private boolean isOpt = true;
	/**
	 * Sent as perPage. A page with fewer items than this switches the list to pull-only mode.
	 */
	private static final int PAGE_SIZE = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		uid = intent.getStringExtra("uid");

		settingPreferences = new SettingPreferences(getApplicationContext());

		// The layout must be set before initViews, because the findViewById calls there need the
		// inflated views.
		setContentView(R.layout.activity_followers_list_layout);
		initViews();

		// Loads after initViews, because the callback for this request uses listView and
		// listAdapter.
		initData();
	}

	private void initViews() {
		initHeaderView();
		initListView();
	}

	private void initData() {
		// The loading dialog is dismissed by the callback on complete, cancel or failure.
		CommonTools.showLoading(FollowersListActivity.this, getResources()
				.getString(R.string.profile_loading));

		HashMap<String, String> params = new HashMap<String, String>();

		LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
		// Without a login, the request carries only uid and paging.
		if (loginBo != null) {
			params.put("email", loginBo.email);
			params.put("pwd", loginBo.password);
		}

		params.put("uid", uid);
		params.put("page", "1");
		params.put("perPage", PAGE_SIZE+"");

		doGetFollowersHttp(params);
	}

	private void initListView() {
		listView = (ImageTextListView) findViewById(R.id.listView_profile_followers);
		// Long-pressing a row then opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		listAdapter = new ContactAdapter(listView, this, R.id.listView_profile_followers+"", this.isOpt);
		listView.setAdapter(listAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
			}
		});

		// Push appends the next page, while pull asks for page 1 again, which
		// parseGetFollowerResult treats as a fresh load and clears the list first.
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			// listener of push to refresh
			public void onPushToRefresh() {

				HashMap<String, String> params = new HashMap<String, String>();

				LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
				if (loginBo != null) {
					params.put("email", loginBo.email);
					params.put("pwd", loginBo.password);
				}

				params.put("uid", uid);
				// For example, after page 2 loaded, curPage is 2 and this asks for page "3".
				int nextPage = curPage+1;
				params.put("page", nextPage+"");
				params.put("perPage", PAGE_SIZE+"");
				doGetFollowersHttp(params);
			}

			// listener of pull to refresh
			public void onPullToRefresh() {

				HashMap<String, String> params = new HashMap<String, String>();

				LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
				if (loginBo != null) {
					params.put("email", loginBo.email);
					params.put("pwd", loginBo.password);
				}

				params.put("uid", uid);
				params.put("page", "1");
				params.put("perPage", PAGE_SIZE+"");

				doGetFollowersHttp(params);
			}

		});

	}

	/**
	 * Sets the title, shows a back icon on the first button, which closes the screen, and hides
	 * the second button.
	 */
	private void initHeaderView() {
		headerView = (CommonHeaderView) findViewById(R.id.headerview_profile_followers);

		headerView.getTitleText().setText(
				getResources().getString(R.string.profile_followers_title));

		headerView.getFirstText().setVisibility(View.GONE);
		headerView.getFirstButtonImage().setImageResource(R.drawable.ic_back);
		headerView.getFirstButtonImage().setVisibility(View.VISIBLE);

		headerView.getSecondButton().setVisibility(View.GONE);

		headerView.getFirstButton().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}

				});
	}

	/**
	 * Codes that tell TaskCallBack.OnTaskComplete which parse method and UI update to run.
	 */
	private final int GetFollowerTask = 1;
	private final int AddFollowingTask = 2;
	private final int DelFollowersTask = 3;
	private final int DelFollowingTask = 4;

	/**
	 * Row picked for deletion, set before the request and removed from the adapter list when a
	 * DelFollowersTask succeeds. Only the most recent pick is kept.
	 */
	private ContactHolder deletingHolder = null;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle("Operation");
		// The only menu entry; its id equals GetFollowerTask, which is the case
		// onContextItemSelected handles.
		menu.add(0, GetFollowerTask, 0, "delete it");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case GetFollowerTask:

			LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
			// Not signed in: nothing is sent, and false lets the menu system continue.
			if (loginBo == null) {
				return false;
			}

			CommonTools.showLoading(FollowersListActivity.this,
					getResources().getString(R.string.post_del_comment_ing));

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("email", loginBo.email);
			params.put("pwd", loginBo.password);

			// the list has a header row, so positions are shifted by one
			deletingHolder = listAdapter.getHolderList().get(
					menuInfo.position - 1);
			// This local uid is the chosen follower's member id and shadows the field, so the
			// request targets that follower rather than the profile owner.
			long uid = deletingHolder.getData().id;
			params.put("uid", uid + "");

			doDelFollowerHttp(params);
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Follows the given user and marks the row with holderId as followed on success. It first
	 * refuses when uid equals the signed-in member's own id. Both a login and a member record are
	 * required.
	 */
	public void addFollowingHttp(String uid, final int holderId) {
		LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
		MemberBo memberBo = BruneiWeatherApplication.getMemberBo();

		if (loginBo == null || memberBo == null) {
			return;
		}

		try {
			// Long.parseLong throws for a null or non-numeric uid. The catch below prints it and
			// skips the self-check, so the request is still sent.
			if (memberBo.data.id == Long.parseLong(uid)) {
				Toast.makeText(FollowersListActivity.this, getResources()
						.getString(R.string.profile_add_following_warn),
						50).show();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		CommonTools.showLoading(FollowersListActivity.this,
				getResources().getString(R.string.profile_loading));

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("email", loginBo.email);
		params.put("pwd", loginBo.password);
		params.put("uid", uid);

		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(
				FollowersListActivity.this.getApplicationContext());
		httpTaskHelper.setApiType(Configurations.ApiType.AddFollowingApi);
		httpTaskHelper.setRequestMap(params);

		TaskCallBack callBack = new TaskCallBack(AddFollowingTask, holderId);
		AsyncTaskHanlder taskHandler = new AsyncTaskHanlder(callBack,
				httpTaskHelper);

		taskHandler.executeTask("");
	}

	/**
	 * Shows no loading dialog itself; onContextItemSelected shows one before calling. The callback
	 * has no holderId, because the success branch works from deletingHolder.
	 */
	public void doDelFollowerHttp(HashMap<String, String> params) {

		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(
				FollowersListActivity.this.getApplicationContext());
		httpTaskHelper.setApiType(Configurations.ApiType.DelFollowersApi);
		httpTaskHelper.setRequestMap(params);

		TaskCallBack callBack = new TaskCallBack(DelFollowersTask);
		AsyncTaskHanlder taskHandler = new AsyncTaskHanlder(callBack,
				httpTaskHelper);

		taskHandler.executeTask("");
	}

	/**
	 * Mirror of addFollowingHttp: on success, the callback sets isfollowing to 0 on the row whose
	 * holderId matches.
	 */
	public void doDelFollowingHttp(String uid, final int holderId) {
		LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
		if (loginBo == null) {
			return;
		}

		CommonTools.showLoading(FollowersListActivity.this,
				getResources().getString(R.string.profile_loading));

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("email", loginBo.email);
		params.put("pwd", loginBo.password);
		params.put("uid", uid);

		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(
				FollowersListActivity.this.getApplicationContext());
		httpTaskHelper.setApiType(Configurations.ApiType.DelFollowingApi);
		httpTaskHelper.setRequestMap(params);

		TaskCallBack callBack = new TaskCallBack(DelFollowingTask, holderId);
		AsyncTaskHanlder taskHandler = new AsyncTaskHanlder(callBack,
				httpTaskHelper);

		taskHandler.executeTask("");
	}

	/**
	 * Its GetFollowerTask callback parses the page, merges it into the adapter and records the
	 * refresh time.
	 */
	private void doGetFollowersHttp(HashMap<String, String> params) {

		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(
				FollowersListActivity.this.getApplicationContext());
		httpTaskHelper.setApiType(Configurations.ApiType.GetFollowersApi);
		httpTaskHelper.setRequestMap(params);

		TaskCallBack callBack = new TaskCallBack(GetFollowerTask);
		AsyncTaskHanlder taskHandler = new AsyncTaskHanlder(callBack,
				httpTaskHelper);

		taskHandler.execute("");
	}

	/**
	 * One instance per request. holderId is set only by the two-argument constructor and read only
	 * by the follow and unfollow branches. errMsg starts as "network error" and is replaced with
	 * the server's error text when a response decodes but reports failure.
	 */
	private class TaskCallBack implements AsyncTaskCallback {
		private int taskType;
		private String errMsg = "network error";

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
			// Runs first, so the dialog closes whatever the outcome.
			CommonTools.dismissLoading();

			String jsonStr = (String) result;

			// A null result, or any parse that returns false, falls through to OnTaskFailed, which
			// shows errMsg.
			if (jsonStr != null) {
				if (taskType == GetFollowerTask) {
					if (parseGetFollowerResult(jsonStr, this)) {
						listView.onRefreshComplete();

						// Stores the refresh time under the list's view id. OnTaskBegin reads the
						// same key to label the pull header.
						settingPreferences.setRefreshValueById(listView.getId());
						listAdapter.notifyDataSetChanged();
						return;
					}
				} else if (taskType == DelFollowersTask) {
					if (parseDelFollowerResult(jsonStr, this)) {

						// Relies on deletingHolder still being the same object held in the list.
						listAdapter.getHolderList().remove(deletingHolder);
						listAdapter.notifyDataSetChanged();

						Toast.makeText(FollowersListActivity.this, getResources()
								.getString(R.string.profile_del_follower_success),
								50).show();
						return;
					}
				} else if (taskType == AddFollowingTask) {
					if (parseAddFollowingResult(jsonStr, this)) {
						List<ContactHolder> list = listAdapter.getHolderList();
						// Marks the first row with a matching holderId. If none matches, the list
						// is only redrawn and the toast still shows.
						for (ContactHolder item : list) {
							if (item.getHolderId() == holderId) {
								item.getData().isfollowing = 1;
								break;
							}
						}
						listAdapter.notifyDataSetChanged();

						Toast.makeText(FollowersListActivity.this, getResources()
								.getString(R.string.profile_add_following_success),
								50).show();
						return;
					}
				} else if (taskType == DelFollowingTask) {
					if (parseDelFollowingResult(jsonStr, this)) {
						List<ContactHolder> list = listAdapter.getHolderList();
						for (ContactHolder item : list) {
							if (item.getHolderId() == holderId) {
								item.getData().isfollowing = 0;
								break;
							}
						}
						listAdapter.notifyDataSetChanged();

						Toast.makeText(FollowersListActivity.this, getResources()
								.getString(R.string.profile_del_follower_success),
								50).show();
						return;
					}
				}
			}
			OnTaskFailed();
		}

		@Override
		public void OnTaskBegin() {
			// Runs as each task starts, including delete and follow tasks, so the header's time
			// label is refreshed for every request.
			listView.setHeaderRefreshTime(settingPreferences
					.getRefreshValueById(listView.getId()));
		}

		@Override
		public void OnTaskCancel() {
			CommonTools.dismissLoading();
			// Resets the pull header even for tasks that did not start from a refresh gesture.
			listView.onRefreshComplete();
		}

		@Override
		public void OnTaskFailed() {
			CommonTools.dismissLoading();
			listView.onRefreshComplete();

			Toast.makeText(FollowersListActivity.this, errMsg, 50)
					.show();
		}

		public int getHolderId() {
			return holderId;
		}

		public void setHolderId(int holderId) {
			this.holderId = holderId;
		}

	}

	/**
	 * Returns true only when the JSON decodes, reports success, and has non-null data and items. A
	 * decoded failure, or success with missing items, copies the server error into the callback.
	 * Undecodable JSON leaves "network error".
	 */
	public boolean parseGetFollowerResult(String jsonStr, TaskCallBack callBack) {
		boolean result = true;

		Gson gson = new Gson();
		ContactBo bo = CommonTools.fromJson(gson, jsonStr, ContactBo.class);

		if (bo != null) {
			if (bo.isSucceed()) {
				if (bo.data != null && bo.data.items != null) {
					// Taken from the response, not from the page that was requested.
					curPage = bo.data.page;

					List<ContactHolder> holderList = listAdapter
							.getHolderList();
					// The adapter may start with no list, so one is created and handed to it.
					if (holderList == null) {
						holderList = new ArrayList<ContactHolder>();
						listAdapter.setHolderList(holderList);
					}

					if (curPage == 1) {
						holderList.clear();
					}

					for (ContactBo.Data.Item item : bo.data.items) {
						// Null items are skipped, so fewer holders may be added than items.size().
						// The mode check below still counts them.
						if (item==null) {
							continue;
						}
						ContactHolder holder = new ContactHolder();
						holder.setData(item);
						holderList.add(holder);
					}
					// For example, 20 items keep AnimationModel so another push can load the next
					// page, while 7 items switch to PullOnlyModel.
					if (bo.data.items.size()<PAGE_SIZE) {
						this.listView.setModel(PullToRefreshListView.Model.PullOnlyModel);
					}else {
						this.listView.setModel(PullToRefreshListView.Model.AnimationModel);
					}
					return result;
				}
			}

			if (bo != null && callBack != null) {
				callBack.setErrMsg(bo.getErr());
			}
			return false;
		}
		return false;
	}

	/**
	 * Decodes a BasicBo and returns true when it reports success. On a decoded failure it copies
	 * the server error into the callback. Undecodable JSON leaves the default message.
	 */
	public boolean parseDelFollowerResult(String jsonStr, TaskCallBack callBack) {
		boolean result = false;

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
		return result;
	}

	/**
	 * Same shape as parseDelFollowerResult, used for AddFollowingTask responses.
	 */
	public boolean parseAddFollowingResult(String jsonStr, TaskCallBack callBack) {
		boolean result = false;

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
		return result;
	}

	/**
	 * Same shape as parseDelFollowerResult, used for DelFollowingTask responses.
	 */
	public boolean parseDelFollowingResult(String jsonStr, TaskCallBack callBack) {
		boolean result = false;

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
		return result;
	}

	public ImageTextListView getListView() {
		return listView;
	}

	public void setListView(ImageTextListView listView) {
		this.listView = listView;
	}

	public int getCurPage() {
		return curPage;
	}

	/**
	 * The next push-to-refresh requests this value plus one.
	 */
	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public ContactAdapter getListAdapter() {
		return listAdapter;
	}

	/**
	 * Replacing the adapter here does not attach it to listView; the callbacks read and edit
	 * whichever adapter this field holds.
	 */
	public void setListAdapter(ContactAdapter listAdapter) {
		this.listAdapter = listAdapter;
	}

}
