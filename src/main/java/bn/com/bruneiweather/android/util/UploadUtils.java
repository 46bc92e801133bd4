/*
 * Builds the multipart body by hand on an HttpURLConnection and returns the reply text; the
 * connection is disconnected on every path.
 */
package bn.com.bruneiweather.android.util;

import android.util.Log;

import bn.com.bruneiweather.android.model.FormFile;
import bn.com.bruneiweather.android.util.http.Configurations;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a multipart/form-data POST: each param as a UTF-8 text part, then the file as a part named
 * by the FormFile's parameterName.
 */
public class UploadUtils {

	private static final String TAG = UploadUtils.class.getSimpleName();
	/**
	 * Prefixed with "--", opens every part; with a trailing "--" as well, it ends the body.
	 */
	private static final String BOUNDARY = "----BruneiWeatherBoundary7d4a6d158c9";
	private static final String LINE_END = "\r\n";
	/**
	 * 30 s to connect and 60 s to read the reply.
	 */
	private static final int CONNECT_TIMEOUT = 30 * 1000;
	private static final int READ_TIMEOUT = 60 * 1000;

	public UploadUtils() {
	}

	/**
	 * Returns the reply body, or "" when the request fails or the server answers with an error
	 * status. Never null.
	 */
	public String upload(String url, HashMap<String, String> params, FormFile f) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			if (params != null) {
				// HashMap order is unspecified, so the text parts may go out in any order.
				for (Map.Entry<String, String> entry : params.entrySet()) {
					StringBuilder part = new StringBuilder();
					part.append("--").append(BOUNDARY).append(LINE_END);
					part.append("Content-Disposition: form-data; name=\"")
							.append(entry.getKey()).append("\"").append(LINE_END);
					part.append("Content-Type: text/plain; charset=UTF-8").append(LINE_END);
					part.append(LINE_END);
					// A null value is sent as an empty part rather than as the text "null".
					part.append(entry.getValue() == null ? "" : entry.getValue());
					part.append(LINE_END);
					out.write(part.toString().getBytes("UTF-8"));
				}
			}
			// With no file, or a file with no bytes, only the text parts are sent.
			if (f != null && f.getData() != null) {
				StringBuilder head = new StringBuilder();
				head.append("--").append(BOUNDARY).append(LINE_END);
				head.append("Content-Disposition: form-data; name=\"")
						.append(f.getParameterName()).append("\"; filename=\"")
						.append(f.getFilename()).append("\"").append(LINE_END);
				head.append("Content-Type: ").append(f.getContentType())
						.append(LINE_END);
				head.append(LINE_END);
				out.write(head.toString().getBytes("UTF-8"));
				// The raw bytes follow the headers, and the CRLF after them comes before the next
				// boundary.
				out.write(f.getData());
				out.write(LINE_END.getBytes("UTF-8"));
			}
			out.write(("--" + BOUNDARY + "--" + LINE_END).getBytes("UTF-8"));
			out.flush();
			out.close();

			// Reading the status sends the finished request and waits for the server.
			int code = conn.getResponseCode();
			// Only 200 counts as success; any other status, 201 included, returns "".
			if (code != HttpURLConnection.HTTP_OK) {
				if (Configurations.DevMode) {
					Log.d(TAG, "upload failed, status " + code);
				}
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			in.close();
			// The body is decoded as UTF-8 only after all of it is read, so multi-byte characters
			// split across buffers stay intact.
			return body.toString("UTF-8");
		} catch (Exception e) {
			if (Configurations.DevMode) {
				e.printStackTrace();
			}
			// Timeouts, connection errors and write errors all end here with "".
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
