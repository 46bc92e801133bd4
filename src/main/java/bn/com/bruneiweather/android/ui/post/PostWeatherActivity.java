/*
 * Builds a weather post from the screen's state and sends it through an asynchronous HTTP task.
 * onCreate lays out the header, eight type icons in two rows and the place field. Tapping an icon
 * sets weatherType, and the photo view starts the camera-or-gallery flow that ends in
 * onActivityResult filling photo. doPost checks the login and the chosen type, then sends either a
 * multipart upload with the photo or a plain post, and TaskCallBack reads the reply through
 * parsePostResult. weatherType, photo, imageUri and mCurrentPhotoFile are the state that the click
 * handlers and activity results share.
 */
package bn.com.bruneiweather.android.ui.post;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.common.WeatherType;
import bn.com.bruneiweather.android.fragments.MapFragment;
import bn.com.bruneiweather.android.model.FormFile;
import bn.com.bruneiweather.android.model.bo.LoginBo;
import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.model.bo.PostBo;
import bn.com.bruneiweather.android.model.bo.PostBoItem;
import bn.com.bruneiweather.android.ui.start.CameraActivity;
import bn.com.bruneiweather.android.util.CommonTools;
import bn.com.bruneiweather.android.util.ImageUtil;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskCallback;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskHanlder;
import bn.com.bruneiweather.android.util.http.Configurations;
import bn.com.bruneiweather.android.util.http.HttpTaskHelperImpl;
import bn.com.bruneiweather.android.util.preferences.SettingPreferences;

import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;

/**
 * Posts the weather at the current location: one of the eight weather types, a place name and an
 * optional photo. On success the new post goes back as the "item" extra (a PostBo.Data.Item).
 */
public class PostWeatherActivity extends CameraActivity {
	private SettingPreferences settingPreferences;
	private CommonHeaderView headerView;
	private EditText placeEdit;
	private ImageView photoView;
	/**
	 * Indexed by weather type 0–7; holds each type's icon so selectType can swap the on and off
	 * box backgrounds.
	 */
	private final ImageView[] typeViews = new ImageView[8];
	/** Chosen weather type, or -1 while none is chosen. */
	private int weatherType = -1;
	/**
	 * Null until a photo is decoded; doPost sends the photo upload only when it is set.
	 */
	private Bitmap photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base class restores mCurrentPhotoFile and imageUri here, so a camera result that
		// arrives after the screen was recreated still finds its file.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_weather_layout);
		settingPreferences = new SettingPreferences(getApplicationContext());
		initHeaderView();
		initWeatherTypes();
		placeEdit = (EditText) findViewById(R.id.edittext_post_weather_place);
		// Starts with the stored place name; the user may edit it, and doPost sends it trimmed.
		placeEdit.setText(settingPreferences.getPlaceName());
		photoView = (ImageView) findViewById(R.id.imageview_post_weather_photo);
		photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doPickPhotoAction();
			}
		});
	}

	private void initHeaderView() {
		headerView = (CommonHeaderView) findViewById(R.id.headerview_post_weather);
		headerView.getTitleText().setText(getString(R.string.post_weather_title));
		headerView.getFirstText().setText(getString(R.string.post_weather_cancel));
		headerView.getSecondText().setText(getString(R.string.post_weather_send));
		headerView.getFirstButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves without setResult, so the caller gets RESULT_CANCELED and no item.
				finish();
			}
		});
		headerView.getSecondButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doPost();
			}
		});
	}

	/** Two rows of four, each an icon with its name; a tap selects that type. */
	private void initWeatherTypes() {
		MemberBo mb = BruneiWeatherApplication.getMemberBo();
		// 0 when no member data is loaded; passed on to WeatherType when choosing each icon.
		int uid = (mb != null && mb.data != null) ? (int) mb.data.id : 0;
		LinearLayout[] rows = { (LinearLayout) findViewById(R.id.layout_post_weather_row_one),
				(LinearLayout) findViewById(R.id.layout_post_weather_row_two) };
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int type = 0; type < typeViews.length; type++) {
			// type / 4 picks the row: types 0–3 go to the first row and 4–7 to the second (type 5
			// gives 5 / 4 = 1). Inflating against the row without attaching gives the item the
			// row's layout params before the addView below.
			View item = inflater.inflate(R.layout.ctrl_post_weather_type_item, rows[type / 4], false);
			ImageView icon = (ImageView) item.findViewById(R.id.imageview_post_weather_type);
			icon.setImageResource(WeatherType.getWeatherRes(this, type, uid));
			icon.setBackgroundResource(R.drawable.ic_box_off);
			((TextView) item.findViewById(R.id.textview_post_weather_type))
					.setText(WeatherType.WeatherStringMap.get(type));
			final int chosen = type;
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectType(chosen);
				}
			});
			// The icon, not the whole item, is kept, since the selection is shown on the icon's
			// background.
			typeViews[type] = icon;
			rows[type / 4].addView(item);
		}
	}

	private void selectType(int type) {
		// Skipped on the first choice, while weatherType is still -1.
		if (weatherType >= 0)
			typeViews[weatherType].setBackgroundResource(R.drawable.ic_box_off);
		weatherType = type;
		typeViews[type].setBackgroundResource(R.drawable.ic_box_on);
	}

	private void doPost() {
		LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
		if (loginBo == null) {
			CommonTools.showNotLoginAlert(this);
			return;
		}
		// The login check runs first, so a signed-out user gets the sign-in offer even when no
		// type is chosen.
		if (weatherType < 0) {
			Toast.makeText(this, getString(R.string.post_weather_no_type), Toast.LENGTH_SHORT).show();
			return;
		}
		// The map's last fix, else the last one it stored
		Location location = MapFragment.mLocation;
		// A live fix gives Double text such as "4.89"; otherwise the stored strings are sent as
		// they are.
		String lat = location != null ? "" + location.getLatitude() : settingPreferences.getLastLat();
		String lon = location != null ? "" + location.getLongitude() : settingPreferences.getLastLng();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("email", loginBo.email);
		params.put("pwd", loginBo.password);
		params.put("weathertype", "" + weatherType);
		params.put("lat", lat);
		params.put("lon", lon);
		params.put("placename", placeEdit.getText().toString().trim());

		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(getApplicationContext());
		httpTaskHelper.setRequestMap(params);
		AsyncTaskHanlder taskHandler = new AsyncTaskHanlder(new TaskCallBack(), httpTaskHelper);
		// With a photo, the multipart PostWeatherApi carries the JPEG (quality 90 from
		// getBitmapByte) in a part named "Filedata". Without one, PostSimpleWeatherApi runs with
		// an empty argument. The text params go with either.
		if (photo != null) {
			String filename = loginBo.email + System.currentTimeMillis() + ".jpg";
			FormFile formFile = new FormFile(getBitmapByte(photo), filename, "Filedata",
					"multipart/form-data");
			httpTaskHelper.setApiType(Configurations.ApiType.PostWeatherApi);
			taskHandler.executeTask(formFile);
		} else {
			httpTaskHelper.setApiType(Configurations.ApiType.PostSimpleWeatherApi);
			taskHandler.executeTask("");
		}
		// Shown once the task is started; every TaskCallBack outcome, cancel included, dismisses
		// it.
		CommonTools.showLoading(this, getString(R.string.post_weather_posting));
	}

	/** True when the reply holds the new post, which then goes back to the caller. */
	private boolean parsePostResult(String jsonStr, TaskCallBack callBack) {
		Gson gson = new Gson();
		// fromJson gives null for a reply that is not JSON, which fails here and leaves the
		// default error text.
		PostBoItem bo = CommonTools.fromJson(gson, jsonStr, PostBoItem.class);
		// Success needs result 0 and a data object; if either is missing, the error path runs.
		if (bo != null && bo.isSucceed() && bo.data != null) {
			// Same fields, so a JSON round trip makes the Serializable item
			PostBo.Data.Item item = gson.fromJson(gson.toJson(bo.data), PostBo.Data.Item.class);
			setResult(RESULT_OK, new Intent().putExtra("item", item));
			return true;
		}
		// Only a parsed reply replaces the default message, with the server's err ("" when null).
		if (bo != null)
			callBack.setErrMsg(bo.getErr());
		return false;
	}

	private class TaskCallBack implements AsyncTaskCallback {
		/**
		 * Shown by OnTaskFailed unless parsePostResult replaced it with the server's err.
		 */
		private String errMsg = "network error";

		public void setErrMsg(String errMsg) {
			this.errMsg = errMsg;
		}

		@Override
		public void OnTaskBegin() {
		}

		@Override
		public void OnTaskComplete(Object result) {
			// Dismissed before parsing, so the dialog goes on success and on failure alike.
			CommonTools.dismissLoading();
			String jsonStr = (String) result;
			try {
				// A null reply, an unparsed or unsuccessful one, and any exception thrown while
				// reading it all reach OnTaskFailed below.
				if (jsonStr != null && parsePostResult(jsonStr, this)) {
					Toast.makeText(PostWeatherActivity.this,
							getString(R.string.post_weather_success), Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			OnTaskFailed();
		}

		@Override
		public void OnTaskCancel() {
			// A cancel only hides the dialog; no message is shown.
			CommonTools.dismissLoading();
		}

		@Override
		public void OnTaskFailed() {
			CommonTools.dismissLoading();
			Toast.makeText(PostWeatherActivity.this, errMsg, Toast.LENGTH_SHORT).show();
		}
	}

	private void doPickPhotoAction() {
		String[] choices = { getString(R.string.take_photo), getString(R.string.pick_photo) };
		new AlertDialog.Builder(this)
				.setItems(choices, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 is take photo and 1 is pick photo, matching the choices array.
						if (which == 0) {
							// The camera writes into PHOTO_DIR on external storage, so it needs
							// that storage mounted.
							if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
								doTakePhoto();
							else
								Toast.makeText(PostWeatherActivity.this, "No sd card.",
										Toast.LENGTH_SHORT).show();
						} else {
							// The picker writes its cropped image to this temp file, and
							// onActivityResult decodes imageUri for request 3.
							imageUri = Uri.parse(ImageUtil.IMAGE_FILE_LOCATION);
							doPickPhotoFromGallery(imageUri);
						}
					}
				}).setNegativeButton("Cancel", null).show();
	}

	protected void doTakePhoto() {
		try {
			PHOTO_DIR.mkdirs();
			mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());
			// Request 1 makes onActivityResult crop the photo. Without a camera app, the exception
			// is logged and nothing opens.
			startActivityForResult(getTakePickIntent(mCurrentPhotoFile), 1);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/** 1: photo taken, crop it; 2: cropped into imageUri; 3: picked (and cropped) into imageUri. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera, crop or picker keeps the current photo.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == 1) {
			// The crop writes back into the camera file, so request 2's result decodes this same
			// imageUri. Without a crop screen, doCropPhoto calls back here at once with request 2
			// and the uncropped image.
			imageUri = Uri.fromFile(mCurrentPhotoFile);
			doCropPhoto(imageUri, 2);
			return;
		}
		Bitmap bitmap = decode(imageUri);
		// A picker that ignores the crop extras only returns the picked image's own Uri
		if (bitmap == null && data != null && data.getData() != null)
			bitmap = decode(data.getData());
		// A failed decode leaves the previous photo in place.
		if (bitmap != null) {
			photo = bitmap;
			photoView.setImageBitmap(photo);
		}
	}

	private Bitmap decode(Uri uri) {
		try {
			// Null for a null uri or on any failure, so callers only test for null.
			return uri == null ? null : ImageUtil.decodeUriAsBitmap(this, uri);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
