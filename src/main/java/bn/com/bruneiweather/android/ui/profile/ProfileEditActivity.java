/*
 * Lets the signed-in member change their signature and profile photo, then sends both to the
 * server. onCreate fills the header, the name and signature fields and the current photo from the
 * cached MemberBo. Done posts the signature first, and TasksCallBack then chains the photo upload
 * when the editor holds a new photo. A photo comes from the camera or the gallery, and
 * onActivityResult decodes it into the shared photo field that the upload reads. Each successful
 * response is written back to preferences; a successful image upload also refreshes the menu
 * thumbnail and stores the uploaded bytes in ImageStorage.
 */
package bn.com.bruneiweather.android.ui.profile;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.common.PhotoEditorView;
import bn.com.bruneiweather.android.fragments.MenuFragment;
import bn.com.bruneiweather.android.model.FormFile;
import bn.com.bruneiweather.android.model.bo.BasicBo;
import bn.com.bruneiweather.android.model.bo.ContactBo;
import bn.com.bruneiweather.android.model.bo.LoginBo;
import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.ui.map.MainMapActivity;
import bn.com.bruneiweather.android.ui.start.CameraActivity;
import bn.com.bruneiweather.android.util.AsyncImageLoader;
import bn.com.bruneiweather.android.util.CommonTools;
import bn.com.bruneiweather.android.util.ImageUtil;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskCallback;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskHanlder;
import bn.com.bruneiweather.android.util.db.ImageStorage;
import bn.com.bruneiweather.android.util.http.Configurations;
import bn.com.bruneiweather.android.util.http.HttpTaskHelperImpl;
import bn.com.bruneiweather.android.util.preferences.SettingPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.util.HashMap;

/**
 * imageUri, mCurrentPhotoFile, PHOTO_DIR and the take, pick and crop helpers used below are not
 * declared here, so they come from CameraActivity.
 */
public class ProfileEditActivity extends CameraActivity {
	private String TAG = getClass().getSimpleName();
	
	private CommonHeaderView headerView = null;
	private PhotoEditorView photoEditor = null;
	private ImageView thumb = null;
	private EditText signature = null;
	private TextView username = null;
	/**
	 * Decoded picture before rounding: the editor only gets a rounded copy, and the upload and
	 * image cache use this bitmap. It stays null until a camera, crop or gallery result has been
	 * decoded.
	 */
	private Bitmap photo = null;
	
	/**
	 * Task ids given to TasksCallBack, so one callback class can tell a signature response from an
	 * image-upload response.
	 */
	private final int UpdateProfileTask  = 1;
	private final int UpdateProfileImageTask = 2;
	private SettingPreferences settingPreferences = null;
	
	private ImageStorage imageStorage;

	public static ContactBo.Data.Item item = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_edit_layout);
		// Must be set before any response arrives, because both parse methods write the returned
		// member JSON through it.
		settingPreferences = new SettingPreferences(getApplicationContext());
		initViews();
	}

	private void initViews(){
		initHeaderView();
		initEditList();
		initProfileImage();
	}
	
	private void initEditList(){
		// Reads the cached member without a null check, so a member with data must already be
		// loaded when this screen opens.
		MemberBo mb = BruneiWeatherApplication.getMemberBo();
		photoEditor = (PhotoEditorView) findViewById(R.id.imageView_profile_edit);
		photoEditor.setEditorListener(new PhotoListener());
		username = (TextView) findViewById(R.id.textview_profile_edit_name);
		signature =(EditText) findViewById(R.id.edittext_profile_edit_signature);
		// For example, username "alice" is shown as "@alice".
		username.setText("@"+mb.data.username);
		// Only an exactly empty signature gets the hint; any other value goes to setText.
		if("".equals(mb.data.signature)){
			signature.setHint("Add a signature here");
		}else {
			signature.setText(mb.data.signature);
		}
	}

	
	private void initHeaderView(){
		headerView = (CommonHeaderView) findViewById(R.id.headerview_profile_edit);
		headerView.getTitleText().setText(getResources().getString(R.string.profile_title));
		headerView.getSecondText().setText(getResources().getString(R.string.profile_edit_done));
		// The first header text leaves without sending anything.
		headerView.getFirstText().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		headerView.getSecondText().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// profileHasChanged returns true, so Done always sends the signature first; the
				// photo upload, if any, is started from TasksCallBack after that succeeds.
				if (profileHasChanged()) {
					doPostUpdateProfile();
				} else {
					doPostFile();
				}
			}
		});
	}
	
	    
	/**
	 * Does nothing without a login or a photo set in the editor, and in that case no loading
	 * indicator is shown.
	 */
	private void doPostFile() {
		LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
		if(loginBo != null && photoEditor.hasSetPhoto()){
			String filename = loginBo.email + System.currentTimeMillis() + ".jpg";
			FormFile formFile = new FormFile(getBitmapByte(photo), filename, "Filedata", "multipart/form-data");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("email", loginBo.email);
			params.put("pwd", loginBo.password);
			doUpload(UpdateProfileImageTask, Configurations.ApiType.UpdateImageApi, params, formFile);
			// The loading indicator is dismissed by TasksCallBack on completion, failure or
			// cancel.
			CommonTools.showLoading(this, getResources().getString(R.string.UpdatingProfile));
		}
	}
	
	private void initProfileImage(){
		MemberBo memberBo = BruneiWeatherApplication.getMemberBo();
		String url = Configurations.UrlImage + memberBo.data.image;
		if(url != null){
			// loadDrawable may return a drawable at once; if it returns null,
			// ProfileEditImageCallback applies the image later with the same radius-20 rounding.
			Drawable drawable = AsyncImageLoader.getInstance(this).loadDrawable(1, url, "", new ProfileEditImageCallback());
			if(drawable != null){
				Bitmap bitmap = ImageUtil.getRoundedCornerBitmap(ImageUtil.drawableToBitmap(drawable), 20);
				photoEditor.setImageBitmap(bitmap);
			}
		}
	}
	
	private boolean profileHasChanged(){
		return true;
	}
	
	private void doPostUpdateProfile() {
		LoginBo loginBo = BruneiWeatherApplication.getLoginBo();
		if(loginBo != null){
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("email", loginBo.email);
			params.put("pwd", loginBo.password);
			// Sends the current text as typed, even when it is unchanged or empty.
			params.put("signature", signature.getText().toString());
			doHttp(UpdateProfileTask, Configurations.ApiType.UpdateProfileApi, params);
			CommonTools.showLoading(this, getResources().getString(R.string.UpdatingProfile));
		}
	}

	/**
	 * Same setup as doHttp, except that the multipart file is passed to execute instead of sending
	 * an empty executeTask call.
	 */
	public void doUpload(int taskid, Configurations.ApiType type, HashMap<String, String> params, FormFile formFile) {
		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(getApplicationContext());
		httpTaskHelper.setApiType(type);
		httpTaskHelper.setRequestMap(params);

		AsyncTaskHanlder taskhandler = new AsyncTaskHanlder(new TasksCallBack(taskid), httpTaskHelper);
		taskhandler.execute(formFile);

	}
	public void doHttp(int taskid, Configurations.ApiType type,HashMap<String, String> params){
		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(getApplicationContext());
		httpTaskHelper.setApiType(type);
		httpTaskHelper.setRequestMap(params);
		new AsyncTaskHanlder(new TasksCallBack(taskid),httpTaskHelper).executeTask("");
	}

	/**
	 * errMsg starts as "network error"; the parse methods replace it with a specific message only
	 * when the server answers but does not report success, and OnTaskFailed shows whatever it
	 * holds.
	 */
	private class TasksCallBack implements AsyncTaskCallback {
		private int taskType;
		private String errMsg = "network error";
		
		public TasksCallBack(int type) {
			taskType = type;
		}

		public String getErrMsg() {
			return errMsg;
		}

		public void setErrMsg(String errMsg) {
			this.errMsg = errMsg;
		}
		

		@Override
		public void OnTaskCancel() {
			// A cancel only removes the loading indicator and shows no message.
			if (taskType == UpdateProfileTask || taskType == UpdateProfileImageTask) {
				CommonTools.dismissLoading();
			}
		}
		@Override
		public void OnTaskBegin() {
		
		}
		@Override
		public void OnTaskFailed() {
			if (taskType == UpdateProfileTask || taskType == UpdateProfileImageTask) {
				CommonTools.dismissLoading();
			}
			Toast.makeText(ProfileEditActivity.this, errMsg,50).show();

		}
		@Override
		public void OnTaskComplete(Object arg0) {

			// After a good signature response, a pending photo starts doPostFile, which shows the
			// loading indicator again; otherwise the screen closes. On failure the screen stays
			// open so Done can be pressed again.
			if (taskType == UpdateProfileTask) {
				CommonTools.dismissLoading();
				if (parseUpdateProfile(this, (String)arg0) ) {
					if(photoEditor.hasSetPhoto()){
						doPostFile();
					}else {
						finish();
					}
				} else {
					OnTaskFailed();
				}
			} else if(taskType == UpdateProfileImageTask){
				CommonTools.dismissLoading();
				if (!parseUpdateImage(this, (String)arg0) ) {
					OnTaskFailed();
				}
				finish();
			}
		}

	}
	
	
	/**
	 * Returns true only when the JSON parses into a MemberBo whose isSucceed is true; that object
	 * is serialized again and stored in preferences under MemberBo. A null body, a parse error or
	 * any other exception returns false and keeps the default error text.
	 */
	private boolean parseUpdateProfile(TasksCallBack callBack,String jsonstr) {
		if (jsonstr == null) {
			return false;
		}
		try {
			Gson gson = new Gson();
			MemberBo bo = gson.fromJson(jsonstr, MemberBo.class);
			if (bo != null) {
				if (bo.isSucceed()) {
					Toast.makeText(this, "Save success", Toast.LENGTH_SHORT).show();
					Gson lgson = new Gson();
					String mebStr = lgson.toJson(bo);
					BasicBo.jsonToPreference(settingPreferences.getSharedPreferences(), MemberBo.class, mebStr);
					return true;
				}
			}
			// Reached only when bo is null or not successful, so the user sees the
			// profile-specific failure text rather than the network one.
			callBack.setErrMsg(getResources().getText(R.string.UpdateProfileFailed).toString());
		} catch (JsonSyntaxException ex) {
			Log.w("JsonSyntaxException", "failed to parse: " + jsonstr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Same success test as parseUpdateProfile, plus three side effects on success: the menu
	 * thumbnail is reloaded from the returned thumb path, the member JSON is stored, and the
	 * uploaded bytes are put in ImageStorage under the returned full image URL.
	 */
	private boolean parseUpdateImage(TasksCallBack callBack,String jsonstr) {
		if (jsonstr == null) {
			return false;
		}
		try {
			Gson gson = new Gson();
			MemberBo bo = gson.fromJson(jsonstr, MemberBo.class);
			if (bo != null) {
				if (bo.isSucceed()) {
					Toast.makeText(this, "Photo save success", Toast.LENGTH_SHORT).show();
					// Any runtime exception from here on is caught below and returns false,
					// leaving errMsg at its default.
					MenuFragment mFrag = MainMapActivity.getMenuFrag();
					thumb = mFrag.getIvPic();
					if(thumb != null){
						String url = Configurations.UrlThumb + bo.data.thumb;
						if(url != null){
							// When no drawable comes back at once, ProfileThumbCallback sets it on
							// the thumb field assigned just above.
							Drawable drawable = AsyncImageLoader.getInstance(this).loadDrawable(1, url, "", new ProfileThumbCallback());
							if(drawable != null){
								thumb.setImageDrawable(drawable);
							}
						}
					}
					Gson lgson = new Gson();
					String mebStr = lgson.toJson(bo);
					BasicBo.jsonToPreference(settingPreferences.getSharedPreferences(), MemberBo.class, mebStr);
					// Reads the same photo bitmap that doPostFile uploaded, so the cached bytes
					// match what was sent.
					byte[] content = getBitmapByte(photo);
					if(imageStorage == null){
						imageStorage = ImageStorage.getInstance(this);
					}
					imageStorage.add(Configurations.UrlImage + bo.data.image, "", content);
					return true;
				}
			}
			callBack.setErrMsg(getResources().getText(R.string.UpdateProfileImageFailed).toString());
		} catch (JsonSyntaxException ex) {
			Log.w("JsonSyntaxException", "failed to parse: " + jsonstr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Request code 1 from the editor opens the camera or gallery chooser; other codes are ignored.
	 */
	public class PhotoListener implements PhotoEditorView.EditorListener,DialogInterface.OnClickListener {
		@Override
		public void onRequest(int request) {
			if (request == 1) {
				doPickPhotoAction();
			}
		}

		private void doPickPhotoAction() {
			Context context = ProfileEditActivity.this;
			// The chooser uses the light platform theme whatever the activity's own theme is.
			Context dialogContext = new ContextThemeWrapper(context,android.R.style.Theme_Light);
			String[] choices;
			choices = new String[2];
			choices[0] = getString(R.string.take_photo);
			choices[1] = getString(R.string.pick_photo);
			final ListAdapter adapter = new ArrayAdapter<String>(dialogContext,
					android.R.layout.simple_list_item_1, choices);

			final AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
			// Index 0 is the camera and 1 is the gallery, matching the choices array; -1 means
			// nothing is preselected.
			builder.setSingleChoiceItems(adapter, -1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							switch (which) {
							case 0:
								String status = Environment.getExternalStorageState();
								if (status.equals(Environment.MEDIA_MOUNTED)) {
									doTakePhoto();// 用户点击了从照相机获取
								} else {
									Toast.makeText(ProfileEditActivity.this,"No sd card.", Toast.LENGTH_SHORT).show();
								}
								break;
							case 1:
								// imageUri is set before the gallery opens because
								// onActivityResult decodes the chosen picture from this same URI.
								imageUri = Uri.parse(ImageUtil.IMAGE_FILE_LOCATION);
								doPickPhotoFromGallery(imageUri);// 从相册中去获取
								break;
							}
						}
					});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}

		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			
		}

	}
	
	/**
	 * Creates the photo directory and names the file before launching, because the result handler
	 * for request 1 reads mCurrentPhotoFile back. If no camera activity exists, the error is only
	 * printed.
	 */
	protected void doTakePhoto() {
		try {
			PHOTO_DIR.mkdirs();// 创建照片的存储目录
			mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());// 给新照的照片文件命名
			
			Log.i(TAG, "new image uri to string is " + Uri.fromFile(mCurrentPhotoFile).toString());
			Log.i(TAG, "new image path is " + Uri.fromFile(mCurrentPhotoFile).getPath());
			
			final Intent intent = getTakePickIntent(mCurrentPhotoFile);
			startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Request 1 is a camera shot, which is sent on to crop with request 2. Request 2 is the crop
	 * result, and 3 is a gallery pick. Results other than RESULT_OK are ignored, so any earlier
	 * photo stays in place.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:// 当选择拍照时调用				
				imageUri = Uri.fromFile(mCurrentPhotoFile);				
				doCropPhoto(imageUri, 2);
				break;
			case 2:
				// 从剪切图片返回的数据
				try {
					if (imageUri != null) {
						photo = ImageUtil.decodeUriAsBitmap(this,imageUri);
						Bitmap bitmap = ImageUtil.getRoundedCornerBitmap(photo, 20);
						photoEditor.setPhotoBitmap(bitmap);
						photoEditor.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 3:
				// 从相册选择返回的数据
				if (data != null) {
					try {
						if (imageUri != null) {
							photo = ImageUtil.decodeUriAsBitmap(this, imageUri);
						}

						// On API 19 only, the gallery bitmap is inserted into MediaStore and the
						// URI it returns is sent to crop with request 2; other versions show the
						// uncropped picture directly.
						if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
							Log.i(TAG, "android4.4");
							imageUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), photo, null, null));
							doCropPhoto(imageUri, 2);
						} else {
							Bitmap bitmap = ImageUtil.getRoundedCornerBitmap(photo, 20);
							photoEditor.setPhotoBitmap(bitmap);
							photoEditor.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}

		}
	}
	/**
	 * Applies the profile image when it finishes loading after initProfileImage got no immediate
	 * drawable, using the same rounding.
	 */
	public class ProfileEditImageCallback implements AsyncImageLoader.ImageCallback{

		@Override
		public void imageLoaded(int id, Drawable imageDrawable, String imageUrl) {
			if(imageDrawable != null){
				Bitmap bitmap = ImageUtil.getRoundedCornerBitmap(ImageUtil.drawableToBitmap(imageDrawable), 20);
				photoEditor.setImageBitmap(bitmap);
			}
		}
	}
	
	/**
	 * Relies on thumb having been set in parseUpdateImage before the load completes.
	 */
	public class ProfileThumbCallback implements AsyncImageLoader.ImageCallback{

		@Override
		public void imageLoaded(int id, Drawable imageDrawable, String imageUrl) {
			if(imageDrawable != null){
				thumb.setImageDrawable(imageDrawable);
			}
		}
	}

}
