/*
 * Shows one gallery post that is fetched from the server by the "postId" extra of the launching
 * intent. onCreate reads the id and calls initViews, which sends the query through an
 * AsyncTaskHanlder; TaskCallBack.OnTaskComplete parses the JSON into queryItem and then calls
 * setPost. setPost fills the header, counts, author, place, time, weather icon, photo and up to
 * three comment previews, and it also attaches every click and touch listener. A double tap on the
 * photo sends a like, and the flag icon opens a popup, then a confirm dialog, then a flag request.
 * Each request carries a task-type code that decides how its reply is parsed and shown.
 */
package bn.com.bruneiweather.android.ui.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.common.FlagPopupWindow;
import bn.com.bruneiweather.android.common.WeatherType;
import bn.com.bruneiweather.android.model.bo.BasicBo;
import bn.com.bruneiweather.android.model.bo.CommentBo;
import bn.com.bruneiweather.android.model.bo.LoginBo;
import bn.com.bruneiweather.android.model.bo.PostBo;
import bn.com.bruneiweather.android.ui.post.CommentsListActivity;
import bn.com.bruneiweather.android.ui.post.LikesListActivity;
import bn.com.bruneiweather.android.ui.profile.ProfileActivity;
import bn.com.bruneiweather.android.util.AsyncImageLoader;
import bn.com.bruneiweather.android.util.CommonTools;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskCallback;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskHanlder;
import bn.com.bruneiweather.android.util.http.Configurations.ApiType;
import bn.com.bruneiweather.android.util.http.HttpTaskHelperImpl;

import com.example.android.bitmapfun.util.ImageCache;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import bn.com.bruneiweather.android.util.http.Configurations;

public class GalleryDetailActivity extends Activity{
	private CommonHeaderView headerView = null;
	
	/**
	 * Built in onCreate, but it only receives events after setPost attaches the touch listener to
	 * postBg, so double taps do nothing until a post has loaded.
	 */
	private GestureDetector gestureDetector;
	
	/**
	 * Each TaskCallBack stores one of these codes, and OnTaskComplete branches on it to choose the
	 * parser and the success handling.
	 */
	private final int GetPostTask = 0;
	private final int AddFlagTask = 1;
	private final int AddLikeTask = 2;
	
	private ImageFetcher mImageFetcher;
	
	/**
	 * Taken from the intent extra. When it is null, initData sends nothing and the screen keeps
	 * its layout defaults. The same id is sent as "postId" in the like and flag requests.
	 */
	private String postId = null;
	
	private ImageView postBg;
	private ImageView profile;
	private TextView comments;
	private TextView likes;
	private TextView name;
	private TextView location;
	private TextView time;
	private ImageView flag;
	private ImageView weather;
	
	private TextView firstCommentName;
	private TextView firstCommentContent;
	private TextView secondCommentName;
	private TextView secondCommentContent;
	private TextView thirdCommentName;
	private TextView thirdCommentContent;
	private TextView viewAllComment;
	
	private LinearLayout postBottom;
	private LinearLayout postFirst;
	private LinearLayout postSecond;
	private LinearLayout postThird;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		gestureDetector=new GestureDetector(this,new GestureListener());
		
		Intent intent = getIntent();
		// Read before initViews because initData, which initViews calls, checks it.
		postId = intent.getStringExtra("postId");
		
		setContentView(R.layout.activity_gallery_detail_layout);
		
		// This starts the asynchronous post query. setPost later calls mImageFetcher.loadImage, so
		// the fetcher built below must exist by the time the reply is handled.
		this.initViews();
		
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "2130903069");
        // Gives the ImageFetcher's memory cache 25 percent, as the bitmapfun ImageCache sizes it.
        cacheParams.setMemCacheSizePercent(0.25f);
        
        // The dimension resource sets the target size that the ImageFetcher decodes images to.
        int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.listview_image_size);

		mImageFetcher = new ImageFetcher(this, mImageThumbSize);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.addImageCache(cacheParams);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// queryItem is only set after a successful fetch. The first onResume after onCreate
		// therefore skips this, because onCreate already sent the request. Later resumes, such as
		// returning from the comments list, fetch the post again.
		if(queryItem !=null){
			this.initData();
		}
		// Lets the fetcher finish work again after onPause told its tasks to exit early.
		mImageFetcher.setExitTasksEarly(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The pause flag is cleared so no task stays blocked, while exit-early stops pending
		// loads. Flushing writes the cache to disk before the activity may be killed.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
	}
	
	private void initViews(){
		initHeaderView();
		findViews();
		initData();
	}
	
	private void findViews(){
		postBg = (ImageView)findViewById(R.id.imageview_gallery_detail_bg);
		profile = (ImageView)findViewById(R.id.imageview_gallery_detail_profile);
		comments = (TextView)findViewById(R.id.textview_gallery_detail_comment);
		likes = (TextView)findViewById(R.id.textview_gallery_detail_like);
		name = (TextView)findViewById(R.id.textview_gallery_detail_name);
		location = (TextView)findViewById(R.id.textview_gallery_detail_location);
		time = (TextView)findViewById(R.id.textview_gallery_detail_time);
		flag = (ImageView)findViewById(R.id.imageView_gallery_detail_flag);
		weather = (ImageView)findViewById(R.id.imageView_gallery_detail_weather);
		
		firstCommentName = (TextView)findViewById(R.id.textview_comment_first_name);
		firstCommentContent = (TextView)findViewById(R.id.textview_comment_first_content);
		secondCommentName = (TextView)findViewById(R.id.textview_comment_second_name);
		secondCommentContent = (TextView)findViewById(R.id.textview_comment_second_content);
		thirdCommentName = (TextView)findViewById(R.id.textview_comment_third_name);
		thirdCommentContent = (TextView)findViewById(R.id.textview_comment_third_content);
		viewAllComment = (TextView)findViewById(R.id.textview_comment_view_all);
		
		postBottom = (LinearLayout)findViewById(R.id.layout_post_bottom);
		postFirst = (LinearLayout)findViewById(R.id.layout_post_bottom_first);
		postSecond = (LinearLayout)findViewById(R.id.layout_post_bottom_second);
		postThird = (LinearLayout)findViewById(R.id.layout_post_bottom_third);
	}
	
	private void initData(){
		// The loading dialog shown here is dismissed in every TaskCallBack outcome: complete,
		// failed or cancel.
		if(postId !=null){
			CommonTools.showLoading(this, this.getResources().getString(R.string.profile_loading));
			HashMap<String,String> map = new HashMap<String,String>();
			map.put("postId", postId);
			getPostHttp(map);
		}
	}
	
	private void initHeaderView(){
		headerView = (CommonHeaderView)findViewById(R.id.headerview_gallery_detail);
		// The title stays blank until setPost puts the author's username there.
		headerView.getTitleText().setText("");
		headerView.getFirstText().setVisibility(View.GONE);
		headerView.getFirstButtonImage().setImageResource(R.drawable.ic_back);
		headerView.getFirstButtonImage().setVisibility(View.VISIBLE);
		headerView.getSecondButton().setVisibility(View.GONE);
		
		headerView.getFirstButton().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void setPost(final PostBo.Data.Item item){
		if(item!=null){
			headerView.getTitleText().setText(item.username);
			comments.setText(item.comments+"");
			likes.setText(item.likes+"");
			name.setText(item.username);
			location.setText(item.placename);
			// dob is parsed as a long, so a value that is not numeric throws
			// NumberFormatException.
			time.setText(CommonTools.converTime(Long.parseLong(item.dob)));
			
			weather.setImageResource( WeatherType.getWeatherRes(getApplicationContext(), item.weathertype,item.userid));
			
			
			// The server returns only a file name, and the image base URL is prefixed to it.
			String imageurl = Configurations.UrlImage + item.image;
			mImageFetcher.loadImage(imageurl, postBg);
			
			String userthumburl = Configurations.UrlThumb + item.userthumb;
			// AsyncImageLoader returns the drawable at once when it has one, otherwise null. In
			// that case PicCallback later gets the profile view id together with the drawable.
			Drawable userthumbdrawable = AsyncImageLoader.getInstance(this).loadDrawable(profile.getId(), userthumburl , "2130903069", new PicCallback());
			if(userthumbdrawable != null){
				profile.setImageDrawable(userthumbdrawable);
			}
			
			List<CommentBo.Data.Item> list = item.clt;
			// A post with no comment list, or an empty one, hides the whole comment preview block.
			if(list==null || list.size() == 0){
				postBottom.setVisibility(View.GONE);
			}else{
				postBottom.setVisibility(View.VISIBLE);
				// Uses the total comments count, not the preview list size. For example, comments
				// = 5 shows "view all 5 comments", while comments = 3 hides the link.
				if(item.comments <= 3){
					viewAllComment.setVisibility(View.GONE);
				}else{
					viewAllComment.setText("view all "+item.comments+" comments");
					viewAllComment.setVisibility(View.VISIBLE);
				}
				// The first row is always filled. With one preview, rows two and three are hidden;
				// with two, row three is hidden; with three or more, all rows show and any extra
				// entries are ignored.
				CommentBo.Data.Item firstItem = list.get(0);
				firstCommentName.setText(firstItem.username);
				firstCommentContent.setText(firstItem.comment);
				if(list.size() == 1){
					postSecond.setVisibility(View.GONE);
					postThird.setVisibility(View.GONE);
				}else{
					postSecond.setVisibility(View.VISIBLE);
					// A null entry leaves the row visible with whatever text it held before.
					if(list.get(1)!=null){
						secondCommentName.setText(list.get(1).username);
						secondCommentContent.setText(list.get(1).comment);
					}
					if(list.size() == 2){
						postThird.setVisibility(View.GONE);
					}else{
						postThird.setVisibility(View.VISIBLE);
						if(list.get(2)!=null){
							thirdCommentName.setText(list.get(2).username);
							thirdCommentContent.setText(list.get(2).comment);
						}
					}
				}
			}
			
			// Both the name and the avatar open ProfileActivity with the author's userid as a
			// string extra.
			name.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent it = new Intent(GalleryDetailActivity.this,ProfileActivity.class);
					it.putExtra("uid", item.userid+"");
					startActivity(it);
				}
			});
			
			
			profile.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent it = new Intent(GalleryDetailActivity.this,ProfileActivity.class);
					it.putExtra("uid", item.userid+"");
					startActivity(it);
				}
			});
			
			comments.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent it = new Intent(GalleryDetailActivity.this,CommentsListActivity.class);
					// The list screen receives the post through a static field rather than an
					// intent extra, so the field must be set before startActivity.
					CommentsListActivity.item = item;
					startActivity(it);
				}
			});
			
			viewAllComment.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent it = new Intent(GalleryDetailActivity.this,CommentsListActivity.class);
					CommentsListActivity.item = item;
					startActivity(it);
				}
			});
			
			likes.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent it = new Intent(GalleryDetailActivity.this,LikesListActivity.class);
					LikesListActivity.item = item;
					startActivity(it);
				}
			});
					
			flag.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Without a login, an alert is shown instead of the flag menu.
					if(BruneiWeatherApplication.getLoginBo()==null){
						CommonTools.showNotLoginAlert(GalleryDetailActivity.this);
					}else{
						// Kept in menuWindow so that itemsOnClick can dismiss the same popup when
						// one of its buttons is pressed.
						menuWindow = new FlagPopupWindow(GalleryDetailActivity.this, itemsOnClick,""+item.id);
						menuWindow.showAtLocation((View) GalleryDetailActivity.this.findViewById(R.id.layout_gallery_detail_main), 
								Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
					}
				}
			});
			// Posts whose userid is 0 get no flag option. INVISIBLE keeps the icon's space in the
			// layout.
			if(item.userid == 0){
				flag.setClickable(false);
				flag.setVisibility(View.INVISIBLE);
			}
			
			// double tap on the picture adds a like
			postBg.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning true consumes every touch, so the detector sees the whole down/up
					// sequence it needs to recognise a double tap.
					gestureDetector.onTouchEvent(event);  
					return true;
				}
			});
		}
	}
	
	@SuppressLint("NewApi")
	private void getPostHttp(HashMap<String,String> map){
		// Each request gets a fresh helper holding the API type and parameters, and the
		// TaskCallBack code tells the reply apart from the others.
		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(getApplicationContext());
		httpTaskHelper.setApiType(ApiType.PostQueryApi);
		httpTaskHelper.setRequestMap(map);
		AsyncTaskHanlder taskhandler = new AsyncTaskHanlder(new TaskCallBack(GetPostTask),
                httpTaskHelper);
		taskhandler.executeTask("");
	}
	
	public void doAddFlagHttp(HashMap<String, String> params) {
		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(
				getApplicationContext());
		httpTaskHelper.setApiType(ApiType.AddFlagApi);
		httpTaskHelper.setRequestMap(params);
		AsyncTaskHanlder taskhandler = new AsyncTaskHanlder(new TaskCallBack(
				AddFlagTask), httpTaskHelper);
		taskhandler.execute("");
	}
	
	@SuppressLint("NewApi")
	public void doAddLikeHttp(HashMap<String, String> params) {
		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(
				getApplicationContext());
		httpTaskHelper.setApiType(ApiType.AddLikeApi);
		httpTaskHelper.setRequestMap(params);
		AsyncTaskHanlder taskhandler = new AsyncTaskHanlder(new TaskCallBack(
				AddLikeTask), httpTaskHelper);
		taskhandler.executeTask("");
	}
	
	private FlagPopupWindow menuWindow;
	
	/**
	 * Holds the first item of the last successful post query. onResume uses it to decide whether
	 * to reload, and the like handler uses it as the base for the count it shows.
	 */
	public PostBo.Data.Item queryItem = null;
	
	public boolean parsePostResult(String result,TaskCallBack callBack){
		boolean success = false;
		Gson gson = new Gson();
		PostBo postBo = CommonTools.fromJson(gson, result, PostBo.class);
		if (postBo != null) {
			if (postBo.isSucceed()) {
				success = true;
				List<PostBo.Data.Item> list = postBo.data.items;
				// Only the first item is used. If the list is empty, success is still true and
				// queryItem keeps its earlier value; on the first load that value is null, which
				// setPost ignores.
				for(PostBo.Data.Item item:list){
					queryItem = item;
					break;
				}
			} else {
				if ((postBo != null) && (callBack != null)) {
					// The server's error text replaces the default "network error" and is shown by
					// OnTaskFailed.
					callBack.setErrMsg(postBo.getErr());
				}
			}
		}
		return success;
	}
	
	public boolean parseAddLikeResult(String result,TaskCallBack callBack){
		boolean success = false;
		Gson gson = new Gson();
		// Like and flag replies only carry a success flag and an error, so both are parsed as
		// BasicBo the same way.
		BasicBo resultBo = CommonTools.fromJson(gson, result, BasicBo.class);
		if (resultBo != null) {
			if (resultBo.isSucceed()) {
				success = true;
			} else {
				if ((resultBo != null) && (callBack != null)) {
					callBack.setErrMsg(resultBo.getErr());
				}
			}
		}
		return success;
	}
	
	public boolean parseAddFlagResult(String result,TaskCallBack callBack){
		boolean success = false;
		Gson gson = new Gson();
		BasicBo resultBo = CommonTools.fromJson(gson, result, BasicBo.class);
		if (resultBo != null) {
			if (resultBo.isSucceed()) {
				success = true;
			} else {
				if ((resultBo != null) && (callBack != null)) {
					callBack.setErrMsg(resultBo.getErr());
				}
			}
		}
		return success;
	}
	
	
	private class TaskCallBack implements AsyncTaskCallback{
		/**
		 * Shown when the reply is null, cannot be parsed, or reports failure without the error
		 * being set.
		 */
		private String errMsg = "network error";
		private int taskType;
		private Long postId;

		public TaskCallBack(int type){
			this.taskType = type;
		}
		
		public TaskCallBack(int type,Long postid){
			this.taskType = type;
			this.postId = postid;
		}
		
		public String getErrMsg() {
			return errMsg;
		}

		public void setErrMsg(String errMsg) {
			this.errMsg = errMsg;
		}
		
		@Override
		public void OnTaskComplete(Object result) {
			// Dismissed before branching, so the dialog closes whatever the outcome.
			CommonTools.dismissLoading();
			String resultJson = (String) result;
			boolean success = false;
			if (resultJson != null) {
				if (taskType == GetPostTask) {
					success =  parsePostResult(resultJson,this);
					if(success){
						setPost(queryItem);
						// Each success path returns early. Every other case, including an unknown
						// task type, falls through to OnTaskFailed.
						return;
					}
				}else if(taskType == AddFlagTask){
					success =  parseAddFlagResult(resultJson,this);
					if(success){
						Toast.makeText(GalleryDetailActivity.this, getResources().getString(R.string.post_add_flag_success), 50).show();
						return;
					}
				}else if(taskType == AddLikeTask){
					success =  parseAddLikeResult(resultJson,this);
					if(success){
						Toast.makeText(GalleryDetailActivity.this, getResources().getString(R.string.post_add_like_success), 50).show();
						if(queryItem!=null){
							// Shows the fetched count plus one, for example 7 becomes 8.
							// queryItem.likes itself is left as it was fetched.
							int likesCount = queryItem.likes;
							likesCount++;
							likes.setText(likesCount+"");
						}
						return;
					}
				}
			}
			OnTaskFailed();
		}

		
		public void OnTaskBegin() {
		}

		public void OnTaskFailed() {
			CommonTools.dismissLoading();
			Toast.makeText(GalleryDetailActivity.this,errMsg,50).show();
		}

		
		public void OnTaskCancel() {
			CommonTools.dismissLoading();
		}
	}
	
	private OnClickListener itemsOnClick = new OnClickListener() {

		public void onClick(View v) {
			// The popup is closed before the button is handled, so it is gone whichever button was
			// pressed.
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.button_post_flag:
				new AlertDialog.Builder(GalleryDetailActivity.this)
						.setTitle("Flag")
						.setMessage(GalleryDetailActivity.this.getResources().getString(R.string.post_add_flag_title))
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// Login is checked again when OK is pressed, and the
										// stored email and password go into the flag request along
										// with the post id.
										LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
										if (loginBo == null) {
											CommonTools.showNotLoginAlert(GalleryDetailActivity.this);
										}else {
											CommonTools.showLoading(GalleryDetailActivity.this, GalleryDetailActivity.this.getResources().getString(R.string.profile_loading));
											HashMap<String, String> map = new HashMap<String, String>();
											map.put("email",loginBo.email);
											map.put("pwd", loginBo.password);
											map.put("postId", postId);
											doAddFlagHttp(map);
										}
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
									}
								}).show();

				break;
			default:
				break;
			}
		}
	};
	
	public class GestureListener extends SimpleOnGestureListener{
		
		@Override  
          public boolean onDown(MotionEvent e) { 
			// GestureDetector stops reporting a gesture whose down event returned false, so this
			// must return true for onDoubleTap to fire.
			return true;
          }
		
		public boolean onDoubleTap(MotionEvent e) {
			LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
			// When no user is logged in, a double tap is consumed silently and no alert is shown.
			if (loginBo != null) {
				CommonTools.showLoading(GalleryDetailActivity.this, GalleryDetailActivity.this.getResources().getString(R.string.post_add_like_ing));
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("email",loginBo.email);
				map.put("pwd", loginBo.password);
				map.put("postId", postId);
				doAddLikeHttp(map);
			}
			return true;
		}
	}
	
	public class PicCallback implements AsyncImageLoader.ImageCallback {
        public void imageLoaded(int id,Drawable imageDrawable, String imageUrl) {
        	if(imageDrawable!=null){
        		// The id passed to loadDrawable tells which view the drawable belongs to. In this
        		// activity only the profile view is requested this way.
        		if(id == postBg.getId()){
        			postBg.setImageDrawable(imageDrawable);
            	}else if(id == profile.getId()){
            		profile.setImageDrawable(imageDrawable);
            	}
        	}
        }
	}
}
