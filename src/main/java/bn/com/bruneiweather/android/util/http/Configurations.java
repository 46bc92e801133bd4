/*
 * Holds the endpoint addresses for the app's HTTP calls. Almost every endpoint is the base host
 * plus ServiceSubffix plus a fixed path, and all are computed once when the class loads.
 * HttpMethod passes these strings unchanged to its HttpMethodHelper, sending some by POST and
 * others through httpRequestInfo. ApiType gives each kind of request its own constant.
 */
package bn.com.bruneiweather.android.util.http;

/**
 * <br/> 类描述: HTTP相关URL以及参数的配置定义
 */
public class Configurations {
	
	/**
	 * Not final, so any code can change it at runtime, but no URL below depends on it.
	 */
	public static boolean DevMode = false;
	
	/**
	 * The system properties bruneiweather.server, .geocoder and .warning point the app at other hosts,
	 * such as the stub server on this machine.
	 */
	public static final String URL = System.getProperty("bruneiweather.server", "https://api.example");
	/**
	 * The geocoder has its own property and default host, independent of URL. Like every static
	 * field here, it is read only once, when the class initializes, so a property set after that
	 * has no effect.
	 */
	public static final String GeoUrl = System.getProperty("bruneiweather.geocoder", "http://maps.googleapis.com/maps/api/geocode/json");
	/**
	 * This empty string sits between the host and the path in every WeatherCrowd and account
	 * endpoint. Giving it a value such as "/v2" would move all of those endpoints together.
	 */
	public  static final String ServiceSubffix = "";
	public static final String RegistrationUrl = URL + ServiceSubffix + "/WeatherCrowd/register";
	public static final String LoginUrl = URL + ServiceSubffix + "/WeatherCrowd/login";
	public static final String ForgetPasswdUrl = URL + ServiceSubffix + "/WeatherCrowd/forgetPassword";
	public static final String UpdateProfileUrl = URL + ServiceSubffix + "/WeatherCrowd/profileUpdate";
	public static final String UpdateImageUrl = URL + ServiceSubffix + "/WeatherCrowd/profilePhoto";
	/**
	 * Password and logout live under /account/api, not /WeatherCrowd, on the same host.
	 */
	public static final String UpdatePasswdUrl = URL + ServiceSubffix + "/account/api/password" ; 
	public static final String LogoutUrl = URL + ServiceSubffix + "/account/api/logout" ;
	public static final String ProfileQueryUrl = URL + ServiceSubffix + "/WeatherCrowd/profilequery";
	public static final String ProfileQueryFacebookUrl = URL + ServiceSubffix + "/WeatherCrowd/profileQueryFacebook";
	/**
	 * Image and thumbnail bases skip ServiceSubffix. They end with a slash, so a file name can be
	 * appended directly.
	 */
	public static final String UrlImage = URL +"/image/";
	public static final String UrlThumb = URL +"/thumb/";
	/**
	 * Comes from its own property with a separate default host, so overriding the main server
	 * leaves it unchanged.
	 */
	public static final String GetWarningUrl  = System.getProperty("bruneiweather.warning", "http://warning.example/bdms/getwarning.php");
	public static final String PostQueryUrl  = URL + ServiceSubffix + "/WeatherCrowd/getPostById";
	public static final String SetPushUrl  = URL + ServiceSubffix + "/WeatherCrowd/setPush";
	public static final String DelPostUrl = URL + ServiceSubffix + "/WeatherCrowd/delPostByOwner";
	
	public static final String GetCommentUrl  = URL + ServiceSubffix + "/WeatherCrowd/getComment";
	public static final String AddCommentUrl  = URL + ServiceSubffix + "/WeatherCrowd/comment";
	public static final String DelCommentUrl  = URL + ServiceSubffix + "/WeatherCrowd/delComment";
	public static final String GetLikeUrl  = URL + ServiceSubffix + "/WeatherCrowd/getLike";
	public static final String AddLikeUrl  = URL + ServiceSubffix + "/WeatherCrowd/like";
	public static final String AddUnLikeUrl = URL + ServiceSubffix + "/WeatherCrowd/unlike";
	public static final String AddFlagUrl  = URL + ServiceSubffix + "/WeatherCrowd/flag";
	public static final String GetFollowersUrl  = URL + ServiceSubffix + "/WeatherCrowd/getFollower";
	public static final String DelFollowerUrl  = URL + ServiceSubffix + "/WeatherCrowd/delFollower";
	public static final String GetFollowingUrl  = URL + ServiceSubffix + "/WeatherCrowd/getFollowing";
	public static final String AddFollowingUrl  = URL + ServiceSubffix + "/WeatherCrowd/addFollowing";
	public static final String DelFollowingUrl  = URL + ServiceSubffix + "/WeatherCrowd/delFollowing";
	
	public static final String GetPostMap  = URL + ServiceSubffix + "/WeatherCrowd/getPostMap";
	public static final String GetUserPostUrl   = URL + ServiceSubffix + "/WeatherCrowd/getUserPost";
	/**
	 * HttpMethod reuses this one address in three places: doPostWeather, doPostSimpleWeather and
	 * doListVideo.
	 */
	public static final String PostWeatherUrl   = URL + ServiceSubffix + "/WeatherCrowd/post";
	
	public static final String ListPostUrl = URL + ServiceSubffix + "/WeatherCrowd/getpost";
	public static final String ContactSearchUrl  = URL + ServiceSubffix + "/WeatherCrowd/search";
	
	public static final String GetPushUrl  = URL + ServiceSubffix + "/WeatherCrowd/getPush";
	
	public static final String GetFavoriteUrl  = URL + ServiceSubffix + "/WeatherCrowd/getFavorite";
	public static final String AddFavoriteUrl  = URL + ServiceSubffix + "/WeatherCrowd/addFavorite";
	public static final String DelFavouriteUrl  = URL + ServiceSubffix + "/WeatherCrowd/delFavorite";
	public static final String GetNoticeUrl  = URL + ServiceSubffix + "/WeatherCrowd/getNotice";
	public static final String GetGalleryPostUrl   = URL + ServiceSubffix + "/WeatherCrowd/getGalleryPost";
	
	 /**
	  * Each constant's ordinal() follows its declaration order. Inserting a constant anywhere but
	  * the end shifts the ordinals of every constant after it.
	  */
	 public static enum ApiType 
	    { 
	       RegistrationApi,
	       LoginApi,
	       ForgetPasswdApi,
	       UpdateProfileApi,
	       UpdateImageApi,
	       UpdatePasswdApi,
	       LogoutApi,
	       ProfileQueryApi,
	       GetCommentApi,
	       AddCommentApi,
	       DelCommentApi,
	       GetLikeApi,
	       AddLikeApi,
	       AddFlagApi,
	       GetFollowersApi,
	       DelFollowersApi,
	       GetFollowingApi,
	       AddFollowingApi,
	       DelFollowingApi,
	       GetPostMapApi,
	       GetUserPostApi,
	       PostWeatherApi,
	       GeocodeApi,
	       ContactSearchApi,
	       GetFavouriteApi,
	       AddFavouriteApi,
	       DelFavouriteApi,
	       GetNoticeApi,
	       GetGalleryPostApi,
	       ProfileQueryFacebookApi,
	       GetWarningApi,
	       PostQueryApi,
	       GetPushApi,
	       SetPushApi,
	       PostSimpleWeatherApi,
	       AddUnLikeApi,
	       DelPostApi
	       
	    }
}
