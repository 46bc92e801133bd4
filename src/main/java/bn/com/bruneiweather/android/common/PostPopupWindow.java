package bn.com.bruneiweather.android.common;

/**
 * Only the type of an unused field in PostsListActivity; post actions use FlagPopupWindow.
 */
public class PostPopupWindow {
}
