// Stand-in for Twitter's OAuth sign-in: it signs in a local account and hands back an access
// token and secret made on the device. Not the real service; nothing is sent anywhere.
package twitter;

import java.security.SecureRandom;

public class TwitterSignIn {
	private static final SecureRandom random = new SecureRandom();

	/** An OAuth access token and its secret. */
	public static class AccessToken {
		private final String token;
		private final String tokenSecret;

		AccessToken(String token, String tokenSecret) {
			this.token = token;
			this.tokenSecret = tokenSecret;
		}

		public String getToken() {
			return token;
		}

		public String getTokenSecret() {
			return tokenSecret;
		}
	}

	/** Signs in the local account screenName; the token starts with the account's id. */
	public static AccessToken signIn(String screenName) {
		if (screenName == null || screenName.trim().length() == 0)
			throw new IllegalArgumentException("screen name is empty");
		long id = screenName.trim().toLowerCase().hashCode() & 0xffffffffL;
		return new AccessToken(id + "-" + randomHex(20), randomHex(20));
	}

	private static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}
}
