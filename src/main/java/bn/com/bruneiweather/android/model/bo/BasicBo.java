package bn.com.bruneiweather.android.model.bo;

import bn.com.bruneiweather.android.model.BasicPojo;

/**
 * The reply envelope of every backend call: {"result": 0, "err": ""}; subclasses add their own data.
 */
public class BasicBo extends BasicPojo {
	public final static int Succeed = 0;
	public int result = -1;
	public String err = "";

	public boolean isSucceed() {
		return result == Succeed;
	}

	public String getErr() {
		return err == null ? "" : err;
	}

	public void setErr(String err) {
		this.err = err;
	}
}
