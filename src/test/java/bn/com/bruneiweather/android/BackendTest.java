/*
 * Calls the app's HttpMethod and HttpMethodHelper directly, with no screens, against the stub
 * server that Backend.start brings up before each test, and parses the replies with Gson into
 * MemberBo. One test walks through register, login and a failed login using one parameter map that
 * is changed between calls. The other sends a POST to a port where nothing listens.
 */
package bn.com.bruneiweather.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.util.http.HttpMethod;
import bn.com.bruneiweather.android.util.http.HttpMethodHelper;

/** The app's own HTTP calls, through HttpMethod, to the stub server and back. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

	@Before
	public void server() throws Exception {
		Backend.start();
	}

	@Test
	public void registerThenLoginChecksThePassword() {
		HttpMethod http = new HttpMethod(RuntimeEnvironment.getApplication());
		Gson gson = new Gson();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", "Siti");
		params.put("email", "siti@example.com");
		params.put("pwd", "secret9");
		// Register sends username, email and pwd; the reply's member record carries the name back.
		MemberBo registered = gson.fromJson(http.doRegistration(params), MemberBo.class);
		assertTrue(registered.isSucceed());
		assertEquals("Siti", registered.data.username);

		// Login takes the same map without username and with an empty deviceid, as Backend.signIn
		// sends it; equal ids show that the login found the member just registered.
		params.remove("username");
		params.put("deviceid", "");
		MemberBo login = gson.fromJson(http.doLogin(params), MemberBo.class);
		assertTrue(login.isSucceed());
		assertEquals(registered.data.id, login.data.id);

		// Only the password changes, so this refusal comes from the password check, and it must
		// carry a non-empty error.
		params.put("pwd", "wrong-password");
		MemberBo refused = gson.fromJson(http.doLogin(params), MemberBo.class);
		assertFalse(refused.isSucceed());
		assertFalse(refused.getErr().isEmpty());
	}

	/** A POST that cannot reach its server says so, as the other errors do, instead of an empty reply. */
	@Test
	public void postToAServerThatIsDownReportsTheIOException() throws Exception {
		// Binding port 0 gets a free port from the system; closing the socket at once leaves a
		// port that refuses connections.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		HttpMethodHelper helper = new HttpMethodHelper();
		// init sets the helper up before httpPost; the failure is expected back as the reply
		// string IOException, not as a thrown exception.
		helper.init();
		assertEquals("IOException", helper.httpPost(new HashMap<String, String>(),
				"http://127.0.0.1:" + closed.getLocalPort() + "/WeatherCrowd/login", RuntimeEnvironment.getApplication()));
	}
}
