/*
 * Shows a paged list of posts from followed users, loaded over HTTP, with pull-to-refresh
 * reloading page 1 and push-to-refresh fetching the page after curPage. Each response is parsed
 * with Gson into a PostBo whose items become PostHolder rows in the adapter's holder list. List
 * images come from an ImageFetcher built in onCreate; its cache follows the fragment lifecycle
 * through onResume, onPause and onDestroy. Like requests share the same async path, and a
 * TaskCallBack carrying a task type sends each result to the matching parser. On success the liked
 * post's like count is raised locally.
 */
package bn.com.bruneiweather.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.GalleryListAdapter;
import bn.com.bruneiweather.android.common.ImageTextListView;
import bn.com.bruneiweather.android.common.PostHolder;
import bn.com.bruneiweather.android.common.PullToRefreshListView;
import bn.com.bruneiweather.android.model.bo.BasicBo;
import bn.com.bruneiweather.android.model.bo.LoginBo;
import bn.com.bruneiweather.android.model.bo.PostBo;
import bn.com.bruneiweather.android.ui.map.MainMapActivity;
import bn.com.bruneiweather.android.ui.post.PostWeatherActivity;
import bn.com.bruneiweather.android.util.CommonTools;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskCallback;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskHanlder;
import bn.com.bruneiweather.android.util.http.Configurations;
import bn.com.bruneiweather.android.util.http.HttpTaskHelperImpl;
import bn.com.bruneiweather.android.util.preferences.SettingPreferences;

import com.example.android.bitmapfun.util.ImageCache;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.google.gson.Gson;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FollowingFragment extends Fragment {
	
	private View view;
	private ImageTextListView mListView = null;
	private GalleryListAdapter listAdapter = null;
	private SettingPreferences settingPreferences;
	/**
	 * Task type codes stored in each TaskCallBack and compared in OnTaskComplete to choose between
	 * parseResult and parseAddLikeResult.
	 */
	private final int GetPostTask = 1;
	private final int AddLikeTask = 2;
	private ImageFetcher mImageFetcher;
	private final String cacheName = "ListingFragment";
	/**
	 * Page number last reported by the server in parseResult; push-to-refresh requests curPage +
	 * 1.
	 */
	private int curPage;
	/**
	 * Sent as "perpage" on every list request and compared with the returned item count to decide
	 * whether more pages may exist.
	 */
	private final static int PAGE_SIZE = 15;
    private static final int MapOn = 0;
    private static final int ListingAllOn = 1;
    private static final int ListingFollowingOn = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The cache is keyed by cacheName, and thumbnails are decoded at the list image dimension,
		// so rows reuse cached bitmaps.
		ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams(getActivity(), cacheName);

        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
        int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.listview_image_size);

        mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
        mImageFetcher.setLoadingImage(R.drawable.empty_photo);
        mImageFetcher.addImageCache(cacheParams);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		settingPreferences = new SettingPreferences(getActivity().getApplicationContext());
		// A view can have only one parent, so a view kept from an earlier onCreateView is detached
		// first; otherwise returning it for re-adding would fail.
		if(view != null){    
	         ViewGroup parent = (ViewGroup) view.getParent();    
	         if(parent != null) {
	        	 parent.removeView(view);
	         }
	    }
	   
	    // If inflation throws, the earlier view is returned unchanged, which is null when there
	    // was never a successful inflate.
	    try{
	    	view = inflater.inflate(R.layout.fragment_following_layout, container, false);    
	    }catch(InflateException e){
	         /* inflation failed, keep the previously inflated view */  
	    }
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are found through getActivity().findViewById, so this runs after the layout is
		// attached. initListView must come before initData because initData uses mListView.
		initButtons();
		initListView();
		initData();
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // Lets the fetcher run again after onPause told it to exit early, and redraws rows whose
        // data may have changed, such as like counts.
        mImageFetcher.setExitTasksEarly(false);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears any pause so waiting loaders are released, makes pending loads stop early, and
        // writes the cache out before the fragment leaves the screen.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the cache opened by addImageCache in onCreate.
        mImageFetcher.closeCache();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
	
    private void initButtons()
    {
    	// The listing bar switches to the activity's ListingFragment, creating it once and storing
    	// it in the activity so later switches reuse the same instance.
    	LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.linearlayout_following_listing);
    	layout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (FollowingFragment.this.getActivity() != null && 
						FollowingFragment.this.getActivity() instanceof MainMapActivity)
				{
					MainMapActivity mma = (MainMapActivity) FollowingFragment.this.getActivity();
					ListingFragment lf = mma.getListingFragment();
					if(lf == null)
					{
						lf = new ListingFragment();
						mma.setListingFragment(lf);
					}
					switchFragment(lf);
				}
			}});
    	
    	ImageView menu = (ImageView) getActivity().findViewById(R.id.imageView_following_menu);
    	
    	ImageView post = (ImageView) getActivity().findViewById(R.id.imageView_following_post);
    	
    	menu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Assumes the host activity is a SlidingFragmentActivity; the menu icon opens or
				// closes the sliding menu.
				SlidingFragmentActivity sfa = (SlidingFragmentActivity) getActivity();
				sfa.toggle();
			}
		});
    	
    	post.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Posting requires a logged-in user; otherwise a login alert is shown and no
				// activity starts.
				if(BruneiWeatherApplication.getLoginBo() == null)
				{
					CommonTools.showNotLoginAlert(getActivity());
					return;
				}
				Intent it = new Intent(getActivity().getApplicationContext(),PostWeatherActivity.class);
				startActivity(it);
				
			}});
    }
    
    private void initListView()
    {
    	mListView = (ImageTextListView) getActivity().findViewById(R.id.listview_map_listing_following);
    	mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onPushToRefresh() {
				//load more data
				HashMap<String, String> params = new HashMap<String,String>();
				LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
				if(loginBo!=null)
				{
					params.put("email",loginBo.email);
					params.put("pwd", loginBo.password);
				}
				
				int nextPage = curPage+1;
				params.put("following", "1");
				params.put("page", ""+nextPage);
				params.put("perpage", ""+PAGE_SIZE);
				doUserPostHttp(params);
			}
			
			@Override
			public void onPullToRefresh() {
				//load the newest data
				HashMap<String, String> params = new HashMap<String,String>();
				LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
				if(loginBo!=null)
				{
					params.put("email",loginBo.email);
					params.put("pwd", loginBo.password);
				}
				
				params.put("following", "1");
				params.put("page", "1");
				params.put("perpage", ""+PAGE_SIZE);		
				doUserPostHttp(params);
			}
		});
    	// The adapter starts with no holder list; parseResult creates one on the first successful
    	// load.
    	listAdapter = new GalleryListAdapter(getActivity(), null, mListView, "2131034436");
    	listAdapter.setImageFetcher(mImageFetcher);
    	mListView.setAdapter(listAdapter);
    }
	
    private void initData()
    {
    	mListView.autoHeaderRefresh();
    }
    
    /**
     * Every list load goes through here and is tagged GetPostTask, so OnTaskComplete routes it to
     * parseResult.
     */
    private void doUserPostHttp(HashMap<String,String> params)
    {
    	HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(getActivity().getApplicationContext());
    	httpTaskHelper.setApiType(Configurations.ApiType.GetGalleryPostApi);
    	httpTaskHelper.setRequestMap(params);
    	new AsyncTaskHanlder(new TaskCallBack(GetPostTask),httpTaskHelper).executeTask("");
    }
    
    /**
     * Does nothing when not logged in. postId must be numeric text, since Long.parseLong turns it
     * into the id later used to find the liked row. The loading dialog shown here is dismissed by
     * the callback.
     */
    public void doAddLikeHttp(String postId){
    	LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
		if(loginBo != null)
		{
			CommonTools.showLoading(getActivity(), getResources().getString(R.string.post_add_comment_ing));
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("email", loginBo.email);
			params.put("pwd", loginBo.password);
			params.put("postId", postId);
			HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(getActivity().getApplicationContext());
			httpTaskHelper.setApiType(Configurations.ApiType.AddLikeApi);
			httpTaskHelper.setRequestMap(params);
			new AsyncTaskHanlder(new TaskCallBack(AddLikeTask,Long.parseLong(postId)),httpTaskHelper).executeTask("");
		}
    }
    
    /**
     * Returns true only for a parsed, successful reply. On a parsed failure the server error
     * replaces errMsg; if parsing yields null, the default "network error" message stays.
     */
    public boolean parseAddLikeResult(String jsonStr,TaskCallBack callBack)
    {
    	boolean isSuccess = false;
    	Gson gson = new Gson();
    	BasicBo likeBo = CommonTools.fromJson(gson, jsonStr, BasicBo.class);
    	if(likeBo!=null)
    	{
    		if(likeBo.isSucceed())
    		{
    			isSuccess = true;
    		}else if(likeBo!=null&&callBack!=null)
    		{
    			callBack.setErrMsg(likeBo.getErr());
    		}
    	}
    	return isSuccess;
    }
    
    /**
     * Returns false when parsing yields null, the reply reports failure, or data or items is
     * missing. Example: page 1 with 15 items clears and refills the list and keeps AnimationModel;
     * a later page with 7 items is appended and, being under 15, switches to PullOnlyModel.
     */
    public boolean parseResult(String jsonStr,TaskCallBack callBack)
    {
    	boolean isSuccess = true;
    	Gson gson = new Gson();
    	PostBo postBo = CommonTools.fromJson(gson, jsonStr, PostBo.class);
    	if(postBo!=null)
    	{
    		if(postBo.isSucceed())
    		{
    			if(postBo.data!= null && postBo.data.items!=null)
    			{
    				curPage = postBo.data.page;
        			List<PostHolder> holderList = listAdapter.getHolderList();
        			if(holderList == null)
        			{
        				holderList = new ArrayList<PostHolder>();
        				listAdapter.setHolderList(holderList);
        			}
        			if(curPage ==1)
        			{
        				holderList.clear();
        			}
        			for(PostBo.Data.Item item:postBo.data.items)
        			{
        				// Null items are skipped, yet the page-size check below counts
        				// items.size(), nulls included.
        				if(item!=null)
        				{
        					PostHolder holder = new PostHolder();
        					holder.setData(item);
        					holderList.add(holder);
        				}
		        	}
		        	if(postBo.data.items.size()<PAGE_SIZE)
		        	{
		        		mListView.setModel(PullToRefreshListView.Model.PullOnlyModel);
		        	}else
		        	{
		        		mListView.setModel(PullToRefreshListView.Model.AnimationModel);
		        	}
    			}else
    			{
    				if(callBack!=null)
    				{
    					callBack.setErrMsg(postBo.getErr());
    				}
    				isSuccess = false;
    			}
    		}else if(postBo!=null&&callBack!=null)
    		{
    			callBack.setErrMsg(postBo.getErr());
    			isSuccess = false;
    		}else
    		{
    			isSuccess = false;
    		}
    	}else
    	{
    		isSuccess = false;
    	}
    	return isSuccess;
    }
    
    /**
     * Switch between different fragments
     */
    private void switchFragment(Fragment fragment) {
		// Does nothing when the fragment is detached or the host is not a MainMapActivity.
		if (getActivity() == null)
			return;
		
		if (getActivity() instanceof MainMapActivity) {
			MainMapActivity mma = (MainMapActivity) getActivity();
			mma.switchContent(fragment);
		}
	}
    
	/**
	 * One instance per request; taskType picks the parser, and postId is set only for like
	 * requests. errMsg keeps its default unless a parser replaces it with a server error.
	 */
	private class TaskCallBack implements AsyncTaskCallback{
		
		public TaskCallBack(int taskType)
		{
			this.taskType = taskType;
		}
		public TaskCallBack(int taskType,Long postId)
		{
			this.taskType = taskType;
			this.postId = postId;
		}
		private int taskType;
		private Long postId;
		private String errMsg = "network error";
		
		public String getErrMsg() {
			return errMsg;
		}

		public void setErrMsg(String errMsg) {
			this.errMsg = errMsg;
		}

		@Override
		public void OnTaskComplete(Object result) {
			// Dismissed on every completion, including list loads that never showed the loading
			// dialog.
			CommonTools.dismissLoading();
			String jsonStr = (String) result;
			if (jsonStr != null) {
				if(taskType == GetPostTask)
				{
					if(parseResult(jsonStr,this))
					{
						// Stores the refresh time under the list view's id, which OnTaskBegin
						// shows in the header on the next load, then stops the refresh animation.
						settingPreferences.setRefreshValueById(mListView.getId());
			   			mListView.onRefreshComplete();
			   		 	listAdapter.notifyDataSetChanged();
			   		 	return;
					}
				}else if(taskType == AddLikeTask)
				{
					if(parseAddLikeResult(jsonStr,this))
					{
						Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.post_add_like_success), 50).show();
						// Raises the like count on the first holder whose id matches, instead of
						// reloading the list.
						List<PostHolder> postList = listAdapter.getHolderList();
						for(PostHolder holder:postList)
						{
							if(holder.getData().id ==postId)
							{
								holder.getData().likes++;
								break;
							}
						}
						listAdapter.notifyDataSetChanged();
						return;
					}
				}
			}
			// A null result, an unknown task type or any parse failure all end here.
			OnTaskFailed();
		}
		

		@Override
		public void OnTaskBegin() {
			String lastRefreshTime = settingPreferences.getRefreshValueById(mListView.getId());
			mListView.setHeaderRefreshTime(lastRefreshTime);
		}

		@Override
		public void OnTaskCancel() {
			CommonTools.dismissLoading();
		}

		@Override
		public void OnTaskFailed() {
			CommonTools.dismissLoading();
			// Stops the refresh animation so the list can refresh again, then shows errMsg.
			mListView.onRefreshComplete();
			Toast.makeText(getActivity().getApplicationContext(), errMsg, 50).show();
		}
		
	}
    
}
