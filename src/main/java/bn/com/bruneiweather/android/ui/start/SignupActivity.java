/*
 * Runs the sign-up screen. It collects email, username, password and an optional profile photo,
 * which can come from the camera, the gallery or the user's Facebook picture. Text watchers copy
 * each field into a String member and turn the header tick button on or off. A tick click
 * validates the input and posts the registration through AsyncTaskHanlder. A TasksCallBack tagged
 * with a task id sends the reply to parseRegister or parseUpdateImage. If a photo is set, a
 * successful registration leads into the image upload, which reuses the credentials parseRegister
 * stored in lbo, so registration must succeed first.
 */
package bn.com.bruneiweather.android.ui.start;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Toast;

import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.common.PhotoEditorView;
import bn.com.bruneiweather.android.model.FormFile;
import bn.com.bruneiweather.android.model.bo.BasicBo;
import bn.com.bruneiweather.android.model.bo.LoginBo;
import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.ui.map.MainMapActivity;
import bn.com.bruneiweather.android.util.AsyncImageLoader;
import bn.com.bruneiweather.android.util.CommonTools;
import bn.com.bruneiweather.android.util.FacebookMgr;
import bn.com.bruneiweather.android.util.ImageUtil;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskCallback;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskHanlder;
import bn.com.bruneiweather.android.util.db.ImageStorage;
import bn.com.bruneiweather.android.util.http.Configurations;
import bn.com.bruneiweather.android.util.http.HttpTaskHelperImpl;
import bn.com.bruneiweather.android.util.preferences.SettingPreferences;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Extends CameraActivity, whose capture, crop and gallery helpers are used by doTakePhoto,
 * onActivityResult and PhotoListener.
 */
public class SignupActivity extends CameraActivity{

	private ImageStorage imageStorage;
	/**
	 * Unrounded bitmap that gets uploaded and cached; the editor view only shows a rounded copy.
	 * PicCallback and onActivityResult set it; doPostFile and parseUpdateImage read it.
	 */
	private Bitmap photo = null;
	private CommonHeaderView headerView = null;
	private EditText emailEdit = null;
	private EditText usernameEdit = null;
	private EditText passwdEdit = null;
	
	/**
	 * Copies of the three edit texts, kept current by the watchers. They start as "" so the length
	 * checks in onEditChanged and the click handler never meet null.
	 */
	private String usernameInput = "";
	private String emailInput = "";
	private String passwdInput = "";
	
	
	private HttpTaskHelperImpl httpTaskHelper = null;
	private AsyncTaskHanlder taskhandler = null;
	/**
	 * Task ids given to TasksCallBack; OnTaskComplete uses them to choose which parser reads the
	 * server reply.
	 */
	private final int RegisterTask = 1;
	private final int UpdateProfileImageTask = 2;
	private SettingPreferences settingPreferences = null;
	/**
	 * Set to true by OnTaskBegin and back to false by OnTaskCancel and OnTaskFailed.
	 */
	private boolean isRequesting = false;
	private String TAG = getClass().getSimpleName();
	private PhotoEditorView photoEditor;
	// Insert your Facebook App ID here
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

	/**
	 * Permissions requested in the forced-dialog authorize call made by the Facebook button.
	 */
	public static final String[] permissions = new String[] {
			"publish_stream", "email", "user_photos", "photo_upload",
			"user_about_me" };

	
	 private SessionListener mSessionListener = new SessionListener();

	 /**
	  * Credentials saved by a successful parseRegister. doPostFile does nothing while this is
	  * null, so a photo upload can only follow a successful registration.
	  */
	 private LoginBo lbo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, because every init step looks up views with
		// findViewById.
		setContentView(R.layout.activity_start_signup_layout);
		initViews();
		settingPreferences = new SettingPreferences(getApplicationContext());
	}
	
	private void initViews(){
		initHeaderView();
		initButtons();
		initEditList();
	}
	
	private void initEditList() {
		photoEditor = (PhotoEditorView)findViewById(R.id.imageView_start_profile);
		photoEditor.setEditorListener(new PhotoListener());
		emailEdit = (EditText)findViewById(R.id.editText_signup_email);
		passwdEdit = (EditText)findViewById(R.id.editText_signup_passwd);
		usernameEdit = (EditText)findViewById(R.id.editText_signup_username);
		
		// The email watcher updates in onTextChanged, while the other two update in
		// afterTextChanged. Both run after the text has changed, so each one reads the new value.
		emailEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,int before, int count) {
				emailInput = emailEdit.getEditableText().toString();
				onEditChanged();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		passwdEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				passwdInput = passwdEdit.getEditableText().toString();
				onEditChanged();
			}
		});
		usernameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				usernameInput = usernameEdit.getEditableText().toString();
				onEditChanged();
			}
		});
	}

	public void onEditChanged() {
		if(emailInput.length()>0 && passwdInput.length()>0 && usernameInput.length()>0){
			headerView.getSecondButtonImage().setEnabled(true);
			headerView.getSecondButtonImage().setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_tick_ok));
		} else{
			headerView.getSecondButtonImage().setEnabled(false);
			headerView.getSecondButtonImage().setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_tick_off));
		}
	}

	private void initButtons() {
		Button btnFb = (Button)findViewById(R.id.button_signup_fb);
		btnFb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without an authorized session, the forced login dialog runs and
				// LoginDialogListener fetches the profile afterwards. With a session, the profile
				// is fetched at once and the reply goes to handler.
				if (!FacebookMgr.getInstance(getApplicationContext())
						.isAuthorized()) {
					FacebookMgr
							.getInstance(getApplicationContext())
							.getFacebook()
							.authorize(SignupActivity.this, permissions,
									Facebook.FORCE_DIALOG_AUTH,
									new LoginDialogListener());
				} else {
					CommonTools.showLoading(SignupActivity.this, getText(R.string.UpdatingProfile).toString());
					FacebookMgr.getInstance(getApplicationContext())
							.getFacebookMe(handler);
				}
			}
		});
	}
	
	/**
	 * Gets FacebookMgr's profile results. It first dismisses the loading dialog shown before every
	 * fetch. On success it fills email and username, and it loads the Facebook picture only when
	 * no photo has been chosen, so a camera or gallery photo is never replaced.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			CommonTools.dismissLoading();
			switch (msg.what) {
			case FacebookMgr.MSG_ME_SUCCEED:
				Bundle bundle = msg.getData();
				emailEdit.setText((String) bundle.get("email"));
				usernameEdit.setText((String) bundle.get("username"));
				String facebookID = (String) bundle.get("id");
				if(!photoEditor.hasSetPhoto()){
					String picurl = "http://graph.facebook.com/"+facebookID+"/picture?type=large";
					AsyncImageLoader.getInstance(SignupActivity.this).loadDrawable(photoEditor.getId(), picurl, photoEditor.getId()+"",
		             		new PicCallback());
				}
				break;
			case FacebookMgr.MSG_ME_Failed:
				Toast.makeText(SignupActivity.this, getText(R.string.network_error_default), 50).show();
				break;
			}
		};
	};
	
	private void initHeaderView() {
		headerView = (CommonHeaderView)findViewById(R.id.headerview_signup);
		// Leaving through the left header text marks the user as not logged in and opens the map
		// screen instead of returning to the previous one.
		headerView.getFirstText().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				settingPreferences.setIsLogin(false);
				Intent intent = new Intent(SignupActivity.this,
						MainMapActivity.class);
				startActivity(intent);
			}
		});
		headerView.getSecondButtonImage().setVisibility(View.VISIBLE);
		headerView.getSecondText().setVisibility(View.GONE);
		headerView.getSecondButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in order and the first failure shows its toast and stops: all fields
				// filled, email format, password of at least 6 characters, no spaces in the
				// username. For example, password "abcde" with a valid email shows the length
				// message.
				if(!"".equals(emailInput) && !"".equals(passwdInput) && !"".equals(usernameInput) ){
					if (!CommonTools.isEmail(emailInput)) {
						Toast.makeText(
								SignupActivity.this,
								SignupActivity.this
										.getText(R.string.start_verification_format),
								50).show();
					} else if (passwdInput.length() < 6) {
						Toast.makeText(
								SignupActivity.this,
								SignupActivity.this
										.getText(R.string.start_verification_length),
								50).show();
					} else if (usernameInput.contains(" ")) {
						Toast.makeText(
								SignupActivity.this,
								SignupActivity.this
										.getText(R.string.start_verification_space),
								50).show();
					} else {
						doHttp();
					}
				}else{
					Toast.makeText(SignupActivity.this, "Post data shounld not null", 50).show();
				}
			}
		});
	}
	
	/**
	 * Register Account
	 */
	private void doHttp(){
		// Each attempt builds a new helper and handler. The server gets the keys username, email
		// and pwd, and TasksCallBack dismisses the loading dialog shown below.
		httpTaskHelper = new HttpTaskHelperImpl(getApplicationContext());
		httpTaskHelper.setApiType(Configurations.ApiType.RegistrationApi);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", usernameInput);
		params.put("email", emailInput);
		params.put("pwd", passwdInput);
		httpTaskHelper.setRequestMap(params);
		taskhandler = new AsyncTaskHanlder(new TasksCallBack(RegisterTask), httpTaskHelper);
		// Registration sends only the text map. The photo upload goes through doUpload, which
		// passes a FormFile here instead.
		taskhandler.executeTask("");
		CommonTools.showLoading(SignupActivity.this, getResources().getString(R.string.SigningUp));

	}
	
	private void doPostFile() {

		if(lbo!=null && photoEditor.hasSetPhoto()){
			String photoFileName = lbo.email+System.currentTimeMillis()+".jpg"; 
			byte[] data = getBitmapByte(photo);

			// The bytes of photo are sent as multipart form field "Filedata". The stored email and
			// password go with them as text parameters.
			FormFile formFile = new FormFile(data, photoFileName,"Filedata", "multipart/form-data");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("email", lbo.email);
			params.put("pwd", lbo.password);

			doUpload(UpdateProfileImageTask, Configurations.ApiType.UpdateImageApi, params,
					formFile);
			CommonTools.showLoading(SignupActivity.this, "update profile image");
		}
	}
	
	/**
	 * Builds its own local helper and handler and leaves the registration fields untouched. The
	 * task id decides which parser OnTaskComplete calls for the reply.
	 */
	public  void doUpload(int taskid, Configurations.ApiType api ,  HashMap<String, String> textparams, FormFile formfile){
		HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(
				getApplicationContext());
		httpTaskHelper.setApiType(api);
		httpTaskHelper.setRequestMap(textparams);
	
		AsyncTaskHanlder taskhandler = new AsyncTaskHanlder(
				new TasksCallBack(taskid),httpTaskHelper);
		taskhandler.executeTask(formfile);
	}
	/**
	 * Download the large Facebook profile picture of a user
	 * 
	 * @param userID
	 * @return Bitmap, or null on failure
	 */
	public static Bitmap getFacebookProfilePicture(String userID) {
	    Bitmap bitmap = null;
	    // Opens the connection and decodes in the calling thread, so it must run off the main
	    // thread. Malformed URL and I/O errors are printed, and the method then returns null.
	    try {
	        URL imageURL = new URL("http://graph.facebook.com/" + userID + "/picture?type=large");
	        InputStream in = imageURL.openConnection().getInputStream();
	        bitmap = BitmapFactory.decodeStream(in);
	        in.close();
	    } 
	    catch (MalformedURLException e) {
	        e.printStackTrace();
	    }
	    catch(IOException e) {
	          e.printStackTrace();
	    }
	    return bitmap;
	}
	
	
	/**
	 * Saves the Facebook session when authorization succeeds and clears the stored session when
	 * logout finishes. A failed authorization closes the screen.
	 */
	private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

		public void onAuthSucceed() {
			SessionStore.save(
					FacebookMgr.getInstance(getApplicationContext())
							.getFacebook(), getApplicationContext());
		}

		public void onAuthFail(String error) {
			SignupActivity.this.finish();
		}

		public void onLogoutBegin() {

		}

		public void onLogoutFinish() {
			SessionStore.clear(getApplicationContext());
		}
	}

	/**
	 * When the login dialog completes, it reports success, shows a loading dialog and requests the
	 * profile (delivered to handler) and the friend list. An error or a cancel reports a login
	 * error and finishes the activity.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			SessionEvents.onLoginSuccess();
			CommonTools.showLoading(SignupActivity.this, "get profile info...");
			FacebookMgr.getInstance(getApplicationContext()).getFacebookMe(handler);
			FacebookMgr.getInstance(getApplicationContext()).getFacebookFriend();

		}

		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
			SignupActivity.this.finish();
		}

		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
			SignupActivity.this.finish();
		}

		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");
			SignupActivity.this.finish();
		}
	}

	/**
	 * Turns the downloaded drawable into the bitmap kept for upload and shows it rounded with
	 * radius 20. A null drawable is ignored, so photo keeps its earlier value.
	 */
	public class PicCallback implements AsyncImageLoader.ImageCallback {

		@Override
		public void imageLoaded(int id, Drawable imageDrawable, String imageUrl) {
			if(imageDrawable!=null){
				photo = ImageUtil.drawableToBitmap(imageDrawable);
				photoEditor.setPhotoBitmap(ImageUtil.getRoundedCornerBitmap(photo, 20));
			}
		
			
		}
	}
	
	/**
	 * A null reply returns false. When the server reports success, the member JSON is stored, then
	 * a LoginBo built from the current email and password is stored and kept in lbo. When it
	 * reports failure, the server error replaces the callback's message for the failure dialog. A
	 * parse error returns false and keeps the default "network error" text.
	 */
	public boolean parseRegister(TasksCallBack tasksCallBack,String jsonStr) {
		if (jsonStr == null) {
			return false;
		}
		try {
			Gson gson = new Gson();
			MemberBo bo = gson.fromJson(jsonStr, MemberBo.class);
			if (bo != null ) {
				if(bo.isSucceed()){
					BasicBo.jsonToPreference(settingPreferences.getSharedPreferences(), MemberBo.class, jsonStr);
					lbo = new LoginBo();
					lbo.email = emailInput;
					lbo.password = passwdInput;
					String ljsonStr = gson.toJson(lbo);
					BasicBo.jsonToPreference(settingPreferences.getSharedPreferences(), LoginBo.class, ljsonStr);				

					return true;
				}else{
					tasksCallBack.setErrMsg(bo.getErr());
				}
			} 
		} catch (JsonSyntaxException e) {
			Log.w("JsonSyntaxException", "failed to parse: " + jsonStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * On success it saves the returned member data again and caches the JPEG bytes of photo under
	 * Configurations.UrlImage plus the returned image name. Later loads of that URL can then come
	 * from ImageStorage. A null reply object sets the localized failure message.
	 */
	public boolean parseUpdateImage(TasksCallBack callBack,String jsonStr) {
		if (jsonStr == null) {
			return false;
		}
		try {
			Gson gson = new Gson();
			MemberBo bo = gson.fromJson(jsonStr, MemberBo.class);
			if (bo != null ) {
				if(bo.isSucceed()){
					Toast.makeText(this, "Photo save success", Toast.LENGTH_SHORT).show();
					Gson lgson = new Gson();
					String mebStr = lgson.toJson(bo);
					BasicBo.jsonToPreference(
							settingPreferences.getSharedPreferences(), MemberBo.class, mebStr);
					byte[] content = getBitmapByte(photo);
					// ImageStorage is fetched lazily, on the first successful upload only.
					if(imageStorage == null){
						imageStorage = ImageStorage.getInstance(this);
					}
					imageStorage.add(Configurations.UrlImage+bo.data.image, "" ,content);
					return true; 
				}
			}else{
				callBack.setErrMsg(getResources().getText(R.string.UpdateProfileImageFailed).toString());
			}
		} catch (JsonSyntaxException e) {
			Log.w("JsonSyntaxException", "failed to parse: " + jsonStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * One instance is created per request. errMsg starts as "network error" and a parser may
	 * replace it before OnTaskFailed shows it.
	 */
	private class TasksCallBack implements AsyncTaskCallback {
		private String errMsg = "network error";
		private int taskType;
		
		public TasksCallBack(int type) {
			this.taskType = type;
		}
		public String getErrMsg() {
			return errMsg;
		}
		public void setErrMsg(String errMsg) {
			this.errMsg = errMsg;
		}
		/**
		 * The loading dialog is dismissed before parsing because the upload path shows a new one.
		 * After registration, a chosen photo chains the upload; otherwise sign-in opens and this
		 * screen stays open. After a successful upload, this screen finishes before sign-in opens.
		 */
		public void OnTaskComplete(final Object result) {
		
			if (taskType == RegisterTask) {
				CommonTools.dismissLoading();
				if (parseRegister(TasksCallBack.this, (String)result)) {
					if(photoEditor.hasSetPhoto()){
						doPostFile();
					}else{
						Intent it = new Intent(SignupActivity.this, SigninActivity.class);
						startActivity(it);
					}
				}else{
					this.OnTaskFailed() ;
				}
			} else  if (taskType == UpdateProfileImageTask) {
				CommonTools.dismissLoading();
				if (parseUpdateImage(TasksCallBack.this, (String)result)) {
					finish();
					Intent it = new Intent(SignupActivity.this, SigninActivity.class);
					startActivity(it);
				}else{
					this.OnTaskFailed() ;
				}
			} 
		}

		public void OnTaskBegin() {
			isRequesting = true;
		}

		public void OnTaskCancel() {
			CommonTools.dismissLoading();
			isRequesting = false;
		}

		/**
		 * Shows errMsg followed by "Please try again" in a dialog whose OK button only closes it.
		 */
		public void OnTaskFailed() {
			isRequesting = false;
			CommonTools.dismissLoading();
			new AlertDialog.Builder(SignupActivity.this)
			.setTitle("Register")
            .setMessage(errMsg+"\nPlease try again")
            .setIcon(R.drawable.ic_launcher)
			.setPositiveButton("OK",null)
			.show();
		}
	}
		/**
		 * Makes sure the photo folder exists, creates a new target file and starts the camera with
		 * request code 1. If no camera app is found, the exception is only printed.
		 */
		protected void doTakePhoto() {
			try {
				// Launch camera to take photo
				PHOTO_DIR.mkdirs(); // Create folder if it does not exist.
				mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());
				
				
				Log.i(TAG, "new image uri to string is " + Uri.fromFile(mCurrentPhotoFile).toString());
				Log.i(TAG, "new image path is " + Uri.fromFile(mCurrentPhotoFile).getPath());
				Intent intent = getTakePickIntent(mCurrentPhotoFile);
				startActivityForResult(intent, 1);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
		/**
		 * Request codes: 1 is a finished camera shot, which is sent to crop; 2 is a finished crop,
		 * which is decoded and shown; 3 is a gallery pick. Results other than RESULT_OK are
		 * ignored.
		 */
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (resultCode == RESULT_OK) {
				switch (requestCode) {
				case 1: { // Photo taken
					// Send the taken photo to crop
					imageUri = Uri.fromFile(mCurrentPhotoFile);
					doCropPhoto(imageUri, 2);
					break;
				}
				case 2: { // Photo cropped

					try {

						if (imageUri != null) {
							photo = ImageUtil.decodeUriAsBitmap(this, imageUri);
							Bitmap roundedPhoto = ImageUtil.getRoundedCornerBitmap(photo, 20);
							// Set photo and make photo view visible
							photoEditor.setPhotoBitmap(roundedPhoto);
							photoEditor.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				case 3: { // Photo picked from library

					if (data != null) {
						try {
							
							 if (imageUri != null) {
								 photo = ImageUtil.decodeUriAsBitmap(this, imageUri);
							 }
							// On KitKat the picked bitmap is inserted into MediaStore and its new
							// content URI is sent to crop with code 2. On other versions it is
							// rounded and shown directly.
							if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
								Log.i(TAG, "android4.4");
								Log.i("photo",photo.toString());
								
								String newUrl = MediaStore.Images.Media.insertImage(getContentResolver(), photo, null, null);
								
								imageUri = Uri.parse(newUrl);
								
								doCropPhoto(imageUri, 2);
							} else {
								Bitmap roundedPhoto = ImageUtil.getRoundedCornerBitmap(photo, 20);

								photoEditor.setPhotoBitmap(roundedPhoto);
								photoEditor.setVisibility(View.VISIBLE);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
					
				} // switch
			} // if result ok

		} // onActivityRes
		
		/**
		 * Editor request 1 opens the camera-or-gallery chooser; other request values do nothing.
		 */
		public class PhotoListener implements PhotoEditorView.EditorListener, DialogInterface.OnClickListener {
			@Override
			public void onRequest(int request) {
				switch (request) {
				case 1: {
					doPickPhotoAction();
					break;
				}

				}
			}
			
			private void doPickPhotoAction() {
				Context context = SignupActivity.this;
				Context dialogContext = new ContextThemeWrapper(context, android.R.style.Theme_Light);					
			
				String[] choices = new String[2];
				choices[0] = getString(R.string.take_photo);
				choices[1] = getString(R.string.pick_photo);
				ListAdapter adapter = new ArrayAdapter<String>(dialogContext,
						android.R.layout.simple_list_item_1, choices);

				final AlertDialog.Builder builder = new AlertDialog.Builder(
						dialogContext);
				// No item is preselected (-1), and any choice first dismisses the dialog. The
				// camera choice needs mounted external storage and otherwise shows a toast. The
				// gallery choice sets imageUri to ImageUtil.IMAGE_FILE_LOCATION first, because
				// onActivityResult case 3 decodes from it.
				builder.setSingleChoiceItems(adapter, -1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								switch (which) {
								case 0: {
									if(Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED )){
										doTakePhoto();
									}else{
										Toast.makeText(SignupActivity.this, "No sd card.", Toast.LENGTH_SHORT).show();
									}
							
									break;
								}
								case 1: {
									imageUri =  Uri.parse(ImageUtil.IMAGE_FILE_LOCATION);
									doPickPhotoFromGallery(imageUri);
									break;
								}
								}
							}
						});
				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				builder.create().show();
			}

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
			}

		}
}
