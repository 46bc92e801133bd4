/*
 * Shows the users who liked one post in a pull-to-refresh list, and lets the signed-in user like
 * or unlike that post. The post is read from the static item field, and every request and refresh
 * handler uses item.id, so that field has to be set before this screen opens. onCreate builds the
 * header, the button and the list, then triggers a header refresh that requests page 1. Each HTTP
 * request runs through an AsyncTaskHanlder with a TaskCallBack tagged by task type. OnTaskComplete
 * sends the JSON to the matching parse method, which updates isLiked, curPage and the adapter's
 * holders before the button and list are redrawn; otherwise OnTaskFailed shows the error.
 */
package bn.com.bruneiweather.android.ui.post;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.common.ImageTextListView;
import bn.com.bruneiweather.android.common.PostLikesAdapter;
import bn.com.bruneiweather.android.common.PostLikesHolder;
import bn.com.bruneiweather.android.common.PullToRefreshListView;
import bn.com.bruneiweather.android.model.bo.BasicBo;
import bn.com.bruneiweather.android.model.bo.LikeBo;
import bn.com.bruneiweather.android.model.bo.LoginBo;
import bn.com.bruneiweather.android.model.bo.PostBo;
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

public class LikesListActivity extends Activity {

	/**
	 * Sent as perPage. A page that returns fewer items than this is treated as the last one, and
	 * the list then switches to pull-only mode.
	 */
	private static final int PAGE_SIZE = 20;
	private ImageTextListView listView = null;

	private CommonHeaderView headerView = null;

	private Button like = null;
	// service related
	private SettingPreferences settingPreferences;
	/**
	 * The like count of this shared object is changed in place after a successful like or unlike,
	 * not re-read from the server.
	 */
	public static PostBo.Data.Item item = null;
	// response related
	private int curPage;
	private String category;
	private boolean isFirstLoad;
	// list view related
	private PostLikesAdapter listAdapter = null;

	/**
	 * Task type codes that TaskCallBack uses to pick a parser and the button update.
	 */
	private final int GetLikeTask = 1;
	private final int AddLikeTask = 2;
	private final int AddUnLikeTask = 3;
	/**
	 * 1 means the user has liked the post, 0 means not. It is set from the like-list response and
	 * after each like or unlike; a click sends a like when 0 and an unlike otherwise.
	 */
	private int isLiked = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settingPreferences = new SettingPreferences(getApplicationContext());
		setContentView(R.layout.activity_post_likes_list_layout);

		// initViews must run before initData, because the automatic refresh uses listView.
		initViews();
		initData();
	}

	private void initViews() {
		initHeaderView();
		initButtons();
		initListView();
	}

	private void initButtons(){
		like = (Button)findViewById(R.id.button_post_like_add);

		like.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginBo loginBo = BruneiWeatherApplication.getLoginBo();

				// Liking needs credentials, so a guest only gets the login alert and no request is
				// sent.
				if (loginBo == null){
					CommonTools.showNotLoginAlert(LikesListActivity.this);
					return;
				}
				// The loading dialog is dismissed by TaskCallBack when the request completes,
				// fails or is cancelled.
				CommonTools.showLoading(LikesListActivity.this, getResources().getString(R.string.post_add_comment_ing));

				HashMap<String, String> parameters = new HashMap<String, String>();

				parameters.put("email",loginBo.email);
				parameters.put("pwd",loginBo.password);
				parameters.put("postId",""+LikesListActivity.item.id);

				// toggle between like and unlike depending on the current state
				if (isLiked == 0){
					doAddLikeHttp(parameters);
				}else{
					doAddUnLikeHttp(parameters);
				}

			}
		});

	}

	private void initListView() {
		listView = (ImageTextListView) findViewById(R.id.listView_post_likes);
		// The adapter receives the list view, this activity and the string argument exactly as
		// written.
		listAdapter = new PostLikesAdapter(listView, this, "2131034244");
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Tapping a liker row does nothing.
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								
			}
		});

		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onPushToRefresh() {

				HashMap<String,String>parameters = new HashMap<String, String>();

				LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
				if (loginBo != null){
					parameters.put("email",loginBo.email);
					parameters.put("pwd",loginBo.password);
				}

				parameters.put("postId",""+item.id);
				// For example, after page 2 has loaded, curPage is 2 and this requests page 3.
				int page = curPage + 1;
				parameters.put("page",""+page);
				parameters.put("perPage", PAGE_SIZE+"");
				
				doGetLikeHttp(parameters);

			}

			@Override
			public void onPullToRefresh() {


				HashMap<String,String>parameters = new HashMap<String, String>();
				LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
				if (loginBo != null){
					parameters.put("email",loginBo.email);
					parameters.put("pwd",loginBo.password);
				}

				parameters.put("postId",""+item.id);
				// Always page 1, so parseGetLikeResult clears the old holders before adding new
				// ones.
				parameters.put("page",""+1);
				parameters.put("perPage", PAGE_SIZE+"");
				
				doGetLikeHttp(parameters);
			
			}
		});
	}

	private void initHeaderView() {
		headerView = (CommonHeaderView) findViewById(R.id.headerview_likes);
		headerView.getTitleText().setText(
				getResources().getString(R.string.post_likes_title));
		headerView.getFirstText().setVisibility(View.GONE);
		headerView.getFirstButtonImage().setImageResource(
				R.drawable.ic_back);
		headerView.getFirstButtonImage().setVisibility(View.VISIBLE);
		headerView.getSecondButton().setVisibility(View.GONE);
		headerView.getFirstButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LikesListActivity.this.finish();
			}
		});

	}

	private void initData() {
		// Starts the first load through the same path as a manual pull.
		listView.autoHeaderRefresh();
	}

	/**
	 * The three request methods differ only in API type and task type. Each builds a fresh helper
	 * and callback, so concurrent requests do not share error text.
	 */
	private void doGetLikeHttp(HashMap<String,String> parameters){
		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(
				getApplicationContext());
		httpTaskHelper.setApiType(Configurations.ApiType.GetLikeApi);
		httpTaskHelper.setRequestMap(parameters);
		AsyncTaskHanlder handler = new AsyncTaskHanlder(
				new TaskCallBack(GetLikeTask), httpTaskHelper);
		handler.executeTask("");
	}

	private void doAddLikeHttp(HashMap<String,String> parameters){
		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(
				getApplicationContext());
		httpTaskHelper.setApiType(Configurations.ApiType.AddLikeApi);
		httpTaskHelper.setRequestMap(parameters);
		AsyncTaskHanlder handler = new AsyncTaskHanlder(
				new TaskCallBack(AddLikeTask), httpTaskHelper);
		handler.executeTask("");
	}

	private void doAddUnLikeHttp(HashMap<String,String> parameters){
		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(
				getApplicationContext());
		httpTaskHelper.setApiType(Configurations.ApiType.AddUnLikeApi);
		httpTaskHelper.setRequestMap(parameters);
		AsyncTaskHanlder handler = new AsyncTaskHanlder(
				new TaskCallBack(AddUnLikeTask), httpTaskHelper);
		handler.executeTask("");
	}

	/**
	 * Parses the like list response and fills the adapter's holder list.
	 */
	public boolean parseGetLikeResult(String jsonStr, TaskCallBack callBack) {
		boolean result = true;

		Gson gson = new Gson();

		LikeBo bo = CommonTools.fromJson(gson, jsonStr, LikeBo.class);
		if (bo != null) {
			if (bo.isSucceed() && bo.data != null) {
				isLiked = bo.data.liked;
				curPage = bo.data.page;
				if (bo.data != null && bo.data.items != null) {
					List<PostLikesHolder> holderList = listAdapter.getHolderList();
					// The holder list is created on first use and handed to the adapter, which
					// keeps using the same list.
					if(holderList == null){
						holderList = new ArrayList<PostLikesHolder>();
						listAdapter.setHolderList(holderList);
					}
					// Page 1 replaces the list; later pages append to it.
					if(curPage == 1){
						holderList.clear();
					}

					for (LikeBo.Data.Item item : bo.data.items) {
						// Null entries are skipped, so a page can add fewer holders than it
						// returned.
						if (item != null) {
							PostLikesHolder holder = new PostLikesHolder();
							holder.setData(item);
							holderList.add(holder);
						}
					}
					// With PAGE_SIZE 20, a page of 20 keeps push loading on (AnimationModel),
					// while a page of 7 leaves pull-only mode.
					if (bo.data.items.size() < PAGE_SIZE) {
						listView.setModel(PullToRefreshListView.Model.PullOnlyModel);
					} else {
						listView.setModel(PullToRefreshListView.Model.AnimationModel);
					}
					return result;
				}
			}
			if (bo != null && callBack != null) {
				callBack.setErrMsg(bo.getErr());
			}
			result = false;
		}
		else{
			result = false;
		}
		return result;
	}

	/**
	 * Parses the response of a like request.
	 */
	public boolean parseAddLikeResult(String jsonStr, TaskCallBack callBack) {
		boolean result = false;

		Gson gson = new Gson();

		BasicBo bo = CommonTools.fromJson(gson, jsonStr, BasicBo.class);
		if (bo != null) {
			if (bo.isSucceed()) {
				result = true;

			}
			else{
				if (bo != null && callBack != null) {
					callBack.setErrMsg(bo.getErr());
				}
			}
		}

		return result;
	}
	/**
	 * Same rules as parseAddLikeResult, for an unlike response.
	 */
	public boolean parseAddUnLikeResult(String jsonStr, TaskCallBack callBack) {
		boolean result = false;

		Gson gson = new Gson();

		BasicBo bo = CommonTools.fromJson(gson, jsonStr, BasicBo.class);
		if (bo != null) {
			if (bo.isSucceed()) {
				result = true;

			}
			else{
				if (bo != null && callBack != null) {
					callBack.setErrMsg(bo.getErr());
				}
			}
		}

		return result;
	}

	/**
	 * One instance per request. errMsg starts as the generic network message and is replaced by a
	 * parse method when the server reports an error.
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

		@SuppressWarnings("deprecation")
		@Override
		public void OnTaskComplete(Object result) {
			// Dismissed on every completion, including list loads that never showed a dialog.
			CommonTools.dismissLoading();
			
			String jsonStr = (String) result;
			if (jsonStr != null) {
				if (taskType == GetLikeTask) {
					if (parseGetLikeResult(jsonStr, this)) {

						// Only the liked look is applied here; a not-liked result leaves the
						// button as it already is.
						if (isLiked == 1) {
							like.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_radius_green));
							like.setText("Liked");
							like.setTextColor(getResources().getColor(R.color.white));
						}

						listView.onRefreshComplete();
						// Stores the refresh time under the list's view id; OnTaskBegin reads it
						// back to show the last refresh time.
						settingPreferences.setRefreshValueById(listView.getId());
						listAdapter.notifyDataSetChanged();
						return;
					}

				} else if (taskType == AddLikeTask) {
					if (parseAddLikeResult(jsonStr, this)) {
						isLiked = 1;
						like.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_radius_green));
						like.setText("Liked");
						like.setTextColor(getResources().getColor(R.color.white));
						Toast.makeText(LikesListActivity.this, getResources().getString(R.string.post_add_like_success), 50).show();
						// Keeps the shared post's like count in step with the successful like.
						item.likes++;
						return;
					}
				}else if (taskType == AddUnLikeTask) {

					if (parseAddUnLikeResult(jsonStr, this)) {
						isLiked = 0;

						like.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_radius));
						like.setText("Like");
						like.setTextColor(getResources().getColor(R.color.grey));
						Toast.makeText(LikesListActivity.this, getResources().getString(R.string.post_add_unlike_success), 50).show();
						// Keeps the shared post's like count in step with the successful unlike.
						item.likes--;
						return;
					}
				}
			}
			// Reached on a null result, a failed parse, or an unknown task type.
			OnTaskFailed();
		}

		@Override
		public void OnTaskBegin() {
			// Runs before each request, including like and unlike, to show the time of the last
			// successful list load.
			listView.setHeaderRefreshTime(settingPreferences
					.getRefreshValueById(listView.getId()));
		}

		@Override
		public void OnTaskCancel() {
			CommonTools.dismissLoading();
		}

		@Override
		public void OnTaskFailed() {
			CommonTools.dismissLoading();
			// The refresh indicator is ended even when a like or unlike request fails.
			listView.onRefreshComplete();
			Toast.makeText(LikesListActivity.this, errMsg, 50)
			.show();
		}

	}

	/**
	 * Accessors for the list state; changing listView or listAdapter after initListView does not
	 * rewire the listeners set there.
	 */
	public ImageTextListView getListView() {
		return listView;
	}

	public void setListView(ImageTextListView listView) {
		this.listView = listView;
	}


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

	public PostLikesAdapter getListAdapter() {
		return listAdapter;
	}

	public void setListAdapter(PostLikesAdapter listAdapter) {
		this.listAdapter = listAdapter;
	}



}
