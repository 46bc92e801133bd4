/*
 * Searches contacts by typed text and lists the matches, each search replacing the previous
 * results. Pressing Enter or tapping the search icon calls doHttp, which warns on an empty field
 * and otherwise shows a loading dialog and sends the text as "search" to the contact search API
 * through an AsyncTaskHanlder. TaskCallBack closes the dialog, lets parseResult refill the
 * adapter's holder list from the JSON reply, and refreshes the list; any failure shows the error
 * message in a toast. The cancel icon clears the field, and tapping a row opens ProfileActivity
 * with that contact's id.
 */
package bn.com.bruneiweather.android.ui.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.common.ContactAdapter;
import bn.com.bruneiweather.android.common.ContactHolder;
import bn.com.bruneiweather.android.model.bo.ContactBo;
import bn.com.bruneiweather.android.util.CommonTools;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskCallback;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskHanlder;
import bn.com.bruneiweather.android.util.http.Configurations;
import bn.com.bruneiweather.android.util.http.HttpTaskHelperImpl;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactSearchActivity extends Activity {

	private ListView listView = null;
	private ContactAdapter listAdapter = null;
	private CommonHeaderView headerView = null;
	private EditText etSearch = null;
	/**
	 * Constant false flag passed to the ContactAdapter constructor in initListView.
	 */
	private final boolean isOpt = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_search_layout);
		initViews();
	}

	private void initViews() {
		initHeaderView();
		initClick();
		initListView();
	}

	private void initClick() {
		etSearch = (EditText) findViewById(R.id.editText_contact_search);
		ImageView search = (ImageView) findViewById(R.id.imageView_contact_search);
		final ImageView cancel = (ImageView) findViewById(R.id.imageView_contact_cancel);
		etSearch.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				// Enter is consumed on both key down and key up, but the request is sent only on
				// key down, so one press sends a single search.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					// Perform action on Enter key press
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						doHttp();
					}
					result = true;
				}
				return result;
			}
		});
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doHttp();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				etSearch.setText("");
			}
		});
	}

	private void initListView() {
		listView = (ListView) findViewById(R.id.listView_contact_search);
		// The adapter also gets the list view's resource id as a string.
		listAdapter = new ContactAdapter(listView, this,
				listView.getId() + "", isOpt);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView,
					int position, long id) {
				Intent it = new Intent(ContactSearchActivity.this,
						ProfileActivity.class);
				// The position indexes the holder list that parseResult last filled.
				it.putExtra(
						"uid",
						(listAdapter.getHolderList().get(position).getData().id)
								+ "");
				startActivity(it);
			}
		});
	}

	private void initHeaderView() {
		headerView = (CommonHeaderView) findViewById(R.id.headerview_contact_search);
		headerView.getTitleText().setText(
				getResources().getString(R.string.profile_contact_search_title));
		headerView.getFirstText().setVisibility(View.GONE);
		headerView.getSecondText().setVisibility(View.GONE);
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

	private void doHttp() {
		// Only an exactly empty field is refused; a field holding just spaces is still sent as the
		// search term.
		if ("".equals(etSearch.getText().toString())) {
			Toast.makeText(ContactSearchActivity.this,
					ContactSearchActivity.this
							.getText(R.string.favourite_search_warn),
					50).show();
		} else {

			// The loading dialog is shown only when a request really goes out; the callback closes
			// it on completion, cancel or failure.
			CommonTools.showLoading(this, getResources().getString(
					R.string.profile_loading));
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("search", etSearch.getText().toString());
			HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(
					getApplicationContext());
			httpTaskHelper.setApiType(Configurations.ApiType.ContactSearchApi);
			httpTaskHelper.setRequestMap(params);
			// A new TaskCallBack for each search, so errMsg starts again from "network error"
			// every time.
			AsyncTaskHanlder taskhandler = new AsyncTaskHanlder(
					new TaskCallBack(), httpTaskHelper);
			taskhandler.execute("");
		}
	}

	@SuppressLint("NewApi")
	public boolean parseResult(String jsonStr, TaskCallBack callBack) {

		boolean result = false;
		Gson gson = new Gson();
		ContactBo bo = CommonTools.fromJson(gson, jsonStr, ContactBo.class);
		if (bo != null) {
			if (bo.isSucceed() && bo.data != null && bo.data.items != null) {
				List<ContactHolder> holderList = listAdapter.getHolderList();
				// When the adapter has no list yet, a new one is installed so the click handler
				// reads the same list.
				if (holderList == null) {
					holderList = new ArrayList<ContactHolder>();
					listAdapter.setHolderList(holderList);
				}
				// Cleared before filling, so each search replaces the old rows; a successful reply
				// with zero items leaves the list empty.
				holderList.clear();
				for (ContactBo.Data.Item item : bo.data.items) {
					if (item != null) {
						ContactHolder holder = new ContactHolder();
						holder.setData(item);
						holderList.add(holder);
					}
				}
				result = true;
			} else if (bo != null && callBack != null) {
				// A decoded but unsuccessful reply puts the server's error text into the callback
				// for the toast.
				callBack.setErrMsg(bo.getErr());
			}

		}
		return result;
	}

	private class TaskCallBack implements AsyncTaskCallback {

		private String errMsg = "network error";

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
			// A null result skips parsing and goes to the failure path.
			if (jsonStr != null && parseResult(jsonStr, this)) {
				listAdapter.notifyDataSetChanged();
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

			// Shows the server's error text if parseResult set one, otherwise "network error".
			Toast.makeText(ContactSearchActivity.this, errMsg, 50).show();

		}

	}
}
