/*
 * Shows one user's posts, chosen by the "uid" intent extra, either as a pull-to-refresh list or as
 * a grid with a load-more footer. A header button switches between the two views. Every request
 * builds a parameter map and runs it through an AsyncTaskHanlder with a TaskCallBack tagged by
 * task type. OnTaskComplete uses that tag to pick the parse method, which fills both adapters'
 * holder lists or stores the server's error for the failure toast. The delete, flag and like calls
 * send the logged-in user's credentials, and the two image fetchers are paused, flushed and closed
 * in step with the activity lifecycle.
 */
package bn.com.bruneiweather.android.ui.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.common.GalleryGridAdapter;
import bn.com.bruneiweather.android.common.FooterView;
import bn.com.bruneiweather.android.common.GalleryListAdapter;
import bn.com.bruneiweather.android.common.ImageTextListView;
import bn.com.bruneiweather.android.common.PostHolder;
import bn.com.bruneiweather.android.common.PostPopupWindow;
import bn.com.bruneiweather.android.common.PullToRefreshListView;
import bn.com.bruneiweather.android.model.bo.BasicBo;
import bn.com.bruneiweather.android.model.bo.LoginBo;
import bn.com.bruneiweather.android.model.bo.PostBo;
import bn.com.bruneiweather.android.ui.gallery.GalleryDetailActivity;
import bn.com.bruneiweather.android.util.CommonTools;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskCallback;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskHanlder;
import bn.com.bruneiweather.android.util.http.Configurations;
import bn.com.bruneiweather.android.util.http.HttpTaskHelperImpl;
import bn.com.bruneiweather.android.util.preferences.SettingPreferences;

import com.example.android.bitmapfun.util.ImageCache;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;

public class PostsListActivity extends Activity {
	
	private CommonHeaderView headerView = null;
	
	/**
	 * Static, so the last chosen mode is shared by every instance of this screen and is reapplied
	 * by updateLayout in each onResume.
	 */
	public static Boolean isGridView = false;
	
	private GridView mGridView;
	
	private ImageTextListView mListView;

	private GalleryGridAdapter gridAdapter = null;
	
	private GalleryListAdapter listAdapter = null;

	private ImageFetcher mImageFetcher;
	
	private ImageFetcher listImageFetcher;
	
	private SettingPreferences settingPreferences;
	
	private String uid;

	/**
	 * Task type codes passed to TaskCallBack; OnTaskComplete compares against them to decide which
	 * parse method and UI update run.
	 */
	private static final int GetUserPostTask = 0;
	
	private static final int AddFlagTask = 1;

	private static final int DelPostTask = 2;
	
	private final int AddLikeTask=3;

	/**
	 * Last page number the server reported, set in parseUserPostResult; next-page requests ask for
	 * curPage + 1.
	 */
	private int curPage;

	/**
	 * Sent as perPage, and also the threshold for deciding that the last page was reached.
	 */
	private int PAGE_SIZE = 20;

	private boolean isLoadFinished;

	private PostPopupWindow window;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uid=getIntent().getStringExtra("uid");
		settingPreferences=new SettingPreferences(getApplicationContext());
		setContentView(R.layout.activity_posts_list_layout);
		// Views and adapters must exist before initData starts a request, because the response
		// callback writes into both adapters and into mListView.
		initViews();
		initData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateLayout();
		listAdapter.notifyDataSetChanged();
		// Undoes the setExitTasksEarly(true) from onPause, so images load again once the screen is
		// back in front.
		mImageFetcher.setExitTasksEarly(false);
		listImageFetcher.setExitTasksEarly(false);
		gridAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Unpauses any paused work so that pending tasks can see the exit-early flag and stop,
		// then writes the cache to disk.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
		listImageFetcher.setPauseWork(false);
		listImageFetcher.setExitTasksEarly(true);
		listImageFetcher.flushCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
		listImageFetcher.closeCache();
	}

	private void initViews() {
		initHeaderView();
		initListView();
		initGridView();
	}

	/**
	 * The list is the default visible view. Pulling down reloads page 1; pushing at the bottom
	 * asks for the next page. Neither path shows the loading dialog.
	 */
	private void initListView() {
		mListView = (ImageTextListView) findViewById(R.id.listview_post_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onPushToRefresh() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				// Example: after page 2 has loaded, curPage is 2, so this asks for page 3.
				int page = curPage + 1;
				params.put("page", "" + page);
				params.put("perPage", PAGE_SIZE+"");
				doUserPostHttp(params);
			}

			@Override
			public void onPullToRefresh() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("page", "1");
				params.put("perPage", PAGE_SIZE+"");
				doUserPostHttp(params);
			}
		});
		mListView.setVisibility(View.VISIBLE);
		listAdapter = new GalleryListAdapter(this, this, mListView, "2131034264");
		mListView.setAdapter(listAdapter);
		
		// Each view gets its own cache keyed by its view id, and each cache may use a quarter of
		// memory.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(PostsListActivity.this, (mListView.getId() + ""));
		cacheParams.setMemCacheSizePercent(0.25f);

		int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.listview_image_size);
		listImageFetcher = new ImageFetcher(this, mImageThumbSize);
		listImageFetcher.setLoadingImage(R.drawable.empty_photo);
		listImageFetcher.addImageCache(cacheParams);
		listAdapter.setImageFetcher(listImageFetcher);

		}

	/**
	 * The grid starts hidden. Its footer click pages forward through loadMoreData, and tapping a
	 * post opens GalleryDetailActivity with that post's id.
	 */
	private void initGridView() {
		mGridView = (GridView) findViewById(R.id.gridview_post_list_grid);
		mGridView.setVisibility(View.GONE);
		gridAdapter = new GalleryGridAdapter(this, this, mGridView, mGridView.getId() + "");
		mGridView.setAdapter(gridAdapter);
		gridAdapter.setOnFooterViewClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMoreData();
			}
		});

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent(PostsListActivity.this, GalleryDetailActivity.class);
				// The grid's own holder; its trailing footer slot holds none and opens nothing.
				PostHolder holder = gridAdapter.getHolderList().get(position);
				if (holder == null) {
					return;
				}
				// The post id is passed as a string extra.
				it.putExtra("postId", holder.getData().id + "");
				startActivity(it);
			}
		});
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(PostsListActivity.this, mGridView.getId() + "");
		cacheParams.setMemCacheSizePercent(0.25f);
		int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.gridview_thumb_size);
		mImageFetcher = new ImageFetcher(this, mImageThumbSize);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.addImageCache(cacheParams);
		gridAdapter.setImageFetcher(mImageFetcher);
	}

	private void initData() {
		
		// The loading dialog is dismissed by TaskCallBack on complete, cancel or failure.
		CommonTools.showLoading(this, getResources().getString(R.string.profile_loading));
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("page", "1");
		params.put("perPage", PAGE_SIZE+"");
		doUserPostHttp(params);
	}

	public void loadMoreData() {
		// The footer is put into its loading state before the request; parseUserPostResult later
		// re-enables or disables it.
		gridAdapter.setFooterViewStatus(FooterView.LOADING);
		CommonTools.showLoading(this, getResources().getString(R.string.profile_loading));
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		int page = curPage + 1;
		params.put("page", page + "");
		params.put("perPage", PAGE_SIZE+"");
		doUserPostHttp(params);
	}

	/**
	 * Each call gets a fresh helper and handler. The callback carries no postId, because the
	 * response alone decides what to show.
	 */
	private void doUserPostHttp(HashMap<String, String> params) {

		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(getApplicationContext());
		httpTaskHelper.setApiType(Configurations.ApiType.GetUserPostApi);
		httpTaskHelper.setRequestMap(params);
		AsyncTaskHanlder hanlder = new AsyncTaskHanlder(new TaskCallBack(GetUserPostTask), httpTaskHelper);
		hanlder.executeTask("");
	}
	
	/**
	 * When nobody is logged in, shows an alert and sends nothing. Otherwise it posts the user's
	 * email and password with the post id.
	 */
	public void doDelPostHttp(String postId){
		LoginBo loginBo=BruneiWeatherApplication.getLoginBo();
		if(loginBo==null){
			CommonTools.showNotLoginAlert(this);
		}else{
			CommonTools.showLoading(this, getResources().getString(R.string.profile_loading));
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("email", loginBo.email);
			params.put("pwd", loginBo.password);
			params.put("postId", postId);
			
			HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(getApplicationContext());
			httpTaskHelper.setApiType(Configurations.ApiType.DelPostApi);
			httpTaskHelper.setRequestMap(params);
			// The id is parsed to Long so the callback can find the holder to remove. A
			// non-numeric id throws here, after the loading dialog is shown.
			AsyncTaskHanlder hanlder = new AsyncTaskHanlder(new TaskCallBack(DelPostTask,Long.parseLong(postId)), httpTaskHelper);
			hanlder.executeTask("");
		}
	}
	
	/**
	 * Unlike delete, this does nothing at all when no user is logged in.
	 */
	public void doAddFlagHttp(String postId){
		LoginBo loginBo=BruneiWeatherApplication.getLoginBo();
		if(loginBo!=null){
			CommonTools.showLoading(this, getResources().getString(R.string.profile_loading));
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("email", loginBo.email);
			params.put("pwd", loginBo.password);
			params.put("postId", postId);
			
			HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(getApplicationContext());
			httpTaskHelper.setApiType(Configurations.ApiType.AddFlagApi);
			httpTaskHelper.setRequestMap(params);
			AsyncTaskHanlder hanlder = new AsyncTaskHanlder(new TaskCallBack(AddFlagTask), httpTaskHelper);
			hanlder.executeTask("");
		}
	}
	
	public void doAddLikeHttp(String postId){
		LoginBo loginBo=BruneiWeatherApplication.getLoginBo();
		if(loginBo!=null){
			CommonTools.showLoading(this, getResources().getString(R.string.post_add_like_ing));
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("email", loginBo.email);
			params.put("pwd", loginBo.password);
			params.put("postId", postId);
			
			HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(getApplicationContext());
			httpTaskHelper.setApiType(Configurations.ApiType.AddLikeApi);
			httpTaskHelper.setRequestMap(params);
			// The parsed id lets the callback find the holder whose like count it raises.
			AsyncTaskHanlder hanlder = new AsyncTaskHanlder(new TaskCallBack(AddLikeTask,Long.parseLong(postId)), httpTaskHelper);
			hanlder.executeTask("");
		}
	}
	
	/**
	 * Returns true only for a parsed, successful reply. A parsed failure copies the server's error
	 * into the callback for the toast; an unparseable reply keeps the default message.
	 */
	public boolean parseAddLikeResult(String jsonStr,TaskCallBack callback){
		boolean result=false;
		Gson gson = new Gson();
		BasicBo bo = CommonTools.fromJson(gson, jsonStr, BasicBo.class);
		if (bo != null) {
			if(bo.isSucceed()){
				result=true;
			}else if(bo!=null&&callback!=null){
				callback.setErrMsg(bo.getErr());
			}
		}
		return result;
	}
	
	public boolean parseDelPostResult(String jsonStr,TaskCallBack callback){
		boolean result=false;
		Gson gson = new Gson();
		BasicBo bo = CommonTools.fromJson(gson, jsonStr, BasicBo.class);
		if (bo != null) {
			if(bo.isSucceed()){
				result=true;
			}else if(bo!=null&&callback!=null){
				callback.setErrMsg(bo.getErr());
			}
		}
		return result;
	}
	
	/**
	 * Applies one page of posts to both views. Page 1 replaces the lists; later pages append. Each
	 * item gets one PostHolder that is added to both lists, so later edits to that holder show in
	 * both views. The grid list ends with a null footer slot only while a full page came back.
	 * Example with PAGE_SIZE 20: page 2 returns 20 items, so a null is appended and the footer is
	 * enabled; page 3 returns 7, so no null is added and the footer is disabled.
	 */
	public boolean parseUserPostResult(String jsonStr,TaskCallBack callback){
		boolean result = true;
		Gson gson = new Gson();
		PostBo bo = CommonTools.fromJson(gson, jsonStr, PostBo.class);
		if (bo != null) {
			if (bo.isSucceed()&&bo.data!=null&&bo.data.items!=null) {
				List<PostHolder> holderList=listAdapter.getHolderList();
				List<PostHolder> gridHolderList=gridAdapter.getHolderList();
				// Uses the page number from the response, not the one requested.
				if(bo.data.page==1){
					holderList.clear();
					gridHolderList.clear();
				}else{
					// drop the footer placeholder before appending the next page
					if(gridAdapter.isFooterViewEnable()){
						gridHolderList.remove(gridHolderList.get(gridHolderList.size()-1));
					}
				}
				// Reached only on success, so a failed request leaves curPage unchanged and the
				// next request asks for the same page again.
				curPage=bo.data.page;
				for(PostBo.Data.Item item:bo.data.items){
					// Null items are skipped, but the size check below counts them, so it compares
					// the raw item count.
					if(item!=null){
						PostHolder holder=new PostHolder();
						holder.setData(item);
						holderList.add(holder);
						gridHolderList.add(holder);
					}
				}
				if(bo.data.items.size()<PAGE_SIZE){
					isLoadFinished=true;
					gridAdapter.setFootreViewEnable(false);
					gridAdapter.notifyDataSetChanged();
					return result;
				}else{
					gridHolderList.add(null);
					gridAdapter.setFootreViewEnable(true);
					gridAdapter.notifyDataSetChanged();
					return result;
				}
			}else if(bo!=null&&callback!=null){
				callback.setErrMsg(bo.getErr());
			}
			// Both the server-failure path and the incomplete-data path end here and return false.
			result = false;
		} else {
			result = false;
		}
		return result;
	}

	public boolean parseAddFlagResult(String jsonStr,TaskCallBack callback){
		boolean result=false;
		Gson gson = new Gson();
		BasicBo bo = CommonTools.fromJson(gson, jsonStr, BasicBo.class);
		if (bo != null) {
			if(bo.isSucceed()){
				result=true;
			}else if(bo!=null&&callback!=null){
				callback.setErrMsg(bo.getErr());
			}
		}
		return result;
	}
	
	/**
	 * The first button closes the screen. The second text flips the shared isGridView flag and
	 * relabels itself to name the other view.
	 */
	private void initHeaderView() {
		headerView = (CommonHeaderView) findViewById(R.id.headerview_post_list);
		headerView.getTitleText().setText(getResources().getString(R.string.gallery_title));
		headerView.getFirstText().setVisibility(View.GONE);
		headerView.getFirstButtonImage().setImageResource(R.drawable.ic_back);
		headerView.getFirstButtonImage().setVisibility(View.VISIBLE);
		headerView.getSecondText().setText(getResources().getString(R.string.gallery_gridview));
		headerView.getFirstButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		headerView.getSecondText().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isGridView = !isGridView;
				updateLayout();
			}
		});
	}

	/**
	 * The null checks look views up again if needed. Only the grid branch re-sets its adapter.
	 */
	private void updateLayout() {
		if (isGridView) {
			if(mGridView==null){
				mGridView = (GridView) findViewById(R.id.gridview_post_list_grid);
			}
			mGridView.setVisibility(View.VISIBLE);
			mGridView.setAdapter(gridAdapter);
			mListView.setVisibility(View.GONE);
			headerView.getSecondText().setText(getResources().getString(R.string.gallery_listview));
		} else {
			if(mListView==null){
				mListView = (ImageTextListView) findViewById(R.id.listview_post_list);
			}
			mListView.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
			headerView.getSecondText().setText(getResources().getString(R.string.gallery_gridview));
		}
	}
	
	/**
	 * * classDesc: taskType: 0 获取相册，1拉黑某条照片 ，2 删除某张照片，3 点赞某张照片
	 * <P/>
	 */
	private class TaskCallBack implements AsyncTaskCallback {
		private int taskType;

		/**
		 * Set only for delete and like tasks; it stays null for the others.
		 */
		private Long postId;
		
		public TaskCallBack(int taskType) {
			this.taskType = taskType;
		}
		
		public TaskCallBack(int taskType,Long postId) {
			this.taskType = taskType;
			this.postId=postId;
		}

		/**
		 * Stays as this default unless a parse method stores the server's error.
		 */
		private String errMsg = "network error";

		public String getErrMsg() {
			return errMsg;
		}

		public void setErrMsg(String errMsg) {
			this.errMsg = errMsg;
		}

		@Override
		public void OnTaskComplete(Object result) {
			// The dialog is dismissed before any branch runs, so every outcome clears it.
			CommonTools.dismissLoading();
			String jsonStr = (String) result;
			// A null result, meaning no response body, falls through to OnTaskFailed with the
			// default message.
			if (jsonStr != null) {
				if(taskType==GetUserPostTask){
					if(parseUserPostResult(jsonStr,this)){
						isLoadFinished = true;
						mListView.onRefreshComplete();
						// Stores the refresh time under the list view's id; OnTaskBegin shows it
						// when the next request starts.
						settingPreferences.setRefreshValueById(mListView.getId());
						listAdapter.notifyDataSetChanged();
						gridAdapter.notifyDataSetChanged();
						return;
					}
				}else if(taskType==DelPostTask){
					if(parseDelPostResult(jsonStr,this)){
						// The holder found in the list is the same object held by the grid, so
						// removing it from both keeps the views in step.
						for(PostHolder holder:listAdapter.getHolderList()){
							if(holder.getData().id==postId){
								gridAdapter.getHolderList().remove(holder);
								listAdapter.getHolderList().remove(holder);
								break;
							}
						}
						listAdapter.notifyDataSetChanged();
						gridAdapter.notifyDataSetChanged();
						Toast.makeText(PostsListActivity.this, getResources().getString(R.string.post_del_success), 50).show();
						return;
					}
				}else if(taskType==AddFlagTask){
					if(parseAddFlagResult(jsonStr,this)){
						Toast.makeText(PostsListActivity.this, getResources().getString(R.string.post_add_flag_success), 50).show();
						return;
					}
				}else if(taskType==AddLikeTask){
					if(parseAddLikeResult(jsonStr,this)){
						Toast.makeText(PostsListActivity.this, getResources().getString(R.string.post_add_like_success), 50).show();
						for(PostHolder holder:listAdapter.getHolderList()){
							// Adds one like locally instead of reloading. The grid shares this
							// holder, but only the list is notified here.
							if(holder.getData().id==postId){
								int likes=holder.getData().likes+1;
								holder.getData().likes=likes;
								break;
							}
						}
						listAdapter.notifyDataSetChanged();
						return;
					}
				}
			}
			// Reached by a null body, by any parse failure, or by a task type with no branch.
			OnTaskFailed();
		}

		@Override
		public void OnTaskBegin() {
			// Shows the time of the last successful load in the pull header.
			mListView.setHeaderRefreshTime(settingPreferences.getRefreshValueById(mListView.getId()));
		}

		/**
		 * A cancelled task clears the dialog and the refresh indicator without showing a toast.
		 */
		@Override
		public void OnTaskCancel() {
			CommonTools.dismissLoading();
			mListView.onRefreshComplete();
		}

		@Override
		public void OnTaskFailed() {
			CommonTools.dismissLoading();
			mListView.onRefreshComplete();
			Toast.makeText(PostsListActivity.this, errMsg, 50).show();
		}
	}
}
