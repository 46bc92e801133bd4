/*
 * Wraps Apache HttpClient calls for an Android app: GET requests returning a stream or text, form
 * POSTs returning text, and multipart uploads handed off to UploadUtils. Call init first, because
 * every request builds its DefaultHttpClient from the httpParams it creates. Each request method
 * first checks connectivity and, when offline, returns "NetWork error!" without touching the
 * network. The httpGet and httpPost fields keep only the most recent request so that release can
 * abort it; starting a new request on the same instance replaces the earlier reference. getObject
 * turns an object's fields into the name/value map the request methods accept.
 */
package bn.com.bruneiweather.android.util.http;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.util.Log;

import bn.com.bruneiweather.android.model.FormFile;
import bn.com.bruneiweather.android.util.UploadUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParamBean;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParamBean;

public class HttpMethodHelper {

	/**
	 * Chooses the charset used for POST form bodies and for decoding responses; the value is held
	 * in the static codeFormat shared by all instances.
	 */
	private enum HttpCodeFormat {
		UTF8, GBK
	}

	private static final String UploadFormParameter = "header";
	private static HttpCodeFormat codeFormat = HttpCodeFormat.UTF8;
	private static final String TAG = HttpMethodHelper.class.getSimpleName();
	private HttpParams httpParams;
	private SchemeRegistry schemeRegistry;
	/**
	 * Both timeouts are 30 * 1000 = 30000 milliseconds, or 30 seconds, applied in init as the
	 * connect timeout and the socket read timeout.
	 */
	private final int connTimeout = 30 * 1000;
	private final int soTimeout = 30 * 1000;
	private HttpGet httpGet = null;
	private HttpPost httpPost = null;

	public HttpMethodHelper() {
	}

	/**
	 * Must run before any request method, because each one passes httpParams to a new
	 * DefaultHttpClient. The registry maps the http scheme to port 80 and https to port 443.
	 */
	public void init() {
		// Set and initialize the scheme registry
		schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		// http client params
		httpParams = new BasicHttpParams();
		HttpProtocolParamBean protocalBean = new HttpProtocolParamBean(
				httpParams);
		protocalBean.setVersion(HttpVersion.HTTP_1_1);
		protocalBean.setContentCharset("UTF-8");
		// With expect-continue on, requests that have a body send "Expect: 100-continue" and wait
		// for the server before sending the body.
		protocalBean.setUseExpectContinue(true);

		HttpConnectionParamBean connBean = new HttpConnectionParamBean(
				httpParams);
		connBean.setConnectionTimeout(connTimeout);
		connBean.setSoTimeout(soTimeout);
	}

	/**
	 * Sets the client's default proxy only when both arguments are non-null and getHttpProxy finds
	 * a carrier proxy; otherwise the client params stay as they were.
	 */
	private void setHttpProxy(Context httpContext, HttpClient client) {
		if (client != null && httpContext != null) {
			HttpHost proxy = getHttpProxy(httpContext);
			if (proxy != null) {
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
						proxy);
			}
		}
	}

	/**
	 * Returns a proxy only when Wi-Fi is disabled and the preferred carrier APN has a non-blank
	 * proxy column. The port is always 80, whatever port the APN lists. In every other case,
	 * including a null cursor or no APN row, it returns null.
	 */
	public static HttpHost getHttpProxy(Context httpContext) {
		WifiManager wifiManager = (WifiManager) httpContext
				.getSystemService(Context.WIFI_SERVICE);

		if (!wifiManager.isWifiEnabled()) {
			Uri uri = Uri.parse("content://telephony/carriers/preferapn");
			Cursor mCursor = httpContext.getContentResolver().query(uri, null,
					null, null, null);
			if (mCursor != null) {
				// moveToNext on a fresh cursor moves to its first row, the preferred APN, if any.
				String proxyStr = mCursor.moveToNext() ? mCursor.getString(mCursor
						.getColumnIndex("proxy")) : null;
				mCursor.close();
				if (proxyStr != null && proxyStr.trim().length() > 0) {
					return new HttpHost(proxyStr, 80, "http");
				}
			}
		}
		return null;
	}

	/**
	 * Aborts whichever GET and POST were last started on this instance, skipping any already
	 * aborted. This lets a caller close the stream returned by httpRequestStream, since that
	 * method does not abort on success.
	 */
	public void release() {
		if ((httpGet != null) && (!httpGet.isAborted())) {
			httpGet.abort();
		}
		if ((httpPost != null) && (!httpPost.isAborted())) {
			httpPost.abort();
		}
	}

	public static boolean isNetWorkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ((ni != null) && (ni.isConnected()));
	}

	/**
	 * On HTTP 200 it returns the open entity stream and leaves httpGet running; the caller reads
	 * the stream and then calls release. Any other status, any exception, or being offline gives
	 * null, and the request is aborted when a connection was attempted.
	 */
	public InputStream httpRequestStream(String url, Context context) {
		if (isNetWorkConnected(context)) {
			HttpClient client = new DefaultHttpClient(httpParams);
			httpGet = new HttpGet(url);
			try {
				HttpResponse resp = client.execute(httpGet);

				if (resp.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = resp.getEntity();
					if (Configurations.DevMode) {
						Log
								.d(TAG,
										"====== response streaming from net work ========\n");
					}
					return entity.getContent();
				} else {
					if (Configurations.DevMode) {
						Log.d(url, "HttpPost Method failed: "
								+ resp.getStatusLine());
					}
				}
			} catch (Exception e) {
				if (Configurations.DevMode) {
					e.printStackTrace();
				}
			}
			if (httpGet != null) {
				httpGet.abort();
			}
		}
		return null;
	}

	/**
	 * Returns the body text with "\n" after each line on 200, the status line on any other status,
	 * "NetWork error!" when offline, and whatever was gathered so far if an exception is thrown.
	 */
	public String httpRequestInfo(HashMap<String, String> requestMap,
			String url, Context context) {
		StringBuilder responseData = new StringBuilder();

		if (!isNetWorkConnected(context)) {
			responseData.append("NetWork error!");
		} else {
			HttpClient client = new DefaultHttpClient(httpParams);
			if (requestMap != null) {
				ArrayList<NameValuePair> parameters = toNameValuePairs(requestMap);
				if (parameters != null) {
					// Builds the query by hand in HashMap order. For example, {city=Bandar Seri}
					// gives url + "?city=Bandar+Seri". Names are added unencoded, and values go
					// through URLEncoder. An empty map still adds a bare "?".
					url += "?";
					for (int i = 0; i < parameters.size(); i++) {
						if (i != 0) {
							url += "&";
						}
						url += parameters.get(i).getName();
						url += "=";
						String encoded = "";
						try {
							encoded = URLEncoder.encode(parameters.get(i)
									.getValue(), "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						url += encoded;
					}
				}
			}

			if (Configurations.DevMode) {
				Log.d(TAG, "url:" + url);
			}
			httpGet = new HttpGet(url);
			try {
				HttpResponse resp = client.execute(httpGet);
				if (resp.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = resp.getEntity();
					if (entity != null) {
						BufferedReader reader;
						if (codeFormat == HttpCodeFormat.UTF8) {
							reader = new BufferedReader(new InputStreamReader(
									entity.getContent()), 8192);
						} else {

							reader = new BufferedReader(new InputStreamReader(
									entity.getContent(), "UTF-8"), 8192);
						}
						String line = null;
						while ((line = reader.readLine()) != null) {
							responseData.append(line + "\n");
						}
						reader.close();
						reader = null;
					}
				} else {
					if (Configurations.DevMode) {
						Log.d(url, "HttpPost Method failed: "
								+ resp.getStatusLine());
					}
					responseData.append(resp.getStatusLine());
				}
				if (Configurations.DevMode) {
					Log.d(TAG, "====== response from net work ========\n"
							+ responseData.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The body has already been read into responseData, so aborting here only releases the
			// connection.
			if (httpGet != null) {
				httpGet.abort();
			}
		}
		return responseData.toString();
	}

	/**
	 * Checks that url and context are present and returns a short error string instead of
	 * throwing. A null map leads to a POST with no body.
	 */
	public String httpPost(HashMap<String, String> requestMap, String url,
			Context context) {
		ArrayList<NameValuePair> parameters = null;

		if (url == null) {
			return "url empty";
		}
		if (context == null) {
			return "context empty";
		}
		if (Configurations.DevMode) {
			Log.d(TAG, "requestMap:" + requestMap);
		}
		if ((requestMap != null))
			parameters = toNameValuePairs(requestMap);
		return httpPost(parameters, url, context);
	}

	/**
	 * Returns the body text on 200 or the status line on any other status. When a known failure is
	 * caught, it returns the exception's simple class name instead, such as "IOException". The
	 * finally block aborts the request after the body has been read or the request has failed,
	 * which frees the connection.
	 */
	public String httpPost(ArrayList<NameValuePair> parameters, String url,
			Context context) {
		if (Configurations.DevMode) {
			Log.d(TAG, "httpPost: " + url);
		}
		if ((parameters != null) && Configurations.DevMode) {
			Log.d(url, "url:" + parameters.toString() + " size:"
					+ parameters.size());
		}

		StringBuilder responseData = new StringBuilder();

		if (!isNetWorkConnected(context)) {
			responseData.append("NetWork error!");
		} else {
			HttpClient client = new DefaultHttpClient(httpParams);
			httpPost = new HttpPost(url);
			try {
				if (parameters != null) {
					// The form charset follows the static codeFormat, which is only ever set to
					// UTF8.
					if (codeFormat == HttpCodeFormat.UTF8) {
						httpPost.setEntity(new UrlEncodedFormEntity(parameters,
								"UTF-8"));
					} else {
						httpPost.setEntity(new UrlEncodedFormEntity(parameters,
								"GBK"));
					}
				}
				HttpResponse resp = null;
				try {
					// The IOException is rethrown so that the outer IOException handler below
					// records "IOException" in the result.
					resp = client.execute(httpPost);
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}

				if (resp.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = resp.getEntity();
					if (entity != null) {
						BufferedReader reader;
						if (codeFormat == HttpCodeFormat.UTF8) {
							reader = new BufferedReader(new InputStreamReader(
									entity.getContent()), 8192);
						} else {

							reader = new BufferedReader(new InputStreamReader(
									entity.getContent(), "UTF-8"), 8192);
						}
						String line = null;
						while ((line = reader.readLine()) != null) {
							responseData.append(line + "\n");
						}
						reader.close();
						reader = null;
					}
				} else {
					if (Configurations.DevMode) {
						Log.d(url, "HttpPost Method failed: "
								+ resp.getStatusLine());
					}
					responseData.append(resp.getStatusLine());
				}
			} catch (UnsupportedEncodingException e) {
				if (Configurations.DevMode) {
					Log.d(TAG, "UnsupportedEncodingException");
				}
				responseData.append("UnsupportedEncodingException");
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				if (Configurations.DevMode) {
					Log.d(TAG, "ClientProtocolException");
				}
				responseData.append("ClientProtocolException");
				if (Configurations.DevMode) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				if (Configurations.DevMode) {
					Log.d(TAG, "IOException");
				}
				responseData.append("IOException");
				if (Configurations.DevMode) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				if (Configurations.DevMode) {
					e.printStackTrace();
				}
			} finally {
				if (httpPost != null) {
					httpPost.abort();
				}
			}
		}
		if (Configurations.DevMode) {
			Log.d(TAG, "====== response from net work ========\n"
					+ responseData.toString());
		}
		return responseData.toString();
	}

	/**
	 * Leaves the multipart request entirely to UploadUtils.upload and returns its message
	 * unchanged, unless the device is offline.
	 */
	public String httpFileuploadPost(HashMap<String, String> params,
			String actionUrl, FormFile formFile, Context context) {
		StringBuilder responseData = new StringBuilder();
		if (!isNetWorkConnected(context)) {
			responseData.append("NetWork error!");
		} else {
			UploadUtils uu = new UploadUtils();
			String msg = uu.upload(actionUrl, params, formFile);
			responseData.append(msg);
		}
		if (Configurations.DevMode) {
			Log.d(TAG, "====== response from net work ========\n"
					+ responseData.toString());
		}
		return responseData.toString();
	}

	/**
	 * Makes one pair per key in HashMap iteration order. An empty map gives an empty list, not
	 * null.
	 */
	private ArrayList<NameValuePair> toNameValuePairs(
			HashMap<String, String> param) {
		if (param == null) {
			return null;
		}
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		Set<String> keys = param.keySet();
		for (String key : keys) {
			NameValuePair value = new BasicNameValuePair(key, param.get(key));
			parameters.add(value);
		}
		return parameters;
	}

	/**
	 * Reads each field declared directly on the value's runtime class, static ones included,
	 * through reflection. It then reads the superclass's declared fields through their getters.
	 * Null field values are stored as null entries. Fields inherited from classes further up are
	 * not visited.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, String> getObject(Object value) {
		HashMap<String, String> objmap = new HashMap<String, String>();
		if (null == value) {
			return objmap;
		}
		Class clazz = value.getClass();
		Field[] fields = clazz.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			try {
				Field f = fields[i];
				f.setAccessible(true);
				Object fieldValue = f.get(value);
				objmap.put(f.getName(), fieldValue == null ? null : fieldValue.toString());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		Class theSuperclass = clazz.getSuperclass();
		Field[] fields_s = theSuperclass.getDeclaredFields();
		for (int i = 0; i < fields_s.length; i++) {
			try {
				Field f = fields_s[i];
				f.setAccessible(true);
				String name = f.getName();
				// Capitalises only the first letter to form the getter name, so a field named
				// cityName is read through getCityName(). A superclass field without a matching
				// getter is skipped after its stack trace is printed.
				name = name.substring(0, 1).toUpperCase()
						+ name.substring(1, name.length());
				try {
					Method m = theSuperclass.getDeclaredMethod("get"
							+ name);
					try {
						Object nameValue = m.invoke(value);
						// The map is keyed by the bare field name, so a superclass field with the
						// same name as a subclass field overwrites the subclass value put earlier.
						objmap.put(f.getName(), nameValue == null ? null : nameValue.toString());
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return objmap;
	}
}
