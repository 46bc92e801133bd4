/*
 * Lets the user switch like, comment and warning notifications. The icons are first drawn from
 * flags: warning from SettingPreferences, like and comment off until initData, when someone is
 * logged in, fetches the server's setting string and setPush redraws them. Tapping like or comment
 * flips that flag and icon and posts the whole setting string through setNotificationHttp; tapping
 * warning only saves its flag locally. Both requests run through AsyncTaskHanlder with a
 * TaskCallBack whose task type picks the parser, and a progress dialog kept in a shared field is
 * dismissed when the task ends.
 */
package bn.com.bruneiweather.android.ui.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.model.bo.BasicBo;
import bn.com.bruneiweather.android.model.bo.LoginBo;
import bn.com.bruneiweather.android.model.bo.PushBo;
import bn.com.bruneiweather.android.util.CommonTools;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskCallback;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskHanlder;
import bn.com.bruneiweather.android.util.http.Configurations;
import bn.com.bruneiweather.android.util.http.HttpTaskHelperImpl;
import bn.com.bruneiweather.android.util.preferences.SettingPreferences;

import com.google.gson.Gson;

import java.util.HashMap;

public class SettingNotificationsActivity extends Activity {
	private CommonHeaderView headerView = null;
	private SettingPreferences settingPreferences = null;
	private ImageView likeNotify, commentNotify, warningNotify;
	private boolean likeOpt = false, commentOpt = false, warningOpt = false;
	/**
	 * Task type codes that TaskCallBack compares to choose how to parse a reply.
	 */
	private final int GetNotificationTask = 1;
	private final int SetNotificationTask = 2;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settingPreferences = new SettingPreferences(getApplicationContext());
		setContentView(R.layout.activity_setting_notifications_layout);
		initViews();
	}

	private void initViews() {
		initHeaderView();
		initClick();
		initData();
	}

	private void initClick() {
		likeNotify = (ImageView) findViewById(R.id.imageview_notification_opt_like);
		commentNotify = (ImageView) findViewById(R.id.imageview_notification_opt_comment);
		warningNotify = (ImageView) findViewById(R.id.imageview_notification_opt_warning);

		// Only the warning flag comes from local storage; like and comment stay false here until
		// the server reply requested in initData arrives.
		warningOpt = settingPreferences.getWarningNotifyOn();
		setPush();

		likeNotify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a login the alert is shown, the flag still flips, and
				// setNotificationHttp returns without sending a request.
				if (BruneiWeatherApplication.getLoginBo() == null)
					CommonTools.showNotLoginAlert(SettingNotificationsActivity.this);
				likeOpt = !likeOpt;
				if (likeOpt)
					likeNotify.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_on));
				else
					likeNotify
							.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_off));
				// Sends the string for both server-side flags, not only the changed one.
				setNotificationHttp(getRet());
			}
		});
		commentNotify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (BruneiWeatherApplication.getLoginBo() == null)
					CommonTools.showNotLoginAlert(SettingNotificationsActivity.this);
				commentOpt = !commentOpt;
				if (commentOpt)
					commentNotify.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_on));
				else
					commentNotify.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_off));
				setNotificationHttp(getRet());
			}
		});

		warningNotify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (BruneiWeatherApplication.getLoginBo() == null)
					CommonTools.showNotLoginAlert(SettingNotificationsActivity.this);
				warningOpt = !warningOpt;
				if (warningOpt)
					warningNotify.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_on));
				else
					warningNotify.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_off));

				// The warning flag lives only in preferences; no request is made for it.
				settingPreferences.setWarningNotify(warningOpt);
			}
		});
	}

	/**
	 * Redraws all three icons from the flags. It is called at start, and after the server reply has
	 * updated like and comment.
	 */
	private void setPush() {
		if (likeOpt)
			likeNotify.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_on));
		else
			likeNotify.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_off));
		if (commentOpt)
			commentNotify.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_on));
		else
			commentNotify.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_off));
		if (warningOpt)
			warningNotify.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_on));
		else
			warningNotify.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_off));
	}

	private void initData() {
		// Without a login nothing is fetched, and like and comment stay off.
		LoginBo bo = BruneiWeatherApplication.getLoginBo();
		if (bo != null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getText(R.string.notification_get_ing));
			progressDialog.show();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("email", bo.email);
			map.put("pwd", bo.password);
			// The reply reaches TaskCallBack as a GetNotificationTask, which parses it and calls
			// setPush.
			getNotificationHttp(map);
		}

	}

	private void initHeaderView() {
		headerView = (CommonHeaderView) findViewById(R.id.headerview_more);
		headerView.getTitleText().setText(
				getResources().getString(R.string.NotificationsTitle));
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

	// Builds the "comment,following,like" setting string sent to the server
	private String getRet() {
		// Example: likeOpt true and commentOpt false give "0,1,1".
		String like = likeOpt ? "1" : "0";
		String following = likeOpt ? "1" : "0";
		String comment = commentOpt ? "1" : "0";
		String ret = new StringBuilder(comment).append(",").append(following)
				.append(",").append(like).toString();
		return ret;
	}

	public void setNotificationHttp(String set) {
		LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
		if (loginBo != null) {
			// Each request makes a new dialog in the shared field; the callback dismisses
			// whichever dialog the field holds when it finishes.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getText(R.string.notification_set_ing));
			progressDialog.show();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("email", loginBo.email);
			params.put("pwd", loginBo.password);
			params.put("setting", set);
			HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(
					getApplicationContext());
			httpTaskHelper.setApiType(Configurations.ApiType.SetPushApi);
			httpTaskHelper.setRequestMap(params);
			new AsyncTaskHanlder(new TaskCallBack(SetNotificationTask),
					httpTaskHelper).executeTask("");
		}
	}

	private void getNotificationHttp(HashMap<String, String> params) {
		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(
				getApplicationContext());
		httpTaskHelper.setApiType(Configurations.ApiType.GetPushApi);
		httpTaskHelper.setRequestMap(params);
		new AsyncTaskHanlder(new TaskCallBack(GetNotificationTask),
				httpTaskHelper).executeTask("");
	}

	/**
	 * Returns true only for a successful reply with non-empty data; for example data "1,0,1" sets
	 * commentOpt and likeOpt true and ignores the middle field. With fewer than three fields the
	 * index throws, the exception is caught, the method still returns true and commentOpt may
	 * already be changed. On failure the server's error text replaces the callback's default
	 * message.
	 */
	public boolean parseGetNotificationResult(String jsonStr,
			TaskCallBack callBack) {
		boolean result = true;
		Gson gson = new Gson();
		PushBo bo = CommonTools.fromJson(gson, jsonStr, PushBo.class);
		if (bo != null) {
			if (bo.isSucceed() && bo.data != null && bo.data.length() > 0) {
				try {
					String[] strs = bo.data.split(",");
					commentOpt = strs[0].equals("1");
					likeOpt = strs[2].equals("1");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if (bo != null && callBack != null) {
					callBack.setErrMsg(bo.getErr());
				}
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * True only when the reply parses and reports success; otherwise the server's error, when
	 * present, becomes the toast text.
	 */
	public boolean parseSetNotificationResult(String jsonStr,
			TaskCallBack callBack) {
		boolean result = false;

		Gson gson = new Gson();
		BasicBo bo = CommonTools.fromJson(gson, jsonStr, BasicBo.class);

		if (bo != null) {
			if (bo.isSucceed()) {
				result = true;
			} else {
				if (bo != null && callBack != null) {
					callBack.setErrMsg(bo.getErr());
				}
			}
		}
		return result;
	}

	private class TaskCallBack implements AsyncTaskCallback {
		private int holderId;
		private int taskType;
		/**
		 * Default toast text, kept when the reply is null or cannot be parsed.
		 */
		private String errMsg = "network error";

		public TaskCallBack(int type) {
			this.taskType = type;
		}

		public TaskCallBack(int type, int holderId) {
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
			if (progressDialog != null)
				progressDialog.dismiss();
			String jsonStr = (String) result;
			if (jsonStr != null) {
				if (taskType == GetNotificationTask) {
					if (parseGetNotificationResult(jsonStr, this)) {
						setPush();
						return;
					}
				} else if (taskType == SetNotificationTask) {
					if (parseSetNotificationResult(jsonStr, this)) {
						Toast.makeText(SettingNotificationsActivity.this,
								getResources().getString(R.string.notification_set_ok), 50).show();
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
			if (progressDialog != null)
				progressDialog.dismiss();
		}

		@Override
		public void OnTaskFailed() {
			if (progressDialog != null)
				progressDialog.dismiss();
			Toast.makeText(SettingNotificationsActivity.this, errMsg, 50)
					.show();
		}

		public int getHolderId() {
			return holderId;
		}

		public void setHolderId(int holderId) {
			this.holderId = holderId;
		}
	}
}
