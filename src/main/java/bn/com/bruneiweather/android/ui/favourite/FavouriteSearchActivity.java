/*
 * Lets the user look up a place by address and returns the chosen result to the calling screen.
 * Pressing Enter or the search icon sends the text to the geocode API. The reply fills two
 * parallel lists capped at five: geolist with the full results and the adapter with their
 * formatted addresses. Tapping a row returns the matching GeoBo.Data as the "item" extra with
 * RESULT_OK, and FavouriteActivity turns it into a new favourite row.
 */
package bn.com.bruneiweather.android.ui.favourite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.model.bo.GeoBo;
import bn.com.bruneiweather.android.util.CommonTools;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskCallback;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskHanlder;
import bn.com.bruneiweather.android.util.http.Configurations;
import bn.com.bruneiweather.android.util.http.HttpTaskHelperImpl;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FavouriteSearchActivity extends Activity {

	// private
	private ListView listView = null;
	private CommonHeaderView headerView = null;
	private EditText etSearch = null;
	private ArrayAdapter listAdapter = null;
	/**
	 * Kept in the same order as the adapter's strings, so a tapped row position indexes straight
	 * into it.
	 */
	private List<GeoBo.Data> geolist = new ArrayList<GeoBo.Data>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favourite_search_layout);
		initViews();
	}

	private void initViews() {
		initClick();
		initListView();
	}

	private void initClick() {
		etSearch = (EditText) findViewById(R.id.editText_favourite_search);
		ImageView search = (ImageView) findViewById(R.id.imageView_favourite_search);
		ImageView cancel = (ImageView) findViewById(R.id.imageView_favourite_cancel);

		etSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean rt = false;
				// the Enter key is consumed; the search starts on key down
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						doHttp();
					}
					rt = true;
				}
				return rt;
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
				// Only empties the text box; the shown results stay.
				etSearch.setText("");
			}
		});
	}

	private void initListView() {
		listView = (ListView) findViewById(R.id.listView_favourite_search);
		listAdapter = new ArrayAdapter<String>(this,
				R.layout.ctrl_geo_addr_item);
		listView.setAdapter(listAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// The place travels as a Serializable extra, read back in FavouriteActivity with
				// getSerializableExtra.
				intent.putExtra("item",
						geolist.get(position));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}
	
	private void doHttp()
	{
		// Empty text gives a warning and no request, but text made only of spaces is still sent.
		if ("".equals(etSearch.getText().toString())) {
			Toast.makeText(this, getText(R.string.favourite_search_warn),
					50).show();
		} else {
			CommonTools.showLoading(this, getResources().getString(
					R.string.profile_loading));
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("address", etSearch.getText().toString());
			params.put("sensor", "false");
			params.put("language", "en");
			HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(
					getApplicationContext());
			httpTaskHelper.setApiType(Configurations.ApiType.GeocodeApi);
			httpTaskHelper.setRequestMap(params);
			AsyncTaskHanlder taskhandler = new AsyncTaskHanlder(
					new TaskCallBack(), httpTaskHelper);
			taskhandler.execute("");
		}
	}

	/**
	 * Returns true only when the reply parsed, succeeded and had at least one result. Only the
	 * first five results are kept: with eight results, count reaches 5 after the fifth is added
	 * and the sixth pass breaks out.
	 */
	@SuppressLint("NewApi")
	public boolean parseResult(String jsonStr, TaskCallBack callBack) {
		boolean result = false;
		Gson gson = new Gson();
		GeoBo bo = CommonTools.fromJson(gson, jsonStr, GeoBo.class);
		List<String> list = new ArrayList<String>();
		if (bo != null) {
			if (bo.isSucceed()) {
				if (bo.results != null && bo.results.size() > 0) {
					int count = 0;
					// geolist and the adapter are only cleared on a non-empty success, so a failed
					// search leaves the previous results shown and selectable.
					geolist.clear();
					for (GeoBo.Data data : bo.results) {
						if (count == 5) {
							break;
						}
						count++;
						geolist.add(data);
						list.add(data.formatted_address);
					}
					listAdapter.clear();
					listAdapter.addAll(list);
					return true;
				}
			}
			if (bo != null) {
				if (callBack != null) {
					callBack.setErrMsg(bo.getErr());
				}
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
			if (jsonStr != null) {
				if (parseResult(jsonStr, this)) {
					listAdapter.notifyDataSetChanged();
					return;
				}
			}
			OnTaskFailed();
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
			// The status text "ZERO_RESULTS", copied in by parseResult, is shown as "No Result";
			// any other text is shown as it is.
			if (errMsg.equals("ZERO_RESULTS"))
				errMsg = "No Result";
			Toast.makeText(FavouriteSearchActivity.this, errMsg, 50).show();
		}

	}

}
