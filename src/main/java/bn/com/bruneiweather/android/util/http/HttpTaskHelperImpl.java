/*
 * Runs one HTTP API request per doTask call and keeps what that request returns for getResult. The
 * request is chosen by the ApiType and fed the request map, and callers set both before calling
 * doTask. The two upload cases also need a FormFile as the first doTask argument. Each doTask
 * cancels and replaces the HttpMethod left from the previous call, and cancel reaches whichever
 * HttpMethod is current, so starting a new request cancels the one before it.
 */
package bn.com.bruneiweather.android.util.http;

import android.content.Context;

import bn.com.bruneiweather.android.model.FormFile;
import bn.com.bruneiweather.android.util.asynctask.BasicTaskHelper;

import java.util.HashMap;

public class HttpTaskHelperImpl extends BasicTaskHelper {

	/**
	 * Return value of the last HttpMethod call that finished. It is kept across doTask calls, so a
	 * call that throws, or the default case, leaves the earlier value in place.
	 */
	private Object result;

	/**
	 * Request parameters handed unchanged to whichever HttpMethod call the ApiType selects.
	 */
	private HashMap<String, String> requestMap;

	/**
	 * Current request object, replaced on each doTask so that cancel reaches only the latest
	 * request.
	 */
	private HttpMethod httpMethod;

	/**
	 * Selects the call in doTask; if it is left null, the switch throws NullPointerException,
	 * which the catch turns into a false return.
	 */
	private Configurations.ApiType apiType;

	public HttpTaskHelperImpl(Context context) {
		super(context);
	}

	public Configurations.ApiType getApiType() {
		return apiType;
	}

	public void setApiType(Configurations.ApiType apiType) {
		this.apiType = apiType;
	}

	public HashMap<String, String> getRequestMap() {
		return requestMap;
	}

	public void setRequestMap(HashMap<String, String> requestMap) {
		this.requestMap = requestMap;
	}

	public HttpMethod getHttpMethod() {
		return httpMethod;
	}

	/**
	 * Returns true when the selected call came back without throwing, which says nothing of the
	 * server's answer; that answer is read through getResult. Any exception is printed and yields
	 * false.
	 */
	@Override
	public Boolean doTask(Object... param) {
		Boolean flag = false;
		// Cancel the previous request before its reference is dropped, since afterwards it could
		// no longer be cancelled through this helper.
		if (httpMethod != null)
			httpMethod.cancel();

		httpMethod = new HttpMethod(context);
		try {
			switch (getApiType()) {

				case RegistrationApi :
					result = httpMethod.doRegistration(requestMap);
					flag = true;
					break;
				case LoginApi :
					result = httpMethod.doLogin(requestMap);
					flag = true;
					break;
				case ForgetPasswdApi :
					result = httpMethod.doForgetPasswd(requestMap);
					flag = true;
					break;
				case UpdateProfileApi :
					result = httpMethod.doUpdateProfile(requestMap);
					flag = true;
					break;
				case UpdateImageApi :
					// param[0] must be the FormFile to upload; an empty param array throws
					// ArrayIndexOutOfBoundsException and a value of another type throws
					// ClassCastException, and the catch below handles both.
					result = httpMethod.doUpdateImage(requestMap, (FormFile) param[0]);
					flag = true;
					break;
				case UpdatePasswdApi : {
					result = httpMethod.doUpdatePasswd(requestMap);
					flag = true;
					break;
				}
				case LogoutApi : {
					result = httpMethod.doLogout(requestMap);
					flag = true;
					break;
				}
				case ProfileQueryApi : {
					result = httpMethod.doProfileQuery(requestMap);
					flag = true;
					break;
				}
				case GetCommentApi : {
					result = httpMethod.doGetComment(requestMap);
					flag = true;
					break;
				}
				case AddCommentApi : {
					result = httpMethod.doAddComment(requestMap);
					flag = true;
					break;
				}
				case DelCommentApi : {
					result = httpMethod.doDelComment(requestMap);
					flag = true;
					break;
				}
				case GetLikeApi : {
					result = httpMethod.doGetLike(requestMap);
					flag = true;
					break;
				}
				case AddLikeApi : {
					result = httpMethod.doAddLike(requestMap);
					flag = true;
					break;
				}
				case AddFlagApi : {
					result = httpMethod.doAddFlag(requestMap);
					flag = true;
					break;
				}
				case GetFollowersApi : {
					result = httpMethod.doGetFollowers(requestMap);
					flag = true;
					break;
				}
				case DelFollowersApi : {
					result = httpMethod.doDelFollower(requestMap);
					flag = true;
					break;
				}
				case GetFollowingApi : {
					result = httpMethod.doGetFollowings(requestMap);
					flag = true;
					break;
				}
				case AddFollowingApi : {
					result = httpMethod.doAddFollowing(requestMap);
					flag = true;
					break;
				}
				case DelFollowingApi : {
					result = httpMethod.doDelFollowing(requestMap);
					flag = true;
					break;
				}
				case GetPostMapApi : {
					result = httpMethod.doGetPostMap(requestMap);
					flag = true;
					break;
				}
				case GetUserPostApi : {
					result = httpMethod.doUserPost(requestMap);
					flag = true;
					break;
				}
				case PostWeatherApi : {
					// Same FormFile requirement on param[0] as the image upload case.
					result = httpMethod.doPostWeather(requestMap, (FormFile) param[0]);
					flag = true;
					break;
				}
				case GeocodeApi : {
					result = httpMethod.doGetAddr(requestMap);
					flag = true;
					break;
				}
				case ContactSearchApi : {
					result = httpMethod.doContactSearch(requestMap);
					flag = true;
					break;
				}
				case GetFavouriteApi : {
					result = httpMethod.doGetFavorite(requestMap);
					flag = true;
					break;
				}
				case AddFavouriteApi : {
					result = httpMethod.doAddFavorite(requestMap);
					flag = true;
					break;
				}
				case DelFavouriteApi : {
					result = httpMethod.doDelFavorite(requestMap);
					flag = true;
					break;
				}
				case GetNoticeApi : {
					result = httpMethod.doGetNotice(requestMap);
					flag = true;
					break;
				}
				case GetGalleryPostApi : {
					result = httpMethod.doGalleryPost(requestMap);
					flag = true;
					break;
				}
				case ProfileQueryFacebookApi : {
					result = httpMethod.doProfileFacebookQuery(requestMap);
					flag = true;
					break;
				}
				case GetWarningApi : {
					result = httpMethod.doGetWarning(requestMap);
					flag = true;
					break;
				}
				case PostQueryApi : {
					result = httpMethod.doPostQuery(requestMap);
					flag = true;
					break;
				}
				case GetPushApi : {
					result = httpMethod.doGetPush(requestMap);
					flag = true;
					break;
				}
				case SetPushApi : {
					result = httpMethod.doSetPush(requestMap);
					flag = true;
					break;
				}
				case PostSimpleWeatherApi : {
					result = httpMethod.doPostSimpleWeather(requestMap);
					flag = true;
					break;
				}
				case AddUnLikeApi : {
					result = httpMethod.doAddUnLike(requestMap);
					flag = true;
					break;
				}
				case DelPostApi : {
					result = httpMethod.doDeletePost(requestMap);
					flag = true;
					break;
				}
				// Types without a case here report true without calling the server, and getResult
				// still returns the previous result.
				default :
					flag = true;
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}

	@Override
	public void cancel() {
		if (httpMethod != null)
			httpMethod.cancel();
	}

	@Override
	public Object getResult() {
		return result;
	}
}
