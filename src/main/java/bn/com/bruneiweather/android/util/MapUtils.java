/*
 * Tells whether the network or GPS location provider is allowed by reading the comma-separated
 * secure setting "location_providers_allowed".
 */
package bn.com.bruneiweather.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

/**
 * MapUtils
 */
public class MapUtils {
	  public static final String LOCATION_PROVIDERS_ALLOWED = "location_providers_allowed";

	  private static final String TAG = "LocationHelper";
	  public static boolean isWIFIProviderAvaliable(Context context){
		  boolean isNetworkEnabled = isLocationProviderAvaliable(context.getContentResolver(), LocationManager.NETWORK_PROVIDER);
		  return isNetworkEnabled;
	  }
	  public static boolean isGPSProviderAvaliable(Context context){
	    boolean gpsEnabled = isLocationProviderAvaliable(context.getContentResolver(), LocationManager.GPS_PROVIDER);
	    return gpsEnabled;
	  }
	  private static boolean isLocationProviderAvaliable(ContentResolver cr, String provider) {
	    String allowedProviders = Settings.Secure.getString(cr, LOCATION_PROVIDERS_ALLOWED);
	    Log.i(TAG, "isLocationProviderEnabled. allowedProviders: " + allowedProviders);
	    // Matches whole names only: for "gps,network", "gps" matches by the start test and
	    // "network" by the end test, while a name that is only part of an entry does not match. A
	    // missing setting gives false.
	    return allowedProviders != null
	        && (allowedProviders.equals(provider) || allowedProviders.contains("," + provider + ",")
	            || allowedProviders.startsWith(provider + ",") || allowedProviders.endsWith("," + provider));
	  }
}
