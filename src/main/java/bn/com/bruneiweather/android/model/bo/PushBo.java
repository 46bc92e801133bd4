/*
 * Carries a reply whose data payload is a plain string.
 */
package bn.com.bruneiweather.android.model.bo;

public class PushBo extends BasicBo {
    public String data;
}
