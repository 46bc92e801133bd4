/*
 * Shows a paged gallery of weather posts, filtered by at most one weather type and viewed either
 * as a grid or as a pull-to-refresh list. Every page request goes through doGalleryPostHttp and
 * runs asynchronously. The reply comes back to a TaskCallBack, whose task type decides which parse
 * method reads the JSON and how the two adapters' holder lists change. Both lists are filled with
 * the same PostHolder objects, so a change to one holder shows in both views. The filter lives in
 * choose and is re-sent with every page request, and each view loads its images through its own
 * ImageFetcher.
 */
package bn.com.bruneiweather.android.ui.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.common.GalleryGridAdapter;
import bn.com.bruneiweather.android.common.GalleryListAdapter;
import bn.com.bruneiweather.android.common.ImageTextListView;
import bn.com.bruneiweather.android.common.PostHolder;
import bn.com.bruneiweather.android.common.PullToRefreshListView;
import bn.com.bruneiweather.android.model.bo.BasicBo;
import bn.com.bruneiweather.android.model.bo.LoginBo;
import bn.com.bruneiweather.android.model.bo.PostBo;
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

public class GalleryActivity extends Activity implements LocationListener {
	
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 50;
    private static final long MIN_TIME_BW_UPDATES = 10000;
    
    private ImageView ivSunny = null;
    private ImageView ivNight = null;
    private ImageView ivCloudy = null;
    private ImageView ivRain = null;
    private ImageView ivWindy = null;
    private ImageView ivHaze = null;
    private ImageView ivFlood = null;
    /**
     * Weather filter code sent as "weather"; null means no filter. The tap handlers set it to a
     * value from 0 to 7, one per icon, and a second tap on the active icon sets it back to null.
     */
    private Integer choose = null;
    private ImageView ivThunderStorm = null;
    
    private ImageTextListView mListView;
	private CommonHeaderView headerView = null;
	private GridView mGridView;
	private GalleryGridAdapter gridAdapter = null;
	private GalleryListAdapter listAdapter = null;
	/**
	 * Set to true by parseResult when a page comes back shorter than PAGE_SIZE.
	 */
	private boolean isLoadFinished;
	/**
	 * Page number reported by the last successful gallery reply, not the number that was
	 * requested. Push-to-refresh and loadMoreData ask for curPage + 1, so after page 2 has loaded
	 * the next request sends "3".
	 */
	private int curPage;
	private int PAGE_SIZE = 20;
	
	/**
	 * Last tapped grid position; updateLayout scrolls back to it when the grid is shown again.
	 */
	private int mSelectionPosition;
	private ImageFetcher mImageFetcher;
	private ImageFetcher listImageFetcher;
	private SettingPreferences settingPreferences = null;
	
	/**
	 * Static, so it is shared by every instance in the process and a newly opened gallery starts
	 * in the mode chosen last. onResume applies it through updateLayout.
	 */
	public static Boolean isGridView = true;
	
	private LocationManager locationManager;

	private Location location;
	
	private String bestProvider;
	
	private String category;
	
	GridView gridView = null;
	
    /**
     * Task type codes stored in each TaskCallBack; OnTaskComplete uses them to pick the parser and
     * the follow-up.
     */
    private final int GetPostTask = 0;
	private final int AddLikeTask = 1;
	private final int AddFlagTask = 2;
	private final int DelPostTask = 3;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Preferences must exist before initData, because the callback's OnTaskBegin reads the
        // saved refresh time from them.
        settingPreferences = new SettingPreferences(getApplicationContext());
    	setContentView(R.layout.activity_gallery_layout);
    	// Views and adapters are built before the first request, since the callback writes into
    	// both adapters and mListView.
    	initViews();
    	initData();
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		// updateLayout switches to the list here if isGridView is false; initViews always starts
		// in grid mode.
		updateLayout();
		// Undoes the early exit set in onPause so both fetchers load images again, and the notify
		// calls redraw rows whose loads were abandoned.
		listImageFetcher.setExitTasksEarly(false);
        listAdapter.notifyDataSetChanged();
        mImageFetcher.setExitTasksEarly(false);
        gridAdapter.notifyDataSetChanged();
	}
    
    @Override
    public void onPause() {
        super.onPause();
        // Clears any pause so waiting loads are not left blocked, makes pending loads stop early,
        // and writes each cache out.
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
        // Closes the caches that were opened by addImageCache in initListView and initGridView.
        mImageFetcher.closeCache();
        listImageFetcher.closeCache();
    }
    
    /**
     * Picks the best provider for an empty Criteria, disabled providers included because
     * enabledOnly is false, and reads its last known fix. Any exception, such as a
     * SecurityException without location permission, is only printed and leaves location
     * unchanged.
     */
    private void initProvider(){
		try {
			locationManager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	        Criteria criteria = new Criteria();  
	        bestProvider = locationManager.getBestProvider(criteria, false);
			location =  locationManager.getLastKnownLocation(bestProvider);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    private void initViews(){
    	initHeaderView();
    	initSelect();
    	initListView();
    	initGridView();
    	// The grid is shown first; onResume then applies the saved isGridView mode.
    	mListView.setVisibility(View.GONE);
    	mGridView.setVisibility(View.VISIBLE);
    }
    
    private void initListView(){
    	mListView = (ImageTextListView)findViewById(R.id.listview_gallery_list);
    	
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}});
		
		// Pushing asks for the page after curPage and adds to the lists. Pulling asks for page 1,
		// which parseResult treats as a full replacement. Both send the current filter and
		// PAGE_SIZE.
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onPushToRefresh() {
				HashMap<String,String> params = new HashMap<String,String>();
				if(choose != null){
		    		params.put("weather", choose + "");
		    	}
		    	params.put("filter", "1");
		    	int nextPage = curPage + 1;
		    	params.put("page", nextPage + "");
		    	params.put("perPage", PAGE_SIZE+"");
		        doGalleryPostHttp(params);
			}

			@Override
			public void onPullToRefresh() {
				HashMap<String,String> params = new HashMap<String,String>();
				if(choose != null){
		    		params.put("weather", choose + "");
		    	}
		    	params.put("filter", "1");
		    	params.put("page", "1");
		    	params.put("perPage", PAGE_SIZE+"");
		        doGalleryPostHttp(params);
			}
			
		});
    	listAdapter = new GalleryListAdapter(this, this, mListView, "2131034228");
    	mListView.setAdapter(listAdapter);
    	
    	// Each cache is keyed by its view's id as a string, so the list and grid caches stay
    	// apart. Each cache may use a quarter of app memory.
    	ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, mListView.getId() + "");
        cacheParams.setMemCacheSizePercent(0.25f); 
        // The list thumbnail size comes from a dimension resource, while the grid uses a fixed 90.
        int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.listview_image_size);
        listImageFetcher = new ImageFetcher(this,mImageThumbSize);
        listImageFetcher.setLoadingImage(R.drawable.empty_photo);
        listImageFetcher.addImageCache(cacheParams);
        listAdapter.setImageFetcher(listImageFetcher);
    }
    
    private void initGridView() {
    	mGridView = (GridView)findViewById(R.id.gridview_gallery_grid);
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, mGridView.getId() + "");
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
        int mImageThumbSize = 90;
        mImageFetcher = new ImageFetcher(this, mImageThumbSize);
        mImageFetcher.setLoadingImage(R.drawable.empty_photo);
        mImageFetcher.addImageCache(cacheParams);
        gridAdapter = new GalleryGridAdapter(this, this, mGridView,"" + mGridView.getId());
        gridAdapter.setImageFetcher(mImageFetcher);
        mGridView.setAdapter(gridAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position is stored before the holder lookup, so a tap on the footer slot is
                // also remembered for updateLayout.
                mSelectionPosition = position;
                Intent it = new Intent(GalleryActivity.this,GalleryDetailActivity.class);
                // The grid's own holder; its trailing footer slot holds none and opens nothing.
                PostHolder holder = gridAdapter.getHolderList().get(position);
                if (holder == null) {
                    return;
                }
                // The post id is passed as a string extra named "postId".
                it.putExtra("postId", holder.getData().id + "");
                startActivity(it);
            }
        });
    }
    
    /**
     * Loads page 1 with the current filter behind a loading dialog. It runs from onCreate and from
     * every filter tap after reset has cleared both lists.
     */
    private void initData(){
		CommonTools.showLoading(this, getResources().getString(R.string.profile_loading));
    	HashMap<String,String> params = new HashMap<String,String>();
    	if(choose != null){
    		params.put("weather", choose + "");
    	}
    	params.put("filter", "1");
    	params.put("perPage", PAGE_SIZE+"");
    	params.put("page", "1");
        doGalleryPostHttp(params);
	}
    
    /**
     * Same request as push-to-refresh (next page, current filter), but it shows the loading dialog
     * first.
     */
    public void loadMoreData(){
    	CommonTools.showLoading(this, getResources().getString(R.string.profile_loading));
    	HashMap<String,String> params = new HashMap<String,String>();
		if(choose != null){
    		params.put("weather", choose + "");
    	}
    	params.put("filter", "1");
    	int nextPage = curPage + 1;
    	params.put("page", nextPage + "");
    	params.put("perPage", PAGE_SIZE+"");
        doGalleryPostHttp(params);
    }
    
    /**
     * Without a login only the alert is shown and no request is sent. postId must be a decimal
     * number, because Long.parseLong throws NumberFormatException for anything else before the
     * task starts. The parsed id lets the callback find the holder to remove.
     */
    public void doDelPostHttp(String postId){
    	LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
    	if( loginBo == null){
    		CommonTools.showNotLoginAlert(this);
    	}else{
    		CommonTools.showLoading(this, getResources().getString(R.string.profile_loading));
    		HashMap<String,String> params = new HashMap<String,String>();
    		params.put("email", loginBo.email);
    		params.put("pwd", loginBo.password);
    		params.put("postId", postId);
    		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(getApplicationContext());
    		httpTaskHelper.setApiType(Configurations.ApiType.DelPostApi);
    		httpTaskHelper.setRequestMap(params);
    		new AsyncTaskHanlder(new TaskCallBack(DelPostTask,Long.parseLong(postId)),httpTaskHelper).executeTask("");
    	}
	}
   
    /**
     * The flag callback gets no post id, because a successful flag only shows a toast and changes
     * no holder.
     */
    public void doAddFlagHttp(String postId){
    	LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
    	if( loginBo == null){
    		CommonTools.showNotLoginAlert(this);
    	}else{
    		CommonTools.showLoading(this, getResources().getString(R.string.profile_loading));
    		HashMap<String,String> params = new HashMap<String,String>();
    		params.put("email", loginBo.email);
    		params.put("pwd", loginBo.password);
    		params.put("postId", postId);
    		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(getApplicationContext());
    		httpTaskHelper.setApiType(Configurations.ApiType.AddFlagApi);
    		httpTaskHelper.setRequestMap(params);
    		new AsyncTaskHanlder(new TaskCallBack(AddFlagTask),httpTaskHelper).executeTask("");
    	}
	}
    
	/**
	 * Shared by every gallery page load. It shows no dialog itself, so each caller decides whether
	 * a loading dialog appears.
	 */
	private void doGalleryPostHttp(HashMap<String,String> params){
		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(getApplicationContext());
    	httpTaskHelper.setApiType(Configurations.ApiType.GetGalleryPostApi);
    	httpTaskHelper.setRequestMap(params);
    	new AsyncTaskHanlder(new TaskCallBack(GetPostTask),httpTaskHelper).executeTask("");
	}
	
    /**
     * Like doDelPostHttp, but on success the callback raises the like count of the matching
     * holder.
     */
    public void doAddLikeHttp(String postId){
    	LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
    	if( loginBo == null){
    		CommonTools.showNotLoginAlert(this);
    	}else{
    		CommonTools.showLoading(this, getResources().getString(R.string.post_add_like_ing));
    		HashMap<String,String> params = new HashMap<String,String>();
    		params.put("email", loginBo.email);
    		params.put("pwd", loginBo.password);
    		params.put("postId", postId);
    		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(getApplicationContext());
    		httpTaskHelper.setApiType(Configurations.ApiType.AddLikeApi);
    		httpTaskHelper.setRequestMap(params);
    		new AsyncTaskHanlder(new TaskCallBack(AddLikeTask,Long.parseLong(postId)),httpTaskHelper).executeTask("");
    	}
	}
	
    /**
     * Returns true only when the reply parses and isSucceed holds. On a failed reply the server's
     * error replaces the callback's message, so OnTaskFailed shows it. If fromJson yields null,
     * the default "network error" message is kept.
     */
    public boolean parseDelPostResult(String jsonStr, TaskCallBack callBack){
    	Gson gson = new Gson();
		BasicBo returnBo = CommonTools.fromJson(gson, jsonStr, BasicBo.class);
		if(returnBo != null){
			if(returnBo.isSucceed()){
				return true;
			}else if(returnBo != null && callBack != null){
				callBack.setErrMsg(returnBo.getErr());
			}
		}
		return false;
    }
    
    /**
     * Same contract as parseDelPostResult, applied to the flag reply.
     */
    public boolean parseAddFlagResult(String jsonStr, TaskCallBack callBack){
    	Gson gson = new Gson();
		BasicBo returnBo = CommonTools.fromJson(gson, jsonStr, BasicBo.class);
		if(returnBo != null){
			if(returnBo.isSucceed()){
				return true;
			}else if(returnBo != null && callBack != null){
				callBack.setErrMsg(returnBo.getErr());
			}
		}
		return false;
    }
    
    /**
     * Same contract as parseDelPostResult, applied to the like reply.
     */
    public boolean parseAddLikeResult(String jsonStr, TaskCallBack callBack){
    	Gson gson = new Gson();
		BasicBo returnBo = CommonTools.fromJson(gson, jsonStr, BasicBo.class);
		if(returnBo != null){
			if(returnBo.isSucceed()){
				return true;
			}else if(returnBo != null && callBack != null){
				callBack.setErrMsg(returnBo.getErr());
			}
		}
		return false;
    }
    
    /**
     * Merges one page into both adapters' lists and returns true only when the reply succeeded and
     * has data and items. Only the grid adapter is notified here; OnTaskComplete notifies the list
     * adapter after a true result.
     */
    public boolean parseResult(String jsonStr, TaskCallBack callBack){
    	Gson gson = new Gson();
		PostBo returnBo = CommonTools.fromJson(gson, jsonStr, PostBo.class);
		if(returnBo != null){
			if(returnBo.isSucceed() && returnBo.data != null && returnBo.data.items != null){
				List<PostHolder> holderList = listAdapter.getHolderList();
				List<PostHolder> gridList = gridAdapter.getHolderList();
				// Page 1 replaces both lists, while a later page is appended. For example, a grid
				// holding 20 posts plus the footer (21 entries) loses the footer, gains 20 posts
				// to make 40, and then gets a new footer to make 41.
				if(returnBo.data.page == 1){
					holderList.clear();
					gridList.clear();
				}else{
					if(gridAdapter.isFooterViewEnable()){
						// Holders added below are never null, so the footer is the only null entry
						// and removing it by value takes exactly that slot.
						gridList.remove(gridList.get(gridList.size() - 1));
					}
				}
				curPage = returnBo.data.page;
				for(PostBo.Data.Item item : returnBo.data.items){
					// Null items are skipped, but items.size() below still counts them.
					if(item != null){
						PostHolder holder = new PostHolder();
						holder.setData(item);
						holderList.add(holder);
						gridList.add(holder);
					}
				}
				// A page shorter than PAGE_SIZE is taken as the last one. For example, 7 items
				// means loading is finished and there is no footer. A full 20 may mean more pages
				// exist, so a null footer slot is added and the grid list then holds 21 entries
				// against the list's 20. Every request sends PAGE_SIZE as "perPage".
				if(returnBo.data.items.size() < PAGE_SIZE){
					isLoadFinished = true;
					gridAdapter.setFootreViewEnable(false);
					gridAdapter.notifyDataSetChanged();
				}else{
					gridList.add(null);
					gridAdapter.setFootreViewEnable(true);
					gridAdapter.notifyDataSetChanged();
				}
				return true;
			}else if(returnBo != null && callBack != null){
				callBack.setErrMsg(returnBo.getErr());
			}
		}
    	return false;
    }
    
    /**
     * A new callback is made for each request. errMsg starts as "network error" and is replaced by
     * the server's message when a parse method sees a failed reply.
     */
    private class TaskCallBack implements AsyncTaskCallback{
    	private String errMsg = "network error";
   	 	private int taskType;
   	 	/**
   	 	 * Set only for like and delete tasks, which must find the affected holder.
   	 	 */
   	 	private Long postId;
    	public TaskCallBack(int type){
    		taskType = type;
    	}
    	public TaskCallBack(int type,Long postid){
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
		public void OnTaskComplete(Object result) {
    		// The dialog is dismissed before any handling. Each path then either returns after
    		// success or ends in OnTaskFailed.
    		CommonTools.dismissLoading();
			String jsonStr = (String)result;
			// A null result falls straight to OnTaskFailed, as do a failed parse and an unknown
			// task type.
			if(jsonStr != null){
				if(taskType == GetPostTask){
					if(parseResult(jsonStr,this)){
						listAdapter.notifyDataSetChanged();
				    	mListView.onRefreshComplete();
				    	// Saves the refresh time under the list's id, which OnTaskBegin shows in
				    	// the list header on the next request.
				    	settingPreferences.setRefreshValueById(mListView.getId());
				    	return;
					}
				}else if(taskType == AddLikeTask){
					if(parseAddLikeResult(jsonStr,this)){
						Toast.makeText(GalleryActivity.this, getResources().getString(R.string.post_add_like_success), 50).show();
						// Only the first holder with that id is raised, and only in local memory.
						// The grid holds the same objects, so its rows show the new count when
						// they are next drawn.
						for(PostHolder holder : listAdapter.getHolderList()){
							if(holder.getData().id == postId.longValue()){
								holder.getData().likes ++;
								break;
							}
						}
						listAdapter.notifyDataSetChanged();
						return;
					}
				}else if(taskType == DelPostTask){
					if(parseDelPostResult(jsonStr,this)){
						// The holder is found in the list and then removed from both lists as the
						// same object, which keeps the two lists in step.
						for(PostHolder holder : listAdapter.getHolderList()){
							if(holder.getData().id == postId.longValue()){
								gridAdapter.getHolderList().remove(holder);
								listAdapter.getHolderList().remove(holder);
								break;
							}
						}
						listAdapter.notifyDataSetChanged();
						gridAdapter.notifyDataSetChanged();
						Toast.makeText(GalleryActivity.this,getResources().getString(R.string.post_del_success),50).show();
						return;
					}
				}else if(taskType == AddFlagTask){
					if(parseAddFlagResult(jsonStr,this)){
						Toast.makeText(GalleryActivity.this, getResources().getString(R.string.post_add_flag_success), 50).show();
						return;
					}
				}
			}
			OnTaskFailed();
		}

		@Override
		public void OnTaskBegin() {
			// Shows when the list was last refreshed before each request runs.
			mListView.setHeaderRefreshTime(settingPreferences.getRefreshValueById(mListView.getId()));
		}

		@Override
		public void OnTaskCancel() {
			// A cancel ends the dialog and the refresh header without showing a toast.
			CommonTools.dismissLoading();
			mListView.onRefreshComplete();
		}

		@Override
		public void OnTaskFailed() {
			CommonTools.dismissLoading();
			mListView.onRefreshComplete();
			// Shows the server's error if a parse method set one, and otherwise "network error".
			Toast.makeText(GalleryActivity.this,errMsg, 50).show();
		}
    }
    
    /**
     * Wires the eight filter icons with one pattern each: sunny 0, night 1, cloudy 2, rain 3,
     * windy 4, haze 5, flood 6, thunderstorm 7. Tapping the active icon clears the filter, and
     * tapping any other icon selects its code. Either way the data reloads from page 1.
     */
    private void initSelect() {
    	ivSunny = (ImageView)findViewById(R.id.imageview_gallery_sunny);
    	ivNight = (ImageView)findViewById(R.id.imageview_gallery_night);
    	ivCloudy = (ImageView)findViewById(R.id.imageview_gallery_cloudy);
    	ivRain = (ImageView)findViewById(R.id.imageview_gallery_rain);
    	ivWindy = (ImageView)findViewById(R.id.imageview_gallery_windy);
    	ivHaze = (ImageView)findViewById(R.id.imageview_gallery_haze);
    	ivFlood = (ImageView)findViewById(R.id.imageview_gallery_flood);
    	ivThunderStorm = (ImageView)findViewById(R.id.imageview_gallery_thunderstorm);
    	ivSunny.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// reset turns every icon off and empties both lists first, so at most one icon is
				// highlighted. For example, with choose at 3, tapping rain sets it to null and
				// reloads unfiltered, while tapping sunny sets it to 0.
				reset();
				if(choose != null){
					if(choose == 0){
						choose = null;
					}else{
						choose = 0;
						ivSunny.setImageResource(R.drawable.ic_sunny_on);
						ivSunny.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_box_on));
					}
				}else{
					choose = 0;
					ivSunny.setImageResource(R.drawable.ic_sunny_on);
					ivSunny.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_box_on));
				}
				initData();
			}		 
		 });
    	 // Same toggle as sunny, using code 1.
    	 ivNight.setOnClickListener(new View.OnClickListener(){
 			@Override
 			public void onClick(View v) {
 				reset();
 				if(choose != null){
					if(choose == 1){
						choose = null;
					}else{
						choose = 1;
						ivNight.setImageResource(R.drawable.ic_night_on);
		 				ivNight.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_box_on));
					}
				}else{
					choose = 1;
					ivNight.setImageResource(R.drawable.ic_night_on);
	 				ivNight.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_box_on));
				}
 				initData();
 			}		 
 		 });
    	 // Same toggle, using code 2.
    	 ivCloudy.setOnClickListener(new View.OnClickListener(){
 			@Override
 			public void onClick(View v) {
 				reset();
 				if(choose != null){
					if(choose == 2){
						choose = null;
					}else{
						choose = 2;
						ivCloudy.setImageResource(R.drawable.ic_cloudy_on);
		 				ivCloudy.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_box_on));
					}
				}else{
					choose = 2;
					ivCloudy.setImageResource(R.drawable.ic_cloudy_on);
	 				ivCloudy.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_box_on));
				}
 				initData();
 			}		 
 		 });
    	 // Same toggle, using code 3.
    	 ivRain.setOnClickListener(new View.OnClickListener(){
 			@Override
 			public void onClick(View v) {
 				reset();
 				if(choose != null){
					if(choose == 3){
						choose = null;
					}else{
						choose = 3;
						ivRain.setImageResource(R.drawable.ic_rain_on);
		 				ivRain.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_box_on));
					}
				}else{
					choose = 3;
					ivRain.setImageResource(R.drawable.ic_rain_on);
	 				ivRain.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_box_on));
				}
 				initData();
 			}		 
 		 });
    	 // Haze uses code 5; windy, wired below, uses 4.
    	 ivHaze.setOnClickListener(new View.OnClickListener(){
 			@Override
 			public void onClick(View v) {
 				reset();
 				if(choose != null){
					if(choose == 5){
						choose = null;
					}else{
						choose = 5;
						ivHaze.setImageResource(R.drawable.ic_haze_on);
		 				ivHaze.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_box_on));
					}
				}else{
					choose = 5;
					ivHaze.setImageResource(R.drawable.ic_haze_on);
	 				ivHaze.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_box_on));
				}
 				initData();
 			}		 
 		 });
    	 // Same toggle, using code 6.
    	 ivFlood.setOnClickListener(new View.OnClickListener(){
 			@Override
 			public void onClick(View v) {
 				reset();
 				if(choose != null){
					if(choose == 6){
						choose = null;
					}else{
						choose = 6;
						ivFlood.setImageResource(R.drawable.ic_flood_on);
		 				ivFlood.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_box_on));
					}
				}else{
					choose = 6;
					ivFlood.setImageResource(R.drawable.ic_flood_on);
	 				ivFlood.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_box_on));
				}
 				initData();
 			}		 
 		 });
    	 // Same toggle, using code 4.
    	 ivWindy.setOnClickListener(new View.OnClickListener(){
 			@Override
 			public void onClick(View v) {
 				reset();
 				if(choose != null){
					if(choose == 4){
						choose = null;
					}else{
						choose = 4;
						ivWindy.setImageResource(R.drawable.ic_windy_on);
		 				ivWindy.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_box_on));
					}
				}else{
					choose = 4;
					ivWindy.setImageResource(R.drawable.ic_windy_on);
	 				ivWindy.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_box_on));
				}
 				initData();
 			}		 
 		 });
    	 // Same toggle, using code 7.
    	 ivThunderStorm.setOnClickListener(new View.OnClickListener(){
 			@Override
 			public void onClick(View v) {
 				reset();
 				if(choose != null){
					if(choose == 7){
						choose = null;
					}else{
						choose = 7;
						ivThunderStorm.setImageResource(R.drawable.ic_thunderstorm_on);
						ivThunderStorm.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_box_on));
					}
				}else{
					choose = 7;
					ivThunderStorm.setImageResource(R.drawable.ic_thunderstorm_on);
					ivThunderStorm.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_box_on));
				}
 				initData();
 			}		 
 		 });
    }
    
    /**
     * Empties both holder lists and shows every icon in its off state. The adapters are not
     * notified here; the page-1 reply that follows refreshes both views.
     */
    protected void reset() {
    	listAdapter.getHolderList().clear();
    	gridAdapter.getHolderList().clear();
		ivSunny.setImageResource(R.drawable.ic_sunny);
    	ivNight.setImageResource(R.drawable.ic_night);
    	ivCloudy.setImageResource(R.drawable.ic_cloudy);
    	ivRain.setImageResource(R.drawable.ic_rain);
    	ivWindy.setImageResource(R.drawable.ic_windy);
    	ivHaze.setImageResource(R.drawable.ic_haze);
    	ivFlood.setImageResource(R.drawable.ic_flood);
    	ivThunderStorm.setImageResource(R.drawable.ic_thunderstorm);
    	ivSunny.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_box_off));
    	ivNight.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_box_off));
    	ivCloudy.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_box_off));
    	ivRain.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_box_off));
    	ivWindy.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_box_off));
    	ivHaze.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_box_off));
    	ivFlood.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_box_off));
    	ivThunderStorm.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_box_off));
	}
    
    private void initHeaderView(){
    	headerView = (CommonHeaderView)findViewById(R.id.headerview_gallery);
    	headerView.getTitleText().setText(getResources().getString(R.string.gallery_title));
    	headerView.getFirstText().setVisibility(View.GONE);
    	headerView.getFirstButtonImage().setImageResource(R.drawable.ic_back);
    	headerView.getFirstButtonImage().setVisibility(View.VISIBLE);
    	// The second text names the mode a tap switches to, and updateLayout keeps it in step with
    	// isGridView.
    	headerView.getSecondText().setText(getResources().getString(R.string.gallery_listview));
    	headerView.getFirstButton().setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}});
    	headerView.getSecondText().setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The static flag is flipped, so the new mode also applies to gallery screens
				// opened later.
				isGridView = !isGridView;
				updateLayout();
			}});
    }
    
    /**
     * Shows the view chosen by isGridView and hides the other. The null checks find a view again
     * only if its field is still unset.
     */
    private void updateLayout(){
		if(isGridView){
			if(mGridView == null){
				mGridView = (GridView)findViewById(R.id.gridview_gallery_grid);
			}
			mGridView.setVisibility(View.VISIBLE);
			// Setting the adapter again rebuilds the grid before the saved selection is restored.
			mGridView.setAdapter(gridAdapter);
			mListView.setVisibility(View.GONE);
			headerView.getSecondText().setText(getResources().getString(R.string.gallery_listview));
			// A negative stored position is raised to 0 before setSelection.
			if(mSelectionPosition < 0) mSelectionPosition = 0;
            mGridView.setSelection(mSelectionPosition);
		}else{
			if(mListView == null){
				mListView = (ImageTextListView)findViewById(R.id.listview_gallery_list);
			}
			mListView.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
			headerView.getSecondText().setText(getResources().getString(R.string.gallery_gridview));
		}
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
