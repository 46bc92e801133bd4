/*
 * Lists notifications that are stored as JSON under the preference key "noticeData". onCreate
 * creates the preferences first, then builds the header, the list and its adapter, and only then
 * loads data, because initData writes into the adapter's holder list. Opening the screen also
 * clears "lastNoticeNum". Tapping a row opens ProfileActivity for that notification's user id.
 * Pull and push refresh close at once and reload nothing.
 */
package bn.com.bruneiweather.android.ui.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.common.ImageTextListView;
import bn.com.bruneiweather.android.common.NotificationAdapter;
import bn.com.bruneiweather.android.common.NotificationHolder;
import bn.com.bruneiweather.android.common.PullToRefreshListView;
import bn.com.bruneiweather.android.model.bo.NotificationBo;
import bn.com.bruneiweather.android.ui.profile.ProfileActivity;
import bn.com.bruneiweather.android.util.preferences.SettingPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class NotificationListActivity extends Activity {
	private ImageTextListView listView = null;
	private NotificationAdapter listAdapter = null;
	private CommonHeaderView headerView = null;
	private int curPage;
	private String category;
	private SettingPreferences settingPreferences;
	private boolean isFirstLoad;
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		// Must exist before initViews, since initData reads and writes preferences through it.
		settingPreferences = new SettingPreferences(getApplicationContext());
		setContentView(R.layout.activity_notification_list_layout);
		initViews();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	private void initViews() {
		initHeaderView();
		// Has to run before initData, which needs listAdapter to be non-null.
		initListView();
		initData();
	}
	private void initData(){
		String noticeJson = this.settingPreferences.getKeyValue("noticeData");
		// Cleared on every open, even when no notifications are stored.
		settingPreferences.setKeyValue("lastNoticeNum", "");
		// An empty string means nothing has been stored, so the list is left empty.
		if (!"".equals(noticeJson)) {
			// Items are appended to the adapter's own holder list so that notifyDataSetChanged
			// below shows them.
			List<NotificationHolder> list = listAdapter.getHolderList();
			if (list == null) {
				list = new ArrayList<NotificationHolder>();
			}
			// Malformed JSON or a missing data or items field throws and is ignored silently;
			// holders already added before the failure stay in the list.
			try {
				Gson gson = new Gson();
				NotificationBo bo = gson.fromJson(noticeJson,
						NotificationBo.class);
				for (NotificationBo.Data.Item item : bo.data.items) {
					NotificationHolder holder = new NotificationHolder();
					holder.setData(item);
					list.add(holder);
				}
			} catch (Exception e) {

			}
			listAdapter.notifyDataSetChanged();
		}
	}
	
	private void initListView(){
		this.listView = (ImageTextListView)this.findViewById(R.id.listView_notification);
		this.listView.setModel(PullToRefreshListView.Model.NoAnimationModel);
		// The list view's id, converted to a string, is passed as the adapter's third argument.
		this.listAdapter = new NotificationAdapter(this.listView,NotificationListActivity.this, this.listView.getId()+"");
		this.listView.setAdapter(this.listAdapter);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int pos, long arg3) {
				try{
					Intent it = new Intent(NotificationListActivity.this, ProfileActivity.class);
					// The row position is one ahead of the holder index, so position 1 reads
					// holder 0; a position out of range throws and is only logged.
					it.putExtra("uid", listAdapter.getHolderList().get(pos-1).getData().userid+"");
					startActivity(it);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
		// Both refresh directions end the refresh indicator immediately, without reading the
		// stored data again.
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onPushToRefresh() {
				listView.onRefreshComplete();
			}
			
			@Override
			public void onPullToRefresh() {
				listView.onRefreshComplete();
			}
		});
	}
	
	private void initHeaderView(){
		
		this.headerView = (CommonHeaderView)this.findViewById(R.id.headerview_notification);
		this.headerView.getTitleText().setText(getResources().getString(R.string.notification_title)); // header
		this.headerView.getFirstText().setVisibility(View.GONE);
		this.headerView.getSecondText().setVisibility(View.GONE);
		this.headerView.getFirstButtonImage().setImageResource(R.drawable.ic_back);
		this.headerView.getFirstButtonImage().setVisibility(View.VISIBLE);
		// The second button is hidden; the first button acts as back.
		this.headerView.getSecondButton().setVisibility(View.GONE);
		
		
		this.headerView.getFirstButtonImage().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	public ImageTextListView getListView() {
		return listView;
	}
	public void setListView(ImageTextListView listView) {
		this.listView = listView;
	}
	/**
	 * curPage and category are only stored and returned through these accessors and are not read
	 * anywhere else in this class.
	 */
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
