/*
 * Lists contacts that match the Facebook friend id saved in the setting preferences, loaded once
 * when the screen is created and only if a user is logged in. onCreate builds the header, the
 * search field and the list, then initData sends the login email, password and stored friend id to
 * the profile Facebook query API through an AsyncTaskHanlder. TaskCallBack closes the loading
 * dialog, has parseGetFriendResult turn the JSON reply into ContactHolder rows in the adapter, and
 * refreshes the list; a null, unreadable or unsuccessful reply ends in a toast with the error
 * message. Tapping the search field opens ContactSearchActivity, and tapping a row opens
 * ProfileActivity for that contact.
 */
package bn.com.bruneiweather.android.ui.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.common.ContactAdapter;
import bn.com.bruneiweather.android.common.ContactHolder;
import bn.com.bruneiweather.android.common.ImageTextListView;
import bn.com.bruneiweather.android.model.bo.ContactBo;
import bn.com.bruneiweather.android.model.bo.LoginBo;
import bn.com.bruneiweather.android.util.CommonTools;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskCallback;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskHanlder;
import bn.com.bruneiweather.android.util.http.Configurations;
import bn.com.bruneiweather.android.util.http.HttpTaskHelperImpl;
import bn.com.bruneiweather.android.util.preferences.SettingPreferences;

import com.facebook.android.AsyncFacebookRunner;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddContactActivity extends Activity {

	private String TAG = getClass().getSimpleName();

	private ListView listView = null;
	private ContactAdapter listAdapter = null;
	private int curPage = 0;
	private String category;
	private CommonHeaderView headerView = null;
	private EditText etSearch = null;
	private String fbId = "";
	private SettingPreferences settingPreferences = null;
	private AsyncFacebookRunner mAsyncRunner;
	/**
	 * Task type tag given to TaskCallBack; OnTaskComplete parses the reply only when the callback
	 * carries this value, and treats any other type as a failure.
	 */
	private int GetFriendTask = 1;
	public static final int MSG_ME_SUCCEED = 1;
	private static final String ContactItem = "contact_item";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before initViews because initData reads the stored friend id from it.
		settingPreferences = new SettingPreferences(getApplicationContext());
		setContentView(R.layout.activity_add_contact_layout);
		initViews();
	}

	/**
	 * initListView must run before initData, since the reply callback writes into listAdapter and
	 * refreshes it.
	 */
	private void initViews() {
		initHeaderView();
		initClick();
		initListView();
		initData();
	}

	private void initData() {
		// An empty stored friend id means there is nothing to query, so no request is sent and the
		// list stays empty.
		if (!"".equals(settingPreferences.getFbFriendId())) {

			LoginBo loginBo = BruneiWeatherApplication.getLoginBo();

			// Without a login nothing happens, and no loading dialog is shown, because only the
			// task callbacks dismiss it.
			if (loginBo != null) {
				CommonTools.showLoading(this, getResources().getString(
						R.string.profile_loading));
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("email", loginBo.email);
				params.put("pwd", loginBo.password);
				params.put("query", settingPreferences.getFbFriendId());
				doGetFriendHttp(params);
			}
		}
	}

	private void initClick() {
		etSearch = (EditText) findViewById(R.id.editText_add_contact_search);
		ImageView search = (ImageView) findViewById(R.id.imageView_add_contact_search);
		final ImageView cancel = (ImageView) findViewById(R.id.imageView_add_contact_cancel);
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		// Tapping the field opens the separate search screen instead of searching here.
		etSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(AddContactActivity.this,
						ContactSearchActivity.class);
				startActivity(it);
			}
		});
	}

	private void initListView() {
		listView = (ListView) findViewById(R.id.listView_add_contact);
		listAdapter = new ContactAdapter(listView, "2131034177",
				AddContactActivity.this);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView,
					int position, long id) {
				Intent it = new Intent(AddContactActivity.this,
						ProfileActivity.class);
				// The click position indexes the adapter's holder list directly, and the numeric
				// id is turned into a string by appending "".
				it.putExtra(
						"uid",
						(listAdapter.getHolderList().get(position).getData().id)
								+ "");
				startActivity(it);
			}
		});
	}

	private void initHeaderView() {
		headerView = (CommonHeaderView) findViewById(R.id.headerview_add_contact);
		headerView.getTitleText().setText(
				getResources().getString(R.string.add_contact_title));
		headerView.getFirstText().setVisibility(View.GONE);
		headerView.getFirstButtonImage().setImageResource(R.drawable.ic_back);
		headerView.getFirstButtonImage().setVisibility(View.VISIBLE);
		headerView.getSecondButton().setVisibility(View.GONE);

		// The back image in the header closes this screen.
		headerView.getFirstButton().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	private void doGetFriendHttp(HashMap<String, String> params) {

		// The helper carries the API type and the request parameters; the handler runs it and
		// reports to a TaskCallBack tagged GetFriendTask.
		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(
				getApplicationContext());
		httpTaskHelper.setApiType(Configurations.ApiType.ProfileQueryFacebookApi);
		httpTaskHelper.setRequestMap(params);
		AsyncTaskHanlder taskhandler = new AsyncTaskHanlder(new TaskCallBack(
				GetFriendTask), httpTaskHelper);
		taskhandler.execute("");
	}

	/**
	 * Returns true only when the reply decodes, reports success and has a non-null data.items
	 * list. Rows are appended to the adapter's list, not swapped in. Null items are skipped, so
	 * items [A, null, B] add two rows. If decoding gives null, the callback keeps its default
	 * message.
	 */
	public boolean parseGetFriendResult(String jsonStr, TaskCallBack callBack) {

		boolean result = false;
		Gson gson = new Gson();
		ContactBo bo = CommonTools.fromJson(gson, jsonStr, ContactBo.class);
		if (bo != null) {
			if (bo.isSucceed() && bo.data != null && bo.data.items != null) {
				List<ContactHolder> holderList = listAdapter.getHolderList();
				// When the adapter has no list yet, a new one is installed in it, so the row click
				// handler later reads the same list filled here.
				if (holderList == null) {
					holderList = new ArrayList<ContactHolder>();
					listAdapter.setHolderList(holderList);
				}
				for (ContactBo.Data.Item item : bo.data.items) {
					if (item != null) {
						ContactHolder holder = new ContactHolder();
						holder.setData(item);
						holderList.add(holder);
					}
				}
				result = true;
			} else if (bo != null && callBack != null) {
				// A decoded but unsuccessful reply puts the server's error text into the callback,
				// and OnTaskFailed then shows it.
				callBack.setErrMsg(bo.getErr());
			}

		}
		return result;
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

	public ContactAdapter getListAdapter() {
		return listAdapter;
	}

	public void setListAdapter(ContactAdapter listAdapter) {
		this.listAdapter = listAdapter;
	}

	/**
	 * Receives the outcome of one request. errMsg starts as "network error" and is replaced only
	 * by a server error from the parser. holderId is only stored and read back.
	 */
	private class TaskCallBack implements AsyncTaskCallback {

		private String errMsg = "network error";

		private int taskType;
		private int holderId;

		public TaskCallBack(int type) {
			taskType = type;
		}

		public TaskCallBack(int type, int id) {
			taskType = type;
			holderId = id;
		}

		public String getErrMsg() {
			return errMsg;
		}

		public void setErrMsg(String errMsg) {
			this.errMsg = errMsg;
		}

		@Override
		public void OnTaskComplete(Object result) {
			// The dialog is closed first so it goes away on every outcome, including the failure
			// path below.
			CommonTools.dismissLoading();

			String jsonStr = (String) result;
			// A null result or a different task type goes straight to the failure toast.
			if (jsonStr != null && taskType == GetFriendTask) {
				if (parseGetFriendResult(jsonStr, this)) {
					listAdapter.notifyDataSetChanged();
				} else {
					OnTaskFailed();
				}
			} else {
				OnTaskFailed();
			}
		}

		@Override
		public void OnTaskBegin() {

		}

		@Override
		public void OnTaskCancel() {

			CommonTools.dismissLoading();

		}

		@Override
		public void OnTaskFailed() {

			CommonTools.dismissLoading();

			// Shows errMsg: the server's error text if parsing set it, otherwise "network error".
			Toast.makeText(AddContactActivity.this, errMsg, 50).show();

		}

		public int getHolderId() {
			return holderId;
		}

		public void setHolderId(int holderId) {
			this.holderId = holderId;
		}

	}

}
