package bn.com.bruneiweather.android.model.bo;

import bn.com.bruneiweather.android.model.BasicPojo;

/**
 * The signed-in user's email and password, kept in the preferences as JSON.
 */
public class LoginBo extends BasicPojo {
	public String email;
	public String password;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
