/*
 * Lets a user sign in with email and password, request a password reset, open sign-up, or log in
 * through Facebook, and then opens the map screen. On creation it reads the stored login data. If
 * an email is saved, it re-sends the device registration id, marks the user logged in and skips
 * the form entirely. Every server request goes through a doXxxHttp method, which builds an
 * HttpTaskHelperImpl and an AsyncTaskHanlder with a TaskCallBack tagged by request type. The
 * callback parses the JSON reply and, on success, stores member and login data in preferences;
 * otherwise it shows an error toast. Facebook login fetches the profile through the Handler, which
 * then registers that profile with the server.
 */
package bn.com.bruneiweather.android.ui.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.GCMIntentService;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.CommonHeaderView;
import bn.com.bruneiweather.android.fragments.MenuFragment;
import bn.com.bruneiweather.android.model.BasicPojo;
import bn.com.bruneiweather.android.model.bo.BasicBo;
import bn.com.bruneiweather.android.model.bo.LoginBo;
import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.ui.map.MainMapActivity;
import bn.com.bruneiweather.android.util.AsyncImageLoader;
import bn.com.bruneiweather.android.util.CommonTools;
import bn.com.bruneiweather.android.util.FacebookMgr;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskCallback;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskHanlder;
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

import java.util.HashMap;

public class SigninActivity extends Activity {

	  /**
	   * Log tag for the sign-in reply, taken from the runtime class name.
	   */
	  private String TAG = this.getClass().getSimpleName();
	  public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	  private HttpTaskHelperImpl httpTaskHelper = null;
	  private AsyncTaskHanlder taskhandler = null;
	  private SettingPreferences settingPreferences = null; 
	  /**
	   * Current field text, kept in sync by the TextWatchers and overwritten by the Facebook
	   * handler. Starting as empty strings lets the length checks run before any typing. These are
	   * also the values saved as LoginBo after a successful reply.
	   */
	  private String emailInput = "", passwdInput = "";
	  /**
	   * Set true by OnTaskBegin and false whenever a task completes, fails or is cancelled.
	   */
	  private boolean isRequesting = false;
	  /**
	   * Request-type tags passed to TaskCallBack so OnTaskComplete knows which reply handling and
	   * success path to use.
	   */
	  private final int SigninTask = 1;
	  private final int SignupTask = 2;
	  private final int ForgetPsTask = 3;
	  private CommonHeaderView headerView = null;
	  private EditText emailEdit = null;
	  private EditText passwdEdit = null;
	  /**
	   * Permissions requested when the Facebook button starts authorization with a forced dialog.
	   */
	  public static final String[] permissions = new String[] {"publish_stream", "email","user_photos", "photo_upload", "user_about_me"};
	  private SessionListener mSessionListener = new SessionListener();
	  private ImageView ivPic;
	  private int request_sign_up = 1;
	  @Override
	  protected void onCreate(Bundle savedInstanceState){
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.activity_start_signin_layout);
		  initViews();
		  settingPreferences = new SettingPreferences(this.getApplicationContext());
		  // Gson returns null for a missing or empty string, so with nothing stored bo is null and
		  // the sign-in form stays open.
		  String loginVal = BasicPojo.getJsonFromPreference(settingPreferences.getSharedPreferences(), LoginBo.class);
		  Gson gson = new Gson();
		  LoginBo bo = gson.fromJson(loginVal, LoginBo.class);
		  // A saved non-empty email counts as an existing login. The device id is re-sent only
		  // when a registration id exists, and the activity then closes itself and opens the map.
		  if(bo != null && bo.getEmail() != null && bo.getEmail().length() != 0){
			  String deviceid = BruneiWeatherApplication.getInstance().getRegId();
			if(deviceid.length()>0)
				GCMIntentService.doSigninHttp(deviceid, this);
			  settingPreferences.setIsLogin(true);
			  finish();
			  Intent it = new Intent(SigninActivity.this, MainMapActivity.class);
			  startActivity(it);
		  }
	  }
	  
	  private void initViews(){
		  initHeaderView();
		  initButtons();
		  initEditList();
	  }
	
	  
	  private void initEditList() {
		emailEdit = (EditText)findViewById(R.id.editText_signin_email);
		passwdEdit = (EditText)findViewById(R.id.editText_signin_passwd);
		// Email is read in onTextChanged and password in afterTextChanged; both paths then call
		// onEditChanged so the tick button follows the current text.
		emailEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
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
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				passwdInput = passwdEdit.getEditableText().toString();
				onEditChanged();
			}
		});
	}

	/*
	 * reload top right button state according edits content
	 * */
	public void onEditChanged(){
		// Example: email "a@b" with an empty password disables the button and shows ic_tick_off;
		// typing one password character switches it to ic_tick_ok.
		if(emailInput.length() > 0 && passwdInput.length() > 0){
			headerView.getSecondButtonImage().setEnabled(true);
			headerView.getSecondButtonImage().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.ic_tick_ok));
		}else{
			headerView.getSecondButtonImage().setEnabled(false);
			headerView.getSecondButtonImage().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.ic_tick_off));
		}
	}
	  
	private void initButtons() {
		TextView tvForgot = (TextView)findViewById(R.id.textView_signin_forgot_pwd);
		Button btnSignUp = (Button)findViewById(R.id.button_signin_signup);
		Button btnFb = (Button)findViewById(R.id.button_signin_fb);
		
		// The forgot-password link opens the reset dialog.
		tvForgot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buildDialog();
			}
		});
		
		btnSignUp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes this screen before opening SignupActivity, with request_sign_up as the
				// request code.
				finish();
				Intent intent = new Intent(SigninActivity.this, SignupActivity.class);
				startActivityForResult(intent, request_sign_up);
			}
		});
		
		btnFb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a Facebook session, authorization runs and LoginDialogListener continues
				// the flow. With one, the profile request goes straight to handler, which starts
				// the server sign-up.
				if (!FacebookMgr.getInstance(getApplicationContext()).isAuthorized()){
					FacebookMgr.getInstance(getApplicationContext()).getFacebook().authorize(SigninActivity.this, permissions, Facebook.FORCE_DIALOG_AUTH, new LoginDialogListener());
				}else{
					CommonTools.showLoading(SigninActivity.this, "get profile info...");
					FacebookMgr.getInstance(getApplicationContext()).getFacebookMe(handler);
				}
				
			}
		});
	}

	protected void buildDialog() {
		// Email field shown inside the dialog; whatever it holds when Ok is pressed, empty text
		// included, is sent as the "email" parameter. Cancel has no listener and just closes the
		// dialog.
		final EditText input = new EditText(this);  
		input.setHint(R.string.start_siginin_addr);
	    AlertDialog.Builder builder = new AlertDialog.Builder(this); 
	    builder.setTitle(getResources().getText(R.string.start_siginin_forgot_pwd))
	        .setIcon(android.R.drawable.ic_dialog_info)
	        .setView(input)
	        .setNegativeButton("Cancel", null);
	    builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							  String email = input.getText().toString();
							  CommonTools.showLoading(SigninActivity.this, getResources().getString(R.string.Loading));
				                HashMap<String, String> params = new HashMap<String, String>();
				          		params.put("email", email);
				          		doForgetPsHttp(params);
						}
					});
	    builder.show();

	}

	private void initHeaderView(){
		  headerView = (CommonHeaderView)this.findViewById(R.id.headerview_start_signin);
		  // The left header text skips login: it clears the login flag and opens the map.
		  headerView.getFirstText().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				settingPreferences.setIsLogin(false);
				Intent intent = new Intent(SigninActivity.this, MainMapActivity.class);
				startActivity(intent);
			}
		});
		  headerView.getTitleText().setText(getResources().getString(R.string.StartSigninTitle));
		  headerView.getSecondButtonImage().setVisibility(View.VISIBLE);
		  headerView.getSecondText().setVisibility(View.GONE);
		  // The tick button sends email, password and the push registration id as deviceid. It
		  // checks both fields itself and shows a toast if either is empty.
		  headerView.getSecondButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				if(!"".equals(emailInput) && !"".equals(passwdInput)){	
					CommonTools.showLoading(SigninActivity.this, getResources().getString(R.string.SigningIn));
					HashMap<String, String> params = new HashMap<String, String>();
              		params.put("email", emailInput);
              		params.put("pwd", passwdInput);
              		params.put("deviceid", BruneiWeatherApplication.getInstance().getRegId());
              		doSigninHttp(params);
				}else{
					Toast.makeText(SigninActivity.this, getText(R.string.start_verification_null), 50).show();
				}
			}
		});
	  }
	
		/*
		 * email account forget passwd request
		 * */
		private void doForgetPsHttp(HashMap<String, String> params){
			// Each request replaces httpTaskHelper and taskhandler with new instances set up for
			// one API; this reply reaches TaskCallBack tagged ForgetPsTask.
			httpTaskHelper = new HttpTaskHelperImpl(this.getApplicationContext());
			httpTaskHelper.setApiType(Configurations.ApiType.ForgetPasswdApi);
			httpTaskHelper.setRequestMap( params);
			taskhandler  = new AsyncTaskHanlder(new TaskCallBack(ForgetPsTask), httpTaskHelper);
			taskhandler.execute("");
		}
		
		/*
		 * email account login request
		 * */
		private void doSigninHttp(HashMap<String, String> params){
			httpTaskHelper = new HttpTaskHelperImpl(this.getApplicationContext());
			httpTaskHelper.setApiType(Configurations.ApiType.LoginApi);
			httpTaskHelper.setRequestMap( params);
			taskhandler  = new AsyncTaskHanlder(new TaskCallBack(SigninTask), httpTaskHelper);
			taskhandler.executeTask("");
		}
		
		/*
		 * email account registration request
		 * */
		private void doSignupHttp(HashMap<String, String> params){
			// Called only from the Facebook profile handler; its reply follows the SignupTask
			// branch.
			httpTaskHelper = new HttpTaskHelperImpl(this.getApplicationContext());
			httpTaskHelper.setApiType(Configurations.ApiType.RegistrationApi);
			httpTaskHelper.setRequestMap(params);
			taskhandler  = new AsyncTaskHanlder(new TaskCallBack(SignupTask), httpTaskHelper);
			taskhandler.executeTask("");
		}
		
		
	  
	  private class TaskCallBack implements AsyncTaskCallback {

			private int taskType;
			/**
			 * Default message shown by OnTaskFailed; replaced with the server's getErr text when a
			 * reply parses but reports failure.
			 */
			private String errMsg = "network error";
			public TaskCallBack(int type){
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
				// The flag and the loading indicator are cleared before parsing, so every outcome
				// removes the spinner.
				isRequesting = false;
				CommonTools.dismissLoading();
				String jsonStr = (String)result;
				// A null result, unparsable JSON, an unsuccessful reply or an unknown task type
				// all fall through to OnTaskFailed below; only the success paths return early.
				if(jsonStr != null){
					if(taskType == SigninTask){
						try {
							Gson gson = new Gson();
							MemberBo bo = gson.fromJson(jsonStr, MemberBo.class);
							Log.i(TAG, bo.toString());
							if(bo != null){	
							    if(bo.isSucceed()){
									// On success, both the raw member JSON and a LoginBo built
									// from the typed email and password are stored. The stored
									// LoginBo is what onCreate checks on the next launch to skip
									// this screen.
									BasicBo.jsonToPreference(settingPreferences.getSharedPreferences(), MemberBo.class, jsonStr);
								    LoginBo lbo = new LoginBo();
								    lbo.setEmail(emailInput);
								    lbo.setPassword(passwdInput);
									Gson lgson = new Gson();
									String lobStr = lgson.toJson(lbo);
									BasicBo.jsonToPreference(settingPreferences.getSharedPreferences(), LoginBo.class, lobStr);
									
									// The profile is pushed into the map menu before the activity
									// finishes.
									updateProfile(bo);
									finish();
									settingPreferences.setIsLogin(true);
									Intent it = new Intent(SigninActivity.this, MainMapActivity.class);
									startActivity(it);
									return;
								}else{
									errMsg = bo.getErr();
								}
							}	
						} catch ( JsonSyntaxException ex ){
							Log.w("JsonSyntaxException", "failed to parse: "+jsonStr);
						}catch (Exception ex){
							ex.printStackTrace();
						}
					
					}else if(taskType == SignupTask){
						try {
							Gson gson = new Gson();
							MemberBo bo = gson.fromJson(jsonStr, MemberBo.class);
							if(bo != null){	
								// Same storage as sign-in, except the profile menu is not updated
								// and the login flag is set before finish.
								if(bo.isSucceed()){
									BasicBo.jsonToPreference(settingPreferences.getSharedPreferences(), MemberBo.class, jsonStr);
									LoginBo lbo = new LoginBo();
									lbo.email = emailInput;
									lbo.password = passwdInput;
									String ljsonStr = gson.toJson(lbo);
									BasicBo.jsonToPreference(settingPreferences.getSharedPreferences(), LoginBo.class, ljsonStr);
									settingPreferences.setIsLogin(true);
									finish();
									Intent it = new Intent(SigninActivity.this, MainMapActivity.class);
									startActivity(it);
									return;
								}else{
									errMsg = bo.getErr();
								}
							}		
						} catch ( JsonSyntaxException ex ){
							Log.w("JsonSyntaxException", "failed to parse: "+jsonStr);
						}catch (Exception ex){
							ex.printStackTrace();
						}
					}else if(taskType == ForgetPsTask){
						// Success shows a confirmation toast. On failure, parseForgetPsResult has
						// already copied the server error into errMsg for OnTaskFailed.
						if(parseForgetPsResult(jsonStr, this)){
							Toast.makeText(SigninActivity.this, getResources().getString(R.string.start_forget_ps_success), 50).show();
							return;
						}	
							
					}
				}
				OnTaskFailed();
			}
			
			@Override
			public void OnTaskBegin() {
				isRequesting = true;
			}

			@Override
			public void OnTaskCancel() {
				CommonTools.dismissLoading();
				isRequesting = false;
			}

			@Override
			public void OnTaskFailed() {
				CommonTools.dismissLoading();
				isRequesting = false;
				// Shows errMsg: either the default or the last server error set on this callback.
				Toast.makeText(SigninActivity.this, errMsg, 50).show();
			}
		}
		
		
		public void updateProfile(MemberBo bo){
			// The menu fragment comes from a static accessor on MainMapActivity; when it is null
			// there is nothing to update.
			MenuFragment mFrag = MainMapActivity.getMenuFrag();
			if(mFrag != null){
				ivPic = mFrag.getIvPic();
				TextView username = mFrag.getTvUsername();
				Log.i("ivPic------",""+ivPic );
				// Fills in the menu header only when the image view has no drawable yet, so a
				// picture already shown is left as is.
				if(ivPic != null && ivPic.getDrawable()== null && username != null){
					username.setText(bo.data.username);
					// The thumbnail URL is Configurations.UrlThumb followed by the member's thumb
					// value.
					String url = Configurations.UrlThumb+bo.data.thumb;
					if(url != null){
							// A drawable returned directly is shown at once. ProfileImageCallback
							// also sets ivPic when imageLoaded delivers a non-null image, which is
							// why ivPic is kept as a field.
							Drawable drawable = AsyncImageLoader.getInstance(getApplicationContext()).loadDrawable(ivPic.getId(), url, "", new ProfileImageCallback());
							if(drawable != null){
							   ivPic.setImageDrawable(drawable);
						    }
					}
				}	
			}
		}
		
		public class ProfileImageCallback implements AsyncImageLoader.ImageCallback {

				@Override
				public void imageLoaded(int id, Drawable imageDrawable, String imageUrl) {
					if(imageDrawable != null){
						ivPic.setImageDrawable(imageDrawable);
					}
				}
		}
		
		/*
		 * forget passwd request result parse
		 * */
		public boolean parseForgetPsResult(String jsonStr, TaskCallBack callBack){
		   Gson gson = new Gson();
		   // Returns true only for a parsed, successful reply. An unsuccessful reply copies its
		   // error into callBack; a null parse leaves the default message.
		   BasicBo bo = CommonTools.fromJson(gson, jsonStr, BasicBo.class);
		   if(bo != null){
			   if(bo.isSucceed())
				   return true;
			   else{
				   if(bo != null && callBack != null)
				   callBack.setErrMsg(bo.getErr());
			   }
		   }  
			return false;
		}
		
		
			// ---------------------------------facebook------------------------------------------//
		  private final class LoginDialogListener implements Facebook.DialogListener {
			    @Override
			    public void onComplete(Bundle values) {
			        // After authorization the profile is requested with handler as the receiver;
			        // the friend list is requested too, with no receiver here.
			        SessionEvents.onLoginSuccess();
					CommonTools.showLoading(SigninActivity.this, "get profile info...");
					FacebookMgr.getInstance(getApplicationContext()).getFacebookMe(handler);
					FacebookMgr.getInstance(getApplicationContext()).getFacebookFriend();
			        
			    }
			    
			    @Override
			    public void onFacebookError(FacebookError error) {
			        // Any Facebook error or cancel is reported to SessionEvents and closes the
			        // sign-in screen.
			        SessionEvents.onLoginError(error.getMessage());
			        finish();
			    }
			    
			    @Override
			    public void onError(DialogError error) {
			        SessionEvents.onLoginError(error.getMessage());
			        finish();
			    }
			    
			    @Override
			    public void onCancel() {
			        SessionEvents.onLoginError("Action Canceled");
			        finish();
			    }
		  }
			  
		  private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {
			    
			    @Override
			    public void onAuthSucceed() {
			    	// A successful auth persists the Facebook session; onLogoutFinish clears it.
			    	SessionStore.save(FacebookMgr.getInstance(getApplicationContext()).getFacebook(), getApplicationContext());
			    }
			    
			    @Override
			    public void onAuthFail(String error) {
			    	finish();
			    }
			    
			    @Override
			    public void onLogoutBegin() {
			
			    }
			    
			    @Override
			    public void onLogoutFinish() {
			       SessionStore.clear(getApplicationContext());
			    }
			}
		  
		    Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					// The loading indicator is dismissed for every message, unknown ones included.
					CommonTools.dismissLoading();
					switch (msg.what) {
					case FacebookMgr.MSG_ME_SUCCEED:
						// facebook profile received: register with a password derived from the email
						Bundle bundle = msg.getData();
						HashMap<String, String> params = new HashMap<String, String>();
						String username = (String)bundle.get("username");
						String email = (String)bundle.get("email");
						// emailInput and passwdInput are set here rather than in locals because
						// the SignupTask branch saves them as the LoginBo once the server accepts
						// the registration.
						emailInput = email;
						// The same email always gives the same password, so repeated Facebook
						// logins for one account send matching credentials.
						passwdInput = CommonTools.getMD5("BruneiWeather"+emailInput).substring(0, 10);
						params.put("username", username);
              		  	params.put("email", emailInput);
              		  	params.put("pwd", passwdInput);
              		  	doSignupHttp(params);
              		  	break;
					case FacebookMgr.MSG_ME_Failed:

						Toast.makeText(SigninActivity.this, getText(R.string.network_error_default), 50).show();

						break;

					default:
						break;
					}
				}
		    	
		    };
		
}
