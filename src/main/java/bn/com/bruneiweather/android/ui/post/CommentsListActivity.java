/*
 * Shows the comments of one post in a pull-to-refresh list and lets a logged-in user add a comment
 * through a dialog or delete one through a long-press menu. Every request goes through a do*Http
 * method, which runs it on an AsyncTaskHanlder with a TaskCallBack tagged by task type.
 * OnTaskComplete then picks the matching parse method and updates the adapter's holder list,
 * curPage and the list mode. The static item must be set before this activity starts, because
 * every refresh and add request reads item.id.
 */
package bn.com.bruneiweather.android.ui.post;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.common.ImageTextAdapterTiny;
import bn.com.bruneiweather.android.common.ImageTextHolderTiny;
import bn.com.bruneiweather.android.common.ImageTextListView;
import bn.com.bruneiweather.android.common.PullToRefreshListView;
import bn.com.bruneiweather.android.model.bo.BasicBo;
import bn.com.bruneiweather.android.model.bo.CommentBo;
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

public class CommentsListActivity extends Activity {
	private ImageTextListView listView = null;
	private ImageTextAdapterTiny listAdapter = null;
	private CommonHeaderView headerView = null;
	/**
	 * Last page number the server reported; push-to-refresh asks for curPage + 1, so after page 2
	 * has loaded the next push requests page 3.
	 */
	private int curPage = 1;
	/**
	 * Set when Delete is chosen from the context menu and read by the delete callback, which
	 * removes this same holder from the list.
	 */
	private ImageTextHolderTiny deletingHolder = null;
	private SettingPreferences settingPreferences;

	private static final int PAGE_SIZE = 20;
	private String category;
	private boolean isFirstLoad;
	/**
	 * Built when OK is pressed in the add dialog and read later by the add callback; null when no
	 * member data was available.
	 */
	private CommentBo.Data.Item commentItem;
	/**
	 * The post whose comments are listed; static, so the caller sets it before launching, and a
	 * successful add updates its comment count and its clt list in place.
	 */
	public static PostBo.Data.Item item = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settingPreferences = new SettingPreferences(
				getApplicationContext());
		// The layout must be set before initViews, because each init method looks its views up
		// with findViewById, and initData needs listView to exist.
		setContentView(R.layout.activity_post_comments_list_layout);
		initViews();
		initData();
	}

	private void initViews() {
		initHeaderView();
		initButtons();
		initListView();
	}

	private void initButtons() {
		Button comment = (Button) findViewById(R.id.button_post_comment_add);
		comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null == BruneiWeatherApplication.getLoginBo()) {
					CommonTools.showNotLoginAlert(CommentsListActivity.this);
				} else {
					// The EditText is built from the application context, but the dialog builder
					// inside buildDialog uses the activity.
					buildDialog(getApplicationContext());
				}
			}
		});
	}

	private void initListView() {
		listView = (ImageTextListView) findViewById(R.id.listView_post_comments);
		registerForContextMenu(listView);
		// Binds the adapter to this list and activity; its holder list starts unset and is created
		// by parseGetCommentResult on the first successful load.
		listAdapter = new ImageTextAdapterTiny(listView, this, "2131034241");
		listView.setAdapter(listAdapter);
		// Tapping a row does nothing; the only row action is the long-press context menu
		// registered above.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}
		});

		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onPushToRefresh() {
				HashMap<String, String> params = new HashMap<String, String>();
				LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
				if (loginBo != null) {
					params.put("email", loginBo.email);
					params.put("pwd", loginBo.password);
				}
				params.put("postId", "" + item.id);
				int nextPage = (curPage + 1);
				params.put("page", "" + nextPage);
				params.put("perPage", "" + PAGE_SIZE);
				doGetCommentHttp(params);
			}

			@Override
			public void onPullToRefresh() {
				HashMap<String, String> params = new HashMap<String, String>();
				LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
				if (loginBo != null) {
					params.put("email", loginBo.email);
					params.put("pwd", loginBo.password);
				}
				params.put("postId", "" + item.id);
				params.put("page", "1");
				params.put("perPage", "" + PAGE_SIZE);
				doGetCommentHttp(params);
			}
		});
	}

	private void initHeaderView() {
		headerView = (CommonHeaderView) findViewById(R.id.headerview_comments);
		headerView.getTitleText().setText(
				getResources().getString(R.string.post_comments_title));
		headerView.getFirstText().setVisibility(View.GONE);
		headerView.getFirstButtonImage().setImageResource(R.drawable.ic_back);
		headerView.getFirstButtonImage().setVisibility(View.VISIBLE);
		headerView.getSecondButton().setVisibility(View.GONE);

		headerView.getFirstButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	public void buildDialog(Context context) {

		final EditText etComment = new EditText(context);

		etComment.addTextChangedListener(new TextWatcher() {
			// After each change, onTextChanged overwrites cou with the full text length, so the
			// first assignment there has no lasting effect.
			private int cou = 0;
			int selectionEnd = 0;
			int mMaxLenth = 140;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				cou = before + count;
				// Keeping the caret at the end makes selectionEnd in afterTextChanged equal the
				// text length, so delete removes everything past 140 characters; pasting up to 145
				// characters gives delete(140, 145).
				etComment.setSelection(etComment.length());
				cou = etComment.length();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Trim the input back to the maximum comment length
				if (cou > mMaxLenth) {
					Toast.makeText(
							CommentsListActivity.this,
							getResources().getString(
									R.string.post_del_comment_len_limit),
							50).show();
					selectionEnd = etComment.getSelectionEnd();
					s.delete(mMaxLenth, selectionEnd);
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getText(R.string.post_add_comment_title))
				.setIcon(R.drawable.ic_launcher).setView(etComment)
				.setNegativeButton("Cancel", null);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The text is read when OK is pressed, so it is the text as it stands after
				// trimming.
				final String commentContent = etComment.getText().toString();

				LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
				if (loginBo != null) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("email", loginBo.email);
					params.put("pwd", loginBo.password);
					params.put("postId", "" + item.id);
					params.put("commentContent", "" + commentContent);
					doAddCommentHttp(params);

					// The local comment is built here because the add callback prepends it to the
					// post's comment list. It is only built when member data is present.
					commentItem = null;
					if (null != BruneiWeatherApplication.getMemberBo()) {
						commentItem = new CommentBo.Data.Item();
						commentItem.username = BruneiWeatherApplication
								.getMemberBo().data.username;
						commentItem.comment = commentContent;
					}
				}
			}
		});
		builder.show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// A single Delete entry with item id 1, which onContextItemSelected handles.
		menu.setHeaderTitle("Operation");
		menu.add(ContextMenu.NONE, 1, 0, "Delete");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case 1:
			LoginBo loginBo = BruneiWeatherApplication.getLoginBo();

			if (loginBo == null) {
				CommonTools.showNotLoginAlert(this);
			} else {
				// The loading indicator stays up until TaskCallBack dismisses it on completion,
				// failure or cancel.
				CommonTools.showLoading(this,
						getResources().getString(R.string.post_del_comment_ing));
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("email", loginBo.email);
				params.put("pwd", loginBo.password);
				// The list has a header row, so adapter positions are shifted by one
				deletingHolder = listAdapter.getHolderList().get(
						info.position - 1);
				long commentId = deletingHolder.getData().id;
				params.put("commentId", commentId + "");
				doDelCommentHttp(params);
				// Returning true marks the menu selection as handled.
				result = true;
			}
			break;

		default:
			result = super.onContextItemSelected(item);

			break;
		}

		return result;
	}

	private void initData() {
		// Loading starts through the list's header refresh, whose listener set in initListView
		// sends the page-1 request; the add callback reuses this call.
		listView.autoHeaderRefresh();
	}

	/**
	 * Task types passed to TaskCallBack, which uses them to choose the parser for a response.
	 */
	private static final int GetCommentTask = 1;
	private static final int AddCommentTask = 2;
	private static final int DelCommentTask = 3;

	/**
	 * The three do*Http methods differ only in ApiType and task type; the response arrives in
	 * TaskCallBack.OnTaskComplete.
	 */
	private void doGetCommentHttp(HashMap<String, String> params) {
		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(
				getApplicationContext());
		httpTaskHelper.setApiType(Configurations.ApiType.GetCommentApi);
		httpTaskHelper.setRequestMap(params);
		AsyncTaskHanlder taskHandler = new AsyncTaskHanlder(new TaskCallBack(
				GetCommentTask), httpTaskHelper);
		taskHandler.executeTask("");
	}

	private void doAddCommentHttp(HashMap<String, String> params) {
		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(
				getApplicationContext());
		httpTaskHelper.setApiType(Configurations.ApiType.AddCommentApi);
		httpTaskHelper.setRequestMap(params);
		AsyncTaskHanlder taskHandler = new AsyncTaskHanlder(new TaskCallBack(
				AddCommentTask), httpTaskHelper);
		taskHandler.executeTask("");
	}

	private void doDelCommentHttp(HashMap<String, String> params) {
		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(
				getApplicationContext());
		httpTaskHelper.setApiType(Configurations.ApiType.DelCommentApi);
		httpTaskHelper.setRequestMap(params);
		AsyncTaskHanlder taskHandler = new AsyncTaskHanlder(new TaskCallBack(
				DelCommentTask), httpTaskHelper);
		taskHandler.executeTask("");
	}

	/**
	 * Returns true only when the response parses, reports success and has a non-null item list.
	 * curPage is still taken from the response when the items are missing. Null entries are
	 * skipped. Page 1 replaces the rows and later pages append. A page shorter than PAGE_SIZE
	 * switches to PullOnlyModel: 12 items stops push-to-load, while 20 keeps AnimationModel on.
	 */
	public boolean parseGetCommentResult(String jsonStr, TaskCallBack callBack) {
		boolean result = true;
		Gson gson = new Gson();
		CommentBo bo = CommonTools.fromJson(gson, jsonStr, CommentBo.class);
		if (bo != null && bo.isSucceed()) {
			if (bo.data != null) {
				curPage = bo.data.page;
			}
			if (bo.data != null && bo.data.items != null) {
				List<ImageTextHolderTiny> holderList = listAdapter
						.getHolderList();
				if (holderList == null) {
					holderList = new ArrayList<ImageTextHolderTiny>();
					listAdapter.setHolderList(holderList);
				}

				if (curPage == 1) {
					holderList.clear();
				}
				for (CommentBo.Data.Item item : bo.data.items) {
					if (item != null) {
						ImageTextHolderTiny holder = new ImageTextHolderTiny();
						holder.setData(item);
						holderList.add(holder);
					}
				}

				// A short page means there is nothing more to load
				if (bo.data.items.size() < PAGE_SIZE) {
					listView.setModel(PullToRefreshListView.Model.PullOnlyModel);
				} else {
					listView.setModel(PullToRefreshListView.Model.AnimationModel);
				}
			} else {
				// The server reported success without items, which counts as a failure and shows
				// the server's error text.
				result = false;
				if (callBack != null) {
					callBack.setErrMsg(bo.getErr());
				}
			}
		} else {
			result = false;
			if (bo != null && callBack != null) {
				callBack.setErrMsg(bo.getErr());
			}
		}
		return result;
	}

	/**
	 * True only when the success flag is set. Otherwise the server's error text is copied into the
	 * callback for OnTaskFailed to show, and an unparsable body leaves the default message.
	 */
	public boolean parseAddCommentResult(String jsonStr, TaskCallBack callBack) {
		boolean result = false;
		Gson gson = new Gson();
		BasicBo bo = CommonTools.fromJson(gson, jsonStr, BasicBo.class);
		if (bo != null && bo.isSucceed()) {
			result = true;
		} else {
			if (bo != null && callBack != null) {
				callBack.setErrMsg(bo.getErr());
			}
		}
		return result;
	}

	public boolean parseDelCommentResult(String jsonStr, TaskCallBack callBack) {
		boolean result = false;
		Gson gson = new Gson();
		BasicBo bo = CommonTools.fromJson(gson, jsonStr, BasicBo.class);
		if (bo != null && bo.isSucceed()) {
			result = true;
		} else {
			if (bo != null && callBack != null) {
				callBack.setErrMsg(bo.getErr());
			}
		}
		return result;
	}

	private class TaskCallBack implements AsyncTaskCallback {
		/**
		 * Default text shown by OnTaskFailed when the response is null or cannot be parsed.
		 */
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
		public void OnTaskComplete(Object result) {
			CommonTools.dismissLoading();

			String jsonStr = (String) result;
			if (jsonStr != null) {
				if (taskType == GetCommentTask) {
					if (parseGetCommentResult(jsonStr, this)) {
						listView.onRefreshComplete();
						// Stores the refresh time under the list's id; OnTaskBegin reads it back
						// to label the header.
						settingPreferences.setRefreshValueById(
								listView.getId());
						listAdapter.notifyDataSetChanged();
						return;
					}
				} else if (taskType == AddCommentTask) {
					if (parseAddCommentResult(jsonStr, this)) {
						Toast.makeText(
								CommentsListActivity.this,
								getResources().getString(
										R.string.post_add_comment_success),
								50).show();

						// The first page is fetched again so the new comment appears, and the
						// shared post object gets the new count and, when member data existed, the
						// new comment at the top of clt.
						listView.autoHeaderRefresh();

						item.comments += 1;
						if (commentItem != null)
							item.clt.add(0, commentItem);
						return;
					}
				} else if (taskType == DelCommentTask) {
					if (parseDelCommentResult(jsonStr, this)) {
						// The row is removed locally by object identity instead of fetching the
						// list again.
						listAdapter.getHolderList().remove(deletingHolder);
						listAdapter.notifyDataSetChanged();
						Toast.makeText(
								CommentsListActivity.this,
								getResources().getString(
										R.string.post_del_comment_success),
								50).show();
						return;
					}
				}
			}

			OnTaskFailed();
		}

		@Override
		public void OnTaskBegin() {

			// Labels the header with the last successful refresh time stored for this list id.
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
			// Also ends the refresh animation when an add or delete fails, since those requests
			// reuse this failure path.
			listView.onRefreshComplete();
			Toast.makeText(CommentsListActivity.this, errMsg,
					50).show();
		}
	}

	public ImageTextListView getListView() {
		return listView;
	}

	public void setListView(ImageTextListView listView) {
		this.listView = listView;
	}

	public ImageTextAdapterTiny getListAdapter() {
		return listAdapter;
	}

	public void setListAdapter(ImageTextAdapterTiny listAdapter) {
		this.listAdapter = listAdapter;
	}

	public int getCurPage() {
		return curPage;
	}

	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}

	/**
	 * category is set and read only through these accessors; nothing else in this class uses it.
	 */
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

}
