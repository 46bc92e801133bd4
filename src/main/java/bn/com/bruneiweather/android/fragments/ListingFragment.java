/*
 * Shows a paged list of weather posts in a pull-to-refresh list and lets the user delete or like a
 * post, each through an asynchronous HTTP task. The lifecycle builds an image fetcher with a
 * memory cache in onCreate and inflates the layout in onCreateView. Once the activity exists, it
 * wires the header buttons and the list, then starts a header refresh. Each request is paired with
 * a TaskCallBack whose task type picks the parse method for the JSON reply and decides how the
 * adapter's holder list changes. The curPage field, set from each successful page reply, is shared
 * by parsing and the load-more listener.
 */
package bn.com.bruneiweather.android.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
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

public class ListingFragment extends Fragment {

	private static final int MapOn = 0;
	private static final int ListingAllOn = 1;
	private static final int ListingFollowingOn = 2;

	/**
	 * Task type given to TaskCallBack for delete requests. It must differ from GetPostTask (1) and
	 * AddLikeTask (2), because OnTaskComplete dispatches on this value.
	 */
	private static final int DelPostTask = 3;

	private ImageTextListView mListView;
	private View view;
	/**
	 * Items requested per page. A reply with fewer items than this is taken as the last page.
	 */
	private static final int PAGE_SIZE = 15;
	private SettingPreferences settingPreferences;
	private Context ctx = null;
	private GalleryListAdapter listAdapter = null;
	/**
	 * Last page number the server reported. It is 0 until the first reply, so a load-more before
	 * then asks for page 1.
	 */
	private int curPage = 0;
	private final int GetPostTask = 1;
	private final int AddLikeTask = 2;
	private ImageFetcher mImageFetcher;
	/**
	 * Name under which ImageCache keeps this fragment's cached images.
	 */
	private final String cacheName = "ListingFragment";

	public ListingFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				getActivity(), cacheName);
		// The memory cache may use a quarter of the memory available to the app.
		cacheParams.setMemCacheSizePercent(0.25f);

		int mImageThumbSize = getResources().getDimensionPixelSize(
				R.dimen.listview_image_size);
		// Thumbnails are fetched at the list row's image size, so decoded bitmaps match what a row
		// shows.
		mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.addImageCache(cacheParams);

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		settingPreferences = new SettingPreferences(getActivity()
				.getApplicationContext());

		// A view left over from an earlier onCreateView is detached from its old parent before a
		// new one is inflated.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}
		try {
			// attachToRoot is false because the fragment manager adds the returned view to the
			// container itself.
			view = inflater.inflate(R.layout.fragment_listing_layout,
					container, false);
		} catch (InflateException e) {

		}
		// The application context is kept, not the activity, and is later handed to the list
		// adapter.
		ctx = this.getActivity().getApplicationContext();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// These steps run here rather than in onCreateView because they find views through the
		// activity, which must already hold this layout. initData comes last since it starts a
		// refresh on the list that initListView sets up.
		initButtons();
		initListView();
		initData();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Lets the fetcher load again, then redraws rows whose images or counts may have changed
		// while paused.
		mImageFetcher.setExitTasksEarly(false);
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unpauses and marks tasks to exit early so pending image loads stop, then flushes the
		// cache before the fragment can be killed.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the image cache opened in onCreate.
		mImageFetcher.closeCache();
	}

	private void initButtons() {
		// Tapping the all-posts header switches to a FollowingFragment. It is created and stored
		// on MainMapActivity on first use, so later taps reuse the same instance.
		LinearLayout layout = (LinearLayout) getActivity().findViewById(
				R.id.linearlayout_all_click);

		layout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (getActivity() != null
						&& getActivity() instanceof MainMapActivity) {
					MainMapActivity mma = (MainMapActivity) getActivity();

					FollowingFragment ff = mma.getFollowingFragment();
					if (ff == null) {
						ff = new FollowingFragment();
						mma.setFollowingFragment(ff);
					}
					switchFragment(ff);
				}

			}
		});

		ImageView menu = (ImageView) getActivity().findViewById(
				R.id.imageView_all_menu);
		ImageView post = (ImageView) getActivity().findViewById(
				R.id.imageView_all_post);
		menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Assumes the host is a SlidingFragmentActivity; toggle opens or closes its side
				// menu.
				SlidingFragmentActivity sfa = (SlidingFragmentActivity) getActivity();

				sfa.toggle();

			}
		});

		post.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Posting needs a logged-in user. Without one, an alert is shown instead of
				// opening PostWeatherActivity.
				LoginBo lb = BruneiWeatherApplication.getLoginBo();
				if (lb == null) {
					CommonTools.showNotLoginAlert(getActivity());
				} else {
					Intent it = new Intent(getActivity()
							.getApplicationContext(), PostWeatherActivity.class);
					startActivity(it);
				}

			}
		});

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void initListView() {
		mListView = (ImageTextListView) getActivity().findViewById(
				R.id.listview_map_listing_list);
		mListView
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					@Override
					public void onPushToRefresh() {
						HashMap<String, String> params = new HashMap<String, String>();
						int nextPage = curPage + 1;
						params.put("page", "" + nextPage);
						params.put("perpage", "" + PAGE_SIZE);
						doUserPostHttp(params);
					}

					@Override
					public void onPullToRefresh() {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("page", "1");
						params.put("perpage", "" + PAGE_SIZE);
						doUserPostHttp(params);
					}
				});

		listAdapter = new GalleryListAdapter(getActivity(), ctx, mListView,
				"2131034441");
		listAdapter.setImageFetcher(mImageFetcher);
		mListView.setAdapter(listAdapter);
	}

	private void initData() {
		// Asks the list to begin a header refresh so it fills on first display.
		mListView.autoHeaderRefresh();
	}

	@SuppressLint("NewApi")
	private void doUserPostHttp(HashMap<String, String> params) {
		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(
				getActivity().getApplicationContext());
		httpTaskHelper.setApiType(Configurations.ApiType.GetGalleryPostApi);
		httpTaskHelper.setRequestMap(params);
		AsyncTaskHanlder taskhandler = new AsyncTaskHanlder(new TaskCallBack(
				GetPostTask), httpTaskHelper);
		taskhandler.executeTask("");
	}

	public void doDelPostHttp(String postId) {
		// Deletes a post for the logged-in user and shows a loading dialog that the callback
		// dismisses. postId is kept in the callback as a Long so the matching row can be removed
		// on success. It must be a decimal number, or parseLong throws.
		LoginBo lb = BruneiWeatherApplication.getLoginBo();
		if (lb == null) {
			CommonTools.showNotLoginAlert(getActivity());
		} else {
			CommonTools.showLoading(getActivity(), getResources().getString(
					R.string.profile_loading));
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("email", lb.email);
			params.put("pwd", lb.password);
			params.put("postId", postId);

			HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(
					getActivity().getApplicationContext());
			httpTaskHelper.setApiType(Configurations.ApiType.DelPostApi);
			httpTaskHelper.setRequestMap(params);
			AsyncTaskHanlder taskhandler = new AsyncTaskHanlder(
					new TaskCallBack(DelPostTask,
							Long.parseLong(postId)), httpTaskHelper);
			taskhandler.executeTask("");

		}
	}

	/**
	 * Likes a post only when a user is logged in; otherwise it does nothing, while delete shows an
	 * alert. On success, the callback adds one to that row's like count locally instead of
	 * reloading.
	 */
	public void doAddLikeHttp(String postId) {
		LoginBo lb = BruneiWeatherApplication.getLoginBo();
		if (lb != null) {
			CommonTools.showLoading(getActivity(), getResources().getString(
					R.string.post_add_like_ing));

			HashMap<String, String> params = new HashMap<String, String>();

			params.put("email", lb.email);
			params.put("pwd", lb.password);
			params.put("postId", postId);

			HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(
					getActivity().getApplicationContext());
			httpTaskHelper.setApiType(Configurations.ApiType.AddLikeApi);
			httpTaskHelper.setRequestMap(params);
			AsyncTaskHanlder taskhandler = new AsyncTaskHanlder(
					new TaskCallBack(AddLikeTask, Long.parseLong(postId)),
					httpTaskHelper);
			taskhandler.execute("");

		}
	}

	public boolean parseAddLikeResult(String jsonStr, TaskCallBack callBack) {
		// Returns true only when the reply parses and reports success. On a parsed failure, the
		// server's error text replaces the callback's default message; an unparsable reply keeps
		// the default.
		boolean ret = false;
		Gson gson = new Gson();
		BasicBo bo = CommonTools.fromJson(gson, jsonStr, BasicBo.class);
		if (bo != null) {
			if (bo.isSucceed()) {
				ret = true;
			} else if (bo != null && callBack != null) {
				callBack.setErrMsg(bo.getErr());
			}
		}
		return ret;
	}

	/**
	 * Same rule as parseAddLikeResult: true only on a parsed success, and the server error text
	 * goes to the callback on a parsed failure.
	 */
	public boolean parseDelPostResult(String jsonStr, TaskCallBack callBack) {
		boolean ret = false;
		Gson gson = new Gson();
		BasicBo bo = CommonTools.fromJson(gson, jsonStr, BasicBo.class);
		if (bo != null) {
			if (bo.isSucceed()) {
				ret = true;
			} else if (bo != null && callBack != null) {
				callBack.setErrMsg(bo.getErr());
			}
		}
		return ret;
	}

	/**
	 * Applies a page reply to the adapter's holder list. Page 1 replaces the list, later pages
	 * append to it, and null items are skipped; the holder list is created if the adapter has none
	 * yet.
	 */
	public boolean parseResult(String jsonStr, TaskCallBack callBack) {
		boolean ret = false;
		Gson gson = new Gson();
		PostBo bo = CommonTools.fromJson(gson, jsonStr, PostBo.class);
		if (bo != null) {
			if (bo.isSucceed()) {
				if (bo.data != null && bo.data.items != null) {
					// curPage follows the page the server reports, not the one requested, so
					// load-more continues from what was actually received.
					curPage = bo.data.page;
					List<PostHolder> holderList = listAdapter.getHolderList();
					if (holderList == null) {
						holderList = new ArrayList<PostHolder>();
						listAdapter.setHolderList(holderList);
					}
					if (curPage == 1) {
						holderList.clear();
					}

					for (PostBo.Data.Item item : bo.data.items) {
						if (item != null) {
							PostHolder holder = new PostHolder();
							holder.setData(item);
							holderList.add(holder);
						}
					}

					// A short page, such as 9 items against PAGE_SIZE 15, switches the list to
					// pull-only so no further load-more is offered. A full page keeps animation
					// mode.
					if (bo.data.items.size() < PAGE_SIZE) {
						mListView.setModel(PullToRefreshListView.Model.PullOnlyModel);
					} else {
						mListView.setModel(PullToRefreshListView.Model.AnimationModel);
					}
					return true;
				}
			}
			// Reached on failure, or on success with no data or no items. The server error text
			// replaces the callback's message.
			if (bo != null && callBack != null) {
				callBack.setErrMsg(bo.getErr());
			}
		}
		return ret;
	}

	private void switchFragment(Fragment fragment) {
		// Swaps content only when the host is MainMapActivity; in any other host this does
		// nothing.
		if (getActivity() != null && getActivity() instanceof MainMapActivity) {
			MainMapActivity mma = (MainMapActivity) getActivity();
			mma.switchContent(fragment);
		}
	}

	/**
	 * Ties one request to its task type and, for delete and like, to the post id. errMsg starts as
	 * a generic message and is replaced by a parse method when the server reports an error.
	 */
	private class TaskCallBack implements AsyncTaskCallback {

		private String errMsg = "network error";
		private int taskType;
		private Long postId;

		public TaskCallBack(int type) {
			super();
			this.taskType = type;
		}

		public TaskCallBack(int type, Long postid) {
			super();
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
			CommonTools.dismissLoading();
			String jsonStr = (String) result;
			if (jsonStr != null) {
				if (taskType == GetPostTask) {
					if (parseResult(jsonStr, this)) {
						// Records the refresh under this list's id, so the next OnTaskBegin can
						// show when it last refreshed.
						settingPreferences.setRefreshValueById(mListView
								.getId());
						mListView.onRefreshComplete();
						listAdapter.notifyDataSetChanged();
						return;
					}
				} else if (taskType == DelPostTask) {
					if (parseDelPostResult(jsonStr, this)) {
						// Removes only the first holder with the deleted id. Breaking right after
						// remove keeps the for-each loop from continuing over the changed list.
						for (PostHolder holder : listAdapter.getHolderList()) {
							if (holder.getData().id == postId) {
								listAdapter.getHolderList().remove(holder);
								break;
							}
						}
						listAdapter.notifyDataSetChanged();
						Toast.makeText(
								getActivity(),
								getResources().getString(
										R.string.post_del_success),
								50).show();
						return;
					}
				} else {
					if (taskType == AddLikeTask) {
						if (parseAddLikeResult(jsonStr, this)) {
							Toast.makeText(
									getActivity().getApplicationContext(),
									getResources().getString(
											R.string.post_add_like_success),
									50).show();

							for (PostHolder holder : listAdapter
									.getHolderList()) {
								if (holder.getData().id == postId) {
									// Bumps the cached like count so the row updates without
									// another request.
									holder.getData().likes++;
									break;
								}
							}
							listAdapter.notifyDataSetChanged();
							return;
						}
					}
				}
			}
			OnTaskFailed();
		}

		@Override
		public void OnTaskBegin() {
			// Before a task starts, shows the stored last refresh time in the list header. The
			// check guards against the list or preferences not being set yet.
			if (mListView != null && settingPreferences != null) {
				mListView.setHeaderRefreshTime(settingPreferences
						.getRefreshValueById(mListView.getId()));
			}
		}

		@Override
		public void OnTaskCancel() {
			CommonTools.dismissLoading();
			mListView.onRefreshComplete();
		}

		@Override
		public void OnTaskFailed() {
			CommonTools.dismissLoading();
			mListView.onRefreshComplete();
			Toast.makeText(getActivity().getApplicationContext(), errMsg,
					50).show();
		}
	}
}
