package bn.com.bruneiweather.android.util.http;

import android.content.Context;

import bn.com.bruneiweather.android.model.FormFile;

import java.util.HashMap;

/**
 * <br/> 类描述: HTTP请求的定义
 */
public class HttpMethod 
{
	private HttpMethodHelper httpMethodHelper = null;
	private Context context;

	public HttpMethod(Context context)
	{
	
		this.context = context;
		httpMethodHelper = new HttpMethodHelper();
		httpMethodHelper.init();
	}
	
    /**
     * <br/> 功能定义: 执行请求
     * <br/> 类属性: 无
     * <br/> @param passValue: 参数 HashMap	 
     * <br/> @return: String
     * <br/> @throws ：无
     */
	public String doRegistration(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpPost(passValue, Configurations.RegistrationUrl,this.context); 
	}
	/**
     * <br/> 功能定义: 执行请求
     * <br/> 类属性: 无
     * <br/> @param passValue: 参数 HashMap	 
     * <br/> @return: String
     * <br/> @throws ：无
     */
	public String doLogin(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpPost(passValue, Configurations.LoginUrl,this.context); 
	}
	/**
     * <br/> 功能定义: 执行请求
     * <br/> 类属性: 无
     * <br/> @param passValue: 参数 HashMap	 
     * <br/> @return: String
     * <br/> @throws ：无
     */
	public String doForgetPasswd(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpPost(passValue, Configurations.ForgetPasswdUrl,this.context); 
	}
	/**
     * <br/> 功能定义: 执行请求
     * <br/> 类属性: 无
     * <br/> @param passValue: 参数 HashMap	 
     * <br/> @return: String
     * <br/> @throws ：无
     */
	public String doUpdateProfile(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpPost(passValue, Configurations.UpdateProfileUrl,this.context); 
	}
	/**
     * <br/> 功能定义: 执行请求
     * <br/> 类属性: 无
     * <br/> @param passValue: 参数 HashMap	 
     * <br/> @param file: FormFile	 
     * <br/> @return: String
     * <br/> @throws ：无
     */
	public String doUpdateImage(HashMap<String, String> passValue,FormFile file)
	{
		return httpMethodHelper.httpFileuploadPost(passValue, Configurations.UpdateImageUrl,file,this.context);
	}
	/**
     * <br/> 功能定义: 执行请求
     * <br/> 类属性: 无
     * <br/> @param passValue: 参数 HashMap	 
     * <br/> @return: String
     * <br/> @throws ：无
     */
	public String doUpdatePasswd(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpPost(passValue, Configurations.UpdatePasswdUrl,this.context); 
	}
	/**
     * <br/> 功能定义: 执行请求
     * <br/> 类属性: 无
     * <br/> @param passValue: 参数 HashMap	 
     * <br/> @return: String
     * <br/> @throws ：无
     */
	public String doLogout(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpRequestInfo(passValue, Configurations.LogoutUrl, this.context);
	}
	/**
     * <br/> 功能定义: 执行请求
     * <br/> 类属性: 无
     * <br/> @param passValue: 参数 HashMap	 
     * <br/> @return: String
     * <br/> @throws ：无
     */
	public String doProfileQuery(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpRequestInfo(passValue,  Configurations.ProfileQueryUrl,this.context);
		
	}
	
	public String doProfileFacebookQuery(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpRequestInfo(passValue,  Configurations.ProfileQueryFacebookUrl,this.context);
		
	}
	/**
     * <br/> 功能定义: 执行请求
     * <br/> 类属性: 无
     * <br/> @param passValue: 参数 HashMap	 
     * <br/> @return: String
     * <br/> @throws ：无
     */
	public String doContactSearch(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpRequestInfo(passValue,  Configurations.ContactSearchUrl,this.context);
		
	}
	public String doGetFollowers(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpRequestInfo(passValue,  Configurations.GetFollowersUrl,this.context);
		
	}
	public String doDelFollower(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpRequestInfo(passValue,  Configurations.DelFollowerUrl,this.context);
		
	}
	public String doGetFollowings(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpRequestInfo(passValue,  Configurations.GetFollowingUrl,this.context);
		
	}
	public String doAddFollowing(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpPost(passValue,  Configurations.AddFollowingUrl,this.context);
		
	}
	public String doDelFollowing(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpRequestInfo(passValue,  Configurations.DelFollowingUrl,this.context);
		
	}
	public String doUserPost(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpRequestInfo(passValue,  Configurations.GetUserPostUrl,this.context);
		
	}
	
	public String doGalleryPost(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpRequestInfo(passValue,  Configurations.GetGalleryPostUrl,this.context);
		
	}
	
	public String doListVideo(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpRequestInfo(passValue, Configurations.PostWeatherUrl ,this.context);
	}
	
	
	public String doGetFavorite(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpRequestInfo(passValue,  Configurations.GetFavoriteUrl,this.context);
		
	}
	public String doAddFavorite(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpPost(passValue,  Configurations.AddFavoriteUrl,this.context);
		
	}
	public String doDelFavorite(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpRequestInfo(passValue,  Configurations.DelFavouriteUrl,this.context);
		
	}
	
	
	public String doRetriveVideo(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpRequestInfo(passValue,Configurations.RegistrationUrl ,this.context);
	}

	public String doListProfile(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpRequestInfo(passValue,Configurations.UpdateProfileUrl ,this.context);
	}
	
	public String doGetAddr(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpRequestInfo(passValue,Configurations.GeoUrl ,this.context);
	}
	
	public String doGetWarning(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpRequestInfo(passValue,Configurations.GetWarningUrl ,this.context);
	}
	
	// load by id
	public String doPostQuery(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpRequestInfo(passValue,Configurations.PostQueryUrl ,this.context);
	}
	
	public String doGetPush(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpRequestInfo(passValue,Configurations.GetPushUrl ,this.context);
	}
	public String doSetPush(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpPost(passValue,Configurations.SetPushUrl ,this.context);
	}
	
	public String doPostSimpleWeather(HashMap<String, String> passValue) {
		return httpMethodHelper.httpPost(passValue, Configurations.PostWeatherUrl,
				this.context);
	}
	public String doDeletePost(HashMap<String, String> passValue) {
		return httpMethodHelper.httpPost(passValue, Configurations.DelPostUrl,
				this.context);
	}
	
	public String doGetPostMap(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpPost(passValue,Configurations.GetPostMap ,this.context);
	}
	
	public String doGetNotice(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpPost(passValue,Configurations.GetNoticeUrl ,this.context);
	}
	
	// Multipart upload when a file is attached, plain post otherwise
	public String doPostWeather(HashMap<String, String> passValue,FormFile file)
	{
		if (file != null)
			return httpMethodHelper.httpFileuploadPost(passValue,Configurations.PostWeatherUrl ,file, this.context);
		else
			return httpMethodHelper.httpPost(passValue,Configurations.PostWeatherUrl ,this.context);
	}
	public String doGetComment(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpRequestInfo(passValue,Configurations.GetCommentUrl ,this.context);
	}
	public String doAddComment(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpPost(passValue,Configurations.AddCommentUrl ,this.context);
	}
	public String doDelComment(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpRequestInfo(passValue,Configurations.DelCommentUrl ,this.context);
	}
	public String doGetLike(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpRequestInfo(passValue,Configurations.GetLikeUrl ,this.context);
	}
	public String doAddLike(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpPost(passValue,Configurations.AddLikeUrl ,this.context);
	}
	public String doAddUnLike(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpPost(passValue,Configurations.AddUnLikeUrl ,this.context);
	}
	public String doAddFlag(HashMap<String, String> passValue)
	{
		return httpMethodHelper.httpPost(passValue,Configurations.AddFlagUrl ,this.context);
	}
	
	public void cancel()
	{
		if(httpMethodHelper != null)
			httpMethodHelper.release();
	}
}
