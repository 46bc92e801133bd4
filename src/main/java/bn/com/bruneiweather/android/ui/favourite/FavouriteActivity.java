/*
 * Shows the signed-in member's favourite places and keeps them in step with the server. On
 * creation it loads the list with the stored email and password. Every reply goes through a
 * TaskCallBack whose task type picks the parser and the list update. Places picked in
 * FavouriteSearchActivity are only appended locally, with ison 0. addFavouriteHttp later posts a
 * row with its ison flag flipped. A delete from the context menu either drops an unsaved row
 * locally or asks the server to remove it, and deletingHolder carries that row from the menu to
 * the delete reply.
 */
package bn.com.bruneiweather.android.ui.favourite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.common.FavouriteAdapter;
import bn.com.bruneiweather.android.common.FavouriteHolder;
import bn.com.bruneiweather.android.model.bo.BasicBo;
import bn.com.bruneiweather.android.model.bo.FavouriteBo;
import bn.com.bruneiweather.android.model.bo.GeoBo;
import bn.com.bruneiweather.android.model.bo.LoginBo;
import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.util.CommonTools;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskCallback;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskHanlder;
import bn.com.bruneiweather.android.util.http.Configurations;
import bn.com.bruneiweather.android.util.http.HttpTaskHelperImpl;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FavouriteActivity extends Activity {

	// private
	private GeoBo.Data item = null;
	private ListView listView = null;
	private FavouriteAdapter listAdapter = null;
	private CommonHeaderView headerView = null;
	private int curPage;
	private String category;
	/**
	 * Row picked in the context menu, held until the delete reply arrives so the callback removes
	 * that same object; a second delete started before the reply replaces it.
	 */
	private FavouriteHolder deletingHolder;
	
	// private const
	private static final int REQUEST_CODE_GEO = 1;
	/**
	 * Task codes handed to TaskCallBack so OnTaskComplete knows which parser and list update to
	 * apply to a reply.
	 */
	private final int GetFavouriteTask = 1;
	private final int DelFavouriteTask = 2;
	private final int AddFavouriteTask = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favourite_layout);
		initViews();
		initData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result is taken as a search pick. The place is only added to the list here, not
		// sent to the server, and its id is left unset.
		if (resultCode == Activity.RESULT_OK)
		{
			item = (GeoBo.Data)data.getSerializableExtra("item");
			FavouriteHolder holder = new FavouriteHolder();
			FavouriteBo.Data.Item it = new FavouriteBo.Data.Item();
			it.placename = item.formatted_address;
			// ison starts at 0, so addFavouriteHttp sends the flipped value 1 when this row is
			// first saved.
			it.ison = 0;
			it.lat = item.geometry.location.lat;
			it.lon = item.geometry.location.lng;
			holder.setData(it);
			listAdapter.getHolderList().add(holder);
			listAdapter.notifyDataSetChanged();
		}
	}

	private void initViews() {
		initHeaderView();
		initButtons();
		initListView();
	}
	
	private void initData()
	{
		LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
		MemberBo memberBo = BruneiWeatherApplication.getMemberBo();
		// Without both a login and a member record nothing is requested and the list stays as the
		// adapter built it.
		if (loginBo != null && memberBo != null)
		{
			CommonTools.showLoading(this, getResources().getString(
					R.string.profile_loading));
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("email", loginBo.email);
			params.put("pwd", loginBo.password);
			getFavouriteHttp(params);
		}
		
	}
	
	private void initButtons()
	{
		ImageView add = (ImageView) findViewById(R.id.imageview_favourite_add);
		add.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent it = new Intent(FavouriteActivity.this,FavouriteSearchActivity.class);
				// The chosen place comes back through onActivityResult.
				startActivityForResult(it,REQUEST_CODE_GEO);
			}
		});
	}
	
	private void initListView()
	{
		listView = (ListView) findViewById(R.id.listView_favourite);
		listAdapter = new FavouriteAdapter(listView,this);
		listView.setAdapter(listAdapter);
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}

	private void initHeaderView() {
		headerView = (CommonHeaderView) findViewById(R.id.headerview_favourite);
		headerView.getTitleText().setText(
				getResources().getString(R.string.favourite_title));
		headerView.getSubTitleText().setVisibility(View.VISIBLE);
		headerView.getFirstText().setVisibility(View.GONE);
		headerView.getSecondText().setVisibility(View.GONE);
		headerView.getFirstButtonImage().setImageResource(
				R.drawable.ic_back);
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
	
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, 
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Operation");
		// Item id 1 is the value onContextItemSelected switches on to delete.
		menu.add(0, 1, 0, "Delete it");		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		boolean rt = false;
		switch(item.getItemId())
		{
			case 1:
				LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
				deletingHolder = listAdapter.getHolderList().get(info.position);
				// A row with id 0 has no server record, so it is just dropped locally without a
				// request and the success toast is shown at once.
				if(deletingHolder!=null && deletingHolder.getData().id==0)
				{
					listAdapter.getHolderList().remove(deletingHolder);
					listAdapter.notifyDataSetChanged();		
					Toast.makeText(FavouriteActivity.this, getResources().getString(R.string.favourite_del_sucess), 50).show();
					break;
				}
				// With no login nothing is sent and false is returned, though deletingHolder still
				// holds the picked row.
				if (loginBo != null)
				{
					CommonTools.showLoading(this, getResources().getString(
							R.string.favourite_del_ing));
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("email", loginBo.email);
					params.put("pwd", loginBo.password);
					long id = deletingHolder.getData().id; 
					// The server id is sent as decimal text, for example 42 becomes "42".
					params.put("favoriteId", id+"");
					delFavouriteHttp(params);
					rt = true;
				}
				break;
			default:
				rt = super.onContextItemSelected(item); 
				break;
		}
		return rt;
	}
	
	/**
	 * Posts the row at pos with its ison flag flipped: (0+1)%2 = 1 and (1+1)%2 = 0. The row's own
	 * ison is only changed when the reply succeeds. The callback then finds the row by holderId,
	 * not by pos, so pos is read only at call time.
	 */
	@SuppressLint("NewApi")
	public void addFavouriteHttp(int holderId,int pos)
	{
		LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
		FavouriteBo.Data.Item geo = listAdapter.getHolderList().get(pos).getData();
		// Without a login or row data nothing is sent and no loading dialog is shown.
		if (loginBo != null && geo!= null){
			CommonTools.showLoading(this, getResources().getString(R.string.favourite_loading));
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("email", loginBo.email);
			params.put("pwd", loginBo.password);
			params.put("placename", geo.placename);
			params.put("lon", geo.lon+"");
			params.put("lat", geo.lat+"");
			params.put("ison", ((geo.ison+1)%2)+"");

			HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(getApplicationContext());
			httpTaskHelper.setApiType(Configurations.ApiType.AddFavouriteApi);
			httpTaskHelper.setRequestMap(params);
			AsyncTaskHanlder taskhandler = new AsyncTaskHanlder(new TaskCallBack(AddFavouriteTask,holderId), httpTaskHelper);
			taskhandler.executeTask("");
		}
	}
	
	/**
	 * Sends the credentials and favoriteId prepared by onContextItemSelected; a successful reply
	 * removes deletingHolder.
	 */
	@SuppressLint("NewApi")
	public void delFavouriteHttp(HashMap<String, String> params)
	{
		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(getApplicationContext());
		httpTaskHelper.setApiType(Configurations.ApiType.DelFavouriteApi);
		httpTaskHelper.setRequestMap(params);
		AsyncTaskHanlder taskhandler = new AsyncTaskHanlder(new TaskCallBack(DelFavouriteTask), httpTaskHelper);
		taskhandler.executeTask("");
	}
	
	/**
	 * Only called from initData, which has already shown the loading dialog that the callback
	 * dismisses.
	 */
	@SuppressLint("NewApi")
	private void getFavouriteHttp(HashMap<String, String> params) {
		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(getApplicationContext());
		httpTaskHelper.setApiType(Configurations.ApiType.GetFavouriteApi);
		httpTaskHelper.setRequestMap(params);
		AsyncTaskHanlder taskhandler = new AsyncTaskHanlder(new TaskCallBack(GetFavouriteTask), httpTaskHelper);
		taskhandler.executeTask("");
	}

	/**
	 * One callback per request. taskType picks the branch in OnTaskComplete, and holderId, set
	 * only for add requests, names the row to update. errMsg starts as a generic message, and the
	 * parsers replace it with the server's error text before OnTaskFailed shows it.
	 */
	private class TaskCallBack implements AsyncTaskCallback {
		private String errMsg = "network error";
		private int taskType;
		private int holderId;
		
		public TaskCallBack(int type) {
			taskType = type;
		}
		
		public TaskCallBack(int type, int holderId) {
			super();
			this.taskType = type;
			this.holderId = holderId;
		}

		public String getErrMsg() {
			return errMsg;
		}

		public void setErrMsg(String errMsg) {
			this.errMsg = errMsg;
		}

		@Override
		public void OnTaskComplete(Object result) {
			// The loading dialog is closed before parsing, so success and failure both dismiss it.
			CommonTools.dismissLoading();
			String jsonStr = (String) result;
			// A null reply, or a parser returning false, falls through to OnTaskFailed.
			if (jsonStr != null) {
				if (taskType == GetFavouriteTask) {
					if (parseGetFavouriteResult(jsonStr, this)) {
						listAdapter.notifyDataSetChanged();
						return;				
					}
				}else if(taskType == DelFavouriteTask) {
					if(parseDelFavouriteResult(jsonStr, this)) {
						// Removes the object saved in deletingHolder rather than a position, because
						// rows may have moved since the menu was opened.
						listAdapter.getHolderList().remove(deletingHolder);
						listAdapter.notifyDataSetChanged();
						Toast.makeText(FavouriteActivity.this, getResources().getString(R.string.favourite_del_sucess), 50).show();
						return;	
					}
				}else if(taskType == AddFavouriteTask) {
					if(parseAddFavouriteResult(jsonStr, this)) {
						List<FavouriteHolder> list = listAdapter.getHolderList();
						// Only the first holder with a matching id is changed. If none matches,
						// the list is left alone but the success toast still shows.
						for(FavouriteHolder item : list) {
							if(item.getHolderId() == holderId){
								// Same flip as the request, so the row now matches the ison value
								// just saved.
								item.getData().ison = (item.getData().ison+1)%2;
								// A place saved for the first time gets its server id from the
								// reloaded list, so a later delete reaches the server.
								if(item.getData().id == 0)
									initData();
								break;
							}
						}
						listAdapter.notifyDataSetChanged();
						Toast.makeText(FavouriteActivity.this, getResources().getString(R.string.favourite_add_success), 50).show();
						return;	
					}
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
			Toast.makeText(FavouriteActivity.this, errMsg, 50).show();
		}

		public int getHolderId() {
			return holderId;
		}

		public void setHolderId(int holderId) {
			this.holderId = holderId;
		}

	}
	
	/**
	 * Replaces the adapter's rows in place with the server list, skipping null entries. Returns
	 * true only when the reply parsed, succeeded and had a non-null items list. A succeeded reply
	 * without items still returns false, with the server's error text copied into callBack.
	 */
	public boolean parseGetFavouriteResult(String jsonStr,
			TaskCallBack callBack) {
		boolean result = false;
		Gson gson = new Gson();
		FavouriteBo bo = CommonTools.fromJson(gson, jsonStr, FavouriteBo.class);
		if (bo != null) {
			if (bo.isSucceed()) {
				if (bo.data != null && bo.data.items != null) {
					List<FavouriteHolder> holderList = listAdapter.getHolderList();
					// If the adapter hands back no list, a new one is installed so the clear and
					// adds below have a target.
					if (holderList == null) {
						holderList = new ArrayList<FavouriteHolder>();
						listAdapter.setHolderList(holderList);
					}
					// Clearing also drops search picks that were never posted, so a reload keeps
					// only what the server returns.
					holderList.clear();
					for (FavouriteBo.Data.Item item : bo.data.items) {
						if(item!=null) {
							FavouriteHolder holder = new FavouriteHolder();
							holder.setData(item);
							holderList.add(holder);
						}
					}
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
	
	public boolean parseDelFavouriteResult(String jsonStr,
			TaskCallBack callBack) {
		boolean result = false;
		Gson gson = new Gson();
		// Delete replies are read as a BasicBo, where only the success flag matters; on failure
		// the server's error text goes into callBack.
		BasicBo bo = CommonTools.fromJson(gson, jsonStr, BasicBo.class);
		if (bo != null) {
			if (bo.isSucceed()) {
				return true;
			}else{
				if (bo != null) {
					if (callBack != null) {
						callBack.setErrMsg(bo.getErr());
					}
				}
			}
		}
		return result;
	}
	
	public boolean parseAddFavouriteResult(String jsonStr,
			TaskCallBack callBack) {
		boolean result = false;
		Gson gson = new Gson();
		// Parsed the same way as a delete reply; the caller applies the ison flip only when this
		// returns true.
		BasicBo bo = CommonTools.fromJson(gson, jsonStr, BasicBo.class);
		if (bo != null) {
			if (bo.isSucceed()) {
				return true;
			}else{
				if (bo != null) {
					if (callBack != null) {
						callBack.setErrMsg(bo.getErr());
					}
				}
			}
		}
		return result;
	}

	public ListView getListView() {
		return listView;
	}

	public void setListView(ListView listView) {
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
	

}
